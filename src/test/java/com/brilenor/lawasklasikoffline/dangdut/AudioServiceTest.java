/*
 * Drives AudioService under Robolectric through start intents and direct setter calls, then checks
 * both its getters and the ordered list of broadcasts it sends. Each test takes the service
 * instance from a ServiceHost, gives it a playlist and sends actions through send(), which starts
 * the service and lets the host run. Main-looper time is moved forward with idleFor to reach
 * positions and track ends. The receiver registered in setUp turns every broadcast into one short
 * string in events, so a whole sequence can be compared with a single List.of. Two tests exercise
 * Playlist alone: its shuffle order, and whether an item and a playlist survive a Parcel and a
 * saved file.
 */
package com.brilenor.lawasklasikoffline.dangdut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	/**
	 * Shared start of the service's action, broadcast and extra names; the tests build those names
	 * from it.
	 */
	private static final String PREFIX = "com.brilenor.lawasklasikoffline.dangdut.";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * One host per test instance, closed in tearDown after each test.
	 */
	private final ServiceHost host = new ServiceHost();
	/**
	 * Filled by the receiver from setUp in arrival order; tests compare it whole or clear it
	 * first.
	 */
	private final List<String> events = new ArrayList<>();
	private AudioService service;

	/**
	 * Builds an asset-only playlist in which each file path is also its title and no descriptions
	 * are given; for example, two files give two items, both typed TYPE_ASSET by the filled array.
	 */
	static Playlist assetPlaylist(String... files) {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("test/playlist", "Test");
		String[] types = new String[files.length];
		java.util.Arrays.fill(types, Playlist.TYPE_ASSET);
		return expander.expand(files, files, new String[0], types).build();
	}

	@After
	public void tearDown() {
		host.close();
	}

	@Before
	public void setUp() {
		// Every test calls setters and getters on this instance while sending its actions through
		// startService.
		service = host.get(AudioService.class);
		IntentFilter filter = new IntentFilter();
		// Five broadcast names, each expanded to PREFIX + "broadcast." + name; CATEGORY_DEFAULT is
		// added to the filter as well.
		for (String name : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"})
			filter.addAction(PREFIX + "broadcast." + name);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String state = intent.getStringExtra(PREFIX + "extra.STATE");
				// A state broadcast is recorded by its STATE extra and any other by its action
				// after the last dot; for example, ...broadcast.TRACK_CHANGED is stored as
				// TRACK_CHANGED because the greedy .* consumes everything up to the final dot.
				events.add(state != null ? state : intent.getAction().replaceAll(".*\\.", ""));
			}
		}, filter);
	}

	/**
	 * TRACK_INDEX is added only when trackIndex is zero or more, so -1 sends the action with no
	 * index; the host is then run with a condition that is already true.
	 */
	private void send(String action, int trackIndex) {
		Intent intent = new Intent(action, null, app, AudioService.class);
		if (trackIndex >= 0)
			intent.putExtra(PREFIX + "extra.TRACK_INDEX", trackIndex);
		app.startService(intent);
		host.runUntil(() -> true);
	}

	@Test
	public void playsNextPausesResumesAndStopsWithEachChangeBroadcast() {
		Playlist playlist = assetPlaylist("audio/dangdut_1.mp3", "audio/dangdut_2.mp3");
		service.setPlaylist(playlist);

		send(service.getPlayAction(), 0);
		// Play from a stopped service: the state goes to Preparing, the track and the text change,
		// then the state goes to Playing.
		assertEquals(List.of("Preparing", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "Playing"), events);
		assertSame(playlist.getItem(0), service.getCurrentItem());
		assertTrue(service.isPlaying() && service.hasTrack() && !service.isStreaming());
		assertEquals(ServiceHost.TRACK_MILLIS, service.getDuration());

		send(service.getNextAction(), -1);
		assertSame(playlist.getItem(1), service.getCurrentItem());
		assertEquals(1, playlist.getCurrentIndex());

		// Half a second of main-looper time passes while playing, so the paused position read
		// below is at least 500 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		send(service.getPauseAction(), -1);
		assertEquals(AudioService.PlaybackState.Paused, playlist.playbackState);
		int position = service.getCurrentPosition();
		assertTrue(position >= 500);
		// Play with the current index after a pause; a position not below the paused one tells a
		// resume apart from a restart at zero.
		send(service.getPlayAction(), 1);
		assertTrue(service.isPlaying());
		assertTrue(service.getCurrentPosition() >= position);

		// Cleared so that only the broadcasts caused by the stop are compared.
		events.clear();
		send(service.getStopAction(), -1);
		assertEquals(List.of("Stopped", "NOW_PLAYING_TEXT_CHANGED"), events);
		assertFalse(service.hasTrack());
		assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
	}

	@Test
	public void anotherPlaylistsEntryForThePlayingFileStartsAsItsOwnTrack() {
		Playlist held = assetPlaylist("audio/dangdut_1.mp3");
		service.setPlaylist(held);
		send(service.getPlayAction(), 0);
		Playlist other = assetPlaylist("audio/dangdut_1.mp3");
		other.getItem(0).title = "Other";
		other.setCurrentIndex(0);
		service.setPlaylist(other);
		send(service.getPlayAction(), 0);
		// Both playlists hold an item for the same file; after the switch, play must take the
		// other playlist's own item object, as assertSame checks, not keep the held playlist's
		// item.
		assertSame(other.getItem(0), service.getCurrentItem());
		assertTrue(service.isPlaying());
	}

	@Test
	public void aPlayForAnotherPlaylistLoadsItThenPlays() throws Exception {
		service.setPlaylist(assetPlaylist("audio/dangdut_1.mp3"));
		// Writes Audio616061_playlist.json, the name the load intent below asks for, with two
		// asset tracks under the id Audio616061/playlist_0.
		ScreenHost.savePlaylist("Audio616061", "Audio616061/playlist_0",
				new String[] {"audio/dangdut_1.mp3", "audio/dangdut_2.mp3"}, new String[] {"asset", "asset"});
		// The play names a playlist id the service does not hold and carries a PendingIntent for
		// the manager's load; track index 1 then has to point into the loaded playlist, which
		// gives the second file.
		Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class)
				.putExtra(PREFIX + "extra.TRACK_INDEX", 1)
				.putExtra(PREFIX + "extra.PLAYLIST_ID", "Audio616061/playlist_0")
				.putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
						Audio616061_PlaylistManager.createLoadIntent(app, "Audio616061_playlist.json"), PendingIntent.FLAG_IMMUTABLE));
		app.startService(play);
		// Runs until isPlaying turns true; the asserts below then check that the playing playlist
		// is the loaded one.
		host.runUntil(service::isPlaying);
		assertEquals("Audio616061/playlist_0", service.getPlaylist().id);
		assertEquals("audio/dangdut_2.mp3", service.getCurrentItem().uri);
	}

	@Test
	public void repeatModesDecideWhatFollowsTheEndOfATrack() {
		Playlist playlist = assetPlaylist("audio/dangdut_1.mp3", "audio/dangdut_2.mp3");
		service.setPlaylist(playlist);
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		// Index 1 is the last of two tracks; idling one track length plus 10 ms passes its end,
		// and ALL_TRACKS wraps playback to item 0.
		send(service.getPlayAction(), 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ServiceHost.TRACK_MILLIS + 10));
		assertSame(playlist.getItem(0), service.getCurrentItem());

		// ONE_TRACK keeps item 0 through its own end and keeps it playing.
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ServiceHost.TRACK_MILLIS + 10));
		assertSame(playlist.getItem(0), service.getCurrentItem());
		assertTrue(service.isPlaying());

		// With OFF, playing the last track to its end leaves the service stopped.
		service.setRepeatMode(Playlist.RepeatMode.OFF);
		send(service.getPlayAction(), 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ServiceHost.TRACK_MILLIS + 10));
		assertTrue(service.isStopped());
	}

	@Test
	public void shufflePlaysEveryTrackOnceBeforeRepeating() {
		Playlist playlist = assetPlaylist("a.mp3", "b.mp3", "c.mp3", "d.mp3");
		playlist.setCurrentIndex(2);
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		playlist.shuffle();
		// Starts from index 2; each of the three COMPLETED advances under shuffle adds another
		// index, so four distinct values mean all four tracks played once.
		List<Integer> played = new ArrayList<>(List.of(2));
		for (int i = 0; i < 3; i++) {
			assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
			played.add(playlist.getCurrentIndex());
		}
		assertEquals(4, new HashSet<>(played).size());
		// A fourth advance under ALL_TRACKS returns to the starting index 2, and previous then
		// steps back to the last track of the first round, played.get(3).
		playlist.advance(Playlist.AdvanceReason.COMPLETED);
		assertEquals(2, playlist.getCurrentIndex());
		playlist.previous();
		assertEquals(played.get(3).intValue(), playlist.getCurrentIndex());
	}

	@Test
	public void anItemSurvivesAParcelAndAPlaylistItsFile() throws Exception {
		Playlist playlist = assetPlaylist("audio/dangdut_1.mp3", "audio/dangdut_2.mp3");
		AudioItem item = playlist.getItem(1);
		item.artist = "Artist";
		Bundle bundle = new Bundle();
		// The item goes into a Bundle so that it takes the Bundle's parcel path.
		bundle.putParcelable("GettingTrackInfo", item);
		Parcel parcel = Parcel.obtain();
		bundle.writeToParcel(parcel, 0);
		// Rewinds to the start, because reading from the write position would find no data.
		parcel.setDataPosition(0);
		// AudioItem's class loader lets the Bundle recreate the parcelled item.
		Bundle read = parcel.readBundle(AudioItem.class.getClassLoader());
		assertEquals(item, read.getParcelable("GettingTrackInfo"));

		playlist.setCurrentIndex(1);
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// The current index, the repeat mode and the edited artist must all come back from a save
		// to and a load from the same file name.
		new Playlist.PlaylistLoader(playlist).save(app, "test_playlist.json");
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(app, "test_playlist.json");
		Playlist loaded = loader.read(app);
		assertTrue(loaded.isEqualTo(playlist));
		assertEquals(1, loaded.getCurrentIndex());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, loaded.repeatMode);
		assertEquals("Artist", loaded.getItem(1).artist);
	}
}
