/*
 * Runs download requests one at a time on the IntentService worker thread. onHandleIntent reads
 * the request extras, downloadFile resolves the target file, holds a Wi-Fi lock and hands the
 * transfer to Downloader with a ProgressListener, and the outcome goes out as local broadcasts:
 * downloading, progress, downloaded, error or cancelled. Cancels arrive on the main thread through
 * onStartCommand or onDestroy, which set the shared cancelled flag and the listener's own flag.
 * fromUri and timestamp identify the running request so that a cancel can be matched to it.
 * Broadcasts carry the extras of the intent that triggered them.
 */
package com.brilenor.lawasklasikoffline.dangdut;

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

	/**
	 * Set on the main thread and read on the worker thread once downloadFile returns, hence
	 * volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Describe the request being handled: written in onHandleIntent and compared in onStartCommand
	 * when a cancel arrives; a timestamp of 0 means the request carried none.
	 */
	private volatile String fromUri;
	private volatile long timestamp;
	/**
	 * Assigned in onCreate, which runs before any intent is delivered, so every send method can
	 * rely on it.
	 */
	LocalBroadcastManager broadcastManager;
	/**
	 * Replaced for each download so a cancel reaches the listener of the transfer in progress.
	 */
	ProgressListener progressListener;

	public FileDownloader() {
		super(FileDownloader.class.getSimpleName());
	}

	/**
	 * Returns the downloaded file, or the existing file when overwrite is false and it exists;
	 * returns null when a path is null or the download throws IOException, after sending an error
	 * broadcast in the latter case.
	 */
	private File downloadFile(String fromUri, String toPath, String acceptHeader,
			Collection<String> unacceptableMimeTypes, boolean overwrite, Intent startIntent) {
		File result = null;

		if (fromUri != null && toPath != null) {
			File toFile = new File(toPath);
			if (toFile.isDirectory()) {
				String filename = URLUtil.guessFileName(fromUri, null, null);
				if (filename == null) {
					throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
				}
				toFile = new File(toFile, filename);
			}

			// With overwrite false and an existing file, nothing is fetched and no downloading or
			// progress broadcast is sent.
			if (overwrite || !toFile.exists()) {
				WifiManager.WifiLock wifiLock = null;
				try {
					WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
					wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL,
							"Andromo-FileDownloader");
					if (wifiLock != null) {
						// Not reference counted, so the single release in finally frees the lock
						// however often it was acquired.
						wifiLock.setReferenceCounted(false);

						try {
							// If acquiring is unsupported the exception is only logged and the
							// download continues without the lock.
							wifiLock.acquire();
						} catch (UnsupportedOperationException e) {
							e.printStackTrace();
						}
					}

					toPath = toFile.getAbsolutePath();

					// Notify client starting dowload
					Intent intent = new Intent();
					intent.setAction(FileDownloader.DOWNLOADING_BROADCAST);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					if (startIntent != null) {
						intent.putExtras(startIntent.getExtras());
					}
					intent.putExtra(PARAM_FROM_URI, fromUri);
					intent.putExtra(PARAM_TO_PATH, toPath);
					broadcastManager.sendBroadcast(intent);

					// Do the actual download
					progressListener = new ProgressListener(fromUri, new Intent(startIntent));
					Downloader.download(fromUri, toFile, acceptHeader,
							unacceptableMimeTypes, progressListener);

					// Reached only when Downloader.download returns without throwing.
					result = toFile;

				} catch (IOException e) {
					e.printStackTrace();
					sendError(fromUri, e.getMessage(), startIntent);
				} finally {
					// isHeld covers the case where acquire threw and the lock was never taken.
					if (wifiLock != null && wifiLock.isHeld()) {
						wifiLock.release();
					}
				}
			} else {
				result = toFile;
			}
		}

		return result;
	}

	// Events sent to clients:

	public static final String DOWNLOADING_BROADCAST = "com.brilenor.lawasklasikoffline.dangdut.FileDownloader.broadcast.DOWNLOADING";
	public static final String PROGRESS_BROADCAST = "com.brilenor.lawasklasikoffline.dangdut.FileDownloader.broadcast.PROGRESS";
	public static final String CANCELLED_BROADCAST = "com.brilenor.lawasklasikoffline.dangdut.FileDownloader.broadcast.CANCELLED";
	public static final String DOWNLOADED_BROADCAST = "com.brilenor.lawasklasikoffline.dangdut.FileDownloader.broadcast.DOWNLOADED";
	public static final String ERROR_BROADCAST = "com.brilenor.lawasklasikoffline.dangdut.FileDownloader.broadcast.ERROR";

	private void sendCancelled(String fromUri, Intent startIntent) {
		Intent intent = new Intent();
		intent.setAction(FileDownloader.CANCELLED_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (startIntent != null) {
			intent.putExtras(startIntent);
		}
		intent.putExtra(PARAM_FROM_URI, fromUri);
		broadcastManager.sendBroadcast(intent);
	}

	private void sendError(String fromUri, String errorMessage, Intent startIntent) {
		Intent intent = new Intent();
		intent.setAction(FileDownloader.ERROR_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (startIntent != null) {
			intent.putExtras(startIntent);
		}
		intent.putExtra(PARAM_FROM_URI, fromUri);
		intent.putExtra(PARAM_ERROR_MESSAGE, errorMessage);
		broadcastManager.sendBroadcast(intent);
	}

	// Parameters/extras sent to service:

	public static final String PARAM_FROM_URI = "com.brilenor.lawasklasikoffline.dangdut." + "extra.FROM_URI";
	public static final String PARAM_TIMESTAMP = "com.brilenor.lawasklasikoffline.dangdut." + "extra.TIMESTAMP";
	public static final String PARAM_TO_PATH = "com.brilenor.lawasklasikoffline.dangdut." + "extra.TO_PATH";
	public static final String PARAM_ACCEPT_HEADER = "com.brilenor.lawasklasikoffline.dangdut." + "extra.ACCEPT_HEADER";
	public static final String PARAM_UNACCEPTABLE_MIME_TYPES = "com.brilenor.lawasklasikoffline.dangdut." + "extra.UNACCEPTABLE_MIME_TYPES";
	public static final String PARAM_OVERWRITE = "com.brilenor.lawasklasikoffline.dangdut." + "extra.OVERWRITE";

	// Parameters/extras sent from service to ERROR status:

	public static final String PARAM_ERROR_MESSAGE = "com.brilenor.lawasklasikoffline.dangdut." + "extra.ERROR_MESSAGE";

	// Parameters/extras sent from service to PROGRESS status:

	public static final String PARAM_PROGRESS_BYTES = "com.brilenor.lawasklasikoffline.dangdut." + "extra.PROGRESS_BYTES";
	public static final String PARAM_TOTAL_BYTES = "com.brilenor.lawasklasikoffline.dangdut." + "extra.TOTAL_BYTES";

	// Commands sent to service:

	public static final String CANCEL_ACTION = "com.brilenor.lawasklasikoffline.dangdut.FileDownloader.action.CANCEL";

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		
		if (progressListener != null) progressListener.cancelled = true;
		
		// Service stopped (and may be recreated later),
		// Cancel any current download. Do this right away so that if
		// The service is recreated immediately, any previous download is
		// stopped first.
		
		super.onDestroy();
	}

	/**
	 * Sends an error when either path is missing; otherwise it downloads and sends cancelled if a
	 * cancel was flagged, or downloaded when a file came back. A null file means downloadFile has
	 * already broadcast the error.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// A cancel is handled in onStartCommand; it is queued here only so that the service
		// stops once it is done.
		if (CANCEL_ACTION.equals(intent.getAction()))
			return;
		fromUri = intent.getStringExtra(PARAM_FROM_URI);
		// 0 is the default when the request has no timestamp, which onStartCommand treats as
		// unknown.
		timestamp = intent.getLongExtra(PARAM_TIMESTAMP, 0);
		String toPath = intent.getStringExtra(PARAM_TO_PATH);
		String acceptHeader = intent.getStringExtra(PARAM_ACCEPT_HEADER);
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(PARAM_UNACCEPTABLE_MIME_TYPES);
		// Defaults to true, so an existing file is replaced unless the caller opts out.
		boolean overwrite = intent.getBooleanExtra(PARAM_OVERWRITE, true);

		if (fromUri == null || toPath == null) {
			sendError(fromUri, getString(R.string.error_invalid_parameters), intent);
		} else {
			File outputFile = downloadFile(fromUri, toPath, acceptHeader,
					unacceptableMimeTypes, overwrite, intent);

			// Checked before the result, so a transfer cancelled part way is reported as cancelled
			// even if a file was returned.
			if (cancelled) {
				sendCancelled(fromUri, intent);
			} else if (outputFile != null) {
				// Notify client download complete
				String fullSourceUri = fromUri;
				String fullDestUri = outputFile.getAbsolutePath();

				Intent downloadedIntent = new Intent();
				downloadedIntent.setAction(FileDownloader.DOWNLOADED_BROADCAST);
				downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				if (intent != null) {
					downloadedIntent.putExtras(intent.getExtras());
				}
				downloadedIntent.putExtra(PARAM_FROM_URI, fullSourceUri);
				downloadedIntent.putExtra(PARAM_TO_PATH, fullDestUri);
				broadcastManager.sendBroadcast(downloadedIntent);
			}
		}
	}

	/**
	 * Turns Downloader progress callbacks into PROGRESS broadcasts and passes the per-download
	 * cancel flag back to it.
	 */
	final class ProgressListener implements Downloader.DownloadListener {

		private String fromUri;
		private Intent intent;

		private long totalBytes;
		
		/**
		 * Set by onStartCommand or onDestroy; once true, onProgress stops broadcasting and returns
		 * true.
		 */
		boolean cancelled;

		ProgressListener(String fromUri, Intent intent) {
			this.fromUri = fromUri;
			this.intent = intent;
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}

		/**
		 * Broadcasts progress while not cancelled and returns the cancel flag to the caller on
		 * every call.
		 */
		@Override
		public final boolean onProgress(long progressBytes) {
			if (!cancelled) {
				Intent progressIntent = new Intent();
				progressIntent.setAction(FileDownloader.PROGRESS_BROADCAST);
				progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
				if (intent != null) {
					progressIntent.putExtras(intent.getExtras());
				}
				progressIntent.putExtra(PARAM_FROM_URI, fromUri);
				progressIntent.putExtra(PARAM_PROGRESS_BYTES, progressBytes);
				progressIntent.putExtra(PARAM_TOTAL_BYTES, totalBytes);
				FileDownloader.this.broadcastManager.sendBroadcast(progressIntent);
			}
			return cancelled;
		}

		/**
		 * The step is the larger of 5% of the total and 2 MiB. A 100 MiB total gives 5,242,880
		 * bytes. A 10 MiB total gives 2 MiB, because 5% is only 512 KiB. An unknown total of 0
		 * also gives 2 MiB.
		 */
		@Override
		public final int getProgressStep() {
			// Return a value of at least 5%, but no less than 2MB
			return Math.max((int) (totalBytes * .05), 2 * 1024 * 1024);
		}
	}

	/**
	 * Runs on the main thread, so a cancel takes effect while the worker thread is still
	 * downloading. Every intent, cancels included, is then passed to the superclass to be queued.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (action != null && action.equals(CANCEL_ACTION)) {
				String uri = intent.getStringExtra(PARAM_FROM_URI);
				long intentTimestamp = intent.getLongExtra(PARAM_TIMESTAMP, 0);
				// A cancel applies unless both timestamps are known and the cancel is older. With
				// a running request stamped 1000, a cancel stamped 900 is ignored, while 0, 1000
				// or 1200 are accepted.
				boolean timestampCurrentOrUnknown = intentTimestamp == 0 || timestamp == 0 || intentTimestamp >= timestamp;
				// A cancel with no URI stops whatever is running. An empty URI never matches, and
				// any other URI must equal the current source.
				if (uri == null || (uri.length() > 0 && uri.equals(fromUri) && timestampCurrentOrUnknown)) {
					cancelled = true;
					if (progressListener != null) progressListener.cancelled = true;
					sendCancelled(fromUri, intent);
					stopSelf();
				}
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
