package com.telbefen.insurence;

/**
 * Receives the fetch result for one item and hands metadata back to the outer activity.
 */
final class Audio487106$16 implements FetchItemTask.ItemListener {

	final Audio487106 outer;

	final AudioItem item;

	Audio487106$16(Audio487106 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public void onError(String account, int error) {
		// Only codes -3 and -1 record the account string in lastBadHtml. Other codes are ignored.
		switch (error) {
		case -3:
		case -1:
			outer.lastBadHtml = account;
			break;
		default:
			break;
		}
	}

	@Override
	public void onMetadata(StreamMetadata metadata) {
		outer.afterMetadata(item, metadata);
	}
}
