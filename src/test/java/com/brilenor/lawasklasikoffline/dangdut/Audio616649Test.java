/*
 * Runs the ScreenJobs checks on Audio616649: opening it from launcher position 5, playing and
 * returning, and the track-info dialog for its saved remote playlist.
 */
package com.brilenor.lawasklasikoffline.dangdut;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio616649Test {

	private final ScreenJobs jobs = new ScreenJobs(new ScreenHost());

	@After
	public void tearDown() {
		jobs.close();
	}

	@Test
	public void opensFromTheLauncherPlaysAndReturns() throws Exception {
		jobs.openFromTheLauncherPlayAndReturn(5, Audio616649.class, "Dangdut Pilihan");
	}

	@Test
	public void trackInfoGoesThroughItsOwnListeners() throws Exception {
		Audio616649 screen = jobs.openWithRemoteTracks(Audio616649.class, "Audio616649/playlist_6");
		// The lambdas read and reset the screen's dialog flag.
		jobs.trackInfoShowsTagsAndTheStreamsStatus(screen, () -> screen.showingTrackInfo, () -> screen.showingTrackInfo = false);
	}
}
