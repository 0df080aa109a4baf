/*
 * Runs the ScreenJobs checks on Audio616645: opening it from launcher position 3, playing and
 * returning, and the track-info dialog for its saved remote playlist.
 */
package com.brilenor.lawasklasikoffline.dangdut;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio616645Test {

	private final ScreenJobs jobs = new ScreenJobs(new ScreenHost());

	@After
	public void tearDown() {
		jobs.close();
	}

	@Test
	public void opensFromTheLauncherPlaysAndReturns() throws Exception {
		jobs.openFromTheLauncherPlayAndReturn(3, Audio616645.class, "Dangdut Nostalgia");
	}

	@Test
	public void trackInfoGoesThroughItsOwnListeners() throws Exception {
		Audio616645 screen = jobs.openWithRemoteTracks(Audio616645.class, "Audio616645/playlist_4");
		// The lambdas read and reset the screen's dialog flag.
		jobs.trackInfoShowsTagsAndTheStreamsStatus(screen, () -> screen.showingTrackInfo, () -> screen.showingTrackInfo = false);
	}
}
