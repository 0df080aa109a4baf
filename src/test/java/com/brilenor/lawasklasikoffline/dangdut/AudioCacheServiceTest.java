/*
 * Tests AudioCacheService and AudioCacheMap under Robolectric. setUp starts a TestServer and gets
 * the service from ServiceHost. It also registers a local receiver that logs every cache broadcast
 * into events, as the STATUS extra when there is one and otherwise as the action's last word. The
 * tests drive the service with intents or direct calls, then wait on that log or on the cache
 * state. Covered are downloading with progress and autoplay, cancel and delete, saving, loading
 * and merging cache files, skipping unchanged saves, a missing merge source, and
 * least-recently-used eviction.
 */
package com.brilenor.lawasklasikoffline.dangdut;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	/**
	 * Action and extra names are all built from this prefix.
	 */
	private static final String PREFIX = "com.brilenor.lawasklasikoffline.dangdut.";
	private final Application app = RuntimeEnvironment.getApplication();
	private final ServiceHost host = new ServiceHost();
	private final List<String> events = new ArrayList<>();
	/**
	 * At each PROGRESS broadcast, the notification posted at that moment is captured.
	 */
	private final List<Notification> progressNotifications = new ArrayList<>();
	private TestServer server;
	private AudioCacheService cache;

	@Before
	public void setUp() throws Exception {
		server = new TestServer().serve("/song.mp3", "audio/mpeg", TestServer.BODY)
				.serve("/slow/song.mp3", "audio/mpeg", TestServer.BODY);
		cache = host.get(AudioCacheService.class);
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"DOWNLOADING", "DOWNLOADED", "ERROR", "STATUS_CHANGE", "DELETED", "SAVED", "LOADED", "ALREADY_IN_CACHE"})
			filter.addAction(PREFIX + "AudioCache.broadcast." + name);
		filter.addAction(FileDownloader.PROGRESS_BROADCAST);
		// The service's broadcasts carry CATEGORY_DEFAULT, and an intent matches only a filter
		// that lists each of its categories.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The pattern removes everything up to the last dot, so a full action name ending
				// in .DOWNLOADED is logged as DOWNLOADED.
				String name = intent.getAction().replaceAll(".*\\.", "");
				String status = intent.getStringExtra(PREFIX + "extra.STATUS");
				// A status change is logged by its state, for example QUEUED, rather than as
				// STATUS_CHANGE.
				events.add(status != null ? status : name);
				if (name.equals("PROGRESS")) {
					NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
					progressNotifications.add(shadowOf(manager).getNotification(R.id.audio_download_notification));
				}
			}
		}, filter);
	}

	@After
	public void tearDown() {
		server.stop();
		host.close();
	}

	private void start(String action, String filename, boolean onlyIfChanged) {
		Intent intent = new Intent(PREFIX + "AudioCache.action." + action, null, app, AudioCacheService.class);
		intent.putExtra(PREFIX + "extra.FILENAME", filename);
		intent.putExtra(PREFIX + "extra.ONLY_IF_CHANGED", onlyIfChanged);
		app.startService(intent);
	}

	/**
	 * The autoplay PendingIntent sends a plain global broadcast, which is why the test listens for
	 * it with app.registerReceiver and not the local manager.
	 */
	private String download(String path) {
		String uri = server.url(path);
		Intent intent = new Intent(PREFIX + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class);
		intent.putExtra(PREFIX + "extra.FROM_URI", uri);
		intent.putExtra(PREFIX + "extra.AUTOPLAY", true);
		intent.putExtra(PREFIX + "extra.AUTOPLAY_INTENT",
				PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE));
		app.startService(intent);
		return uri;
	}

	@Test
	public void downloadGoesThroughItsStatesShowsProgressAndAutoplays() throws Exception {
		List<Intent> autoplays = new ArrayList<>();
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				autoplays.add(intent);
			}
		}, new IntentFilter("test.AUTOPLAY"));

		String uri = download("/song.mp3");
		host.runUntil(() -> events.contains("DOWNLOADED") && !autoplays.isEmpty());

		// remove() deletes only the first PROGRESS, so the exact list below holds only when a
		// single progress broadcast was sent.
		assertTrue(events.remove("PROGRESS"));
		assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADING", "DOWNLOADED", "DOWNLOADED"), events);
		assertTrue(cache.isCached(uri));
		assertArrayEquals(TestServer.BODY, Files.readAllBytes(new File(cache.getFilePath(uri)).toPath()));
		Notification progress = progressNotifications.get(0);
		// Progress equal to its maximum, both the body length, shows that the notification reached
		// the full size.
		assertEquals(TestServer.BODY.length, progress.extras.getInt(Notification.EXTRA_PROGRESS));
		assertEquals(TestServer.BODY.length, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));

		// A second request finds the file in the cache, and starts no download to show.
		download("/song.mp3");
		host.runUntil(() -> events.contains("ALREADY_IN_CACHE"));
		assertEquals(CacheItem.CacheState.READY, cache.getCacheItem(uri).state);
		// No download ran, so the service is expected to leave the foreground.
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void cancelStopsARunningDownloadAndDeleteRemovesTheFile() throws Exception {
		String slow = download("/slow/song.mp3");
		host.runUntil(() -> events.contains("DOWNLOADING"));
		// The cancel must arrive while the server is still holding the slow response.
		assertTrue(server.slowStarted.await(10, TimeUnit.SECONDS));
		cache.cancelDownload(slow);
		host.runUntil(() -> events.contains("CANCELLED"));
		// Releasing the response lets the blocked download end, so the pending entry can clear.
		server.slowRelease.countDown();
		host.runUntil(() -> !cache.isPending(slow));
		assertFalse(cache.isCached(slow));
		assertFalse(new File(cache.getFilePath(slow)).exists());

		String uri = download("/song.mp3");
		host.runUntil(() -> cache.isCached(uri));
		File file = new File(cache.getFilePath(uri));
		assertTrue(file.exists());
		Intent delete = new Intent(PREFIX + "AudioCache.action.DELETE", null, app, AudioCacheService.class);
		app.startService(delete.putExtra(PREFIX + "extra.FROM_URI", uri));
		host.runUntil(() -> events.contains("DELETED"));
		assertFalse(file.exists());
		assertFalse(cache.isCached(uri));
		// After a delete, the item stays in the map with its state back at READY.
		assertEquals(CacheItem.CacheState.READY, cache.getCacheItem(uri).state);
	}

	@Test
	public void aSavedCacheLoadsBackAndMergesIntoTheSharedFile() {
		// Items the service holds before its first cache file are kept in that file's map.
		cache.setItemState("http://host/early.mp3", CacheItem.CacheState.QUEUED);
		cache.switchCache("Audio616061_cache.dat");
		// With no saved file to load, switching reports ERROR, yet the item added earlier remains.
		host.runUntil(() -> events.contains("ERROR"));
		assertTrue(cache.hasItem("http://host/early.mp3"));
		cache.setItemFlag("http://host/a.mp3", true);
		cache.setItemState("http://host/a.mp3", CacheItem.CacheState.DOWNLOADED);
		// An empty file name saves whichever cache file is current.
		start("SAVE_CACHE", "", false);
		host.runUntil(() -> events.contains("SAVED"));

		// A fresh process: the service knows no map until it loads one.
		host.close();
		// Clearing the static map makes the fresh service load the file from disk instead of
		// reusing the map in memory.
		AudioCacheService.putCacheMap("Audio616061_cache.dat", null);
		AudioCacheService fresh = host.get(AudioCacheService.class);
		fresh.switchCache("Audio616061_cache.dat");
		events.clear();
		host.runUntil(() -> events.contains("LOADED"));
		assertTrue(fresh.isCached("http://host/a.mp3"));

		host.close();
		AudioCacheService.putCacheMap("Audio616061_cache.dat", null);
		AudioCacheService.putCacheMap("audio_cache.dat", null);
		AudioCacheService shared = host.get(AudioCacheService.class);
		shared.switchCache("audio_cache.dat");
		// The merge folds the screen's own cache file into the shared one, keeping the DOWNLOADED
		// state, and then deletes the source file.
		shared.mergeAndDelete("Audio616061_cache.dat");
		events.clear();
		host.runUntil(() -> events.contains("LOADED"));
		assertTrue(shared.isCached("http://host/a.mp3"));
		assertEquals(CacheItem.CacheState.DOWNLOADED, AudioCacheService.getCacheMap("audio_cache.dat").getItemState("http://host/a.mp3"));
		host.runUntil(() -> !app.getFileStreamPath("Audio616061_cache.dat").exists());
	}

	@Test
	public void onlyIfChangedSkipsASaveWithNothingNew() {
		cache.switchCache("skip.dat");
		host.runUntil(() -> events.contains("ERROR"));
		// Nothing has changed since the switch, so this save writes no file.
		start("SAVE_CACHE", "skip.dat", true);
		host.runUntil(() -> true);
		assertFalse(app.getFileStreamPath("skip.dat").exists());

		// One state change is enough for the next onlyIfChanged save to write.
		cache.setItemState("http://host/b.mp3", CacheItem.CacheState.QUEUED);
		start("SAVE_CACHE", "skip.dat", true);
		host.runUntil(() -> events.contains("SAVED"));
		assertTrue(app.getFileStreamPath("skip.dat").exists());
	}

	@Test
	public void aMissingMergeSourceIsMarkedNotFound() {
		cache.switchCache("audio_cache.dat");
		cache.mergeAndDelete("Audio616643_cache.dat");
		// A merge source that does not exist is recorded as a preference named notfound_ followed
		// by the file name.
		host.runUntil(() -> app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE)
				.getBoolean("notfound_Audio616643_cache.dat", false));
	}

	@Test
	public void theMapEvictsTheLeastRecentlyUsedItemAndItsFile() throws Exception {
		List<String> evicted = new ArrayList<>();
		// The capacity is 2, and the listener receives the evicted uri, its path and whether a
		// file was deleted.
		AudioCacheMap map = new AudioCacheMap(2, (uri, path, deleted) -> evicted.add(uri + " " + deleted));
		map.setItemFlag("http://h/1.mp3", true);
		File first = new File(map.getFilePath("http://h/1.mp3"));
		first.getParentFile().mkdirs();
		assertTrue(first.createNewFile());
		map.setItemFlag("http://h/2.mp3", true);
		// The third item exceeds the capacity and evicts the oldest one, h/1. Its file existed, so
		// the listener reports true and the file is gone.
		map.setItemFlag("http://h/3.mp3", true);

		assertEquals(List.of("http://h/1.mp3 true"), evicted);
		assertFalse(first.exists());
		assertFalse(map.hasItem("http://h/1.mp3"));
		// A bare file name names a file in the cache directory.
		assertEquals(map.getFilePath("http://h/2.mp3"), map.getFilePath(map.getCacheItem("http://h/2.mp3").fileName));
	}
}
