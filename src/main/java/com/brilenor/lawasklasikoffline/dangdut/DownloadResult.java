package com.brilenor.lawasklasikoffline.dangdut;

/**
 * The status of a live stream as its server's 7.html page gives it: current listeners, stream
 * status, peak listeners, max listeners, unique listeners, bitrate and song title.
 */
public class DownloadResult {

	private static final DownloadResult EMPTY = new DownloadResult();

	public int currentListeners;
	/** Nonzero while the stream is online. */
	public int online;
	public int peakListeners;
	public int maxListeners;
	public int uniqueListeners;
	public int bitrate;
	private String songTitle = "";

	/** The result that holds no data. */
	public static DownloadResult empty() {
		return EMPTY;
	}

	/**
	 * Parses the body of a 7.html page, such as
	 * "&lt;html&gt;&lt;body&gt;12,1,40,100,9,128,Artist - Song&lt;/body&gt;&lt;/html&gt;".
	 */
	static DownloadResult parse(String page) {
		String[] values = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (values.length < 7)
			throw new NumberFormatException("Not a stream status page: " + page);
		DownloadResult result = new DownloadResult();
		result.currentListeners = Integer.parseInt(values[0].trim());
		result.online = Integer.parseInt(values[1].trim());
		result.peakListeners = Integer.parseInt(values[2].trim());
		result.maxListeners = Integer.parseInt(values[3].trim());
		result.uniqueListeners = Integer.parseInt(values[4].trim());
		result.bitrate = Integer.parseInt(values[5].trim());
		result.songTitle = values[6].trim();
		return result;
	}

	/** What the stream is playing; empty when unknown. */
	public String getSongTitle() {
		return songTitle;
	}
}
