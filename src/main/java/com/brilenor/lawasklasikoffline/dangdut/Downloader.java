package com.brilenor.lawasklasikoffline.dangdut;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URI over HTTP(S) into a file (the static download), and fetches a live stream's
 * status page in the background for the track-info dialog (an instance, executed with the stream's
 * URL).
 */
public class Downloader extends TrackInfoTask<String, DownloadResult> {

	/** The fetch could not reach the status page. */
	static final int ERROR_UNREACHABLE = -1;
	/** The page was not a stream status page. */
	static final int ERROR_NOT_A_STATUS_PAGE = -3;

	/** Hears a status fetch's result on the main thread: DownloadResult.empty() when it failed. */
	public interface ResultListener {
		void onResult(DownloadResult result);

		void onError(String url, int code);
	}

	private final ResultListener listener;
	private String url;
	private int error;

	public Downloader(ResultListener listener) {
		this.listener = listener;
	}

	/** Reads the status page that the stream's server serves beside the stream, /7.html. */
	@Override
	protected DownloadResult doInBackground(String... urls) {
		url = urls[0];
		try {
			URL stream = new URL(url);
			HttpURLConnection connection = (HttpURLConnection) new URL(stream, "/7.html").openConnection();
			// Stream servers answer a browser's request with the page, and other clients with audio.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try (InputStream in = connection.getInputStream()) {
				ByteArrayOutputStream page = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				for (int count; (count = in.read(buffer)) != -1 && page.size() < 8192 && !isCancelled(); )
					page.write(buffer, 0, count);
				return DownloadResult.parse(page.toString("UTF-8"));
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			error = ERROR_UNREACHABLE;
		} catch (RuntimeException e) {
			error = ERROR_NOT_A_STATUS_PAGE;
		}
		return null;
	}

	/** A failed fetch reports its error, then the empty result. */
	@Override
	protected void onPostExecute(DownloadResult result) {
		if (result == null) {
			listener.onError(url, error);
			result = DownloadResult.empty();
		}
		listener.onResult(result);
	}

	/** Hears how a download goes; FileDownloader.ProgressListener implements it. */
	public interface DownloadListener {
		void setTotalBytes(long totalBytes);

		/** Returns true to cancel the download. */
		boolean onProgress(long progressBytes);

		/** Bytes between two onProgress calls. */
		int getProgressStep();
	}

	/**
	 * Downloads fromUri into toFile. The data goes to a temporary file first, which becomes toFile
	 * only when the download is complete, so an error or a cancel leaves no partial toFile behind.
	 */
	public static void download(String fromUri, File toFile, String acceptHeader,
			Collection<String> unacceptableMimeTypes, DownloadListener listener) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
		File tempFile = new File(toFile.getPath() + ".part");
		try {
			if (acceptHeader != null) {
				connection.setRequestProperty("Accept", acceptHeader);
			}
			int code = connection.getResponseCode();
			if (code / 100 != 2) {
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
			}
			String contentType = connection.getContentType();
			String mimeType = contentType == null ? null : contentType.split(";")[0].trim().toLowerCase();
			if (mimeType != null && unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
				throw new IOException("Unacceptable MIME type " + mimeType + ": " + fromUri);
			}
			long totalBytes = connection.getContentLengthLong();
			listener.setTotalBytes(totalBytes);
			File parent = toFile.getAbsoluteFile().getParentFile();
			if (parent != null) {
				parent.mkdirs();
			}
			long progressBytes = 0;
			long nextProgress = listener.getProgressStep();
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(tempFile)) {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
					progressBytes += count;
					if (progressBytes >= nextProgress) {
						nextProgress = progressBytes + listener.getProgressStep();
						if (listener.onProgress(progressBytes)) {
							return;
						}
					}
				}
			}
			if (listener.onProgress(progressBytes)) {
				return;
			}
			if (!tempFile.renameTo(toFile)) {
				throw new IOException("Unable to write " + toFile);
			}
		} finally {
			tempFile.delete();
			connection.disconnect();
		}
	}
}
