/*
 * Exercises the per-screen PlaylistManager services, mostly Audio616061_PlaylistManager, through
 * their LOAD, EXPAND and CANCEL actions, with AudioService receiving what they load. request() and
 * expand() build intents from a manager class. run() starts one of them and lets the ServiceHost
 * run until a matching broadcast arrives, while the receiver records each broadcast as its action
 * tail plus any STATUS extra. saveFile() writes the Audio616061 resource playlist so that each
 * LOAD has a file to read. The assertions combine the broadcast sequence, the manager's static
 * current playlist and stored status, and the playlist the AudioService holds.
 */
package com.brilenor.lawasklasikoffline.dangdut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	private static final String PREFIX = "com.brilenor.lawasklasikoffline.dangdut.";
	/**
	 * Extra keys share this prefix, for example EXTRA + "STATUS".
	 */
	private static final String EXTRA = PREFIX + "PlaylistManager.extra.";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * One host per test instance, closed in tearDown.
	 */
	private final ServiceHost host = new ServiceHost();
	private final List<String> events = new ArrayList<>();
	/**
	 * Kept beside events so a test can read extras of a broadcast, such as PLAYLIST_ID.
	 */
	private final List<Intent> intents = new ArrayList<>();

	@After
	public void tearDown() {
		host.close();
	}

	@Before
	public void setUp() {
		IntentFilter filter = new IntentFilter();
		// Seven screens times five names gives 35 actions, each of the form PREFIX + screen +
		// ".PlaylistManager.broadcast." + name.
		for (String screen : new String[] {"Audio616061", "Audio616498", "Audio616499", "Audio616643", "Audio616645", "Audio616648", "Audio616649"}) {
			for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
				filter.addAction(PREFIX + screen + ".PlaylistManager.broadcast." + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String status = intent.getStringExtra(EXTRA + "STATUS");
				// Records, for example, "PLAYLIST_NOT_LOADED STALE", or just "PLAYLIST_LOADED"
				// when no STATUS is set.
				events.add(intent.getAction().replaceAll(".*\\.", "") + (status != null ? " " + status : ""));
				intents.add(intent);
			}
		}, filter);
	}

	private Intent request(Class<? extends Service> manager, String action, String filename) {
		// The screen is the class name without _PlaylistManager; for Audio616061_PlaylistManager
		// and LOAD the action ends in Audio616061.PlaylistManager.action.LOAD. A null filename
		// still puts the FILENAME extra.
		String screen = manager.getSimpleName().replace("_PlaylistManager", "");
		Intent intent = new Intent(PREFIX + screen + ".PlaylistManager.action." + action, null, app, manager);
		return intent.putExtra(EXTRA + "FILENAME", filename);
	}

	private void run(Intent intent, String until) {
		// Cleared first so the assertions see only this run; matching by prefix lets "ERROR" stop
		// the run on "ERROR ERROR_LOADING".
		events.clear();
		app.startService(intent);
		host.runUntil(() -> events.stream().anyMatch(e -> e.startsWith(until)));
	}

	private void saveFile(String filename) throws Exception {
		// Always uses the Audio616061 arrays and id, whichever manager later loads the file.
		Playlist playlist = new Playlist.PlaylistExpander("Audio616061/playlist_0", "Saved")
				.fromResources(app, R.array.Audio616061_track_files, R.array.Audio616061_track_titles,
						R.array.Audio616061_track_descriptions, R.array.Audio616061_track_types).build();
		new Playlist.PlaylistLoader(playlist).save(app, filename);
	}

	private Intent expand(Class<? extends Service> manager, String filename) {
		// Points the expand at the Audio616061 arrays and asks for the result to be saved under
		// filename.
		return request(manager, "EXPAND", filename).putExtra(EXTRA + "FILES_RES_ID", R.array.Audio616061_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio616061_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio616061_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio616061_track_types)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	@Test
	public void aFreshFileLoadsAndGoesToTheAudioService() throws Exception {
		// Obtained before the load, since the last assertion compares its playlist with the
		// manager's.
		AudioService service = host.get(AudioService.class);
		saveFile("Audio616061_playlist.json");
		run(request(Audio616061_PlaylistManager.class, "LOAD", "Audio616061_playlist.json"), "PLAYLIST_LOADED");

		assertEquals("Audio616061/playlist_0", intents.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals("Dangdut Lawas 2", Audio616061_PlaylistManager.getCurrentPlaylist().getItem(1).title);
		assertEquals(PlaylistStatus.FRESH, Audio616061_PlaylistManager.readStatus(app));
		// Idled before the comparison, so pending main-looper work runs first.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(service.getPlaylist().isEqualTo(Audio616061_PlaylistManager.getCurrentPlaylist()));
	}

	@Test
	public void staleMissingAndUnnamedFilesDoNotLoad() throws Exception {
		saveFile("Audio616061_playlist.json");
		// Moves the file two days back (2 × 86,400,000 ms), which the default age limit reports as
		// STALE.
		assertTrue(app.getFileStreamPath("Audio616061_playlist.json").setLastModified(System.currentTimeMillis() - 2 * 86400000L));
		run(request(Audio616061_PlaylistManager.class, "LOAD", "Audio616061_playlist.json"), "PLAYLIST_NOT_LOADED");
		assertEquals(List.of("PLAYLIST_NOT_LOADED STALE"), events);

		// With MAX_AGE_MILLISECS set to 0, the same two-day-old file loads.
		run(request(Audio616061_PlaylistManager.class, "LOAD", "Audio616061_playlist.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L), "PLAYLIST_LOADED");

		run(request(Audio616061_PlaylistManager.class, "LOAD", "missing.json"), "PLAYLIST_NOT_LOADED");
		assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), events);

		// An empty filename reports ERROR with ERROR_LOADING, not NOT_FOUND.
		run(request(Audio616061_PlaylistManager.class, "LOAD", ""), "ERROR");
		assertEquals(List.of("ERROR ERROR_LOADING"), events);
	}

	@Test
	public void expandBuildsFromTheArraysAndSavesWhatALaterLoadReads() {
		// A skeleton playlist with the id and the repeat mode set becomes current; the expand
		// below fills in its tracks from the arrays.
		Playlist.PlaylistExpander skeleton = new Playlist.PlaylistExpander(app);
		skeleton.playlistId = "Audio616061/playlist_0";
		skeleton.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		Audio616061_PlaylistManager.setCurrentPlaylist(skeleton.build());

		run(expand(Audio616061_PlaylistManager.class, "expanded.json"), "PLAYLIST_SAVED");
		assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
		assertEquals(PlaylistStatus.SAVED, Audio616061_PlaylistManager.readStatus(app));

		// Cleared so that the following LOAD has to read expanded.json.
		Audio616061_PlaylistManager.setCurrentPlaylist(null);
		run(request(Audio616061_PlaylistManager.class, "LOAD", "expanded.json"), "PLAYLIST_LOADED");
		Playlist loaded = Audio616061_PlaylistManager.getCurrentPlaylist();
		// Two tracks, as the Audio616061 arrays give.
		assertEquals(2, loaded.size());
		assertTrue(loaded.getItem(0).isAsset());
		assertEquals("A classic dangdut track.", loaded.getItem(0).description);
	}

	@Test
	public void cancelEndsALoadAndAnExpandAsCancelled() throws Exception {
		saveFile("Audio616061_playlist.json");
		// Built but not started: each intent below is handled on the test thread, in order.
		Audio616061_PlaylistManager manager = Robolectric.buildIntentService(Audio616061_PlaylistManager.class).create().get();
		Audio616061_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("Audio616061/playlist_0", null).build());
		manager.onHandleIntent(expand(Audio616061_PlaylistManager.class, "expanded.json"));
		// Deleted so the later check can tell that the cancelled expand wrote nothing.
		assertTrue(app.getFileStreamPath("expanded.json").delete());

		// A single CANCEL, with a null filename, comes before both the LOAD and the second EXPAND,
		// and the test expects each of them to end as cancelled.
		manager.onStartCommand(request(Audio616061_PlaylistManager.class, "CANCEL", null), 0, 1);
		manager.onHandleIntent(request(Audio616061_PlaylistManager.class, "LOAD", "Audio616061_playlist.json"));
		assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio616061_PlaylistManager.readStatus(app));
		assertFalse(Audio616061_PlaylistManager.isLoadingOrExpanding(app));

		manager.onHandleIntent(expand(Audio616061_PlaylistManager.class, "expanded.json"));
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio616061_PlaylistManager.readStatus(app));
		assertFalse(Audio616061_PlaylistManager.isExpanding(app));
		// Delivers the queued broadcasts before events is read.
		shadowOf(Looper.getMainLooper()).idle();
		// The first expand's two successes come first, then one ERROR for each cancelled request.
		assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING"), events.subList(0, 4));
		assertEquals("ERROR CANCELLED_EXPANDING", events.get(events.size() - 1));
		assertFalse(app.getFileStreamPath("expanded.json").exists());
	}

	@Test
	public void everyManagerLoadsExpandsAndSavesAndTheAudioServiceTakesTheExpandedPlaylist() throws Exception {
		AudioService service = host.get(AudioService.class);
		// All seven managers get the same file contents from saveFile, each under its own file
		// name.
		List<Class<? extends Service>> managers = List.of(Audio616061_PlaylistManager.class, Audio616498_PlaylistManager.class,
				Audio616499_PlaylistManager.class, Audio616643_PlaylistManager.class, Audio616645_PlaylistManager.class,
				Audio616648_PlaylistManager.class, Audio616649_PlaylistManager.class);
		for (Class<? extends Service> manager : managers) {
			String filename = manager.getSimpleName() + ".json";
			saveFile(filename);
			run(request(manager, "LOAD", filename), "PLAYLIST_LOADED");
			Playlist loaded = service.getPlaylist();
			run(expand(manager, filename), "PLAYLIST_SAVED");
			assertEquals(manager.getSimpleName(), List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
			Playlist expanded = service.getPlaylist();
			// The service must hold a different object after the expand than after the load.
			assertNotSame(manager.getSimpleName(), loaded, expanded);
			run(request(manager, "LOAD", filename), "PLAYLIST_LOADED");
			// Reloading the saved file gives a playlist equal to the expanded one; the manager's
			// name labels any failure.
			assertTrue(manager.getSimpleName(), expanded.isEqualTo(service.getPlaylist()));
		}
	}
}
