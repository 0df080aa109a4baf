package com.brilenor.lawasklasikoffline.dangdut;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio616498Test {

	private final ScreenJobs jobs = new ScreenJobs(new ScreenHost());

	@After
	public void tearDown() {
		jobs.close();
	}

	@Test
	public void opensFromTheLauncherPlaysAndReturns() throws Exception {
		jobs.openFromTheLauncherPlayAndReturn(1, Audio616498.class, "Dangdut Klasik");
	}

	@Test
	public void trackInfoGoesThroughItsOwnListeners() throws Exception {
		Audio616498 screen = jobs.openWithRemoteTracks(Audio616498.class, "Audio616498/playlist_1");
		jobs.trackInfoShowsTagsAndTheStreamsStatus(screen, () -> screen.showingMetadata, () -> screen.showingMetadata = false);
	}

	@Test
	public void downloadAndPlayPlaysTheCachedCopy() throws Exception {
		jobs.downloadAndPlayPlaysTheCachedCopy(jobs.openWithRemoteTracks(Audio616498.class, "Audio616498/playlist_1"));
	}
}
