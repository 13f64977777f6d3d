/*
 * Runs queued download requests one at a time on a background worker, saving each URL to a file
 * and reporting each stage through broadcasts that carry the source URI. onHandleIntent reads the
 * request extras and calls download. download picks the target file, holds a Wi-Fi lock, streams
 * the body through HttpDownloadHelper and reports progress through ProgressListener. A cancel
 * request arrives through onStartCommand on the main thread and sets volatile flags, on this
 * service and on the active listener, which the worker reads. After download returns, a set cancel
 * flag yields CANCELLED; otherwise a returned file yields DOWNLOADED, and failures have already
 * sent ERROR.
 */
package com.mivorio.dev695794.app748930;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * URI of the request the worker is handling; onStartCommand compares a cancel request against
	 * it.
	 */
	private volatile String fromUri;
	private volatile boolean cancelled;
	ProgressListener activeDownload;

	/**
	 * Downloads a file.
	 *
	 * @param from              The URI of the file to download.
	 * @param to                The path to download TO. If this is a link to a directory, the file name guessed from the URI will be used.
	 * @param acceptContentType Optional: The type of content that is acceptable (see Accept: header).
	 * @param unacceptableTypes Optional: A list of content types that cannot be downloaded.
	 * @param overwrite         Indicates whether to overwrite the file if it already exists.
	 * @return The destination file used if successful. Otherwise, null;
	 */
	private File download(final String from, final String to, final String acceptContentType, final Collection<String> unacceptableTypes, final boolean overwrite) {
		// A missing source or target gives null without any broadcast.
		if (from == null || to == null) {
			return null;
		}
		File f = new File(to);
		// When the target is a directory, the name guessed from the URI is appended to it. An
		// unresolvable name throws IllegalArgumentException, which the IOException handler below
		// does not catch.
		if (f.isDirectory()) {
			String name = URLUtil.guessFileName(from, null, null);
			if (name == null) {
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}
			f = new File(f, name);
		}
		// check it already exists
		if (!overwrite && f.exists()) {
			return f;
		}
		final WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
		try {
			if (wifiLock != null) {
				// The lock is not reference counted, so the single release in finally frees it
				// however acquire went. A failed acquire is only logged, and the download
				// continues without the lock.
				wifiLock.setReferenceCounted(false);
				try {
					wifiLock.acquire();
				} catch (final UnsupportedOperationException e) {
					e.printStackTrace();
				}
			}

			final String toPath = f.getAbsolutePath();

			final Intent downloadingIntent = new Intent();
			downloadingIntent.setAction("com.mivorio.dev695794.app748930.FileDownloader.broadcast.DOWNLOADING");
			downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
			downloadingIntent.putExtra("com.mivorio.dev695794.app748930.extra.FROM_URI", from);
			downloadingIntent.putExtra("com.mivorio.dev695794.app748930.extra.TO_PATH", toPath);
			sendBroadcast(downloadingIntent);

			// Download the file.
			{
				activeDownload = new ProgressListener(from);
				if (from == null) {
					throw new IllegalArgumentException("spec cannot be null");
				}
				final HttpURLConnection con = HttpDownloadHelper.openConnection(from, acceptContentType, null, 30000, 60000);
				if (con != null) {
					// The content type is screened only when a list was given. A rejected type
					// disconnects and raises FileNotFoundException, which is an IOException, so it
					// ends as an ERROR broadcast and a null result.
					if ((unacceptableTypes != null) && HttpDownloadHelper.isContentTypeUnacceptable(con, unacceptableTypes)) {
						con.disconnect();
						throw new FileNotFoundException("Unacceptable content-type.");
					} else {
						// The listener receives progress while the body is written, and its cancel
						// flag is how a cancel reaches the transfer.
						HttpDownloadHelper.writeToFile(con, f, activeDownload);
					}
				} else {
					// No connection means nothing was downloaded: an ERROR broadcast, not the file.
					throw new IOException("No connection.");
				}
			}
			return f;
		} catch (final IOException e) {
			e.printStackTrace();
			sendErrorBroadcast(from, e.getMessage());
			return null;
		} finally {
			if (wifiLock != null && wifiLock.isHeld()) {
				wifiLock.release();
			}
		}
	}

	private void sendCancelledBroadcast(final String fromUri) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev695794.app748930.FileDownloader.broadcast.CANCELLED");
		broadcastIntent.putExtra("com.mivorio.dev695794.app748930.extra.FROM_URI", fromUri);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(broadcastIntent);
	}

	private void sendErrorBroadcast(final String fromUri, final String errorMessage) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev695794.app748930.FileDownloader.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev695794.app748930.extra.FROM_URI", fromUri);
		broadcastIntent.putExtra("com.mivorio.dev695794.app748930.extra.ERROR_MESSAGE", errorMessage);
		sendBroadcast(broadcastIntent);
	}

	/**
	 * Stopping the service marks the current request cancelled, so if download later returns, the
	 * worker sends CANCELLED instead of DOWNLOADED.
	 */
	@Override
	public void onDestroy() {
		cancelled = true;
		if (activeDownload != null) {
			activeDownload.cancelled = true;
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {

		this.fromUri = intent.getStringExtra("com.mivorio.dev695794.app748930.extra.FROM_URI");
		cancelled = false;
		final String toPath = intent.getStringExtra("com.mivorio.dev695794.app748930.extra.TO_PATH");
		final String acceptContentType = intent.getStringExtra("com.mivorio.dev695794.app748930.extra.ACCEPT_HEADER");
		final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev695794.app748930.extra.UNACCEPTABLE_MIME_TYPES");
		// Overwrite defaults to true when the extra is absent.
		final boolean overwrite = intent.getBooleanExtra("com.mivorio.dev695794.app748930.extra.OVERWRITE", true);

		// Both source and target are required; otherwise ERROR is sent with a resource message and
		// nothing is downloaded.
		if ((fromUri == null) || (toPath == null)) {
			sendErrorBroadcast(fromUri, getString(R.string.error_invalid_parameters));
			return;
		}
		final File f = download(fromUri, toPath, acceptContentType, unacceptableMimeTypes, overwrite);
		// The cancel check comes before the result check, so a cancelled request reports CANCELLED
		// even when download returned a file.
		if (cancelled) {
			sendCancelledBroadcast(fromUri);
			return;
		}
		if (f != null) {
			final boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev695794.app748930.extra.AUTOPLAY", false);
			final Intent downloadedIntent = new Intent();
			downloadedIntent.setAction("com.mivorio.dev695794.app748930.FileDownloader.broadcast.DOWNLOADED");
			downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			downloadedIntent.putExtra("com.mivorio.dev695794.app748930.extra.FROM_URI", fromUri);
			downloadedIntent.putExtra("com.mivorio.dev695794.app748930.extra.TO_PATH", f.getAbsolutePath());
			downloadedIntent.putExtra("com.mivorio.dev695794.app748930.extra.AUTOPLAY", autoPlay);
			sendBroadcast(downloadedIntent);
		}
	}

	/**
	 * Cancel requests are handled here on the main thread rather than queued, because the queue
	 * would not reach them until the running download ends. All other intents go to the superclass
	 * queue.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((action != null) && action.equals("com.mivorio.dev695794.app748930.FileDownloader.action.CANCEL")) {
				// validate request is for this download
				final String uri = intent.getStringExtra("com.mivorio.dev695794.app748930.extra.FROM_URI");
				// A cancel naming another URI, or an empty one, is ignored; a cancel with no URI
				// extra stops whatever is running.
				if ((uri != null) && ((uri.length() <= 0) || !uri.equals(fromUri))) {
					return START_NOT_STICKY;
				}
				// cancel this download
				this.cancelled = true;
				if (activeDownload != null) {
					activeDownload.cancelled = true;
				}
				// The worker reports CANCELLED once the transfer stops; the queued downloads go on.
				return START_NOT_STICKY;
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Per-download callback that turns helper progress into PROGRESS broadcasts and hands the
	 * cancel flag back to the helper.
	 */
	private final class ProgressListener implements HttpDownloadHelper.DownloadCallback {

		ProgressListener(final String fromUri) {
			this.fromUri = fromUri;
		}

		// Set on the main thread by a cancel, read on the worker in onProgress.
		volatile boolean cancelled;
		private String fromUri;
		private long totalBytes;

		/**
		 * While not cancelled, broadcasts the reported byte count together with the running total
		 * from addBytes. It returns the cancel flag to the helper.
		 */
		@Override
		public final boolean onProgress(final long bytes) {
			if (!cancelled) {
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.mivorio.dev695794.app748930.FileDownloader.broadcast.PROGRESS");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.mivorio.dev695794.app748930.extra.FROM_URI", fromUri);
				broadcastIntent.putExtra("com.mivorio.dev695794.app748930.extra.PROGRESS_BYTES", bytes);
				broadcastIntent.putExtra("com.mivorio.dev695794.app748930.extra.TOTAL_BYTES", this.totalBytes);
				FileDownloader.this.sendBroadcast(broadcastIntent);
			}
			return cancelled;
		}

		/**
		 * Accumulates the total sent in PROGRESS broadcasts: addBytes(1000) followed by
		 * addBytes(500) makes it 1500.
		 */
		@Override
		public final void addBytes(final long bytes) {
			this.totalBytes += bytes;
		}

	}

}
