/*
 * Binds each row from a Playlist. The current track shows its playback state, and other rows show
 * their entry in the audio cache map. A tap passes the row's position to the selection listener. A
 * long press lets the screen fill the menu and then adds the cache actions under group ids 11 to
 * 19. A null playlist gives zero rows, and setPlaylist swaps the list and redraws every row.
 */
package com.brilenor.lawasklasikoffline.dangdut;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: each track's title, description and state (playing, paused, or its
 * download in the audio cache). A tap selects the track; a long press opens its context menu,
 * which the screen fills and to which the cache actions of a track that can be cached are added.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	public interface TrackSelectionListener {
		void onTrackSelected(int index);
	}

	public interface ContextMenuListener {
		void onCreateContextMenu(ContextMenu menu, int index);
	}

	static final class RowHolder extends RecyclerView.ViewHolder {
		final TextView title, description, status;

		RowHolder(View view) {
			super(view);
			title = view.findViewById(R.id.row_title);
			description = view.findViewById(R.id.row_description);
			status = view.findViewById(R.id.row_status);
		}
	}

	private final Context context;
	private final TrackSelectionListener selectionListener;
	private final ContextMenuListener menuListener;
	private final int rowLayout;
	/**
	 * May be null; getItemCount then returns 0 and getItem returns null.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, TrackSelectionListener selectionListener, ContextMenuListener menuListener,
			Playlist playlist, int rowLayout) {
		this.context = context;
		this.selectionListener = selectionListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Redraws everything because the new playlist may differ in size and order.
		notifyDataSetChanged();
	}

	public AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final RowHolder holder = new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The position is read when the tap happens, not when the holder is created,
				// because a recycled holder shows other rows.
				selectionListener.onTrackSelected(holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
				int position = holder.getAdapterPosition();
				// The screen's items come first, then the cache actions. Each uses the row
				// position as its item id, so the screen can find the track.
				menuListener.onCreateContextMenu(menu, position);
				addCacheActions(menu, position);
			}
		});
		return holder;
	}

	private static CacheItem cacheItem(AudioItem item) {
		AudioCacheMap cache = AudioCacheService.getCacheMap(AudioService.CACHE_FILENAME);
		// Null when there is no cache map or the uri has no entry in it.
		return cache != null && cache.hasItem(item.uri) ? cache.getCacheItem(item.uri) : null;
	}

	/** Groups 11 to 19 of the screens' onContextItemSelected, for a track that can be cached. */
	private void addCacheActions(ContextMenu menu, int position) {
		AudioItem item = getItem(position);
		// Only cacheable tracks get these actions; a null item gets none.
		if (item == null || !item.isCacheable())
			return;
		CacheItem cached = cacheItem(item);
		CacheItem.CacheState state = cached != null ? cached.state : CacheItem.CacheState.NONE;
		// A paused current track counts as current; a stopped one does not.
		boolean current = playlist.isCurrentIndex(position) && playlist.playbackState != AudioService.PlaybackState.Stopped;
		// A queued or downloading track offers only cancel, and a pinned one only delete. Any
		// other track, including one with no cache entry, offers download and download-and-play.
		if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
			menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
		} else if (cached != null && cached.pinned) {
			menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
		} else {
			menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
			menu.add(12, position, 0, R.string.audio_context_menu_download);
		}
		// Example: a paused current track gets 15 and 17, a playing current track gets 16 and 17,
		// and any other row gets 14.
		if (!current) {
			menu.add(14, position, 0, R.string.audio_context_menu_play);
		} else if (playlist.playbackState == AudioService.PlaybackState.Paused) {
			menu.add(15, position, 0, R.string.audio_context_menu_play);
		} else {
			menu.add(16, position, 0, R.string.audio_context_menu_pause);
		}
		if (current) {
			menu.add(17, position, 0, R.string.audio_context_menu_stop);
		}
		menu.add(18, position, 0, R.string.audio_context_menu_restart);
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		boolean current = playlist.isCurrentIndex(position);
		holder.itemView.setActivated(current);
		String status = "";
		// While the row's track is current and not stopped, its playback state hides any cache
		// status.
		if (current && playlist.playbackState != AudioService.PlaybackState.Stopped) {
			status = context.getString(playlist.playbackState == AudioService.PlaybackState.Paused ? R.string.row_status_paused
					: item.type.isLiveStream() ? R.string.row_status_streaming : R.string.row_status_playing);
		} else {
			CacheItem cached = cacheItem(item);
			// Pinned is checked first, so a pinned item shows as downloaded whatever its state.
			if (cached != null && cached.pinned) {
				status = context.getString(R.string.row_status_downloaded);
			} else if (cached != null && (cached.state == CacheItem.CacheState.QUEUED || cached.state == CacheItem.CacheState.DOWNLOADING)) {
				status = context.getString(R.string.row_status_downloading);
			}
		}
		holder.status.setText(status);
	}
}
