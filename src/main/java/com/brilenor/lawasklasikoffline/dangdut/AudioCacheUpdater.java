package com.brilenor.lawasklasikoffline.dangdut;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download finished for another cache file than the current one: marks KEY as
 * downloaded to PATH in the cache file AUDIO_CACHE_FILENAME, saves that file, and answers SAVED or
 * ERROR with all the extras it was given.
 */
public class AudioCacheUpdater extends IntentService {

	public AudioCacheUpdater() {
		super(AudioCacheUpdater.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioCacheSaver.startForeground(this);
		String filename = intent.getStringExtra("com.brilenor.lawasklasikoffline.dangdut.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.brilenor.lawasklasikoffline.dangdut.extra.KEY");
		String path = intent.getStringExtra("com.brilenor.lawasklasikoffline.dangdut.extra.PATH");
		boolean saved = false;
		try {
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			if (map == null) {
				try {
					map = AudioCacheLoader.load(this, filename);
				} catch (FileNotFoundException e) {
					map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
				}
			}
			map.setItemFlag(key, true);
			map.setItemState(key, CacheItem.CacheState.DOWNLOADED);
			map.getCacheItem(key).fileName = new File(path).getName();
			saved = AudioCacheSaver.save(this, filename, map);
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
		}
		Intent reply = new Intent(saved ? "com.brilenor.lawasklasikoffline.dangdut.AudioCacheUpdater.broadcast.SAVED"
				: "com.brilenor.lawasklasikoffline.dangdut.AudioCacheUpdater.broadcast.ERROR");
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtras(intent.getExtras());
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
		stopForeground(true);
	}
}
