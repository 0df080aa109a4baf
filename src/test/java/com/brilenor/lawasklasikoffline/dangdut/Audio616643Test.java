/*
 * Runs the ScreenJobs checks on Audio616643: opening it from launcher position 2, playing and
 * returning, and the track-info dialog for its saved remote playlist.
 */
package com.brilenor.lawasklasikoffline.dangdut;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio616643Test {

	private final ScreenJobs jobs = new ScreenJobs(new ScreenHost());

	@After
	public void tearDown() {
		jobs.close();
	}

	@Test
	public void opensFromTheLauncherPlaysAndReturns() throws Exception {
		jobs.openFromTheLauncherPlayAndReturn(2, Audio616643.class, "Dangdut Legendaris");
	}

	@Test
	public void trackInfoGoesThroughItsOwnListeners() throws Exception {
		Audio616643 screen = jobs.openWithRemoteTracks(Audio616643.class, "Audio616643/playlist_3");
		// The lambdas read and reset the screen's dialog flag.
		jobs.trackInfoShowsTagsAndTheStreamsStatus(screen, () -> screen.showingTrackInfo, () -> screen.showingTrackInfo = false);
	}
}
