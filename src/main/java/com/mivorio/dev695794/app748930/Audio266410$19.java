package com.mivorio.dev695794.app748930;

import android.widget.Toast;

final class Audio266410$19 implements Runnable {
  final Audio266410 this$0;

  Audio266410$19(Audio266410 audio) {
    this.this$0 = audio;
  }

  @Override
  public final void run() {
	    this.this$0.removeDialog(3);
	    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
