/*
 * Loads one saved cache file on the service's worker thread and registers the parsed map with
 * AudioCacheService under its file name. It then reports the outcome as a local broadcast whose
 * action ends in LOADED, FILE_NOT_FOUND or ERROR.
 */
package com.brilenor.lawasklasikoffline.dangdut;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file FILENAME from the app's files folder, registers the map it holds with
 * AudioCacheService under that name, and answers LOADED, FILE_NOT_FOUND or ERROR, echoing
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

	static final String EXTRA_MERGE_AND_DELETE = "com.brilenor.lawasklasikoffline.dangdut.extra.MERGE_AND_DELETE";

	public AudioCacheLoader() {
		super(AudioCacheLoader.class.getSimpleName());
	}

	/**
	 * AudioCacheUpdater uses this too; the stream is closed whether parsing succeeds or throws.
	 */
	static AudioCacheMap load(IntentService service, String filename) throws IOException {
		try (InputStream in = service.openFileInput(filename)) {
			return AudioCacheMap.read(in);
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
		String result = "LOADED";
		try {
			AudioCacheService.putCacheMap(filename, load(this, filename));
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			// RuntimeException is also caught, so a bad extra or a parse failure still gets an
			// ERROR reply instead of ending the worker silently.
			result = "ERROR";
		}
		Intent reply = new Intent("com.brilenor.lawasklasikoffline.dangdut.AudioCacheLoader.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra(AudioCacheSaver.EXTRA_FILENAME, filename);
		// The flag is passed through unchanged, and is false when the request did not carry it.
		reply.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
