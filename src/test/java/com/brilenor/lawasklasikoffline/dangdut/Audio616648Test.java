/*
 * Runs the ScreenJobs checks on Audio616648: opening it from launcher position 4, playing and
 * returning, and the track-info dialog for its saved remote playlist.
 */
package com.brilenor.lawasklasikoffline.dangdut;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio616648Test {

	private final ScreenJobs jobs = new ScreenJobs(new ScreenHost());

	@After
	public void tearDown() {
		jobs.close();
	}

	@Test
	public void opensFromTheLauncherPlaysAndReturns() throws Exception {
		jobs.openFromTheLauncherPlayAndReturn(4, Audio616648.class, "Dangdut Terpopuler");
	}

	@Test
	public void trackInfoGoesThroughItsOwnListeners() throws Exception {
		Audio616648 screen = jobs.openWithRemoteTracks(Audio616648.class, "Audio616648/playlist_5");
		// The lambdas read and reset the screen's dialog flag.
		jobs.trackInfoShowsTagsAndTheStreamsStatus(screen, () -> screen.showingTrackInfo, () -> screen.showingTrackInfo = false);
	}
}
