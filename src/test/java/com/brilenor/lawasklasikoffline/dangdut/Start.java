/*
 * Drives the launcher's list end to end and prints what it finds: builds the launcher and prints
 * every item, then for each position clicks it, follows the activity it started through
 * ScreenHost, prints each row's title and description, plays row 0 and prints the player's title,
 * times and that row's status. One ScreenHost, and so one set of services, serves every screen
 * until close.
 */
package com.brilenor.lawasklasikoffline.dangdut;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the program under Robolectric, the host: opens the launcher, taps each screen it lists,
 * plays the screen's first track and prints what the screens show.
 * Run: mvn -B -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		ScreenHost host = new ScreenHost();
		Activity launcher = Robolectric.buildActivity(Launcher.class).setup().get();
		ListView screens = (ListView) shadowOf(launcher).getContentView();
		System.out.println("Launcher:");
		for (int i = 0; i < screens.getCount(); i++)
			System.out.println("  " + screens.getItemAtPosition(i));
		for (int i = 0; i < screens.getCount(); i++) {
			shadowOf(screens).performItemClick(i);
			Activity screen = host.follow().get();
			System.out.println(screen.getTitle() + ":");
			for (int row = 0; row < ScreenHost.rows(screen); row++)
				System.out.println("  " + ScreenHost.text(ScreenHost.row(screen, row), R.id.row_title)
						+ " - " + ScreenHost.text(ScreenHost.row(screen, row), R.id.row_description));
			// Read before the click so the wait below can match the service's current item against
			// it.
			String first = ScreenHost.text(ScreenHost.row(screen, 0), R.id.row_title);
			ScreenHost.row(screen, 0).performClick();
			AudioService service = host.services.get(AudioService.class);
			// Matching the title matters from the second screen on, because the shared
			// AudioService may still be playing the previous screen's track.
			host.services.runUntil(() -> service.isPlaying() && first.equals(service.getCurrentItem().title));
			System.out.println("  Playing: " + ScreenHost.text(screen, R.id.track_title) + " "
					+ ScreenHost.text(screen, R.id.time_current) + " / " + ScreenHost.text(screen, R.id.time_total)
					+ " [" + ScreenHost.text(ScreenHost.row(screen, 0), R.id.row_status) + "]");
		}
		host.close();
	}
}
