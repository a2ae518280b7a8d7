/*
 * Posted when track info cannot be fetched. It dismisses the outer activity's loading dialog,
 * shows a long toast and leaves every track field as it was.
 */
package com.telbefen.insurence;

import android.widget.Toast;

/**
 * Failure path: removes dialog 3 and reports the failure in a long toast.
 */
final class Audio487106_InfoErrorRunnable implements Runnable {

	final Audio499224 outer;

	Audio487106_InfoErrorRunnable(Audio499224 outer) {
		this.outer = outer;
	}

	@Override
	public void run() {
		outer.removeDialog(Audio499224.DIALOG_GET_TRACK_INFO_ID);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
