package com.brilenor.lawasklasikoffline.dangdut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Audio616061Test {

	private final ScreenHost host = new ScreenHost();

	@After
	public void tearDown() {
		host.close();
	}

	@Test
	public void listsItsTracksAndPlaysTheOneTapped() {
		Audio616061 screen = host.open(Audio616061.class, new Intent()).get();
		assertEquals(2, ScreenHost.rows(screen));
		assertEquals("Dangdut Lawas 1", ScreenHost.text(ScreenHost.row(screen, 0), R.id.row_title));
		ScreenHost.row(screen, 1).performClick();
		AudioService service = host.services.get(AudioService.class);
		host.services.runUntil(service::isPlaying);
		assertEquals("Dangdut Lawas 2", ScreenHost.text(screen, R.id.track_title));
		assertEquals("0:02", ScreenHost.text(screen, R.id.time_total));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
	}
}
