/*
 * Shared base for interstitial ad wrappers. show calls the subclass's showAd and fires the
 * caller's close callback at the moment getState selects: before the show, after it, on close, or
 * on close or failure. The stored callback is cleared after it runs, so it fires at most once per
 * show, and each of these paths tells AdManager the interstitial finished. A static receiver,
 * registered at most once, records the current AudioItem from a Paused state broadcast while
 * awaitingItem is set.
 */
package com.mivorio.dev695794.app748930;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
	static boolean pending;
	private Runnable callback;

	static boolean awaitingItem;
	static AudioItem currentItem;

	/**
	 * Initialize Audioservice receiver
	 */
	static void registerAudioReceiver(final Context context) {
		// The null check keeps the receiver registered only once across calls; unregistering
		// clears the field so it can be registered again.
		if (audioReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev695794.app748930.broadcast.STATE_CHANGED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			context.registerReceiver(audioReceiver, filter);
		}
	}

	/**
	 * Called to unregister Audioservice receiver
	 */
	static void unregisterAudioReceiver(final Context context) {
		if (audioReceiver != null) {
			try {
				context.unregisterReceiver(audioReceiver);
			} catch (IllegalArgumentException e) {
				new StringBuilder().append("IllegalArgumentException calling unRegisterReceiver: ").append(e.getMessage());
				e.printStackTrace();
			}
			audioReceiver = null;
		}
	}

	public static class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			if (intent != null && "com.mivorio.dev695794.app748930.broadcast.STATE_CHANGED".equals(intent.getAction())) {
				final String state = intent.getStringExtra("com.mivorio.dev695794.app748930.extra.STATE");

				switch (AudioService.PlaybackState.valueOf(state)) {
					case Paused:
						// Only the first Paused broadcast after awaitingItem is set stores the
						// item, because the flag is cleared straight away.
						if (awaitingItem) {
							currentItem = intent.getParcelableExtra("com.mivorio.dev695794.app748930.extra.CURRENT_ITEM");
							awaitingItem = false;
						}
						break;
					default:
						break;
				}
			}
		}
	}

	private static AudioServiceReceiver audioReceiver;
	static Context context;
	boolean enabled = true;

	protected abstract boolean isLoaded(Activity activity);

	protected abstract boolean showAd(Activity activity);

	protected abstract boolean isReady();

	protected abstract int getState();

	protected abstract void release();

	/**
	 * Example: in the before-show state the callback runs first; if showAd then fails, the second
	 * runCallback finds the callback cleared and does nothing.
	 */
	public final boolean show(final Activity activity, final Runnable onClosed) {

		callback = onClosed;
		if (getState() == InterstitialState.CALLBACK_BEFORE_SHOW) {
			runCallback();
			AdManager.onInterstitialFinished();
		}
		final boolean shown = showAd(activity);
		if (!shown || getState() == InterstitialState.CALLBACK_AFTER_SHOW) {
			runCallback();
			AdManager.onInterstitialFinished();
		}
		return shown;
	}

	private void runCallback() {
		if (callback != null) {
			callback.run();
			callback = null;
		}
	}

	protected void onAdClosed() {
	}

	/**
	 * Called when a full screen ad has been closed
	 */
	protected final void onAdDismissed() {
		// Dismissal runs the callback only in the two close states but always reports the finish
		// to AdManager.
		if (getState() == InterstitialState.CALLBACK_ON_CLOSE || getState() == InterstitialState.CALLBACK_ON_CLOSE_OR_FAIL) {
			runCallback();
		}
		AdManager.onInterstitialFinished();
	}

	protected final void onAdFailed() {
		if (getState() == InterstitialState.CALLBACK_ON_CLOSE_OR_FAIL) {
			runCallback();
		}
		AdManager.onInterstitialFinished();
	}
}
