package com.brilenor.lawasklasikoffline.dangdut;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map that AudioCacheService registered under FILENAME to that file in the app's
 * files folder, and answers SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

	static final String EXTRA_FILENAME = "com.brilenor.lawasklasikoffline.dangdut.extra.FILENAME";

	public AudioCacheSaver() {
		super(AudioCacheSaver.class.getSimpleName());
	}

	/** Started as a foreground service, so it shows the cache notification while it works. */
	static void startForeground(IntentService service) {
		service.startForeground(R.id.audio_download_notification,
				new NotificationCompat.Builder(service, "audio_cache").setSmallIcon(android.R.drawable.stat_sys_download).build());
	}

	static boolean save(IntentService service, String filename, AudioCacheMap map) {
		try (OutputStream out = service.openFileOutput(filename, MODE_PRIVATE)) {
			map.write(out);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		startForeground(this);
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		boolean saved = map != null && save(this, filename, map);
		Intent reply = new Intent(saved ? "com.brilenor.lawasklasikoffline.dangdut.AudioCacheSaver.broadcast.SAVED"
				: "com.brilenor.lawasklasikoffline.dangdut.AudioCacheSaver.broadcast.ERROR");
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra(EXTRA_FILENAME, filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
		stopForeground(true);
	}
}
