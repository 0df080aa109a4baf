package com.brilenor.lawasklasikoffline.dangdut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio616498Test {

	private final Application app = RuntimeEnvironment.getApplication();
	private final ScreenHost host = new ScreenHost();
	private TestServer server;

	@After
	public void tearDown() {
		if (server != null)
			server.stop();
		host.close();
	}

	private Audio616498 openWithRemoteTracks() throws Exception {
		server = new TestServer().serve("/song.mp3", "audio/mpeg", TestServer.BODY)
				.serve("/7.html", "text/html", "<html><body>3,1,5,50,2,64,Night Show</body></html>".getBytes());
		ScreenHost.savePlaylist("Audio616498", "Audio616498/playlist_1",
				new String[] {"audio/dangdut_1.mp3", server.url("/stream"), server.url("/song.mp3")},
				new String[] {"asset", "stream", "file"});
		return host.open(Audio616498.class, new Intent()).get();
	}

	@Test
	public void opensFromTheLauncherPlaysAndReturns() throws Exception {
		Activity launcher = Robolectric.buildActivity(Launcher.class).setup().get();
		shadowOf((ListView) shadowOf(launcher).getContentView()).performItemClick(1);
		Activity screen = host.follow().get();
		assertTrue(screen instanceof Audio616498);
		assertEquals(2, ScreenHost.rows(screen));

		ScreenHost.row(screen, 0).performClick();
		AudioService service = host.services.get(AudioService.class);
		host.services.runUntil(service::isPlaying);
		assertEquals("Dangdut Klasik 1", ScreenHost.text(screen, R.id.track_title));
		screen.findViewById(R.id.next).performClick();
		host.services.runUntil(() -> service.isPlaying() && "Dangdut Klasik 2".equals(ScreenHost.text(screen, R.id.track_title)));
		screen.findViewById(R.id.pause).performClick();
		host.services.runUntil(service::isPaused);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

		screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertEquals(Launcher.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void trackInfoGoesThroughItsOwnListeners() throws Exception {
		Audio616498 screen = openWithRemoteTracks();
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
		long offset = app.getAssets().openFd("audio/dangdut_1.mp3").getStartOffset();
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset at " + offset),
				MediaMetadataRetriever.METADATA_KEY_ALBUM, "Placeholder Album");

		screen.onContextItemSelected(ScreenHost.contextItem(screen, 0, 6));
		host.services.runUntil(() -> screen.showingMetadata);
		View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
		assertEquals("Placeholder Album", ScreenHost.text(info, R.id.album_text));
		ShadowDialog.getLatestDialog().dismiss();
		screen.showingMetadata = false;
		// Robolectric prepares a managed dialog only when it creates it, where Android does each time.
		screen.removeDialog(2);

		screen.onContextItemSelected(ScreenHost.contextItem(screen, 1, 6));
		host.services.runUntil(() -> screen.showingMetadata);
		info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
		assertTrue(ScreenHost.text(info, R.id.title_text).endsWith("Night Show"));
		assertTrue(ScreenHost.text(info, R.id.shoutcast_text).contains(app.getString(R.string.metadata_peak_listeners, 5)));
	}

	@Test
	public void downloadAndPlayPlaysTheCachedCopy() throws Exception {
		Audio616498 screen = openWithRemoteTracks();
		AudioService service = host.services.get(AudioService.class);
		screen.onContextItemSelected(ScreenHost.contextItem(screen, 2, 11));
		host.services.runUntil(service::isPlaying);
		assertEquals(server.url("/song.mp3"), service.getCurrentItem().uri);
		assertFalse(service.isStreaming());
		assertTrue(host.services.get(AudioCacheService.class).isCached(server.url("/song.mp3")));
	}
}
