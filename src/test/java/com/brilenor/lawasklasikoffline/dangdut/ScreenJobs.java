package com.brilenor.lawasklasikoffline.dangdut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The jobs every audio screen does, as a person does them, for the screens' tests. */
final class ScreenJobs {

	private static final Application app = RuntimeEnvironment.getApplication();
	final ScreenHost host;
	TestServer server;

	ScreenJobs(ScreenHost host) {
		this.host = host;
	}

	/** Opens the screen at that row of the launcher, plays, moves on, pauses, and goes Up. */
	void openFromTheLauncherPlayAndReturn(int row, Class<? extends Activity> type, String title) throws Exception {
		Activity launcher = Robolectric.buildActivity(Launcher.class).setup().get();
		shadowOf((ListView) shadowOf(launcher).getContentView()).performItemClick(row);
		Activity screen = host.follow().get();
		assertTrue(type.isInstance(screen));
		assertEquals(2, ScreenHost.rows(screen));

		ScreenHost.row(screen, 0).performClick();
		AudioService service = host.services.get(AudioService.class);
		host.services.runUntil(service::isPlaying);
		assertEquals(title + " 1", ScreenHost.text(screen, R.id.track_title));
		assertEquals("0:02", ScreenHost.text(screen, R.id.time_total));
		notificationReopens(service, type);
		screen.findViewById(R.id.next).performClick();
		host.services.runUntil(() -> service.isPlaying() && (title + " 2").equals(ScreenHost.text(screen, R.id.track_title)));
		View time = screen.findViewById(R.id.time_current);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals("the time stays while playing", View.VISIBLE, time.getVisibility());
		screen.findViewById(R.id.pause).performClick();
		host.services.runUntil(service::isPaused);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		int blink = time.getVisibility();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue("the time blinks while paused", blink != time.getVisibility());

		screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertEquals(Launcher.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	/** The playback notification's tap opens the screen that owns the playlist, from the notification. */
	static void notificationReopens(AudioService service, Class<? extends Activity> type) {
		PendingIntent tap = shadowOf(service).getLastForegroundNotification().contentIntent;
		assertNotNull("the notification opens no screen", tap);
		Intent reopen = shadowOf(tap).getSavedIntent();
		assertEquals(type.getName(), reopen.getComponent().getClassName());
		assertTrue(reopen.getBooleanExtra("fromNotification", false));
	}

	/** The screen, with a saved playlist of an asset, a live stream and a remote file. */
	<T extends Activity> T openWithRemoteTracks(Class<T> type, String playlistId) throws Exception {
		server = new TestServer().serve("/song.mp3", "audio/mpeg", TestServer.BODY)
				.serve("/7.html", "text/html", "<html><body>3,1,5,50,2,64,Night Show</body></html>".getBytes());
		ScreenHost.savePlaylist(type.getSimpleName(), playlistId,
				new String[] {"audio/dangdut_1.mp3", server.url("/stream"), server.url("/song.mp3")},
				new String[] {"asset", "stream", "file"});
		return host.open(type, new Intent()).get();
	}

	/**
	 * Track info of the asset shows its tags, and of the live stream its status page. showing tells
	 * whether the screen shows track info; closed is what the screen does when its dialog closes.
	 */
	void trackInfoShowsTagsAndTheStreamsStatus(Activity screen, BooleanSupplier showing, Runnable closed) {
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
		try {
			long offset = app.getAssets().openFd("audio/dangdut_1.mp3").getStartOffset();
			ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset at " + offset),
					MediaMetadataRetriever.METADATA_KEY_ALBUM, "Placeholder Album");
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}

		screen.onContextItemSelected(ScreenHost.contextItem(screen, 0, 6));
		host.services.runUntil(showing);
		View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
		assertEquals("Placeholder Album", ScreenHost.text(info, R.id.album_text));
		ShadowDialog.getLatestDialog().dismiss();
		closed.run();
		// Robolectric prepares a managed dialog only when it creates it, where Android does each time.
		screen.removeDialog(2);

		screen.onContextItemSelected(ScreenHost.contextItem(screen, 1, 6));
		host.services.runUntil(showing);
		info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
		assertTrue(ScreenHost.text(info, R.id.title_text).endsWith("Night Show"));
		assertTrue(ScreenHost.text(info, R.id.shoutcast_text).contains(app.getString(R.string.metadata_peak_listeners, 5)));
	}

	/** Download and play from the remote file's row: the cached copy plays. */
	void downloadAndPlayPlaysTheCachedCopy(Activity screen) {
		AudioService service = host.services.get(AudioService.class);
		screen.onContextItemSelected(ScreenHost.contextItem(screen, 2, 11));
		host.services.runUntil(service::isPlaying);
		assertEquals(server.url("/song.mp3"), service.getCurrentItem().uri);
		assertFalse(service.isStreaming());
		assertTrue(host.services.get(AudioCacheService.class).isCached(server.url("/song.mp3")));
	}

	void close() {
		if (server != null)
			server.stop();
		host.close();
	}
}
