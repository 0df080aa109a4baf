/*
 * Runs the ScreenJobs checks on Audio616499: launching from the launcher list (position 6),
 * playing and returning, and track info. It also checks that a refresh rebuilds the playlist
 * stored by openWithRemoteTracks.
 */
package com.brilenor.lawasklasikoffline.dangdut;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class Audio616499Test {

	private final ScreenJobs jobs = new ScreenJobs(new ScreenHost());

	@After
	public void tearDown() {
		jobs.close();
	}

	@Test
	public void opensFromTheLauncherPlaysAndReturns() throws Exception {
		jobs.openFromTheLauncherPlayAndReturn(6, Audio616499.class, "Dangdut Kenangan");
	}

	@Test
	public void trackInfoGoesThroughItsOwnListeners() throws Exception {
		Audio616499 screen = jobs.openWithRemoteTracks(Audio616499.class, "Audio616499/playlist_2");
		jobs.trackInfoShowsTagsAndTheStreamsStatus(screen, () -> screen.showingTrackInfo, () -> screen.showingTrackInfo = false);
	}

	@Test
	public void refreshRebuildsThePlaylistThroughItsManager() throws Exception {
		Audio616499 screen = jobs.openWithRemoteTracks(Audio616499.class, "Audio616499/playlist_2");
		// The saved remote playlist yields three rows before the refresh.
		assertEquals(3, ScreenHost.rows(screen));
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
		// Refresh leaves two rows, and the manager's stored status is expected to read SAVED.
		jobs.host.services.runUntil(() -> ScreenHost.rows(screen) == 2);
		assertEquals(PlaylistStatus.SAVED, Audio616499_PlaylistManager.readStatus(screen));
	}
}
