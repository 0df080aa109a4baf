package com.brilenor.lawasklasikoffline.dangdut;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part for the screens: the services a screen binds are bound to real instances, and
 * the screens are started, run and looked at as a person would.
 */
public final class ScreenHost {

	public static final String PREFIX = "com.brilenor.lawasklasikoffline.dangdut.";
	public final ServiceHost services = new ServiceHost();
	private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

	public ScreenHost() {
		services.bindable(AudioService.class, false, PREFIX + "audio.action.START");
		services.bindable(AudioService.class, true, PREFIX + "audio.action.PLAY");
		services.bindable(AudioCacheService.class, false, (String) null);
	}

	/** Starts the screen and runs it until its list shows tracks. */
	public <T extends Activity> ActivityController<T> open(Class<T> screen, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		opened.add(controller);
		services.runUntil(() -> rows(controller.get()) > 0);
		return controller;
	}

	/**
	 * Closes the screens still open and lets the services finish, so that nothing of this run
	 * reaches the next: Robolectric keeps LocalBroadcastManager's receivers across tests.
	 */
	public void close() {
		for (ActivityController<? extends Activity> controller : opened) {
			if (!controller.get().isDestroyed())
				controller.pause().stop().destroy();
		}
		services.close();
	}

	/** Opens the screen that the last startActivity names. */
	public ActivityController<? extends Activity> follow() throws ClassNotFoundException {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return open(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
	}

	/** The context-menu item of that group on the row, as a long press shows it; null when absent. */
	public static MenuItem contextItem(Activity screen, int position, int group) {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		row(screen, position).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group)
				return menu.getItem(i);
		}
		return null;
	}

	/** Saves a playlist file that the screen's manager loads: one track per file, of that type. */
	public static void savePlaylist(String screen, String id, String[] files, String[] types) throws IOException {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, null);
		expander.ownerClassName = PREFIX + screen;
		Playlist playlist = expander.expand(files, files, files, types).build();
		new Playlist.PlaylistLoader(playlist).save(RuntimeEnvironment.getApplication(), screen + "_playlist.json");
	}

	public static RecyclerView list(Activity screen) {
		return screen.findViewById(R.id.recycler);
	}

	public static int rows(Activity screen) {
		RecyclerView list = list(screen);
		return list.getAdapter() != null ? list.getAdapter().getItemCount() : 0;
	}

	public static View row(Activity screen, int position) {
		RecyclerView list = list(screen);
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1080, 1920);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	public static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	public static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}
}
