package com.brilenor.lawasklasikoffline.dangdut;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URI over HTTP(S) into a file.
 */
public class Downloader {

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
