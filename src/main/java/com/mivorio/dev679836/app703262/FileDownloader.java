/*
 * Downloads a file from a URI to a local path on IntentService's worker thread, reporting each
 * stage through local broadcasts that copy the request intent's extras. onHandleIntent reads the
 * request, downloadFile holds a Wi-Fi lock around HttpDownloader.download, and a ProgressReporter
 * turns byte counts into PROGRESS broadcasts and supplies the update threshold. Cancellation
 * arrives through onStartCommand on the main thread and sets the volatile cancelled flags that the
 * reporter and onHandleIntent check. A request normally ends in DOWNLOADED, CANCELLED or ERROR,
 * after a DOWNLOADING broadcast once the target path is known.
 */
package com.mivorio.dev679836.app703262;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

	LocalBroadcastManager broadcastManager;
	/**
	 * Written on the worker thread and read in onStartCommand on the main thread, hence volatile;
	 * the cancel check uses timestamp and sourceUri.
	 */
	private volatile long timestamp;
	private volatile boolean cancelled;
	private volatile String sourceUri;

	public FileDownloader() {
		super(FileDownloader.class.getSimpleName());
	}

	/**
	 * Bridges HttpDownloader callbacks to broadcasts and carries its own cancel flag, set from the
	 * main thread.
	 */
	private final class ProgressReporter implements HttpDownloader.ProgressCallback{
		volatile boolean cancelled;
		private String fromUri;
		private long totalBytes;
		private Intent originalIntent;

		ProgressReporter(String fromUri, Intent originalIntent) {
			this.fromUri = fromUri;
			this.originalIntent = originalIntent;
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}

		@Override
		public final int getUpdateThreshold() {
			// Five percent of the total, floored at 2 MiB: 100 MiB gives 5 MiB, while 10 MiB (5%
			// is 512 KiB) or an unknown total of 0 gives 2 MiB.
			int threshold = (int)(0.05 * totalBytes);
			final int minThreshold = 1024 * 1024 * 2;
			if (threshold < minThreshold)
				threshold = minThreshold;
			return threshold;
		}

		@Override
		public final boolean onProgress(long bytesReceived) {
			// Once cancelled, no further progress is broadcast, and the flag is returned to
			// HttpDownloader.
			if (!cancelled) {
				broadcastProgress(fromUri, bytesReceived, totalBytes, originalIntent);
			}
			return cancelled;
		}
	}

	/**
	 * Replaced with a new reporter for each download, so onStartCommand and onDestroy reach only
	 * the current one.
	 */
	ProgressReporter progressListener;

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Both flags are set so a download still running sees the cancel through onProgress.
		cancelled = true;
		if (progressListener != null)
			progressListener.cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Cancel requests are handled in onStartCommand; their queued copy is not a download job.
		if ("com.mivorio.dev679836.app703262.FileDownloader.action.CANCEL".equals(intent.getAction()))
			return;
		sourceUri = intent.getStringExtra("com.mivorio.dev679836.app703262.extra.FROM_URI");
		timestamp = intent.getLongExtra("com.mivorio.dev679836.app703262.extra.TIMESTAMP", 0);
		String destinationUri = intent.getStringExtra("com.mivorio.dev679836.app703262.extra.TO_PATH");
		String acceptedMimeTypes = intent.getStringExtra("com.mivorio.dev679836.app703262.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev679836.app703262.extra.UNACCEPTABLE_MIME_TYPES");
		// Overwrite defaults to true, so an existing file is replaced unless the request says
		// otherwise.
		boolean overwrite = intent.getBooleanExtra("com.mivorio.dev679836.app703262.extra.OVERWRITE", true);

		if (sourceUri != null && destinationUri != null) {
			File downloadedFile = downloadFile(sourceUri, destinationUri, acceptedMimeTypes, unacceptableMimeTypes, overwrite, intent);

			// Cancellation wins over a returned file; when downloadFile returned null after an
			// IOException, the error was already broadcast there.
			if (cancelled) {
				broadcastCancelled(sourceUri, intent);
			} else if (downloadedFile != null) {
				broadcastDownloaded(sourceUri, downloadedFile.getAbsolutePath(), intent);
			}
		} else {
			broadcastError(sourceUri, this.getString(R.string.error_invalid_parameters), intent);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (action != null && action.equals("com.mivorio.dev679836.app703262.FileDownloader.action.CANCEL")) {
				String uri = intent.getStringExtra("com.mivorio.dev679836.app703262.extra.FROM_URI");
				// A timestamp of 0 on either side means unknown and matches anything: with a
				// running download at 500, a cancel at 400 is ignored, while one at 600 or 0
				// applies.
				long timestamp = intent.getLongExtra("com.mivorio.dev679836.app703262.extra.TIMESTAMP", 0);
				// A cancel request older than the running download does not apply to it
				boolean matchTimestamp = (timestamp == 0) || (this.timestamp == 0) || (timestamp >= this.timestamp);

				// A null URI cancels whatever is running; an empty URI cancels nothing; otherwise
				// the URI must equal the current download's and the timestamp must match.
				if (uri == null || (uri.length() > 0 && uri.equals(this.sourceUri) && matchTimestamp)) {
					cancelled = true;
					if (progressListener != null)
						progressListener.cancelled = true;
					broadcastCancelled(sourceUri, intent);
					stopSelf();
				}
			}
		}
		// Every intent, cancel included, still goes to IntentService so it is queued for
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}


	private File downloadFile(String fromUri, String toPath, String acceptedMimeTypes, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
		File result = null;

		if (fromUri != null && toPath != null) {
			File destPath = new File(toPath);
			// A directory target gets a name from URLUtil.guessFileName appended; with no name the
			// exception leaves onHandleIntent.
			if (destPath.isDirectory()) {
				String filename = URLUtil.guessFileName(toPath, null, null);
				if (filename != null) {
					destPath = new File(destPath, filename);
				} else {
					String message = this.getString(R.string.unable_to_determine_filename);
					throw new IllegalArgumentException(message);
				}
			}

			// With overwrite off, an existing file is returned unchanged, and onHandleIntent
			// reports it as DOWNLOADED.
			if (!overwrite && destPath.exists()) {
				return destPath;
			}

			WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			// A full Wi-Fi lock keeps the radio active for the whole transfer.
			int lockType = WifiManager.WIFI_MODE_FULL;
			final String tag = "Mivorio-FileDownloader";
			WifiManager.WifiLock lock = wifi.createWifiLock(lockType, tag);
			try {
				if (lock != null) {
					// Not reference-counted, so the single release in finally frees it however
					// often acquire ran.
					lock.setReferenceCounted(false);
					try {
						// A failed acquire is only logged; the download goes ahead without the
						// lock.
						lock.acquire();
					} catch (UnsupportedOperationException e) {
						e.printStackTrace();
					}
				}

				String toUri = destPath.getAbsolutePath();

				broadcastDownloading(fromUri, toUri, originalIntent);

				// The reporter gets a copy of the request intent, so its PROGRESS broadcasts
				// repeat the request's extras.
				progressListener = new ProgressReporter(fromUri, new Intent(originalIntent));
				HttpDownloader.download(fromUri, destPath, acceptedMimeTypes, unacceptableMimeTypes, progressListener);
				result = destPath;
			} catch (IOException ex) {
				ex.printStackTrace();
				broadcastError(fromUri, ex.getMessage(), originalIntent);
			} finally {
				// Runs on success, on IOException and on any other exception, so the lock is never
				// left held.
				if (lock != null && lock.isHeld()) {
					lock.release();
				}
			}
		}

		return result;
	}

	/**
	 * Each broadcast copies the request's extras first, then sets its own keys, so FROM_URI and
	 * the progress values override any same-named request extras.
	 */
	private void broadcastProgress(String uri, long downloadedBytes, long totalBytes, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev679836.app703262.FileDownloader.broadcast.PROGRESS");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null)
			intent.putExtras(originalIntent.getExtras());
		intent.putExtra("com.mivorio.dev679836.app703262.extra.FROM_URI", uri);
		intent.putExtra("com.mivorio.dev679836.app703262.extra.PROGRESS_BYTES", downloadedBytes);
		intent.putExtra("com.mivorio.dev679836.app703262.extra.TOTAL_BYTES", totalBytes);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastDownloading(String fromUri, String toUri, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev679836.app703262.FileDownloader.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null)
			intent.putExtras(originalIntent.getExtras());
		intent.putExtra("com.mivorio.dev679836.app703262.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev679836.app703262.extra.TO_PATH", toUri);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastDownloaded(String fromUri, String toUri, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev679836.app703262.FileDownloader.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null)
			intent.putExtras(originalIntent.getExtras());
		intent.putExtra("com.mivorio.dev679836.app703262.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev679836.app703262.extra.TO_PATH", toUri);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastCancelled(String fromUri, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev679836.app703262.FileDownloader.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Only here are the extras checked for null, as this is also reached with cancel intents
		// from onStartCommand.
		if (originalIntent != null && originalIntent.getExtras() != null)
			intent.putExtras(originalIntent.getExtras());
		intent.putExtra("com.mivorio.dev679836.app703262.extra.FROM_URI", fromUri);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev679836.app703262.FileDownloader.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null)
			intent.putExtras(originalIntent.getExtras());
		intent.putExtra("com.mivorio.dev679836.app703262.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev679836.app703262.extra.ERROR_MESSAGE", errorMessage);
		broadcastManager.sendBroadcast(intent);
	}
}
