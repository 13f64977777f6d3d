/*
 * Removes dialog 3 from the owner and shows the unable_to_get_track_info message as a long toast.
 */
package com.mivorio.dev695794.app748930;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	
	final Audio266412 owner;
	
	TrackInfoErrorRunnable(Audio266412 owner) { 
		
		this.owner = owner;
		
	}
	
	@Override
	public void run() {
		
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		
	}

}
