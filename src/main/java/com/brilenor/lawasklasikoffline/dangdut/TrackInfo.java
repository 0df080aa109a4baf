package com.brilenor.lawasklasikoffline.dangdut;

/**
 * The tags of an audio file; a missing tag is null.
 */
public class TrackInfo {
	public String title;
	public String artist;
	public String album;
	public String year;
}
