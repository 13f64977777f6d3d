/*
 * A Runnable that closes dialog 3 on the owner and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.mivorio.dev695794.app748930;

import android.widget.Toast;

final class TrackInfoErrorNotifier implements Runnable {
		final Audio266408 owner;
		
		TrackInfoErrorNotifier(Audio266408 owner) {
			this.owner = owner;
		}
		@Override
		final public void run() {
			owner.removeDialog(3);
			Toast.makeText(owner, R.string.unable_to_get_track_info,
					Toast.LENGTH_LONG).show();
		}
}
