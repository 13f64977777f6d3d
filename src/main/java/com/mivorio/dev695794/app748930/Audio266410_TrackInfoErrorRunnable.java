/*
 * Runnable for a failed track-info lookup: removes dialog 3, then shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.mivorio.dev695794.app748930;

import android.widget.Toast;

final class Audio266410_TrackInfoErrorRunnable implements Runnable {
  final Audio266410 owner;

  Audio266410_TrackInfoErrorRunnable(Audio266410 owner) {
    this.owner = owner;
  }

  @Override
  public final void run() {
	    this.owner.removeDialog(3);
	    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
