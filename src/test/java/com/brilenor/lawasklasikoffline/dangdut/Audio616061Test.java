/*
 * Robolectric tests that drive the Audio616061 screen through ScreenHost, which opens activities
 * and hands out the services they bind. openWithRemoteTracks stores a six-track playlist before
 * the screen opens; it backs the remote tracks with a TestServer and sets server and deadStream
 * for the later assertions. The tests cover launch and Up navigation, playback controls, shuffle
 * and repeat modes that are kept across a restart, sharing, the track-info dialog, setting a
 * ringtone after the write-settings screen, downloads that are started, cancelled and deleted from
 * a row, and a playlist refresh. tearDown stops the server and closes the host after each test.
 */
package com.brilenor.lawasklasikoffline.dangdut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * The runner supplies shadowed Android classes, so activities, services and the content resolver
 * run on the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio616061Test {

	private final Application app = RuntimeEnvironment.getApplication();
	private final ScreenHost host = new ScreenHost();
	/**
	 * This stays null unless a test calls openWithRemoteTracks, which is why tearDown checks it.
	 */
	private TestServer server;
	/**
	 * Set to the URL of a server that was stopped at once, so every connection to it fails.
	 */
	private String deadStream;

	@After
	public void tearDown() {
		if (server != null)
			server.stop();
		host.close();
	}

	/** The user's answer on the system's write-settings screen. */
	private void canWriteSettings(boolean allowed) {
		// The shadow's app-op mode decides the answer: MODE_ERRORED stands for a refusal and
		// MODE_ALLOWED for a grant.
		shadowOf((AppOpsManager) app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				android.os.Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	private static void click(Activity screen, int id) {
		// performClick runs the view's click listener directly, without any touch events.
		screen.findViewById(id).performClick();
	}

	private static void menu(Activity screen, int id) {
		// The fake item carries only the id, so this bypasses the menu UI and calls the screen's
		// handler directly.
		screen.onOptionsItemSelected(new RoboMenuItem(id));
	}

	/** The screen with a saved playlist of its two assets, a live stream, a remote file and a dead stream. */
	private Audio616061 openWithRemoteTracks() throws Exception {
		// The /slow/ file is held by the server until it is released, which gives the cancel test
		// a download that is still running.
		server = new TestServer().serve("/song.mp3", "audio/mpeg", TestServer.BODY)
				.serve("/slow/song.mp3", "audio/mpeg", TestServer.BODY)
				.serve("/7.html", "text/html", "<html><body>12,1,40,100,9,128,Live Set</body></html>".getBytes());
		// The URL is read before stop(), so it names a port on which nothing answers.
		TestServer dead = new TestServer();
		deadStream = dead.url("/stream");
		dead.stop();
		// The two arrays run in parallel as uri and kind. Row indices used below: 0 is an asset, 2
		// the live stream, 3 the remote file, 4 the dead stream and 5 the slow file.
		ScreenHost.savePlaylist("Audio616061", "Audio616061/playlist_0",
				new String[] {"audio/dangdut_1.mp3", "audio/dangdut_2.mp3", server.url("/stream"), server.url("/song.mp3"), deadStream, server.url("/slow/song.mp3")},
				new String[] {"asset", "asset", "stream", "file", "stream", "file"});
		return host.open(Audio616061.class, new Intent()).get();
	}

	@Test
	public void theLauncherOpensTheScreenAndUpReturnsToIt() throws Exception {
		// setup() takes the launcher through create, start and resume, so its list is populated.
		ActivityController<Launcher> launcher = Robolectric.buildActivity(Launcher.class).setup();
		ListView list = (ListView) shadowOf(launcher.get()).getContentView();
		assertEquals(app.getString(R.string.Audio616061_activity_title), list.getAdapter().getItem(0));
		shadowOf(list).performItemClick(0);

		// follow() opens whichever activity the launcher click started.
		Activity screen = host.follow().get();
		assertTrue(screen instanceof Audio616061);
		assertEquals(app.getString(R.string.Audio616061_activity_title), screen.getTitle().toString());
		// The home item stands for Up: the screen is expected to start the launcher and finish
		// itself.
		menu(screen, android.R.id.home);
		assertEquals(Launcher.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void tappingATrackPlaysItAndTheControlsWork() {
		Audio616061 screen = host.open(Audio616061.class, new Intent()).get();
		AudioService service = host.services.get(AudioService.class);
		// With no saved playlist, the screen lists only its two bundled assets.
		assertEquals(2, ScreenHost.rows(screen));
		assertEquals("Dangdut Lawas 1", ScreenHost.text(ScreenHost.row(screen, 0), R.id.row_title));

		ScreenHost.row(screen, 1).performClick();
		// Playback starts asynchronously, so the test waits for isPlaying before reading the
		// now-playing views.
		host.services.runUntil(service::isPlaying);
		assertEquals("Dangdut Lawas 2", ScreenHost.text(screen, R.id.track_title));
		// The asset runs between 2000 and 2999 ms, and TimeFormatter drops the milliseconds: 2 s
		// gives 0:02.
		assertEquals("0:02", ScreenHost.text(screen, R.id.time_total));
		ScreenJobs.notificationReopens(service, Audio616061.class);
		assertEquals(app.getString(R.string.row_status_playing), ScreenHost.text(ScreenHost.row(screen, 1), R.id.row_status));

		click(screen, R.id.pause);
		host.services.runUntil(service::isPaused);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		click(screen, R.id.play);
		host.services.runUntil(service::isPlaying);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

		// From the second track, prev goes to the first and next returns to the second; each step
		// is checked on the service.
		click(screen, R.id.prev);
		host.services.runUntil(() -> service.isPlaying() && service.getCurrentItem().title.equals("Dangdut Lawas 1"));
		click(screen, R.id.next);
		host.services.runUntil(() -> service.isPlaying() && service.getCurrentItem().title.equals("Dangdut Lawas 2"));

		SeekBar seekBar = screen.findViewById(R.id.seekbar);
		// fromUser=true stands for a drag to 1500 ms. After the seek, the position is at least
		// 1500, and 1500/1000 = 1 shows as 0:01.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
		// The always-true condition only gives the seek a turn to reach the service before the
		// position is read.
		host.services.runUntil(() -> true);
		assertTrue(service.getCurrentPosition() >= 1500);
		assertEquals("0:01", ScreenHost.text(screen, R.id.time_current));

		// Stop is expected to reset the elapsed time to 0:00 and to show play again.
		menu(screen, R.id.stop);
		host.services.runUntil(service::isStopped);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals("0:00", ScreenHost.text(screen, R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatStayAcrossARestartAndShareTellsTheTrack() {
		// The controller is kept so the test can destroy this instance before it opens a second
		// one.
		ActivityController<Audio616061> controller = host.open(Audio616061.class, new Intent());
		Audio616061 screen = controller.get();
		click(screen, R.id.indicator_shuffle);
		assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		click(screen, R.id.indicator_repeat);
		assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		// The menu choice replaces the repeat-current mode that the indicator click set a moment
		// earlier.
		menu(screen, R.id.repeat_mode_all);
		menu(screen, R.id.goto_current_track);
		// Nothing has played yet, so there is no current track to scroll to.
		assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
		// A full teardown means the second screen must read the modes back from storage rather
		// than from memory.
		controller.pause().stop().destroy();

		Audio616061 again = host.open(Audio616061.class, new Intent()).get();
		Menu menu = shadowOf(again).getOptionsMenu();
		// onPrepareOptionsMenu sets the checked items from the restored modes.
		again.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		// Playing a track hands both restored modes to the service, where they are checked.
		ScreenHost.row(again, 0).performClick();
		AudioService service = host.services.get(AudioService.class);
		host.services.runUntil(service::isPlaying);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

		menu(again, R.id.share);
		Intent share = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The shared text names the track that is playing now.
		assertEquals(app.getString(R.string.listening_to, "Dangdut Lawas 1"), share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void trackInfoShowsTagsAStreamsStatusOrTheFailure() throws Exception {
		Audio616061 screen = openWithRemoteTracks();
		// Every asset reads through one file descriptor, so metadata is keyed by the asset's start
		// offset; this is the key registered for dangdut_1.mp3.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
		long offset = app.getAssets().openFd("audio/dangdut_1.mp3").getStartOffset();
		DataSource asset = DataSource.toDataSource("asset at " + offset);
		// Only artist and year are registered; the missing album is expected to hide its view.
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Placeholder Artist");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1975");

		screen.onContextItemSelected(ScreenHost.contextItem(screen, 0, 6));
		host.services.runUntil(() -> screen.showingTrackInfo);
		View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
		// With no title tag, the asset path is shown as the title.
		assertEquals("audio/dangdut_1.mp3", ScreenHost.text(info, R.id.title_text));
		assertEquals("Placeholder Artist", ScreenHost.text(info, R.id.artist_text));
		assertEquals("1975", ScreenHost.text(info, R.id.year_text));
		assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
		ShadowDialog.getLatestDialog().dismiss();
		// The flag is reset so the next wait sees only the next dialog.
		screen.showingTrackInfo = false;
		// Robolectric prepares a managed dialog only when it creates it, where Android does each time.
		screen.removeDialog(2);

		// The live stream's info comes from the status page at /7.html. The assertions read the
		// title Live Set, listener figures 12 and 9, and bitrate 128 from its body.
		screen.onContextItemSelected(ScreenHost.contextItem(screen, 2, 6));
		host.services.runUntil(() -> screen.showingTrackInfo);
		info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
		assertTrue(ScreenHost.text(info, R.id.title_text).endsWith("Live Set"));
		String status = ScreenHost.text(info, R.id.shoutcast_text);
		assertTrue(status, status.startsWith(app.getString(R.string.metadata_status_online)));
		assertTrue(status.contains(app.getString(R.string.metadata_current_listeners, 12, 9)));
		assertTrue(status.contains(app.getString(R.string.metadata_bitrate, 128)));

		// Row 4 is the dead stream. The failed status request shows the failure toast and records
		// the URL in lastBadHtml.
		screen.onContextItemSelected(ScreenHost.contextItem(screen, 4, 6));
		host.services.runUntil(() -> app.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(deadStream, screen.lastBadHtml);
	}

	@Test
	public void aTrackBecomesTheRingtoneThroughTheWriteSettingsScreen() throws Exception {
		// Storage is mounted and write permission granted, but write-settings access is refused,
		// so the screen has to ask for it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		canWriteSettings(false);
		Audio616061 screen = host.open(Audio616061.class, new Intent()).get();
		ByteArrayOutputStream copied = new ByteArrayOutputStream();
		// Bytes written through the resolver to the row uri ending in /1 are captured here; the
		// ringtone assertion below expects that same uri.
		shadowOf(app.getContentResolver()).registerOutputStream(
				android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath("1").build(), copied);

		screen.onContextItemSelected(ScreenHost.contextItem(screen, 0, 1));
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The dialog's click is delivered through the main looper, which must run before the
		// settings request can be seen.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

		// Access is granted before the result arrives, so the screen's check after the settings
		// screen succeeds and the copy can start.
		canWriteSettings(true);
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		// The copy runs in a service, so the test waits until the system ringtone setting has been
		// written.
		host.services.runUntil(() -> Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE) != null);
		assertTrue(Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE).endsWith("/1"));
		// More than 30000 captured bytes shows that the asset's content was streamed into the row,
		// not just that the row was inserted.
		assertTrue(copied.size() > 30000);
	}

	@Test
	public void aRemoteTrackDownloadsCancelsAndDeletesFromItsRow() throws Exception {
		// A connected Wi-Fi network is reported before the screen opens, so the download path sees
		// a network.
		shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		Audio616061 screen = openWithRemoteTracks();
		AudioCacheService cache = host.services.get(AudioCacheService.class);
		String uri = server.url("/song.mp3");
		// The asset in row 0 is not offered this context item.
		assertNull(ScreenHost.contextItem(screen, 0, 12));

		screen.onContextItemSelected(ScreenHost.contextItem(screen, 3, 12));
		host.services.runUntil(() -> cache.isCached(uri));
		assertTrue(new File(cache.getFilePath(uri)).exists());
		// Rows are bound from the cache only on rebind, so the adapter is refreshed before the
		// status is read.
		ScreenHost.list(screen).getAdapter().notifyDataSetChanged();
		assertEquals(app.getString(R.string.row_status_downloaded), ScreenHost.text(ScreenHost.row(screen, 3), R.id.row_status));

		screen.onContextItemSelected(ScreenHost.contextItem(screen, 3, 19));
		// The delete counts as done only when both the map entry and the file are gone.
		host.services.runUntil(() -> !cache.isCached(uri) && !new File(cache.getFilePath(uri)).exists());

		String slow = server.url("/slow/song.mp3");
		screen.onContextItemSelected(ScreenHost.contextItem(screen, 5, 12));
		// The wait lasts until the server has begun the slow response and the item is DOWNLOADING,
		// so the cancel hits a running download.
		host.services.runUntil(() -> server.slowStarted.getCount() == 0 && cache.getCacheItem(slow).state == CacheItem.CacheState.DOWNLOADING);
		ScreenHost.list(screen).getAdapter().notifyDataSetChanged();
		// Once the rows are rebound, a row that is still downloading offers this item.
		assertNotNull(ScreenHost.contextItem(screen, 5, 13));
		screen.onContextItemSelected(ScreenHost.contextItem(screen, 5, 13));
		host.services.runUntil(() -> cache.getCacheItem(slow).state == CacheItem.CacheState.CANCELLED);
		assertFalse(cache.isCached(slow));
	}

	@Test
	public void refreshRebuildsThePlaylistThroughItsManager() throws Exception {
		Audio616061 screen = openWithRemoteTracks();
		// The six rows come from the playlist saved in openWithRemoteTracks.
		assertEquals(6, ScreenHost.rows(screen));
		assertNotNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
		menu(screen, R.id.refresh);
		// Refresh replaces the saved playlist with the screen's own two assets, and the manager's
		// stored status is expected to read SAVED.
		host.services.runUntil(() -> ScreenHost.rows(screen) == 2);
		assertEquals(PlaylistStatus.SAVED, Audio616061_PlaylistManager.readStatus(screen));
	}
}
