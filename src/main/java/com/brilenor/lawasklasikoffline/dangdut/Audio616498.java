/*
 * Shows one audio playlist in a RecyclerView with play, pause, seek, next, previous, shuffle and
 * repeat controls, and drives playback by sending start-service intents to a bound AudioService.
 * The playlist is either built straight from resource arrays or, when it is expandable, loaded,
 * expanded and saved through Audio616498_PlaylistManager, whose results come back as local
 * broadcasts to PlaylistManagerReceiver. A second bound AudioCacheService keeps track of
 * downloaded copies, and once it connects CacheSyncTask reconciles each item's cache flag and
 * state off the main thread. Playback events arrive through AudioServiceReceiver and update the
 * title, seek bar, time labels and play/pause buttons. Binding and receiver registration happen in
 * onStart and are undone in onStop, so audioService and audioCacheService can be null whenever the
 * services are not connected.
 */
package com.brilenor.lawasklasikoffline.dangdut;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.brilenor.lawasklasikoffline.dangdut.AudioService.PlaybackState;
import com.brilenor.lawasklasikoffline.dangdut.CacheItem.CacheState;
import com.brilenor.lawasklasikoffline.dangdut.Playlist.RepeatMode;
import com.brilenor.lawasklasikoffline.dangdut.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * PlaylistAdapter reports row taps through onTrackSelected and long presses through
 * onCreateContextMenu, and View.OnClickListener covers the transport and mode buttons wired up in
 * onCreate.
 */
public class Audio616498 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackSelectionListener, PlaylistAdapter.ContextMenuListener {
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent i) {
        }
    }

    /**
     * Registered with the LocalBroadcastManager in onStart for the five ACTION_* playback
     * broadcasts and unregistered in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent i) {
            String action = i.getAction();
            // Every broadcast is ignored unless the service is playing this screen's playlist, so
            // playback started from another playlist never changes this screen's controls.
            if (isPlayingCurrentPlaylist()) {
                int seekPos;
                if (ACTION_STATE_CHANGED.equals(action)) {
                    String state = i.getStringExtra("com.brilenor.lawasklasikoffline.dangdut.extra.STATE");
                    i.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                    // The STATE extra must hold the exact name of a PlaybackState constant; a null
                    // value or an unknown name makes valueOf throw.
                    switch (PlaybackState.valueOf(state)) {
                        // Preparing shows the pause button at once and rewinds the seek bar and
                        // the current-time label to zero before the new track reports a position.
                        case Preparing:
                            if (Audio616498.this.audioService != null) {
                                Audio616498.this.setTrackTitleText(Audio616498.this.audioService.getNowPlayingText());
                            }
                            Audio616498.this.updatePlayPauseButtons(true);
                            Audio616498.this.stopBlinking();
                            if (Audio616498.this.seekBar != null) {
                                Audio616498.this.seekBar.setProgress(0);
                            }
                            Audio616498.this.setCurrentTimeText("0:00");
                            break;
                        // Stopped clears the title, but only when it shows something other than
                        // the no_track string; a title that already reads no_track is left in
                        // place.
                        case Stopped:
                            Audio616498.this.resetProgress();
                            Audio616498.this.updatePlayPauseButtons(false);
                            Audio616498.this.stopBlinking();
                            if (!(Audio616498.this.statusText == null || Audio616498.this.statusText.equals(Audio616498.this.getString(R.string.no_track)))) {
                                Audio616498.this.setTrackTitleText("");
                            }
                            break;
                        // Playing goes through refreshPlaybackUi, which reloads the duration and
                        // position and restarts the progressUpdater polling loop.
                        case Playing:
                            Audio616498.this.refreshPlaybackUi();
                            Audio616498.this.updatePlayPauseButtons(true);
                            Audio616498.this.stopBlinking();
                            break;
                        // Paused leaves the position in place and makes the current-time label
                        // blink through the blinker runnable.
                        case Paused:
                            Audio616498.this.updatePlayPauseButtons(false);
                            Audio616498.this.startBlinking();
                            break;
                        default:
                            break;
                    }
                    // After any state change the whole list is redrawn so rows can reflect the new
                    // playback state.
                    RecyclerView.Adapter adapter = Audio616498.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if (ACTION_POSITION_CHANGED.equals(action)) {
                    if (Audio616498.this.seekBar != null) {
                        seekPos = i.getIntExtra("com.brilenor.lawasklasikoffline.dangdut.extra.SEEK_POSITION", 0);
                        Audio616498.this.seekBar.setProgress(seekPos);
                        Audio616498.this.setCurrentTimeText(TimeFormatter.format(seekPos));
                    }
                } else if (ACTION_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                    String statusText = i.getStringExtra("com.brilenor.lawasklasikoffline.dangdut.extra.NOW_PLAYING_TEXT");
                    if (statusText == null || statusText.length() == 0) {
                        statusText = Audio616498.this.getString(R.string.no_track);
                    } else if (Audio616498.this.audioService != null && Audio616498.this.audioService.getPlaybackState() == PlaybackState.Stopped && !(Audio616498.this.statusText == null || Audio616498.this.statusText.equals(Audio616498.this.getString(R.string.no_track)))) {
                        statusText = "";
                    }
                    Audio616498.this.setTrackTitleText(statusText);
                } else if (!ACTION_TRACK_CHANGED.equals(action)
                        && ACTION_PLAYER_ERROR.equals(action)) {
                    String errorMessage = i.getStringExtra("com.brilenor.lawasklasikoffline.dangdut.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio616498.this.setTrackTitleText(errorMessage);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent i) {
            String action = i.getAction();
            if (!ACTION_RINGTONE_SET.equals(action)) {
                ACTION_RINGTONE_ERROR.equals(action);
            }
        }
    }

    /**
     * Started from cacheServiceConnection each time the cache service connects, and cancelled and
     * dropped in onStop. doInBackground returns a Boolean telling whether any cache entry was
     * changed, and onPostExecute redraws the list only in that case.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by cacheServiceConnection right before execute(); the task reads the playlist and
         * both services through this reference.
         */
        Audio616498 activity;

        @Override
        protected final Object doInBackground(Object... params) {
            Playlist playlist = this.activity.playlist;
            boolean changes = false;
            // Without a playlist or a connected cache service nothing is examined and the result
            // is false.
            if (playlist != null && this.activity.audioCacheService != null) {
                // Connectivity is sampled once for the whole pass, so every item in one run is
                // judged against the same Wi-Fi and network state.
                boolean wifiAvail = ConnectivityUtil.isWifi();
                boolean networkAvail = ConnectivityUtil.isOnline();
                // With a playback service the pass also marks the item the service is on; without
                // one only the pinned and downloaded checks in the else branch run.
                if (this.activity.audioService != null) {
                    boolean playingCurrent = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // When another playlist is playing, currentItem is AudioItem.empty(), and each
                    // item is compared with that value instead of a real track.
                    AudioItem currentItem = playingCurrent ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    // The loop also checks isCancelled so a cancel from onStop ends the pass early
                    // instead of walking the rest of the list.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean audioItemIsCurrent = item.matches(currentItem);
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                // A pinned entry keeps its pin only while Wi-Fi is up and its file
                                // still exists; on mobile data or with the file gone the pin is
                                // cleared.
                                if (cacheItem.pinned) {
                                    if (!(wifiAvail && this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setItemFlag(uri, false);
                                        changes = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    if (wifiAvail && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemState(uri, CacheState.NONE);
                                    }
                                    changes = true;
                                }
                                CacheState oldState = cacheItem.state;
                                // QUEUED entries are asked for again whenever any network is up,
                                // but only for items that are cacheable and not live streams.
                                if (networkAvail && oldState == CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.requestDownload(item.uri);
                                    }
                                } else if ((oldState == CacheState.PLAYING || oldState == CacheState.STREAMING)
                                        && (!playingCurrent || !audioItemIsCurrent)) {
                                    this.activity.audioCacheService.setItemState(uri, CacheState.STOPPED);
                                    changes = true;
                                }
                            }
                            // The service's current item gets a state matching the player:
                            // STREAMING or PLAYING while playing, PAUSED while paused; in any
                            // other player state the entry is left as it is.
                            if (playingCurrent && audioItemIsCurrent) {
                                CacheState state;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        state = CacheState.STREAMING;
                                    } else {
                                        state = CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    state = CacheState.PAUSED;
                                }
                                this.activity.audioCacheService.setItemState(uri, state);
                                changes = true;
                            }
                        }
                    }
                } else {
                    int count = this.activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    if (wifiAvail && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (wifiAvail && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemState(uri, CacheState.NONE);
                                    }
                                }
                                changes = true;
                            }
                        }
                    }
                }
            }
            // The result is boxed because the task uses the raw AsyncTask type, and onPostExecute
            // casts it back.
            return Boolean.valueOf(changes);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changes = (Boolean) result;
            if (!isCancelled() && changes.booleanValue() && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Handles PlaylistManager broadcasts registered in onStart; the manager passes the playlist
     * itself through its static getCurrentPlaylist, not through the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean syncNowPlaying;
            if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
                // Decided before this.playlist is replaced: the service takes the new list only if
                // it has no playlist or is holding the one this screen showed before.
                syncNowPlaying = Audio616498.this.audioService != null && (Audio616498.this.audioService.getPlaylist() == null || Audio616498.this.audioService.getPlaylist().isSameAs(Audio616498.this.playlist));
                // Repeat and shuffle are read before the swap and put back on the loaded playlist,
                // so a file from disk cannot change the user's chosen modes.
                RepeatMode repeatMode = Audio616498.this.getRepeatMode();
                ShuffleMode shuffleMode = Audio616498.this.getShuffleMode();
                // A null playlist from the manager means this broadcast changes nothing on screen.
                Playlist newPlaylist = Audio616498_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio616498.this.playlist = newPlaylist;
                    Audio616498.this.playlist.repeatMode = repeatMode;
                    Audio616498.this.playlist.shuffleMode = shuffleMode;
                    // The service's current index and state are carried over first, so the list,
                    // indicators and saved copy all reflect the track the service is on.
                    Audio616498.this.syncPlaylistWithService(Audio616498.this.playlist);
                    Audio616498.this.refreshList();
                    Audio616498.this.updateModeIndicators();
                    Audio616498.this.savePlaylist();
                    if (syncNowPlaying) {
                        Audio616498.this.audioService.setPlaylist(Audio616498.this.playlist);
                        // playlistIndex is reset to 0 every time a playlist is handed to the
                        // service, here and everywhere else this activity calls setPlaylist.
                        Audio616498.this.audioService.playlistIndex = 0;
                    }
                    Audio616498.this.refreshPlaybackUi();
                    if (Audio616498.this.audioService != null && Audio616498.this.isPlayingCurrentPlaylist()
                            && Audio616498.this.audioService.getPlaybackState() == PlaybackState.Paused) {
                        Audio616498.this.startBlinking();
                    }
                }
            } else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                Audio616498.this.expandPlaylist();
            } else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                syncNowPlaying = Audio616498.this.audioService != null && (Audio616498.this.audioService.getPlaylist() == null || Audio616498.this.audioService.getPlaylist().isSameAs(Audio616498.this.playlist));
                RepeatMode prevRepeatMode = Audio616498.this.getRepeatMode();
                ShuffleMode prevShuffleMode = Audio616498.this.getShuffleMode();
                Playlist expandedPlaylist = Audio616498_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Audio616498.this.playlist = expandedPlaylist;
                    Audio616498.this.playlist.repeatMode = prevRepeatMode;
                    Audio616498.this.playlist.shuffleMode = prevShuffleMode;
                    Audio616498.this.syncPlaylistWithService(Audio616498.this.playlist);
                    Audio616498.this.refreshList();
                    Audio616498.this.updateModeIndicators();
                    if (syncNowPlaying) {
                        Audio616498.this.audioService.setPlaylist(Audio616498.this.playlist);
                        Audio616498.this.audioService.playlistIndex = 0;
                    }
                }
                // The refresh spinner stops whether or not an expanded playlist came back.
                Audio616498.this.stopRefreshAnimation();
            } else if (!BROADCAST_PLAYLIST_SAVED.equals(action)
                    && BROADCAST_PLAYLIST_ERROR.equals(action)) {
                String playlistStatus = intent.getStringExtra("com.brilenor.lawasklasikoffline.dangdut.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    // The STATUS extra must be a PlaylistStatus name; only ERROR_EXPANDING has an
                    // effect, stopping the spinner started by expandPlaylist.
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Audio616498.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * These action strings must match what the services broadcast; onStart lists them in the
     * intent filters, so an action left out there is never delivered.
     */
    private static final String ACTION_STATE_CHANGED = "com.brilenor.lawasklasikoffline.dangdut.broadcast.STATE_CHANGED";
    private static final String ACTION_NOW_PLAYING_TEXT_CHANGED = "com.brilenor.lawasklasikoffline.dangdut.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String ACTION_POSITION_CHANGED = "com.brilenor.lawasklasikoffline.dangdut.broadcast.POSITION_CHANGED";
    private static final String ACTION_TRACK_CHANGED = "com.brilenor.lawasklasikoffline.dangdut.broadcast.TRACK_CHANGED";
    private static final String ACTION_PLAYER_ERROR = "com.brilenor.lawasklasikoffline.dangdut.broadcast.ERROR";
    private static final String ACTION_RINGTONE_SET = "com.brilenor.lawasklasikoffline.dangdut.SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_RINGTONE_ERROR = "com.brilenor.lawasklasikoffline.dangdut.SetRingtoneService.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.brilenor.lawasklasikoffline.dangdut.Audio616498.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.brilenor.lawasklasikoffline.dangdut.Audio616498.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.brilenor.lawasklasikoffline.dangdut.Audio616498.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.brilenor.lawasklasikoffline.dangdut.Audio616498.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_ERROR = "com.brilenor.lawasklasikoffline.dangdut.Audio616498.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_TRACK_INDEX = "com.brilenor.lawasklasikoffline.dangdut.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.brilenor.lawasklasikoffline.dangdut.extra.PLAYER_TYPE";
    private static final String EXTRA_FROM_URI = "com.brilenor.lawasklasikoffline.dangdut.extra.FROM_URI";
    private static final String EXTRA_FILENAME = "com.brilenor.lawasklasikoffline.dangdut.PlaylistManager.extra.FILENAME";
    /**
     * Name of the playlist file sent to the manager for load, save and expand requests.
     */
    private static final String PLAYLIST_FILENAME = "Audio616498_playlist.json";

    private static boolean isFirstLaunch = true;
    /**
     * Shared by every instance and used only by isParentReachable.
     */
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Connection for AudioCacheService; cacheBound is also set by onStart from the bindService
     * result, before this callback runs.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            Audio616498.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).reference.get();
            Audio616498.this.cacheBound = true;
            // switchCache runs before mergeAndDelete and before the sync task starts, so the task
            // sees the cache after both calls.
            Audio616498.this.audioCacheService.switchCache("audio_cache.dat");
            Audio616498.this.audioCacheService.mergeAndDelete("Audio616498_cache.dat");

            // A new task is made for each connection, since an AsyncTask can be executed only
            // once.
            Audio616498.this.cacheSyncTask = new CacheSyncTask();
            Audio616498.this.cacheSyncTask.activity = Audio616498.this;
            Audio616498.this.cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Audio616498.this.cacheBound = false;
            Audio616498.this.adTracker = null;
            Audio616498.this.audioCacheService = null;
        }
    };
    private CacheSyncTask cacheSyncTask;
    private LocalBroadcastManager broadcastManager;
    // Makes the current time blink while playback is paused.
    private DelayedRunnable blinker = new DelayedRunnable(new Runnable() {
        @Override
        public final void run() {
            // Does nothing until setCurrentTimeText or stopBlinking has looked up the current-time
            // view.
            if (Audio616498.this.currentTimeView != null) {
                TextView textView = Audio616498.this.currentTimeView;
                // Alternates VISIBLE and INVISIBLE; INVISIBLE keeps the view's space, so the layout
                // does not shift while blinking.
                textView.setVisibility(Audio616498.this.blinkState ? View.VISIBLE : View.INVISIBLE);
                Audio616498.this.blinkState = !Audio616498.this.blinkState;
            }
        }
    });
    /**
     * Flipped on every blinker tick; stopBlinking forces the view back to VISIBLE whatever this
     * holds.
     */
    private boolean blinkState = false;
    /**
     * Starting tint only; applyThemeColors replaces it from the toolbar theme in onCreate and
     * again in onToolbarSwatchReady.
     */
    private int activeColor = 0xDFFFFFFF;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean autoPlayOnLoad;
    /**
     * Rotation of the default display read in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Created with the activity on the main thread, so work posted here runs on the UI thread;
     * used to swap the track-info dialogs.
     */
    private final Handler handler = new Handler();
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * True only when both services' playlist and this one are non-null and refer to the same
     * playlist; almost every control decision in this activity goes through this test.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }
    protected LinearLayoutManager layoutManager;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    /**
     * Track to play once both the playlist and the service are ready, read from the AutoPlayTrack
     * launch extra; -1 means none, and whichever of onServiceConnected or refreshList sees it
     * first consumes it.
     */
    private int pendingAutoPlayTrack = -1;
    private AdTracker adTracker;
    /**
     * Replaced from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Playlist playlist;
    private boolean playlistExpandable;
    private PlaylistManagerReceiver playlistReceiver;
    private ImageButton playButton;
    private ImageButton pauseButton;



    /**
     * Whether the options menu keeps the refresh item; true for expandable playlists and restored
     * from saved state.
     */
    private boolean refreshNeeded;

	/**
	 * Set while the activity is being retained across a configuration change and cleared again in
	 * onPause.
	 */
	private boolean retainingConfig;

	private SeekBar seekBar;

	/**
	 * Reset only in onStop and by the disconnect callback, and it guards the unbind there together
	 * with bindRequested.
	 */
	private boolean serviceBound = false;

	/**
	 * Set as soon as a bind is sent, so onStart and playTrackAt do not bind a second time before
	 * the connection arrives; onStop unbinds if either flag is set.
	 */
	private boolean bindRequested = false;

	/**
	 * Connection for AudioService; on connect it refreshes the controls, resumes blinking if
	 * paused, reconciles playlists and then runs any pending autoplay.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder iBinder) {
			audioService = (AudioService) ((ServiceBinder) iBinder).reference
					.get();
			serviceBound = true;

			refreshPlaybackUi();

			if (audioService != null
					&& isPlayingCurrentPlaylist()
					&& audioService.getPlaybackState() == PlaybackState.Paused) {
				startBlinking();
			}

			if (playlist != null && audioService != null) {
				Playlist audioPlaylist = audioService.getPlaylist();
				// A service with no playlist or an empty one is given this screen's playlist, with
				// autoplay turned off.
				if (audioPlaylist == null || audioPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playlistIndex = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(audioPlaylist)) {
					playlist = audioPlaylist;
					audioService.playlistIndex = 0;
					audioService.setAutoPlay(false);

					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(audioPlaylist);
					}
				}

				// Autoplay runs here only when the playlist arrived before the service; if the
				// service came first, refreshList handles it when the playlist loads.
				if (pendingAutoPlayTrack >= 0) {
					playTrackAt(pendingAutoPlayTrack);
					pendingAutoPlayTrack = -1;
					autoPlayOnLoad = false;
				} else if (autoPlayOnLoad) {
					playTrackAt(0);
					autoPlayOnLoad = false;
				}
			}

			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			serviceBound = false;
		}

	};

	private boolean shareEnabled = true;

	private boolean shareIconEnabled = true;

	/**
	 * Polls the service once per DELAY_MILLISECS while it is playing and reposts itself only when
	 * isPlaying is still true, so pausing or stopping ends the loop; refreshPlaybackUi starts it.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar == null) {
				return;
			}

			int position = audioService.getCurrentPosition();
			if (position != -1) {
				seekBar.setProgress(position);
				setCurrentTimeText(TimeFormatter.format(position));
			} else {
				// A position of -1 is passed on as is; SeekBar keeps progress within its range, so
				// the bar shows 0, matching the 0:00 label.
				seekBar.setProgress(position);
				setCurrentTimeText("0:00");
			}

			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, DELAY_MILLISECS);
			}
		}
	};

	/**
	 * Non-null only after onCreateOptionsMenu ran with refreshNeeded set; the refresh spinner is
	 * shown by expanding this item's action view.
	 */
	private MenuItem refreshMenuItem;

	private boolean ringtoneEnabled = true;

	private SetRingtoneReceiver ringtoneReceiver;

	boolean showingMetadata;

	/**
	 * Remembers a spinner request made before the menu existed; onCreateOptionsMenu replays it and
	 * stopRefreshAnimation clears it.
	 */
	private boolean startProgressWhenActionReady;

	/**
	 * Compared by isNewBadHtml and kept across recreation under LAST_NON_WORKING_HTML.
	 */
	volatile String lastBadHtml;

	/**
	 * Mirror of the last text given to setTrackTitleText; several checks compare it with the
	 * no_track string to decide whether a title is showing.
	 */
	private String statusText;

	String trackInfoAlbum;

	String trackInfoArtist;

	/**
	 * Item whose info is being fetched; it is saved in onSaveInstanceState so the progress dialog
	 * can start the fetch again after recreation.
	 */
	AudioItem pendingTrackInfoItem;

	String trackInfoDescription;

	String trackInfoShoutcast;

	/**
	 * Scroll offset of the info dialog, saved when the state is stored and applied after the
	 * description is set.
	 */
	int trackInfoScrollY;

	String trackInfoTitle;

	String trackInfoYear;

	/**
	 * Running info fetch; cancelling the progress dialog and onDestroy cancel it.
	 */
	TrackInfoTask trackInfoTask;

	private View trackInfoView;

	private int toolbarColor;

	private Toast toast = null;

	private TextView currentTimeView;

	private TextView totalTimeView;

	private TextView trackTitleText;

	/**
	 * Index of this activity's content, or -1 if not yet resolved.
	 */
	int trackListIndex = -1;

	/**
	 * Set in onCreate; several methods call getAdapter on it without a null check, so they may
	 * only run after onCreate.
	 */
	protected RecyclerView recyclerView;

	/**
	 * Builds share text from an item: a title with non-empty metadata in brackets, e.g. title
	 * "Song", artist "A", no album, year "1990" gives "Song (A, 1990)"; a shareable item adds a
	 * space and its uri. Without a title the uri alone is used, and the result is always wrapped
	 * in the listening_to format string.
	 */
	private String buildTrackLabel(AudioItem audioItem) {
		String text = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				text = title;
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					text = text + " (";
					if (hasArtist) {
						text = text + artist;
						if (hasAlbum) {
							text = text + ", " + album;
						}
						if (hasYear) {
							text = text + ", " + year;
						}
					} else if (hasAlbum) {
						text = text + album;
						if (hasYear) {
							text = text + ", " + year;
						}
					} else if (hasYear) {
						text = text + year;
					}
					text = text + ")";
				}
				if (audioItem.isShareable()) {
					if (text.length() > 0) {
						text = text + " ";
					}
					text = text + audioItem.uri;
				}
			} else {
				title = audioItem.uri;
				if (title != null && title.length() > 0) {
					text = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Always returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps the ringtone type constants 1, 2 and 4 to display names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {
		switch (soundType) {
		case RINGTONE_TYPE:
			return getString(R.string.ringtone);
		case NOTIFICATION_SOUND_TYPE:
			return getString(R.string.notification_sound);
		case ALARM_SOUND_TYPE:
			return getString(R.string.alarm_sound);
		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
	}

	/**
	 * Marks the track as current on the local playlist, then looks the item up through the
	 * adapter; nothing is sent unless both the item and the service exist.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;

		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playlistIndex = 0;
			audioService.setAutoPlay(false);
			// The PLAY intent carries the list index, so the service starts that track of the
			// playlist handed over just before.
			Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			intent.putExtra(EXTRA_TRACK_INDEX, index);
			startService(intent);

			// Dropping the cached title view makes refreshPlaybackUi treat the title as unset and
			// fetch the new now-playing text.
			this.trackTitleText = null;
			// If not yet bound, the same intent is used to bind, and the controls are refreshed
			// later by onServiceConnected instead of here.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, serviceConnection,
						Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}

	/**
	 * Interval of the progressUpdater polling loop.
	 */
	private static final long DELAY_MILLISECS = 1000L;

	/**
	 * 86400000 ms is 24 hours, the maximum age sent with a normal playlist load request.
	 */
	private static final long MAX_PLAYLIST_AGE_MILLISECS = 86400000L;

	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";

	/**
	 * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
	 */
	static final int GET_TRACK_INFO_DIALOG = 3;

	static final int TRACK_INFO_DIALOG = 2;

	private static final String SCROLLVIEW_Y = "TrackInfoScrollY";

	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";

	private static final String TRACK_INFO_YEAR = "TrackInfoYear";

	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";

	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";

	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";

	private static final String LAST_NON_WORKING_HTML = "LastBad7Html";

	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";

	private static final String STATUS_TEXT = "StatusText";

	/**
	 * The ACTION_* numbers serve as context menu group ids; onContextItemSelected switches on
	 * them, and any group id without a case there goes to super.
	 */
	private static final int ACTION_SET_RINGTONE = 1;

	private static final int ACTION_SET_NOTIFICATION_SOUND = 2;

	private static final int ACTION_SET_ALARM_SOUND = 3;

	private static final int ACTION_SHARE = 4;

	private static final int ACTION_TRACK_INFO = 6;

	private static final int ACTION_DOWNLOAD_AND_PLAY = 11;

	private static final int ACTION_DOWNLOAD = 12;

	private static final int ACTION_CANCEL_DOWNLOAD = 13;

	private static final int ACTION_PLAY_NOW = 14;

	private static final int ACTION_PLAY = 15;

	private static final int ACTION_PAUSE = 16;

	private static final int ACTION_STOP_PLAYBACK = 17;

	private static final int ACTION_RESET_POSITION = 18;

	private static final int ACTION_DELETE_DOWNLOAD = 19;

	/**
	 * Launch extra holding the index of a track to play at start, read only on a fresh start in
	 * onCreate.
	 */
	private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";

	private static final String EXTRA_ITEM_FROM_NOTIFICATION = "fromNotification";
	/**
	 * Mode preferences live in this named file, while the list position uses getPreferences, a
	 * separate file for this activity.
	 */
	private static final String PREFS_NAME = "com.brilenor.lawasklasikoffline.dangdut.AudioActivity";

	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

	private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";

	/**
	 * Permission request codes 1 to 3 map to ringtone types 1, 2 and 4 in
	 * requestRingtonePermission and onRequestPermissionsResult.
	 */
	private static final int RINGTONE_PERMISSION_REQUEST_CODE = 1;

	private static final int NOTIFICATION_PERMISSION_REQUEST_CODE = 2;

	private static final int ALARM_SOUND_PERMISSION_REQUEST_CODE = 3;

	private static final int RINGTONE_TYPE = 1;

	private static final int NOTIFICATION_SOUND_TYPE = 2;

	private static final int ALARM_SOUND_TYPE = 4;

	/**
	 * Request code for the system write-settings screen, checked in onActivityResult.
	 */
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

	/**
	 * Keys written by saveListPosition; only PREF_LIST_POSITION is read back here, by
	 * restoreListPosition.
	 */
	private static final String PREF_LIST_POSITION = "listIndex";
	private static final String PREF_CURRENT_TRACK = "currentTrack";
	private static final String PREF_PLAYER_STATE = "playerState";
	/**
	 * Request code and list position held while a permission or settings screen is shown; -1 means
	 * nothing pending, and every outcome resets both.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionType = -1;
	/**
	 * Second step of setting a sound: needs storage write permission; if it is already granted the
	 * sound is set at once, otherwise the system request or a rationale dialog comes first and the
	 * result returns through onRequestPermissionsResult.
	 */
	private void requestRingtonePermission(int requestCode, int position) {
		this.pendingPermissionRequest = requestCode;
		this.pendingPermissionType = position;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// After an earlier refusal a rationale is shown first; OK sends the system request,
			// while Cancel or backing out forgets the pending action.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int i) {
						switch (i) {
						case DialogInterface.BUTTON_NEGATIVE:
							Audio616498.this.pendingPermissionRequest = -1;
							Audio616498.this.pendingPermissionType = -1;
							return;
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat
									.requestPermissions(
											Audio616498.this,
											new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
											Audio616498.this.pendingPermissionRequest);
							return;
						default:
							Audio616498.this.pendingPermissionRequest = -1;
							Audio616498.this.pendingPermissionType = -1;
							return;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						Audio616498.this.pendingPermissionRequest = -1;
						Audio616498.this.pendingPermissionType = -1;
					}
				});
				return;
			}
			ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					requestCode);
			return;
		}
		// Reached only with the permission granted; the request code picks the ringtone type, e.g.
		// code 3 gives ALARM_SOUND_TYPE, which is 4.
		switch (requestCode) {
		case RINGTONE_PERMISSION_REQUEST_CODE:
			setAsRingtoneOrAlert(position, RINGTONE_TYPE);
			break;
		case NOTIFICATION_PERMISSION_REQUEST_CODE:
			setAsRingtoneOrAlert(position, NOTIFICATION_SOUND_TYPE);
			break;
		case ALARM_SOUND_PERMISSION_REQUEST_CODE:
			setAsRingtoneOrAlert(position, ALARM_SOUND_TYPE);
			break;
		default:
			break;
		}
		this.pendingPermissionRequest = -1;
		this.pendingPermissionType = -1;
	}

	/**
	 * Asks the manager to load the saved playlist file no older than maxAgeMillisecs; the result
	 * comes back to PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void requestPlaylistLoad(long maxAgeMillisecs) {
		Intent intent = new Intent(
				"com.brilenor.lawasklasikoffline.dangdut.Audio616498.PlaylistManager.action.LOAD", null, this,
				Audio616498_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
		intent.putExtra(
				"com.brilenor.lawasklasikoffline.dangdut.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillisecs);
		startService(intent);
	}

	/**
	 * Fills the info dialog fields from a track and an optional stream result; the result counts
	 * as empty only when it is the very instance returned by DownloadResult.empty(), since the
	 * test compares references.
	 */
	private void fillTrackInfo(AudioItem track, DownloadResult result) {
		String shoutcastInfo;
		if (result != null && result != DownloadResult.empty()) {
			String separator = System.getProperty("line.separator");
			// A song title from the stream goes below the track title after a blank line, e.g.
			// "Radio" and "Tune" give "Radio", an empty line, then "Tune".
			this.trackInfoTitle = result.getSongTitle().length() > 0
					? track.title + separator + separator + result.getSongTitle()
					: track.title;
			shoutcastInfo = new StringBuilder()
					.append(getString(result.online != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(separator)
					.append(getString(R.string.metadata_current_listeners,
							result.currentListeners,
							result.uniqueListeners)).append(separator)
					.append(getString(R.string.metadata_peak_listeners,
							result.peakListeners)).append(separator)
					.append(getString(R.string.metadata_max_listeners,
							result.maxListeners)).append(separator)
					.append(getString(R.string.metadata_bitrate,
							result.bitrate)).toString();
		} else {
			this.trackInfoTitle = track.title;
			shoutcastInfo = "";
		}
		this.trackInfoShoutcast = shoutcastInfo;
		// Artist, album and year are always cleared here, so onPrepareDialog hides those sections
		// for items filled through this method.
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = track.description;
	}

	/**
	 * True only with a connected cache service, a non-empty file name and a file that exists at
	 * the path the service gives for it.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return this.audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(this.audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * True for a non-null value that differs from lastBadHtml; while lastBadHtml is null every
	 * non-null uri counts as new.
	 */
	private boolean isNewBadHtml(String failed) {
		return failed != null && !failed.equals(this.lastBadHtml);

	}

	/**
	 * Drops the finished fetch first, then posts the dialog swap to the main-thread handler so it
	 * is safe to call from a background callback.
	 */
	void showTrackInfoDialog(final AudioItem track,
			final DownloadResult result) {
		this.trackInfoTask = null;
		this.pendingTrackInfoItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public void run() {
					// The progress dialog is removed, not just dismissed, so its next showDialog
					// builds a fresh one and onPrepareDialog starts a new fetch.
					Audio616498.this.removeDialog(Audio616498.GET_TRACK_INFO_DIALOG);
					Audio616498.this.fillTrackInfo(track, result);
					Audio616498.this.trackInfoScrollY = 0;
					Audio616498.this.showingMetadata = true;
					Audio616498.this.showDialog(Audio616498.TRACK_INFO_DIALOG);
					Audio616498.this.isNewBadHtml(track.uri);
				}
			});
		}
	}

	/**
	 * Hands a new or reloaded playlist to the service while keeping the service's current track.
	 * An equal playlist only gets the playback state copied; a different playlist held by the
	 * service is left alone and the method returns without handing over.
	 */
	private void syncPlaylistWithService(Playlist newPlaylist) {
		if (this.audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = this.audioService.getPlaylist();
			if (oldPlaylist != null) {
				if (!oldPlaylist.isEqualTo(this.playlist)) {
					if (!oldPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service's old index is kept while it still points at the service's
					// current item; otherwise the item is searched in the new list, first as an
					// object and then by uri.
					int oldTrack = oldPlaylist.getCurrentIndex();
					if (oldTrack == -1 || !AudioItem.matches(oldPlaylist.getItem(oldTrack), this.audioService.getCurrentItem())) {
						AudioItem oldItem = this.audioService.getCurrentItem();
						if (oldItem != null) {
							oldTrack = newPlaylist.indexOf(oldItem);
							if (oldTrack == -1) {
								oldTrack = newPlaylist.indexOf(oldItem.uri);
							}
						} else {
							oldTrack = -1;
						}
					}
					// A result of -1 or out of range leaves the new playlist's own current index
					// unchanged.
					if (newPlaylist.isValidIndex(oldTrack)) {
						newPlaylist.setCurrentIndex(oldTrack);
					}
				}
				newPlaylist.playbackState = this.audioService.getPlaybackState();
			}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.playlistIndex = 0;
		}
	}

	/**
	 * One Toast is reused, so a new message replaces the one on screen instead of queueing behind
	 * it.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	/**
	 * Applies a shuffle mode to this playlist and to the service's copy, updates the indicator,
	 * stores the choice and shows an optional toast.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String toastMessage) {
		Playlist audioPlaylist = null;
		if (this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		if (this.audioService != null) {
			audioPlaylist = this.audioService.getPlaylist();
		}
		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = shuffleMode;
			// The service's list is shuffled separately only when it does not match this one, so a
			// matching list is not shuffled a second time.
			if (shuffleMode == ShuffleMode.SHUFFLE
					&& (this.playlist == null || !audioPlaylist
							.matches(this.playlist))) {
				audioPlaylist.shuffle();
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_SHUFFLE_MODE, shuffleMode.name());
				// commit writes synchronously, so the next getShuffleMode already reads the new
				// value.
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and only switches to the active tint; other modes reset
	 * the icon and use the inactive tint.
	 */
	private void updateShuffleIndicator(ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (shuffleMode) {
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			case SHUFFLE:
				shuffleIndicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
				return;
			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
		}
	}

	/**
	 * ONE_TRACK swaps in the repeat-one icon; OFF and unknown modes get the plain icon with the
	 * inactive tint.
	 */
	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(this.inactiveColor,
						PorterDuff.Mode.SRC_IN);
				return;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				repeatIndicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
				return;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this,
						R.attr.colorPrimary));
				repeatIndicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
				return;
			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(this.inactiveColor,
						PorterDuff.Mode.SRC_IN);
				return;
			}
		}
	}

	/**
	 * Sets the repeat mode on the service and the playlist, updates the indicator and stores it;
	 * getRepeatMode reads it back from the preferences.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * The text view is looked up lazily because onStop and playTrackAt drop the cached reference.
	 */
	private void setTrackTitleText(String text) {
		this.statusText = text;
		if (this.trackTitleText == null) {
			this.trackTitleText = (TextView) findViewById(R.id.track_title);
		}
		if (this.trackTitleText != null) {
			this.trackTitleText.setText(text);
		}
	}

	/**
	 * The same click listener gets both buttons and tells them apart by the which argument;
	 * backing out of the dialog calls cancelAction instead.
	 */
	private void showConfirmDialog(String question, DialogInterface.OnClickListener action,
			DialogInterface.OnCancelListener cancelAction) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(question).setPositiveButton(android.R.string.ok, action).setNegativeButton(
				android.R.string.cancel, action).setOnCancelListener(cancelAction);

		builder.create().show();
	}

	/**
	 * The pause button shows only when the service is playing this screen's playlist; in every
	 * other case play shows, so exactly one of the two is visible.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean showPause = isPlaying && isPlayingCurrentPlaylist();
		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (showPause) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (showPause) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void setTotalTimeText(String text) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(text);
		}
	}

	/**
	 * Rebuilds the playlist from the track resource arrays through the manager, which is asked to
	 * save it afterwards; the result comes back as PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.brilenor.lawasklasikoffline.dangdut.Audio616498.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio616498_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(
				this);
		builder.playlistId = "Audio616498/playlist_1";
		builder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		// The empty playlist with its modes is stored in the manager's static slot before the
		// service starts, since the manager reads it from there rather than from the intent.
		Audio616498_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.brilenor.lawasklasikoffline.dangdut.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio616498_track_files);
		intent.putExtra("com.brilenor.lawasklasikoffline.dangdut.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio616498_track_titles);
		intent.putExtra("com.brilenor.lawasklasikoffline.dangdut.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio616498_track_descriptions);
		intent.putExtra("com.brilenor.lawasklasikoffline.dangdut.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio616498_track_types);
		intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
		intent.putExtra("com.brilenor.lawasklasikoffline.dangdut.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);


		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use and later only swaps its playlist, restores the scroll
	 * position, then runs any pending autoplay.
	 */
	private void refreshList() {
		if (this.recyclerView == null) {
			return;
		}
		if (this.recyclerView.getAdapter() == null) {
			this.recyclerView
					.setAdapter(new PlaylistAdapter(
							this,
							this,
							this,
							this.playlist,
							R.layout.audio_list_row_audio616498));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}

		restoreListPosition();

		if (this.playlist != null && this.audioService != null) {
			boolean isCurrentPlaylist;
			if (this.pendingAutoPlayTrack >= 0) {
				isCurrentPlaylist = this.playlist
						.isSameAs(this.audioService.getPlaylist());
				// Autoplay happens only if the service is stopped, or paused on another playlist;
				// e.g. launched with AutoPlayTrack 3 while paused on this same playlist, nothing
				// plays and the request is still dropped.
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !isCurrentPlaylist)) {
					playTrackAt(this.pendingAutoPlayTrack);
				}
				this.pendingAutoPlayTrack = -1;
			} else if (this.autoPlayOnLoad) {
				isCurrentPlaylist = this.playlist
						.isSameAs(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !isCurrentPlaylist)) {
					playTrackAt(0);
				}
			} else {
				// Nothing pending means nothing to clear, so the flag update below is skipped.
				return;
			}
			this.autoPlayOnLoad = false;
		}
	}

	private SharedPreferences getPrefs() {
		return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * The stored preference wins; getPrefs does not return null here, so the stored value or OFF
	 * is used and the fallbacks below do not run.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode repeatMode = loadRepeatModePref();
		if (repeatMode == null) {
			if (this.playlist != null) {
				repeatMode = this.playlist.repeatMode;
			} else if (this.audioService != null) {
				repeatMode = this.audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private ShuffleMode getShuffleMode() {
		ShuffleMode shuffleMode = loadShuffleModePref();
		if (shuffleMode == null) {
			if (this.playlist != null) {
				shuffleMode = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				shuffleMode = this.audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * The stored string must be a RepeatMode name; anything else makes valueOf throw
	 * IllegalArgumentException.
	 */
	private RepeatMode loadRepeatModePref() {
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			return RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE,
					RepeatMode.OFF.name()));
		}
		return null;
	}

	private ShuffleMode loadShuffleModePref() {
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			return ShuffleMode.valueOf(prefs.getString(PREF_SHUFFLE_MODE,
					ShuffleMode.SEQUENTIAL.name()));
		}
		return null;
	}

	/**
	 * Scrolls to the stored first-visible row, or to row 0 when none was stored.
	 */
	private void restoreListPosition() {
		SharedPreferences sharedPreferences = getPreferences(0);
		if (sharedPreferences != null) {
			int listPosition = sharedPreferences.getInt(PREF_LIST_POSITION, 0);

			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listPosition);
			}
		}
	}

	/**
	 * Stores the first fully visible row, using 0 when none is fully visible (-1), together with
	 * the playlist's state and current index.
	 */
	private void saveListPosition() {
		if (this.layoutManager != null) {
			int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(0);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(PREF_LIST_POSITION, index);
					if (this.playlist != null) {
						editor.putString(PREF_PLAYER_STATE,
								playlist.playbackState.name());
						editor.putInt(PREF_CURRENT_TRACK,
								playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Also looks up the seek bar when onStop has dropped the cached reference.
	 */
	private void resetProgress() {
		if (this.seekBar == null) {
			this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (this.seekBar != null) {
			this.seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Before Android M no special permission is needed, so the answer is always true there.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * With no menu item yet, the request is remembered and onCreateOptionsMenu starts the spinner
	 * once the menu exists.
	 */
	private void startRefreshAnimation() {
		boolean startProgressWhenActionReady;

		if (this.refreshMenuItem != null) {
			MenuItemCompat.expandActionView(this.refreshMenuItem);
			startProgressWhenActionReady = false;
		} else {
			startProgressWhenActionReady = true;
		}
		this.startProgressWhenActionReady = startProgressWhenActionReady;
	}

	private void stopRefreshAnimation() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		this.startProgressWhenActionReady = false;
	}

	/**
	 * A missing TelephonyManager counts as capable; PHONE_TYPE_NONE does not.
	 */
	private boolean isPhoneCapable() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Redraws the controls from the service; it runs on every connect, every onStart and every
	 * Playing broadcast, and reattaches the seek listener each time.
	 */
	private void refreshPlaybackUi() {
		this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			// Without a service, or with the service on another playlist, the controls reset to an
			// idle state showing the no_track string.
			if (this.audioService == null || !isPlayingCurrentPlaylist()) {
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitleText(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				int totalMillisecs;
				this.seekBar.setEnabled(true);
				if (this.audioService.hasTrack()) {
					totalMillisecs = this.audioService.getDuration();
					this.seekBar.setMax(totalMillisecs);
					// The title is replaced only if none is set or it shows no_track, so a title
					// already set by a broadcast, such as an error message, stays.
					if (this.trackTitleText == null || this.statusText == null
							|| this.statusText.equals(getString(R.string.no_track))) {
						setTrackTitleText(this.audioService.getNowPlayingText());
					}
					int progress = this.audioService.getCurrentPosition();
					if (progress != -1) {
						this.seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormatter
								.format(progress));
					} else {
						this.seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					totalMillisecs = this.audioService.getDuration();
					if (totalMillisecs != -1) {
						setTotalTimeText(TimeFormatter
								.format(totalMillisecs));
					} else {
						setTotalTimeText("0:00");
					}
					// Starts the one-second polling loop; the loop stops on its own once the
					// service stops playing.
					if (this.audioService.isPlaying()) {
						this.seekBar.postDelayed(this.progressUpdater,
								DELAY_MILLISECS);
					}
				} else {
					this.seekBar.setProgress(0);
				}

				this.seekBar
						.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
							@Override
							public void onProgressChanged(SeekBar seekBar,
									int progress, boolean fromTouch) {
								// Only drags by the user seek, and only on this screen's playlist;
								// the time label follows the finger either way.
								if (fromTouch
										&& Audio616498.this.audioService != null) {
									if (Audio616498.this.isPlayingCurrentPlaylist()) {
										Audio616498.this.audioService
												.seekTo(progress);
									}
									Audio616498.this
											.setCurrentTimeText(TimeFormatter
													.format(progress));
								}
							}

							@Override
							public void onStartTrackingTouch(SeekBar seekBar) {
							}

							@Override
							public void onStopTrackingTouch(SeekBar seekBar) {
							}
						});

				updatePlayPauseButtons(this.audioService.isPlaying());
			}
		}
	}

	/**
	 * Both indicators are driven from the stored preferences, not from the playlist fields.
	 */
	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Does nothing until the current-time view has been looked up; otherwise it stops the blinker
	 * and leaves the label visible.
	 */
	private void stopBlinking() {
		if (this.blinker != null && this.currentTimeView != null) {
			this.blinker.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking() {
		if (this.blinker != null) {
			this.blinker.start();
		}
	}

	/**
	 * Last step of setting a sound: checks storage, playlist, index, that the item is not a live
	 * stream and, for ringtones, phone capability, then hands the item and the playlist folder to
	 * SetRingtoneService. Each failure shows its own toast.
	 */
	private void setAsRingtoneOrAlert(int position, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (this.playlist != null) {
				AudioItem selectedItem = this.playlist.isValidIndex(position)
						? this.playlist.getItem(position) : null;

				if (selectedItem != null) {
					if (selectedItem.type.isLiveStream()) {
						Toast.makeText(
								this,
								getString(
										R.string.unable_to_set_live_stream,
										getSoundTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
						return;
					}
					if (!isPhoneCapable() && ringtoneType == RINGTONE_TYPE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.brilenor.lawasklasikoffline.dangdut.SetRingtoneService.AUDIO_ITEM",
							selectedItem);
					intent.putExtra("com.brilenor.lawasklasikoffline.dangdut.SetRingtoneService.AUDIO_FOLDER",
							this.playlist.folder);
					intent.putExtra("com.brilenor.lawasklasikoffline.dangdut.SetRingtoneService.RINGTONE_TYPE",
							ringtoneType);
					startService(intent);
					return;
				}
				Toast.makeText(this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
				getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	/**
	 * An empty grantResults array, as for an interrupted request, counts as denied; every outcome
	 * clears the pending action.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case RINGTONE_PERMISSION_REQUEST_CODE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtoneOrAlert(this.pendingPermissionType,
						RINGTONE_TYPE);
			}
			break;
		case NOTIFICATION_PERMISSION_REQUEST_CODE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtoneOrAlert(this.pendingPermissionType,
						NOTIFICATION_SOUND_TYPE);
			}
			break;
		case ALARM_SOUND_PERMISSION_REQUEST_CODE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtoneOrAlert(this.pendingPermissionType,
						ALARM_SOUND_TYPE);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}
		this.pendingPermissionRequest = -1;
		this.pendingPermissionType = -1;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the write-settings screen: if the permission is now granted the saved action
		// continues to the storage permission step, otherwise it is dropped.
		if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
			if (canWriteSettings()) {
				if (this.pendingPermissionRequest != -1
						&& this.pendingPermissionType != -1) {
					requestRingtonePermission(this.pendingPermissionRequest,
							this.pendingPermissionType);
				}
			} else {
				this.pendingPermissionRequest = -1;
				this.pendingPermissionType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * First step on Android M and later: explains the need, then opens the system write-settings
	 * screen for this package and waits for onActivityResult.
	 */
	private void requestWriteSettingsPermission(int requestCode, int position) {
		this.pendingPermissionRequest = requestCode;
		this.pendingPermissionType = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int i) {
				switch (i) {
				case DialogInterface.BUTTON_NEGATIVE:
					Audio616498.this.pendingPermissionRequest = -1;
					Audio616498.this.pendingPermissionType = -1;
					return;
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(
							Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri
							.parse("package:com.brilenor.lawasklasikoffline.dangdut"));
					Audio616498.this.startActivityForResult(intent,
							WRITE_SETTINGS_REQUEST_CODE);
					return;
				default:
					Audio616498.this.pendingPermissionRequest = -1;
					Audio616498.this.pendingPermissionType = -1;
					return;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				Audio616498.this.pendingPermissionRequest = -1;
				Audio616498.this.pendingPermissionType = -1;
			}
		});
	}

	/**
	 * Like expandPlaylist, the playlist goes through the manager's static slot before the service
	 * starts.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.brilenor.lawasklasikoffline.dangdut.Audio616498.PlaylistManager.action.SAVE", null, this,
				Audio616498_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
		Audio616498_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(intent);
	}

	/**
	 * Handles the control bar; play, pause and stop act only with a connected service, and clicks
	 * on other views fall through without effect.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			Intent intent;
			if (id == R.id.play) {
				if (this.audioService != null) {
					// Play hands this playlist to the service and starts its current index, or 0
					// without a playlist, even if another playlist was playing.
					this.audioService.setPlaylist(this.playlist);
					this.audioService.playlistIndex = 0;
					intent = new Intent(this.audioService.getPlayAction(),
							null, this, this.audioService.getClass());
					intent.putExtra(EXTRA_TRACK_INDEX,
							this.playlist != null ? this.playlist.getCurrentIndex()
									: 0);
					intent.putExtra(EXTRA_PLAYER_TYPE, 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
					return;
				}
			} else if (id == R.id.pause) {
				if (this.audioService != null) {
					intent = new Intent(this.audioService.getPauseAction(),
							null, this, this.audioService.getClass());
					startService(intent);
					return;
				}
			} else if (id == R.id.stop) {
				if (this.audioService != null) {
					intent = new Intent(this.audioService.getStopAction(),
							null, this, this.audioService.getClass());
					startService(intent);
					return;
				}
			} else if (id == R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					intent = new Intent(this.audioService.getPrevAction(),
							null, this, this.audioService.getClass());
					startService(intent);
					return;
				} else if (this.playlist != null) {
					this.playlist.previous();
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
						return;
					}
					return;
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					return;
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					intent = new Intent(this.audioService.getNextAction(),
							null, this, this.audioService.getClass());
					startService(intent);
					return;
				} else if (this.playlist != null) {
					this.playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
						return;
					}
					return;
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					return;
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored mode.
				if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
					return;
				}
				setShuffleMode(ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
				return;
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
				// step.
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					repeatMode = RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
					return;
				case ONE_TRACK:
					repeatMode = RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
					return;
				case ALL_TRACKS:
					repeatMode = RepeatMode.OFF;
					setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
					return;
				default:
					return;
				}
			}
		}
	}

	/**
	 * Builds the options menu; the refresh item stays only for expandable playlists, and a spinner
	 * requested before the menu existed is started here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (this.shareIconEnabled) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (this.refreshNeeded) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.startProgressWhenActionReady) {
				startRefreshAnimation();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Uses the base activity's overload that also takes the inflater.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Menu items that set shuffle leave handled false, so after changing the mode the item is also
	 * passed to super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		ShuffleMode shuffleMode;
		RepeatMode repeatMode;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
					.show();
			handled = true;
			break;
		case R.id.refresh:
			saveListPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.repeat_mode_all:
			if (this.playlist != null) {
				repeatMode = RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (this.playlist != null) {
				repeatMode = RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (this.playlist != null) {
				repeatMode = RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		// Share text prefers the service's now-playing text and its shareable uri, then the local
		// current item, then a generic label for this screen.
		case R.id.share:
			String trackTitle = "";
			if (this.audioService != null && this.audioService.hasTrack()) {
				String text = this.audioService.getNowPlayingText();
				if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
					trackTitle = getString(R.string.listening_to, text);
				}

				AudioItem audioItem = this.audioService.getCurrentItem();
				if (audioItem != null && audioItem.isShareable()) {
					if (trackTitle.length() > 0) {
						trackTitle = trackTitle + " ";
					}
					trackTitle = trackTitle + audioItem.uri;
				}
			} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
				trackTitle = buildTrackLabel(this.playlist.getCurrentItem());
			}

			if (trackTitle.length() == 0) {
				trackTitle = getString(R.string.listening_to,
						ContentHelper.getContentLabel(this, this.trackListIndex));
			}
			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("text/plain");
			share.putExtra(Intent.EXTRA_TEXT, trackTitle);
			startActivity(share);

			handled = true;
			break;
		case R.id.shuffle_mode_off:
			shuffleMode = ShuffleMode.SEQUENTIAL;
			setShuffleMode(shuffleMode, null);
			break;
		case R.id.shuffle_mode_on:
			shuffleMode = ShuffleMode.SHUFFLE;
			setShuffleMode(shuffleMode, null);
			break;
		case R.id.stop:
			if (this.audioService != null) {
				Intent intent = new Intent(this.audioService.getStopAction(),
						null, this, this.audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		default:
			break;
		}
		return handled ? true : super.onOptionsItemSelected(item);
	}

	/**
	 * Sets up the controls and list, restores dialog and refresh state, and then either starts
	 * loading the playlist or builds it straight from the resources.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent;
		this.broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio616498_activity_title);

		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the id of the inflated layout's root.
			controlsStub.setInflatedId(View.NO_ID);
			if (controlsStub.inflate() == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}
		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}


		this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);

		// Resolved once per instance from ContentHelper and used in share labels.
		if (this.trackListIndex == -1) {
			this.trackListIndex = ContentHelper.getContentId(this);
		}
		boolean displayingTrackInfo;
		if (savedInstanceState != null) {
			displayingTrackInfo = savedInstanceState
					.getBoolean(SHOWING_TRACK_INFO);
			this.showingMetadata = displayingTrackInfo;
			this.lastBadHtml = savedInstanceState
					.getString(LAST_NON_WORKING_HTML);
			this.pendingTrackInfoItem = savedInstanceState
					.getParcelable(GETTING_TRACK_INFO);
			if (this.pendingTrackInfoItem != null) {
				displayingTrackInfo = true;
			}
			this.trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			this.trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			this.trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			this.trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			this.trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			this.trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			this.trackInfoScrollY = savedInstanceState.getInt(SCROLLVIEW_Y, 0);

			this.statusText = savedInstanceState.getString(STATUS_TEXT);
			if (this.statusText != null) {
				setTrackTitleText(this.statusText);
			}
			this.startProgressWhenActionReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean(
					"PlaylistIsExpandable");
		} else {
			displayingTrackInfo = false;
		}

		intent = getIntent();
		// The autoplay extra is read only on a fresh start, so recreating the screen does not
		// restart the track.
		if (intent != null && savedInstanceState == null) {
			this.pendingAutoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
			intent.getBooleanExtra(EXTRA_ITEM_FROM_NOTIFICATION, false);
		}

		this.autoPlayOnLoad = false;
		// If the manager is idle, an expandable playlist is loaded with a 24-hour limit, or with 0
		// when a track-info dialog is being restored; a fixed playlist is built at once from the
		// resource arrays.
		if (!Audio616498_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio616498_track_types,
					R.array.Audio616498_track_files);
			if (this.playlistExpandable) {
				this.refreshNeeded = true;
				requestPlaylistLoad(!this.showingMetadata && !displayingTrackInfo ? MAX_PLAYLIST_AGE_MILLISECS : 0L);
			} else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.playlistId = "Audio616498/playlist_1";
				Playlist.PlaylistExpander builder2 = builder.fromResources(this,
						R.array.Audio616498_track_files, R.array.Audio616498_track_titles,
						R.array.Audio616498_track_descriptions, R.array.Audio616498_track_types);
				builder2.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
				builder2.shuffleMode = getShuffleMode();
				builder2.repeatMode = getRepeatMode();
				builder2.ownerClassName = getClass().getName();
				this.playlist = builder2.build();
				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				this.refreshNeeded = this.playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio616498_track_types,
						R.array.Audio616498_track_files);
			}
			if (Audio616498_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Volume keys control the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			this.displayRotation = display.getRotation();
		}

		// -1 tells applyThemeColors to take the color from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * TRACK_INFO_DIALOG shows the collected metadata; GET_TRACK_INFO_DIALOG is a spinner whose
	 * cancel aborts the running fetch and removes itself.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case TRACK_INFO_DIALOG:
			this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(this.trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							Audio616498.this.showingMetadata = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							Audio616498.this.showingMetadata = false;
						}
					}).create();
			break;
		case GET_TRACK_INFO_DIALOG:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					if (Audio616498.this.trackInfoTask != null) {
						Audio616498.this.trackInfoTask.cancel(true);
						Audio616498.this.trackInfoTask = null;
						Audio616498.this.pendingTrackInfoItem = null;
						Audio616498.this.removeDialog(GET_TRACK_INFO_DIALOG);
					}
				}
			});
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Fills the info dialog each time it appears; for the progress dialog this is where the fetch
	 * starts, including when the framework restores managed dialogs after recreation.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == TRACK_INFO_DIALOG) {
			if (this.showingMetadata && this.trackInfoView != null) {
				TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0
							? this.trackInfoTitle : getString(R.string.track_has_no_title));
				}
				showTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, this.trackInfoArtist);
				showTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, this.trackInfoAlbum);
				showTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, this.trackInfoYear);
				showTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text,
						this.trackInfoShoutcast);
				View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(this.trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after layout, when the restored
							// offset can be applied.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, Audio616498.this.trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == GET_TRACK_INFO_DIALOG) {
			final AudioItem item = this.pendingTrackInfoItem;
			if (item != null) {
				// Live streams start a metadata download only for a uri other than lastBadHtml;
				// otherwise the dialog opens straight away with an empty result.
				if (item.type.isLiveStream()) {
					if (isNewBadHtml(item.uri)) {
						this.pendingTrackInfoItem = item;
						Downloader downloader = new Downloader(new Audio616498_MetadataResultListener(this, item));
						this.trackInfoTask = downloader;
						downloader.execute(new String[] { item.uri });
						return;
					}
					showTrackInfoDialog(item, DownloadResult.empty());
					return;
				}
				this.pendingTrackInfoItem = item;
				TrackInfoListener listener = new Audio616498_TrackInfoDialogListener(this, item);
				// Assets are read from a file descriptor in the background; if the asset cannot be
				// opened, the info is shown through a posted runnable instead.
				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(listener);
					this.trackInfoTask = assetTask;
					try {
						String uri = item.uri;
						String folder = this.playlist != null ? this.playlist.folder : null;
						// this.playlist is still null while a recreated screen loads it. Assets are
						// opened under the playlist folder when one is set; example: folder "music"
						// and uri "a.mp3" open "music/a.mp3".
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						return;
					} catch (IOException e) {
						e.printStackTrace();
						this.trackInfoTask = null;
						this.pendingTrackInfoItem = null;
						if (this.handler != null) {
							this.handler.post(new Audio616498_ShowTrackInfoRunnable(this, item));
						}
						return;
					}
				}
				ChannelInfoTask remoteTask = new ChannelInfoTask(listener);
				this.trackInfoTask = remoteTask;
				remoteTask.execute(new String[] { item.uri });
				return;
			}
			// Without an item there is nothing to fetch, so the dialog removes itself on the next
			// main-thread turn.
			if (this.handler != null) {
				this.handler.post(new Runnable() {
					@Override
					public void run() {
						Audio616498.this.removeDialog(GET_TRACK_INFO_DIALOG);
					}
				});
			}
		}
	}

	/**
	 * Shows or hides a heading, its divider line and its text together, depending on whether the
	 * value is non-empty.
	 */
	private void showTrackInfoSection(int headingId, int lineId, int textId, String value) {
		View heading = this.trackInfoView.findViewById(headingId);
		View line = this.trackInfoView.findViewById(lineId);
		TextView text = (TextView) this.trackInfoView.findViewById(textId);
		if (value != null && value.length() > 0) {
			if (heading != null) {
				heading.setVisibility(View.VISIBLE);
			}
			if (line != null) {
				line.setVisibility(View.VISIBLE);
			}
			if (text != null) {
				text.setText(value);
				text.setVisibility(View.VISIBLE);
			}
		} else {
			if (heading != null) {
				heading.setVisibility(View.GONE);
			}
			if (line != null) {
				line.setVisibility(View.GONE);
			}
			if (text != null) {
				text.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Binds both services once, registers the three receivers once, and redraws the controls from
	 * whatever state is known.
	 */
	@Override
	public void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerType(this);
		if (!this.serviceBound && !this.bindRequested) {
			this.bindRequested = true;
			Intent intent = new Intent("com.brilenor.lawasklasikoffline.dangdut.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra(EXTRA_PLAYER_TYPE, 0);
			bindService(intent, this.serviceConnection,
					Context.BIND_AUTO_CREATE);
		}
		if (!this.cacheBound) {
			// cacheBound follows the bindService result, so a failed bind is retried on the next
			// onStart.
			this.cacheBound = bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (this.audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(ACTION_STATE_CHANGED);
			intentFilter.addAction(ACTION_NOW_PLAYING_TEXT_CHANGED);
			intentFilter.addAction(ACTION_POSITION_CHANGED);
			intentFilter.addAction(ACTION_TRACK_CHANGED);
			intentFilter.addAction(ACTION_PLAYER_ERROR);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.broadcastManager.registerReceiver(
						this.audioServiceReceiver, intentFilter);
			}
		}
		if (this.ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(ACTION_RINGTONE_SET);
			intentFilter.addAction(ACTION_RINGTONE_ERROR);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				this.broadcastManager.registerReceiver(this.ringtoneReceiver,
						intentFilter);
			}
		}
		if (this.playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
			intentFilter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
			intentFilter.addAction(BROADCAST_PLAYLIST_SAVED);
			intentFilter.addAction(BROADCAST_PLAYLIST_EXPANDED);
			intentFilter.addAction(BROADCAST_PLAYLIST_ERROR);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				this.broadcastManager.registerReceiver(this.playlistReceiver,
						intentFilter);
			}
		}

		refreshPlaybackUi();
	}

	/**
	 * The list position is saved whenever the screen leaves the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		this.retainingConfig = false;
	}

	/**
	 * Coming back to an expandable playlist, the manager status decides: EXPANDED runs another
	 * expansion and SAVED reloads the saved file.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdManager.resume();
			PlaylistStatus status = Audio616498_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				requestPlaylistLoad(MAX_PLAYLIST_AGE_MILLISECS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Keeps the dialog, refresh and title state that onCreate reads back, plus the info dialog
	 * scroll offset.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (this.pendingTrackInfoItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO, this.pendingTrackInfoItem);
		}
		outState.putString(LAST_NON_WORKING_HTML, this.lastBadHtml);
		outState.putBoolean(SHOWING_TRACK_INFO, this.showingMetadata);
		if (this.showingMetadata && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(SCROLLVIEW_Y, this.trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE, this.trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, this.trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, this.trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, this.trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, this.trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady",
				this.startProgressWhenActionReady);
		outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString(STATUS_TEXT, this.statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
	 * the sync task, unbinds, unregisters, and drops cached views so later setters look them up
	 * again.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (this.playlistExpandable && !Audio616498_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}
		stopBlinking();
		if (this.serviceBound || this.bindRequested) {
			unbindService(this.serviceConnection);
			this.serviceBound = false;
			this.bindRequested = false;
		}
		if (this.cacheBound) {
			unbindService(this.cacheServiceConnection);
			this.cacheBound = false;
		}
		if (this.audioServiceReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.ringtoneReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if (this.playlistReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}
		this.trackTitleText = null;
		this.seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * Checks the submenu items that match the stored shuffle and repeat modes before the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu shuffleMenu = item.getSubMenu();
			if (shuffleMenu != null) {
				int itemId = getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				MenuItem shuffleItem = shuffleMenu.findItem(itemId);
				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu repeatMenu = item.getSubMenu();
			if (repeatMenu != null) {
				int itemId;
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
				default:
					itemId = R.id.repeat_mode_off;
					break;
				}
				MenuItem repeatItem = repeatMenu.findItem(itemId);
				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio616498_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Uses the shared static parentChecker with the "material" argument.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isParentReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * The menu item's id carries the list position and its group id carries the action, as added
	 * in onCreateContextMenu. An id of -1 goes to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// The item is stored before showDialog so onPrepareDialog knows what to fetch.
		if (groupId == ACTION_TRACK_INFO) {
			if (this.playlist != null) {
				AudioItem audioItem = this.playlist.getItem(position);
				if (audioItem != null) {
					this.pendingTrackInfoItem = audioItem;
					showDialog(GET_TRACK_INFO_DIALOG);
				}
			}
			return true;
		}
		boolean tracked = false;
		switch (groupId) {
		// Ringtone, notification and alarm actions first need the write-settings permission, then
		// storage permission, before setAsRingtoneOrAlert runs.
		case ACTION_SET_RINGTONE:
			if (this.ringtoneEnabled) {
				if (canWriteSettings()) {
					requestRingtonePermission(RINGTONE_PERMISSION_REQUEST_CODE, position);
				} else {
					requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST_CODE, position);
				}
			}
			break;
		case ACTION_SET_NOTIFICATION_SOUND:
			if (this.notificationSoundEnabled) {
				if (canWriteSettings()) {
					requestRingtonePermission(NOTIFICATION_PERMISSION_REQUEST_CODE, position);
				} else {
					requestWriteSettingsPermission(NOTIFICATION_PERMISSION_REQUEST_CODE, position);
				}
			}
			break;
		case ACTION_SET_ALARM_SOUND:
			if (this.alarmSoundEnabled) {
				if (canWriteSettings()) {
					requestRingtonePermission(ALARM_SOUND_PERMISSION_REQUEST_CODE, position);
				} else {
					requestWriteSettingsPermission(ALARM_SOUND_PERMISSION_REQUEST_CODE, position);
				}
			}
			break;
		case ACTION_SHARE:
			if (this.shareEnabled) {
				Intent intent = null;
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(position);
					if (audioItem != null) {
						String text = buildTrackLabel(audioItem);
						if (text.length() == 0) {
							text = getString(R.string.listening_to,
									ContentHelper.getContentLabel(this, this.trackListIndex));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, text);
					} else {
						Toast.makeText(this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
				}
			}
			break;
		// Builds a PLAY intent for this track with the playlist id, the manager prefix and a
		// pending reload of the playlist file, then passes it to the cache download as the
		// autoplay intent.
		case ACTION_DOWNLOAD_AND_PLAY:
			if (this.playlist != null) {
				AudioItem audioItem = this.playlist.getItem(position);
				if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
					// Each PendingIntent gets its own IdGenerator request code so it is not merged
					// with an earlier one of the same kind.
					int requestCode = IdGenerator.next();
					Playlist currentPlaylist = this.playlist;
					String title = audioItem.title;
					Intent playIntent = new Intent("com.brilenor.lawasklasikoffline.dangdut.audio.action.PLAY",
							null, this, AudioService.class);
					playIntent.putExtra(EXTRA_TRACK_INDEX, position);
					playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
					if (currentPlaylist != null) {
						playIntent.putExtra("com.brilenor.lawasklasikoffline.dangdut.extra.PLAYLIST_ID",
								currentPlaylist.id);
					}
					playIntent.putExtra("com.brilenor.lawasklasikoffline.dangdut.extra.PLAYLIST_MANAGER_PREFIX",
							Audio616498_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.brilenor.lawasklasikoffline.dangdut.extra.TITLE", title);
					}
					Intent loadIntent = Audio616498_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
					playIntent.putExtra("com.brilenor.lawasklasikoffline.dangdut.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
					PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (autoplayIntent != null) {
						// With the cache service connected the download starts directly; otherwise
						// the same request is sent as a DOWNLOAD intent.
						if (this.audioCacheService != null) {
							this.audioCacheService.downloadAudio(audioItem.uri, false, true, autoplayIntent);
						} else {
							Intent intent = new Intent(
									"com.brilenor.lawasklasikoffline.dangdut.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
							intent.putExtra("com.brilenor.lawasklasikoffline.dangdut.extra.AUTOPLAY", true);
							intent.putExtra("com.brilenor.lawasklasikoffline.dangdut.extra.AUTOPLAY_INTENT",
									autoplayIntent);
							startService(intent);
						}
						tracked = true;
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		case ACTION_DOWNLOAD:
			if (this.playlist != null) {
				AudioItem audioItem = this.playlist.getItem(position);
				if (audioItem != null && audioItem.isCacheable() && !audioItem.type
						.isLiveStream()) {
					if (this.audioCacheService == null) {
						Intent intent = new Intent(
								"com.brilenor.lawasklasikoffline.dangdut.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
						intent.putExtra("com.brilenor.lawasklasikoffline.dangdut.extra.AUTOPLAY", false);
						startService(intent);
					} else {
						this.audioCacheService
								.requestDownload(audioItem.uri);
					}
				}
			}
			break;
		case ACTION_CANCEL_DOWNLOAD:
			if (this.playlist != null && this.audioCacheService != null) {
				AudioItem audioItem = this.playlist.getItem(position);
				if (audioItem != null) {
					this.audioCacheService.cancelDownload(audioItem.uri);
				}
			}
			break;
		// Both play actions start the track through playTrackAt and count for analytics.
		case ACTION_PLAY_NOW:
		case ACTION_PLAY:
			playTrackAt(position);
			tracked = true;
			break;
		case ACTION_PAUSE:
			// Pause and stop act only when this playlist is the service's and the item is its
			// current track.
			if (this.audioService != null && this.playlist != null
					&& this.playlist.isSameAs(this.audioService.getPlaylist())
					&& this.playlist.isCurrentIndex(position)) {
				this.audioService.playlistIndex = 0;
				this.audioService.setAutoPlay(false);
				Intent intent = new Intent(
						this.audioService.getPauseAction(), null, this,
						this.audioService.getClass());
				startService(intent);
			}
			break;
		case ACTION_STOP_PLAYBACK:
			if (this.audioService != null && this.playlist != null
					&& this.playlist.isSameAs(this.audioService.getPlaylist())
					&& this.playlist.isCurrentIndex(position)) {
				this.audioService.playlistIndex = 0;
				this.audioService.setAutoPlay(false);
				Intent intent = new Intent(
						this.audioService.getStopAction(), null, this,
						this.audioService.getClass());
				startService(intent);
			}
			break;
		// Rewinds the service when the item is its current track and resets the stored position
		// through the cache service; for any other item only the stored position is reset.
		case ACTION_RESET_POSITION:
			if (this.audioService != null && this.playlist != null) {
				boolean changed = false;
				if (this.playlist.isSameAs(this.audioService.getPlaylist())
						&& this.playlist.isCurrentIndex(position)) {
					this.audioService.playlistIndex = 0;
					this.audioService.setAutoPlay(false);
					this.audioService.seekTo(0);
					if (this.audioCacheService != null) {
						this.audioCacheService.setItemIndex(this.playlist
								.getItemKey(position), 0);
					}
					changed = true;
				} else if (this.audioCacheService != null) {
					this.audioCacheService.setItemIndex(this.playlist
							.getItemKey(position), 0);
					changed = true;
				}
				if (changed) {
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		// Deletes the cached file through the service when connected, otherwise through a DELETE
		// intent.
		case ACTION_DELETE_DOWNLOAD:
			if (this.playlist != null) {
				AudioItem audioItem = this.playlist.getItem(position);
				if (audioItem != null) {
					if (this.audioCacheService == null) {
						Intent intent = new Intent(
								"com.brilenor.lawasklasikoffline.dangdut.AudioCache.action.DELETE", null,
								getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
						startService(intent);
					} else {
						this.audioCacheService
								.deleteCachedFile(audioItem.uri);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		// Only play and download-and-play set tracked.
		if (tracked) {
			getEventName();
			getActivityTitleForAnalytics();
		}
		return true;
	}

	/**
	 * Cancels any running info fetch and drops the service reference before the activity is torn
	 * down.
	 */
	@Override
	public void onDestroy() {
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.pendingTrackInfoItem = null;
		this.audioService = null;

		super.onDestroy();
	}

	/**
	 * Negative positions, such as the -1 a recycled row reports, are ignored.
	 */
	@Override
	public void onTrackSelected(int position) {
		if (position < 0) {
			return;
		}
		playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry uses the action as group id and the list position as item id, which
	 * onContextItemSelected reads back; the ringtone entry appears only on phone-capable devices.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		if (this.playlist != null && this.playlist.isValidIndex(position)) {
			AudioItem audioItem = this.playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(ACTION_TRACK_INFO, position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (this.ringtoneEnabled && isPhoneCapable()) {
				menu.add(ACTION_SET_RINGTONE, position, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (this.notificationSoundEnabled) {
				menu.add(ACTION_SET_NOTIFICATION_SOUND, position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmSoundEnabled) {
				menu.add(ACTION_SET_ALARM_SOUND, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareEnabled) {
				menu.add(ACTION_SHARE, position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Takes the active color from the argument or, for -1, from the toolbar theme; the inactive
	 * color is a tinted version of it, used for the shuffle and repeat indicators.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int themeId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				color = ThemeUtils.colorOf(ThemeUtils.themeFor(this, themeId));
				this.activeColor = color;
			}
		} else {
			this.activeColor = color;
		}
		this.inactiveColor = this.activeColor;
		int themeId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			this.inactiveColor = ThemeUtils.tint(
					ThemeUtils.themeFor(this, themeId),
					this.activeColor);
		}
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(this.activeColor,
					PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(this.activeColor,
					PorterDuff.Mode.SRC_IN);
		}
		TextView titleTextView = (TextView) findViewById(R.id.track_title);
		if (titleTextView != null) {
			titleTextView.setTextColor(this.activeColor);
		}
		TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
		if (currentTimeTextView != null) {
			currentTimeTextView.setTextColor(this.activeColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(this.activeColor,
					PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(this.activeColor,
					PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(this.inactiveColor,
					PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(this.inactiveColor,
					PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
		if (totalTimeTextView != null) {
			totalTimeTextView.setTextColor(this.activeColor);
		}
	}

	/**
	 * A real toolbar color becomes the control bar background, and the text color then retints the
	 * controls.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		if (backgroundColor != -1) {
			this.toolbarColor = backgroundColor;
			LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControlsLayout != null) {
				musicControlsLayout.setBackgroundColor(this.toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}




    /**
     * Called by the base activity to set the audio_main layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
