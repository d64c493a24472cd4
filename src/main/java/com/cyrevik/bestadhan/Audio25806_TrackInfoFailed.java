/*
 * Dismisses dialog 3 and shows a long toast with the unable_to_get_track_info message, without
 * opening dialog 2.
 */
package com.cyrevik.bestadhan;

import android.widget.Toast;

final class Audio25806_TrackInfoFailed implements Runnable {
   final Audio25806 owner;

   Audio25806_TrackInfoFailed(Audio25806 audio) {
      this.owner = audio;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
