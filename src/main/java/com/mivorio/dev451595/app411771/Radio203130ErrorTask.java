/*
 * Runs on the UI thread to remove dialog 3 from the radio activity and show a long toast saying
 * track info could not be fetched.
 */
package com.mivorio.dev451595.app411771;

import android.widget.Toast;

final class Radio203130ErrorTask implements Runnable {
   
   final Radio203130 radio;

    Radio203130ErrorTask(Radio203130 radio) {
      
      this.radio = radio;
    }
   
    @Override
    public final void run() {
      
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
