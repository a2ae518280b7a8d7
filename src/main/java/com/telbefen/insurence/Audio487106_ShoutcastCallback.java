/*
 * Per-item MetadataTask callback. Metadata goes to the outer activity's onTrackInfoLoaded together
 * with this item, and two error kinds keep the uri in lastHtml.
 */
package com.telbefen.insurence;

/**
 * Receives the fetch result for one item and hands metadata back to the outer activity.
 */
final class Audio487106_ShoutcastCallback implements MetadataTask.TrackCallback {

	final Audio499224 outer;

	final AudioItem item;

	Audio487106_ShoutcastCallback(Audio499224 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public void onError(String uri, int error) {
		// Only codes -3 and -1 record the uri in lastHtml. Other codes are ignored.
		switch (error) {
		case MetadataTask.ERROR_NO_STATUS_PAGE:
		case MetadataTask.ERROR_NO_FIGURES:
			outer.lastHtml = uri;
			break;
		default:
			break;
		}
	}

	@Override
	public void onMetadata(StreamMetadata metadata) {
		// Passing the stored item ties the result to the track that started the fetch.
		outer.onTrackInfoLoaded(item, metadata);
	}
}
