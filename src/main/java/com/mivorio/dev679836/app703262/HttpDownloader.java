package com.mivorio.dev679836.app703262;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches one URL into a file over HTTP(S). The body goes to a ".part" file that is renamed to
 * the destination only when complete, so an existing destination is always a whole download.
 */
public final class HttpDownloader {
	static final String PARTIAL_SUFFIX = ".part";

	/** Callbacks come at most every 500 ms or every threshold bytes, whichever is first. */
	private static final long PROGRESS_INTERVAL_MS = 500;

	public interface ProgressCallback {
		/** The Content-Length, or 0 when the server does not tell; called before any progress. */
		void setTotalBytes(long totalBytes);

		/** Bytes between two progress callbacks. */
		int getUpdateThreshold();

		/** Returns true to cancel the download. */
		boolean onProgress(long bytesReceived);
	}

	private HttpDownloader() {
	}

	/**
	 * Returns true when the file is complete and false when the callback cancelled it (the partial
	 * file is then removed). Failures, including a Content-Type on the unacceptable list, throw an
	 * IOException whose message can be shown to the user.
	 */
	public static boolean download(String url, File dest, String acceptHeader,
			Collection<String> unacceptableMimeTypes, ProgressCallback callback) throws IOException {
		URL source = new URL(url);
		String protocol = source.getProtocol();
		if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) {
			throw new IOException("Unsupported URL: " + url);
		}
		HttpURLConnection connection = (HttpURLConnection) source.openConnection();
		File partial = new File(dest.getAbsolutePath() + PARTIAL_SUFFIX);
		boolean complete = false;
		try {
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			connection.setInstanceFollowRedirects(true);
			if (acceptHeader != null && acceptHeader.length() > 0) {
				connection.setRequestProperty("Accept", acceptHeader);
			}
			int code = connection.getResponseCode();
			if (code < 200 || code > 299) {
				String message = connection.getResponseMessage();
				throw new IOException("Server answered " + code + (message != null ? " " + message : "") + " for " + url);
			}
			String contentType = connection.getContentType();
			if (contentType != null && unacceptableMimeTypes != null) {
				String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
				for (String unacceptable : unacceptableMimeTypes) {
					if (unacceptable != null && mimeType.equals(unacceptable.trim().toLowerCase(Locale.US))) {
						throw new IOException("Unacceptable content type " + mimeType + " for " + url);
					}
				}
			}
			long total = 0;
			String length = connection.getHeaderField("Content-Length");
			if (length != null) {
				try {
					total = Math.max(0, Long.parseLong(length.trim()));
				} catch (NumberFormatException e) {
					total = 0;
				}
			}
			File parent = partial.getParentFile();
			if (parent != null) {
				parent.mkdirs();
			}
			int threshold = 0;
			if (callback != null) {
				callback.setTotalBytes(total);
				threshold = Math.max(1, callback.getUpdateThreshold());
				if (callback.onProgress(0)) {
					return false;
				}
			}
			long received = 0;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(partial);
			try {
				byte[] buffer = new byte[16 * 1024];
				long reported = 0;
				long reportedAt = System.currentTimeMillis();
				int n;
				while ((n = in.read(buffer)) >= 0) {
					out.write(buffer, 0, n);
					received += n;
					long now = System.currentTimeMillis();
					if (callback != null && (received - reported >= threshold || now - reportedAt >= PROGRESS_INTERVAL_MS)) {
						reported = received;
						reportedAt = now;
						if (callback.onProgress(received)) {
							return false;
						}
					}
				}
				if (callback != null && received != reported && callback.onProgress(received)) {
					return false;
				}
			} finally {
				out.close();
				in.close();
			}
			if (total > 0 && received < total) {
				throw new IOException("Download of " + url + " ended after " + received + " of " + total + " bytes");
			}
			if (dest.exists() && !dest.delete()) {
				throw new IOException("Cannot replace " + dest.getAbsolutePath());
			}
			if (!partial.renameTo(dest)) {
				throw new IOException("Cannot write " + dest.getAbsolutePath());
			}
			complete = true;
			return true;
		} finally {
			connection.disconnect();
			if (!complete) {
				partial.delete();
			}
		}
	}
}
