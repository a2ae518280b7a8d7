/*
 * Runnable that dismisses the owner's dialog 3 and shows a long toast saying track info is
 * unavailable.
 */
package com.telbefen.insurence;

import android.widget.Toast;

final class InfoErrorRunnable implements Runnable {
   final Audio499235 owner;

   InfoErrorRunnable(Audio499235 owner) {
      this.owner = owner;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      // Dialog 2 is not shown on this path.
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
