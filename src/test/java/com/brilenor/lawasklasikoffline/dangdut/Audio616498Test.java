/*
 * Runs the ScreenJobs checks on Audio616498: launching from the launcher list (position 1),
 * playing and returning, track info, and playing a downloaded copy. It also checks that an asset's
 * track-info lookup survives recreation of the activity.
 */
package com.brilenor.lawasklasikoffline.dangdut;

import android.os.Bundle;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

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
		// This screen keeps its dialog flag in showingMetadata, so the lambdas read it and reset
		// it.
		jobs.trackInfoShowsTagsAndTheStreamsStatus(screen, () -> screen.showingMetadata, () -> screen.showingMetadata = false);
	}

	@Test
	public void anAssetsTrackInfoLookupIsRestoredWhileThePlaylistStillLoads() throws Exception {
		Audio616498 screen = jobs.openWithRemoteTracks(Audio616498.class, "Audio616498/playlist_1");
		// The lookup is started on row 0, an asset, while the playlist from openWithRemoteTracks
		// is still loading.
		screen.onContextItemSelected(ScreenHost.contextItem(screen, 0, 6));
		Bundle state = new Bundle();
		// The saved state must carry the pending lookup, because the recreated activity receives
		// nothing else.
		screen.onSaveInstanceState(state);
		ActivityController<Audio616498> recreated = Robolectric.buildActivity(Audio616498.class).create(state).start();
		// Android shows and prepares the saved progress dialog again; Robolectric saves none.
		recreated.get().showDialog(3);
		// The restored lookup is expected to show its result on the new instance.
		jobs.host.services.runUntil(() -> recreated.get().showingMetadata);
		recreated.stop().destroy();
	}

	@Test
	public void downloadAndPlayPlaysTheCachedCopy() throws Exception {
		jobs.downloadAndPlayPlaysTheCachedCopy(jobs.openWithRemoteTracks(Audio616498.class, "Audio616498/playlist_1"));
	}
}
