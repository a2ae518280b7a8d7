/*
 * A Runnable for a failed fetch. It changes no track field, so the activity keeps whatever it
 * showed last.
 */
package com.telbefen.insurence;

import android.widget.Toast;

final class Audio499224_InfoErrorRunnable implements Runnable
{
	/**
	 * Removes dialog 3 before telling the user the track info could not be fetched.
	 */
	@Override
	public void run() 
	{
		audio.removeDialog(Audio499224.DIALOG_GET_TRACK_INFO_ID);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Audio499224_InfoErrorRunnable(Audio499224 audio) 
	{
		this.audio = audio;
	}	
	
	final Audio499224 audio;
}
