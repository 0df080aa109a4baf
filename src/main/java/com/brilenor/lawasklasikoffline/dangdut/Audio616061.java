/*
 * Runs a music-player screen that lists a playlist of tracks, drives a bound AudioService through
 * start-service intents and mirrors its state in a seek bar, time labels, play/pause buttons and
 * shuffle/repeat indicators. The playlist is either built straight from resource arrays or, when
 * expandable, loaded and expanded by Audio616061_PlaylistManager, whose broadcasts install it and
 * reconcile it with the service's own playlist. A bound AudioCacheService and a background
 * CacheSyncTask keep per-track cache states in step with files on disk and with playback.
 * Context-menu actions set ringtones behind storage and write-settings prompts, share, manage
 * downloads and show track-info dialogs; services and receivers are bound in onStart and released
 * in onStop.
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
import android.media.RingtoneManager;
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

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the transport and indicator buttons and as the adapter's
 * track-selection and context-menu listener, so list rows and controls all lead into methods of
 * this class.
 */
public class Audio616061 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackSelectionListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Supplies the localized screen title from resources to the base activity's analytics hooks.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio616061_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    private static boolean initialized = true;
    /**
     * Holds -1 until onCreate resolves it through ContentHelper; the share actions use it for a
     * fallback label when no track text can be built.
     */
    int contentId = -1;

    // Syncs the cache item states with the playlist and the current playback.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by cacheConnection before execute(); doInBackground and onPostExecute read the
         * activity's playlist, services and list through it, so it must be non-null before the
         * task starts.
         */
        Audio616061 activity;

        /**
         * Runs on the main thread with doInBackground's Boolean; the list is redrawn only when at
         * least one cache state changed and the task was not cancelled, as onStop does with
         * cancel(true).
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if ((!isCancelled() && changed) && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * No cleanup is needed on cancel because onStop drops its reference to the task right
         * after cancelling it.
         */
        @Override
        protected final void onCancelled() { }

        /**
         * Walks every playlist item and corrects its cache entry; the loop checks isCancelled() on
         * each pass so a cancel stops it between items. With no playlist or no cache service it
         * changes nothing and reports false.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // Connectivity is sampled once per run, so a network change partway through does
                // not affect the remaining items.
                boolean wifi = ConnectivityUtil.isWifi();
                boolean online = ConnectivityUtil.isOnline();
                if (activity.audioService != null) {
                    // Only when the service holds this same playlist can an item count as the
                    // current track; otherwise AudioItem.empty() is used as currentItem and the
                    // matches calls below compare against that.
                    boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean currentTrack = item.matches(currentItem);
                            // Items the cache service does not know skip the cache corrections but
                            // can still receive the playback state further down.
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // The file check passes only when Wi-Fi is up, the entry has a
                                // non-empty file name and a file exists at getFilePath for it; a
                                // pinned entry that fails it gets setItemFlag(uri, false) and
                                // counts as a change.
                                if (cacheItem.pinned) {
                                    boolean cacheFileExists = wifi && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!cacheFileExists) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    // An unpinned DOWNLOADED entry is flagged with
                                    // setItemFlag(uri, true) when its file passes the same check
                                    // or reset to NONE when not; both outcomes count as a change.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean cacheFileExists = wifi && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                        if (cacheFileExists) {
                                            activity.cacheService.setItemFlag(uri, true);
                                        } else {
                                            activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }

                                // QUEUED items are handed to requestDownload only while online and
                                // only when cacheable and not a live stream; a PLAYING or
                                // STREAMING entry that is not the service's current track of this
                                // playlist is marked STOPPED.
                                CacheItem.CacheState state = cacheItem.state;
                                if (online && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.requestDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && ((!playingThisPlaylist || !currentTrack))) {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's entry is then overwritten with the live service
                            // state: STREAMING or PLAYING while playing, PAUSED while paused; for
                            // any other service state nothing is written here.
                            if (playingThisPlaylist && currentTrack) {
                                CacheItem.CacheState state = null;
                                if (activity.audioService.isPlaying()) {
                                    state = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else if (activity.audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                }

                                if (state != null) {
                                    activity.cacheService.setItemState(uri, state);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service no item is current, so only the pinned and
                    // DOWNLOADED corrections run, with no download requests and no playback
                    // states.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    boolean cacheFileExists = wifi && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!cacheFileExists) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean cacheFileExists = wifi && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                        if (cacheFileExists) {
                                            activity.cacheService.setItemFlag(uri, true);
                                        } else {
                                            activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return changed;
        }
    }

    /**
     * Receives the service's local broadcasts registered in onStart; every action is ignored
     * unless the service's playlist is this screen's playlist, so playback started elsewhere does
     * not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.brilenor.lawasklasikoffline.dangdut.broadcast.STATE_CHANGED".equals(action)) {
                    // The STATE extra must be the name of an AudioService.PlaybackState constant,
                    // since valueOf throws on a null or unknown name.
                    String stateName = intent.getStringExtra("com.brilenor.lawasklasikoffline.dangdut.extra.STATE");
                    intent.getIntExtra("com.brilenor.lawasklasikoffline.dangdut.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Preparing shows the new track's text and the pause button at once and
                        // rewinds the seek bar and time label to 0:00 before any position arrives.
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopTitleBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        }
                        case Playing: {
                            refreshPlaybackUi();
                            updatePlayPauseButtons(true);
                            stopTitleBlink();
                            break;
                        }
                        // Paused starts the blinker, which toggles the current-time label until
                        // stopTitleBlink runs.
                        case Paused: {
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        }
                        // Stopped looks up the seek bar again because onStop sets the field to
                        // null, then clears the time; the title is blanked only when it is not
                        // already the no-track text.
                        case Stopped: {
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            stopTitleBlink();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        }
                    }
                    // Every state change redraws the list so row indicators follow playback.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.brilenor.lawasklasikoffline.dangdut.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position is on the same scale as getDuration, which
                        // refreshPlaybackUi uses as the seek bar maximum; it defaults to 0 when
                        // the extra is missing.
                        int position = intent.getIntExtra("com.brilenor.lawasklasikoffline.dangdut.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.brilenor.lawasklasikoffline.dangdut.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.brilenor.lawasklasikoffline.dangdut.extra.NOW_PLAYING_TEXT");
                    // Empty or missing text shows the no-track string; with the service Stopped,
                    // non-empty text is blanked unless the title already shows the no-track
                    // string.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.brilenor.lawasklasikoffline.dangdut.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.brilenor.lawasklasikoffline.dangdut.broadcast.ERROR".equals(action)) {
                    // An error replaces the title text; a missing message leaves the title
                    // unchanged.
                    String errorMessage = intent.getStringExtra("com.brilenor.lawasklasikoffline.dangdut.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }



    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brilenor.lawasklasikoffline.dangdut.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.brilenor.lawasklasikoffline.dangdut.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles Audio616061_PlaylistManager's broadcasts; the loaded list is not in the intent but
     * read from the manager's static getCurrentPlaylist(), so the manager must set it before
     * broadcasting LOADED or EXPANDED.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brilenor.lawasklasikoffline.dangdut.Audio616061.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service against the old
                // list; a service with no playlist also counts as playing this one.
                boolean playingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Repeat and shuffle come from preferences first, so the user's choices are put
                // onto the loaded list instead of whatever modes it carried.
                Playlist.RepeatMode savedRepeatMode = getRepeatModeOrDefault();
                Playlist.ShuffleMode savedShuffleMode = getShuffleModeOrDefault();

                Playlist loadedPlaylist = Audio616061_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        // Starts true so that, when the service holds no playlist, the new list is
                        // still handed to it below.
                        boolean matchesIds = true;
                        if (servicePlaylist != null) {
                            // The service's playlist is compared in two ways. isEqualTo is tried
                            // first, and only if that fails does isSameAs decide whether the lists
                            // still belong together.
                            boolean matches = servicePlaylist.isEqualTo(playlist);
                            if (!matches) {
                                matchesIds = servicePlaylist.isSameAs(playlist);
                                if (matchesIds) {
                                    // Example: the service list's index 2 holds item A but the
                                    // service plays item B; B is looked up in the new list, first
                                    // as an item and then by its URI, and if found at 5, index 5
                                    // becomes current here. When index 2 already matches, that
                                    // index is reused as is.
                                    int index = servicePlaylist.getCurrentIndex();
                                    if (index == -1 || !AudioItem.matches(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                                        AudioItem serviceItem = audioService.getCurrentItem();
                                        index = serviceItem != null ? playlist.indexOf(serviceItem) : -1;
                                        if (index == -1 && serviceItem != null) {
                                            // Find the current item by URI instead.
                                            index = playlist.indexOf(serviceItem.uri);
                                        }
                                    }

                                    // An index of -1 or out of range leaves the new list's own
                                    // current index untouched.
                                    if (playlist.isValidIndex(index)) {
                                        playlist.setCurrentIndex(index);
                                    }
                                }
                            }

                            // Copying the playback state lets the rows show playing or paused for
                            // a list that isSameAs accepts as the service's own.
                            if (matchesIds) {
                                playlist.playbackState = audioService.getPlaybackState();
                            }
                        }

                        // setPlaylist is always followed by resetting playlistIndex to 0, the same
                        // pairing used everywhere in this class.
                        if (matchesIds) {
                            audioService.setPlaylist(playlist);
                            audioService.playlistIndex = 0;
                        }
                    }

                    refreshList();
                    updateShuffleIndicator(getShuffleModeOrDefault());
                    updateRepeatIndicator(getRepeatModeOrDefault());

                    // Only the LOADED path writes the list back through savePlaylistState, which
                    // also republishes it as the manager's current playlist.
                    savePlaylistState();

                    // playingThisPlaylist was taken from the old list, so the service is pointed
                    // at the new list when it held the old one, even if matchesIds came out false
                    // for the new list.
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistIndex = 0;
                    }

                    refreshPlaybackUi();

                    // A paused service gets the blinking time label back here, the same as in
                    // onServiceConnected.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.brilenor.lawasklasikoffline.dangdut.Audio616061.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A list that could not be loaded from its saved file is rebuilt from the resource
                // arrays by expandPlaylist.
                expandPlaylist();
            } else if ("com.brilenor.lawasklasikoffline.dangdut.Audio616061.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // EXPANDED repeats the LOADED reconciliation but skips savePlaylistState, since
                // expandPlaylist asks the manager to save after expanding, and skips the playback
                // refresh and blink; it ends the refresh animation whether or not a list came
                // back.
                boolean playingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode savedRepeatMode = getRepeatModeOrDefault();
                Playlist.ShuffleMode savedShuffleMode = getShuffleModeOrDefault();

                Playlist loadedPlaylist = Audio616061_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean matchesIds = true;
                        if (servicePlaylist != null) {
                            boolean matches = servicePlaylist.isEqualTo(playlist);
                            if (!matches) {
                                matchesIds = servicePlaylist.isSameAs(playlist);
                                if (matchesIds) {
                                    int index = servicePlaylist.getCurrentIndex();
                                    if (index == -1 || !AudioItem.matches(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                                        AudioItem serviceItem = audioService.getCurrentItem();
                                        index = serviceItem != null ? playlist.indexOf(serviceItem) : -1;
                                        if (index == -1 && serviceItem != null) {
                                            // Find the current item by URI instead.
                                            index = playlist.indexOf(serviceItem.uri);
                                        }
                                    }

                                    if (playlist.isValidIndex(index)) {
                                        playlist.setCurrentIndex(index);
                                    }
                                }
                            }

                            if (matchesIds) {
                                playlist.playbackState = audioService.getPlaybackState();
                            }
                        }

                        if (matchesIds) {
                            audioService.setPlaylist(playlist);
                            audioService.playlistIndex = 0;
                        }
                    }

                    refreshList();
                    updateShuffleIndicator(getShuffleModeOrDefault());
                    updateRepeatIndicator(getRepeatModeOrDefault());

                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.brilenor.lawasklasikoffline.dangdut.Audio616061.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.brilenor.lawasklasikoffline.dangdut.Audio616061.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING is acted on, by stopping the refresh animation; the status
                // extra must name a PlaylistStatus constant or valueOf throws.
                String statusName = intent.getStringExtra("com.brilenor.lawasklasikoffline.dangdut.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy; control paths
     * null-check it because taps and broadcasts can arrive before binding finishes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * serviceBound turns true only in onServiceConnected, while bindRequested marks a bindService
     * call in flight; onStart binds only when both are false, and onStop unbinds when either is
     * set and clears both.
     */
    private boolean serviceBound;
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Hold a ringtone request across permission prompts: the code is 1 ringtone, 2 notification or
     * 3 alarm and doubles as the permission request code, the index is the playlist track; -1 in
     * either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * pendingItem is the track whose info dialog 3 is fetching and pendingInfoTask the fetch; both
     * are cleared when results arrive, on dialog cancel and in onDestroy, and pendingItem is kept
     * in the saved instance state.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingInfoTask;
    volatile String lastBadHtml; // The last URL that returned errors.
    /**
     * True while the track-info dialog (id 2) is open; its OK and cancel handlers reset it, and
     * onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    private PlayerType playerType = PlayerType.STREAM;
    private Playlist playlist;
    private Toast toast = null;
    private int accentColor = 0xDFFFFFFF; // White, 87% alpha
    private int mutedColor = 0xDFFFFFFF;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private LocalBroadcastManager broadcastManager;

    /**
     * True when the list comes through the manager (load or expand) instead of straight from
     * resources; it enables saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When set, track 0 is played once the list and service are both ready, after which it is
     * cleared.
     */
    private boolean autoPlayFirst;
    private boolean retainingInstance;
    /**
     * Copy of the title text kept by setTrackTitle, so no-track comparisons do not read the view
     * and the title can be saved across recreation.
     */
    private String statusText;
    private boolean bindRequested = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInActionBar = true;
    private int toolbarColor;
    /**
     * When expandPlaylist runs before the menu exists, refreshPending records the request and
     * onCreateOptionsMenu starts the animation later; needsRefresh decides whether the refresh
     * item stays in the menu at all.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshPending;
    private boolean needsRefresh;
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Blink phase of the current-time label, flipped on each blinker run.
     */
    private boolean titleBlinkOn = false;
    /**
     * Created with the activity on the main thread, so runnables posted from fetch callbacks run
     * there.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra; -1 means none, and it is cleared
     * after the first attempt to play it.
     */
    private int autoPlayTrack = -1;
    private AdTracker adTracker;

    /**
     * Builds the share text as the title plus any album, artist and year in parentheses, then
     * appends the URI for shareable items. Example: title Song, empty album, artist Band, year
     * 1990 gives Song (Band, 1990); with only a title it is just Song. A null item gives the
     * listening_to string around empty text.
     */
    private String formatNowPlaying(AudioItem audioItem) {
        String songText = "";
        String title = audioItem != null ? audioItem.title : null;
        String album = audioItem != null ? audioItem.album : null;
        String artist = audioItem != null ? audioItem.artist : null;
        String year = audioItem != null ? audioItem.year : null;
        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    songText = title + " (";
                    if (hasAlbum) {
                        songText += album;
                        if (hasArtist) {
                            songText += ", " + artist;
                        }
                        if (hasYear) {
                            songText += ", " + year;
                        }
                    } else if (hasArtist) {
                        songText += artist;
                        if (hasYear) {
                            songText += ", " + year;
                        }
                    } else if (hasYear) {
                        songText += year;
                    }
                    songText += ")";
                } else {
                    songText = title;
                }
                if (audioItem.isShareable()) {
                    if (songText.length() > 0) {
                        songText += " ";
                    }
                    songText += audioItem.uri;
                }
            } else {
                // Untitled items fall back to their URI alone, whether or not they are shareable.
                String curi = audioItem.uri;
                if (curi != null && curi.length() > 0) {
                    songText = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, songText);
    }

    /**
     * Stores the request first so the permission callbacks can finish it, then either asks for
     * storage write permission, after a rationale dialog when the platform says one is due, or, if
     * already granted, maps 1, 2 or 3 to the RingtoneManager type and starts the ringtone service
     * at once.
     */
    private void setRingtoneWithPermission(int ringtoneType, int trackIndex) {
        pendingRequestCode = ringtoneType;
        pendingTrackIndex = trackIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            boolean show = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (show) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored pending code as the request code, so the result
                                // comes back to the matching 1, 2 or 3 branch of
                                // onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Audio616061.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneType);
            }
        } else {
            switch (ringtoneType) {
                case 1:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // A request granted already is finished here, so the pending state is reset now; the
            // asking branches reset it in the dialog handlers or in onRequestPermissionsResult.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis as
     * the MAX_AGE_MILLISECS extra; callers pass 86400000 (24 hours) or 0. The answer returns as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.brilenor.lawasklasikoffline.dangdut.Audio616061.PlaylistManager.action.LOAD", null, this, Audio616061_PlaylistManager.class);
        intent.putExtra("com.brilenor.lawasklasikoffline.dangdut.PlaylistManager.extra.FILENAME", "Audio616061_playlist.json");
        intent.putExtra("com.brilenor.lawasklasikoffline.dangdut.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Called with the fetched stream details, or with DownloadResult.empty(). The dialog work is
     * posted to the handler created with the activity, so it runs on the main thread.
     */
    void showTrackInfo(final AudioItem audioItem, final DownloadResult result) {
        // Clearing the pending fields first marks the fetch finished, so onSaveInstanceState stops
        // saving the item and the progress dialog's cancel handler finds no task to cancel.
        pendingInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    // The progress dialog is removed before the info dialog is shown.
                    removeDialog(3);

                    String status;
                    // Stream results are written one stat per line: online status, current and
                    // unique listeners, peak, maximum and bitrate; a non-empty stream song title
                    // goes under the item title after a blank line.
                    if (result != null && result != DownloadResult.empty()) {
                        String newLine = System.getProperty("line.separator");
                        trackInfoTitle = result.getSongTitle().length() > 0 ? audioItem.title + newLine + newLine + result.getSongTitle() : audioItem.title;
                        status = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        status = "";
                    }
                    // Artist, album and year are cleared so onPrepareDialog hides those rows; a
                    // scroll offset of 0 shows the description from its top.
                    trackInfoShoutcast = status;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showingTrackInfo must be set before showDialog, since onPrepareDialog fills
                    // dialog 2 only while it is true.
                    showDialog(2);

                    differsFromLastBad(audioItem.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE tints the button with the accent colour and keeps its current drawable; every other
     * mode sets the shuffle icon and the muted colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
                    switch (shuffleMode) {
                        case SEQUENTIAL:
                            button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                            button.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
                            break;
                        case SHUFFLE:
                            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                            break;
                        default:
                            button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                            button.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
                            break;
                    }
        }
    }

    /**
     * Applies the mode to this screen's list and to the service's list, reshuffling each for
     * SHUFFLE; the service list is reshuffled only when it does not match this list or there is no
     * list here. The mode is stored under PLAYLIST_MODE with commit(), which writes synchronously,
     * then an optional toast shows.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        Playlist servicePlaylist = null;

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.matches(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both ending in the
     * accent colour; OFF and any other mode use the plain icon in the muted colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);

        if (view != null) {
                    switch (repeatMode) {
                        case OFF:
                            view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                            view.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
                            break;
                        case ONE_TRACK:
                            view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                            break;
                        case ALL_TRACKS:
                            view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                            view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                            break;
                        default:
                            view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                            view.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
                            break;
                    }
        }
    }

    /**
     * The service gets the mode through setRepeatMode and the local list through its field, then
     * it is stored under REPEAT_MODE so getStoredRepeatMode returns it next time.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
            updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One listener serves both buttons, so callers switch on which: BUTTON_POSITIVE proceeds and
     * BUTTON_NEGATIVE resets the pending state; back or an outside touch goes to the cancel
     * listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows exactly one of play and pause: pause only when the caller reports playing and the
     * service holds this list. The buttons are looked up again whenever the cached fields are
     * null.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null URI that differs from lastBadHtml; a null URI returns false, which sends
     * a live stream straight to showTrackInfo with an empty result.
     */
    private boolean differsFromLastBad(String data) {
        return data != null && !data.equals(lastBadHtml);
    }

    /**
     * Records the pending ringtone request and, on confirmation, opens the system write-settings
     * screen for this package with request code 50; onActivityResult then re-checks the grant and
     * resumes through setRingtoneWithPermission.
     */
    private void requestWriteSettings(int ringtoneType, int trackIndex) {
        pendingRequestCode = ringtoneType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.brilenor.lawasklasikoffline.dangdut"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Reuses one Toast, so each new message replaces the text of the same toast before showing it.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * -1 means no swatch: the accent then comes from the toolbar theme if one resolves, else keeps
     * its prior value. The muted colour starts as the accent and is tinted by the toolbar theme
     * when present; the accent goes to play, pause, prev, next and the title and time labels, the
     * muted colour to the shuffle and repeat indicators.
     */
    private void applyToolbarColors(int swatchColor) {
        if (swatchColor == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                swatchColor = ThemeUtils.colorOf(ThemeUtils.themeFor(this, toolbarTheme));
                accentColor = swatchColor;
            }
        } else {
            accentColor = swatchColor;
        }

        mutedColor = accentColor;

        int toolbarTheme = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            mutedColor = ThemeUtils.tint(ThemeUtils.themeFor(this, toolbarTheme), accentColor);
        }

        ImageView pops = (ImageView) findViewById(R.id.play);
        if (pops != null) {
            pops.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        pops = (ImageView) findViewById(R.id.pause);
        if (pops != null) {
            pops.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        pops = (ImageView) findViewById(R.id.prev);
        if (pops != null) {
            pops.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        pops = (ImageView) findViewById(R.id.next);
        if (pops != null) {
            pops.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            indicator.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
        }

        indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            indicator.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index holds an
     * item, the item is not a live stream and, for TYPE_RINGTONE, telephony exists; the first
     * failed check shows a long toast. Only then is SetRingtoneService started with the item,
     * playlist folder and type.
     */
    private void startSetRingtone(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            AudioItem audioItem = playlist != null ? (playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null) : null;
            if (playlist != null) {
                if (audioItem != null) {
                    if (!audioItem.type.isLiveStream()) {
                        // Notification and alarm sounds are allowed without telephony; only
                        // TYPE_RINGTONE needs a phone.
                        if (isTelephonyAvailable() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.brilenor.lawasklasikoffline.dangdut.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.brilenor.lawasklasikoffline.dangdut.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.brilenor.lawasklasikoffline.dangdut.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String timecode) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timecode);
        }
    }

    /**
     * Marks the track current in the local list, hands the whole list to the service and starts
     * its play action with the index; nothing happens when the adapter has no item at that index
     * or the service reference is null.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }
        if (item != null) {
            // Pass the current playlist to the service.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playlistIndex = 0;
                // Autoplay is switched off so a play still waiting for a playlist load does not
                // start after the chosen track.
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, Audio616061.this, audioService.getClass());
                intent.putExtra("com.brilenor.lawasklasikoffline.dangdut.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                titleView = null; // Force a total refresh.

                // Without a live connection, binding again lets onServiceConnected refresh the
                // controls; with one, they are refreshed now.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    private void setCurrentTime(String timecode) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timecode);
        }
    }

    /**
     * Always yields audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager TYPE_ALARM, TYPE_NOTIFICATION or TYPE_RINGTONE value to its display
     * string; any other value throws IllegalArgumentException.
     */
    private String getTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
        }
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    /**
     * statusText is updated even when the view cannot be found, so later comparisons and saved
     * state follow the latest title.
     */
    private void setTrackTitle(String newTitle) {
        statusText = newTitle;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(newTitle);
        }
    }

    /**
     * Publishes a playlist built from an expander with this screen's id, modes and owner as the
     * manager's current list, then asks the manager to expand the track resource arrays and save
     * afterwards; the refresh animation runs until PLAYLIST_EXPANDED or ERROR_EXPANDING stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.brilenor.lawasklasikoffline.dangdut.Audio616061.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio616061_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio616061/playlist_0";
        expander.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
        expander.shuffleMode = getShuffleModeOrDefault();
        expander.repeatMode = getRepeatModeOrDefault();
        expander.ownerClassName = getClass().getName();
        Audio616061_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.brilenor.lawasklasikoffline.dangdut.PlaylistManager.extra.FILES_RES_ID", R.array.Audio616061_track_files);
        intent.putExtra("com.brilenor.lawasklasikoffline.dangdut.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio616061_track_titles);
        intent.putExtra("com.brilenor.lawasklasikoffline.dangdut.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio616061_track_descriptions);
        intent.putExtra("com.brilenor.lawasklasikoffline.dangdut.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio616061_track_types);
        intent.putExtra("com.brilenor.lawasklasikoffline.dangdut.PlaylistManager.extra.FILENAME", "Audio616061_playlist.json");
        intent.putExtra("com.brilenor.lawasklasikoffline.dangdut.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current list, then restores the
     * saved scroll position before any autoplay.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                // The adapter receives this activity as its context and as both listener types.
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio616061));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            restoreListPosition();

            if (playlist != null && audioService != null) {
                // An explicit autoPlayTrack from the launch intent takes priority over
                // autoPlayFirst. Playback starts only if the service is stopped, or is paused on
                // a different playlist.
                if (autoPlayTrack >= 0) {
                    boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                        playTrack(autoPlayTrack);
                    }
                    // Both autoplay requests are consumed even when playback did not start, so a
                    // later refresh does not start a track on its own.
                    autoPlayFirst = false;
                    autoPlayTrack = -1;
                } else if (autoPlayFirst) {
                    boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                        playTrack(0);
                    }
                    autoPlayFirst = false;
                }
            }
        }
    }

    /**
     * A fixed file name, so the stored shuffle and repeat modes are shared by any code that opens
     * the same preferences.
     */
    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences("com.brilenor.lawasklasikoffline.dangdut.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored preference wins; because getStoredRepeatMode defaults to OFF, the playlist,
     * service and OFF fallbacks apply only when the preferences object is null. Example: nothing
     * stored gives OFF even when the playlist's mode is ALL_TRACKS.
     */
    private Playlist.RepeatMode getRepeatModeOrDefault() {
        Playlist.RepeatMode repeatMode = getStoredRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as for repeat: a missing PLAYLIST_MODE key reads as SEQUENTIAL, so the other
     * fallbacks apply only when the preferences object is null.
     */
    private Playlist.ShuffleMode getShuffleModeOrDefault() {
        Playlist.ShuffleMode shuffleMode = getStoredShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * A stored name that is not a RepeatMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode getStoredRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            String value = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(value);
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getStoredShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            String value = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(value);
        }
        return shuffleMode;
    }

    /**
     * Reads the activity's own private preferences, separate from the player preferences, and
     * scrolls to the saved first visible row, 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible, plus the list's
     * playback state and current index into the activity's own preferences.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // playbackState.name() needs the list's state to be non-null.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both exist and isSameAs says the service holds this list; it says nothing
     * about whether audio is playing.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before Android M writing settings needs no runtime grant, so the result is true; from M on
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite = Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
        if (!canWrite) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as available; only PHONE_TYPE_NONE reports no telephony,
     * which hides the ringtone menu item and blocks TYPE_RINGTONE.
     */
    private boolean isTelephonyAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Expands the refresh action view when the menu item exists; otherwise the request is kept in
     * refreshPending and replayed by onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshPending = false;
    }

    /**
     * When the service holds this list, the seek bar is enabled, sized to the duration, set to the
     * position, and progressUpdater is scheduled while playing; otherwise the controls reset to
     * 0:00, the no-track title and the play button. The seek bar is looked up again each time
     * because onStop clears it.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when no real title is shown, so
                    // an error message in the title survives a refresh.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    // -1 from the service means no position and is shown as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Starts the one-second progress chain, which reschedules itself while the
                        // service keeps playing.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // User drags seek the service only while it holds this list, but the time label
                // follows the thumb either way; fromUser filters out the code's own setProgress
                // calls.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Sets the manager's current playlist before starting SAVE, since the intent carries only the
     * file name.
     */
    private void savePlaylistState() {
        Intent intent = new Intent("com.brilenor.lawasklasikoffline.dangdut.Audio616061.PlaylistManager.action.SAVE", null, this, Audio616061_PlaylistManager.class);
        intent.putExtra("com.brilenor.lawasklasikoffline.dangdut.PlaylistManager.extra.FILENAME", "Audio616061_playlist.json");
        Audio616061_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Leaves the time label visible so a blink stopped in its hidden phase cannot keep it hidden;
     * it does nothing until the label has been looked up.
     */
    private void stopTitleBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative indexes from the adapter are ignored; any other index starts playback through
     * playTrack.
     */
    @Override
    public final void onTrackSelected(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id is its action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share)
     * and its item id is the track index, which onContextItemSelected reads back. Ringtone also
     * needs telephony, and an invalid index adds no entries.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isTelephonyAvailable()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 returns from the write-settings screen: with the grant the stored ringtone
     * request goes on to the storage-permission step, without it the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes clicks by view id. Play hands the list to the service and plays the list's current
     * index, or 0 without a list; prev and next go to the service only when it holds this list,
     * otherwise they just move the local current index and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playlistIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio616061.this, audioService.getClass());
                    intent.putExtra("com.brilenor.lawasklasikoffline.dangdut.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.brilenor.lawasklasikoffline.dangdut.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio616061.this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio616061.this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, Audio616061.this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, Audio616061.this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Example: a stored SEQUENTIAL turns SHUFFLE on with the shuffle-on toast; any
                // other stored mode turns shuffle off.
                Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step toasting
                // its new mode.
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    /**
     * The group id picks the action and the item id is the track index set in onCreateContextMenu.
     * Groups 1 to 3 pass the write-settings check and then the storage-permission step, 4 shares,
     * 11 to 19 drive playback and cache, 6 opens the fetching dialog, and other groups go to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int menuItemIndex = item.getItemId();
        if (menuItemIndex != -1) {
            int trackIndex = menuItemIndex;
            boolean handled = true;
            switch (item.getGroupId()) {
                case 1: {
                    if (ringtoneEnabled) {
                        // Writing system settings is checked first; the storage permission is
                        // asked only after that, through onActivityResult when the settings screen
                        // was needed.
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, trackIndex);
                        } else {
                            requestWriteSettings(1, trackIndex);
                        }
                    }
                    break;
                }
                case 2: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, trackIndex);
                        } else {
                            requestWriteSettings(2, trackIndex);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, trackIndex);
                        } else {
                            requestWriteSettings(3, trackIndex);
                        }
                    }
                    break;
                }
                case 4: {
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String extraText = formatNowPlaying(audioItem);
                                // The content label is used only when the formatted text comes out
                                // empty.
                                if (extraText.length() == 0) {
                                    extraText = getString(R.string.listening_to, ContentHelper.getContentLabel(this, contentId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, extraText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                case 11: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                            PendingIntent receiverIntent;
                            // Group 11 downloads then plays: a PendingIntent for AudioService's
                            // play action, carrying the index, playlist id, manager prefix, title
                            // and a pending reload intent, becomes the cache service's autoplay
                            // target. Each PendingIntent gets a fresh IdGenerator request code so
                            // it stays distinct from earlier ones.
                            int replyCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = selectedItem.title;
                            Intent intent = new Intent("com.brilenor.lawasklasikoffline.dangdut.audio.action.PLAY", null, Audio616061.this, AudioService.class);
                            intent.putExtra("com.brilenor.lawasklasikoffline.dangdut.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.brilenor.lawasklasikoffline.dangdut.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                intent.putExtra("com.brilenor.lawasklasikoffline.dangdut.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            intent.putExtra("com.brilenor.lawasklasikoffline.dangdut.extra.PLAYLIST_MANAGER_PREFIX", Audio616061_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.brilenor.lawasklasikoffline.dangdut.extra.TITLE", title);
                            }

                            Intent playlistIntent = Audio616061_PlaylistManager.createLoadIntent(Audio616061.this, "Audio616061_playlist.json");
                            PendingIntent pendingPlaylistIntent = PendingIntent.getService(Audio616061.this, IdGenerator.next(), playlistIntent, 0);
                            intent.putExtra("com.brilenor.lawasklasikoffline.dangdut.extra.PLAYLIST_LOAD_INTENT", pendingPlaylistIntent);
                            receiverIntent = PendingIntent.getService(Audio616061.this, replyCode, intent, 0);
                            if (receiverIntent != null) {

                                // When the cache service is not bound, the same request goes out
                                // as a DOWNLOAD start intent with AUTOPLAY true and the pending
                                // play intent.
                                if (cacheService != null) {
                                    cacheService.downloadAudio(selectedItem.uri, false, true, receiverIntent);
                                } else {
                                    Intent serviceIntent = new Intent("com.brilenor.lawasklasikoffline.dangdut.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.brilenor.lawasklasikoffline.dangdut.extra.FROM_URI", selectedItem.uri);
                                    serviceIntent.putExtra("com.brilenor.lawasklasikoffline.dangdut.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.brilenor.lawasklasikoffline.dangdut.extra.AUTOPLAY_INTENT", receiverIntent);
                                    startService(serviceIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case 12: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                            Intent serviceIntent;
                            // Group 12 only queues a download, with AUTOPLAY false on the intent
                            // path.
                            if (cacheService != null) {
                                cacheService.requestDownload(selectedItem.uri);
                            } else {
                                serviceIntent = new Intent("com.brilenor.lawasklasikoffline.dangdut.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.brilenor.lawasklasikoffline.dangdut.extra.FROM_URI", selectedItem.uri);
                                serviceIntent.putExtra("com.brilenor.lawasklasikoffline.dangdut.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    if (playlist != null && cacheService != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            cacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                }
                // Groups 14 and 15 both just play the chosen track.
                case 14:
                case 15: {
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 16: {
                    // Pause (16) and stop (17) act only when the service holds this list and the
                    // chosen track is its current one; autoplay is switched off before the action
                    // is sent.
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playlistIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, Audio616061.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case 17: {
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playlistIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, Audio616061.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                // Group 18 rewinds: for the current track of this list the service seeks to 0, and
                // in both branches the cache service's stored index for the item key is set to 0;
                // rows are redrawn only when something changed.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playlistIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemIndex(playlist.getItemKey(trackIndex), 0);
                            }
                            changed = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setItemIndex(playlist.getItemKey(trackIndex), 0);
                                changed = true;
                            } else {
                                changed = false;
                            }
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Group 19 deletes the cached file, directly or through a DELETE intent when the
                // cache service is not bound.
                case 19: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(selectedItem.uri);
                            } else {
                                Intent serviceIntent = new Intent("com.brilenor.lawasklasikoffline.dangdut.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.brilenor.lawasklasikoffline.dangdut.extra.FROM_URI", selectedItem.uri);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                }
                // Group 6 stores the item, then showDialog(3) calls onPrepareDialog, which starts
                // the fetch.
                case 6: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            pendingItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                default: {
                    handled = super.onContextItemSelected(item);
                    break;
                }
            }
            return handled;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the controls and list, restores track-info and refresh state, then picks the
     * playlist source: an expandable list is loaded through the manager, a plain list is built
     * from resources at once, and when the manager is already busy the screen waits for its
     * broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio616061_activity_title);

        // The music controls come from a ViewStub; setInflatedId(NO_ID) keeps the inflated
        // layout's own id, and the stub is hidden if inflation returns nothing.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton lastButton = (ImageButton) findViewById(R.id.prev);
        if (lastButton != null) {
            lastButton.setOnClickListener(this);
        }

        lastButton = (ImageButton) findViewById(R.id.next);
        if (lastButton != null) {
            lastButton.setOnClickListener(this);
        }

        lastButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (lastButton != null) {
            lastButton.setOnClickListener(this);
        }

        lastButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (lastButton != null) {
            lastButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The layout must contain R.id.recycler, since recyclerView is used directly here and in
        // later handlers.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (contentId == -1) {
            contentId = ContentHelper.getContentId(this);
        }

        // Whether track info is shown or still being fetched.
        boolean showingInfo;
        if (savedInstanceState != null) {
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            // These keys must match onSaveInstanceState exactly, including LastBad7Html.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a fetch was under way, which also counts as showing info
            // so the load below asks for age 0.
            if (pendingItem != null) {
                showingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showingInfo = false;
        }

        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so a recreated activity does not replay
        // AutoPlayTrack.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // While the manager is already loading or expanding no new request is made; the flags are
        // recomputed on a fresh start and the refresh animation resumes if an expansion is
        // running.
        if (!Audio616061_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio616061_track_types, R.array.Audio616061_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                // 86400000 ms is 24 hours; 0 is passed while track info is shown or being fetched.
                loadPlaylist(showingTrackInfo || showingInfo ? 0L : 86400000L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.playlistId = "Audio616061/playlist_0";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Audio616061_track_files, R.array.Audio616061_track_titles,
                        R.array.Audio616061_track_descriptions, R.array.Audio616061_track_types);
                resourceBuilder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleModeOrDefault();
                resourceBuilder.repeatMode = getRepeatModeOrDefault();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                needsRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio616061_track_types, R.array.Audio616061_track_files);
            }
            if (Audio616061_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadInto(this, adLayout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        // -1 makes applyToolbarColors take the accent from the toolbar theme until
        // onToolbarSwatchReady supplies a swatch.
        applyToolbarColors(-1);

    }
    /**
     * On connect the service is taken from the binder, the controls are refreshed and the
     * playlists reconciled: an empty service gets this list without autoplay, while a service
     * already holding the same list becomes the source for this screen and the adapter. Pending
     * autoplay then runs and the indicators are redrawn.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.reference.get();
            serviceBound = true;

            refreshPlaybackUi();
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) { // Flash the time if paused.
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            // Preserve the playlist states.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Load this list into the service if it's empty.
                    audioService.setPlaylist(playlist);
                    audioService.playlistIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // Sync some service state with this one.
                    playlist = servicePlaylist;
                    audioService.playlistIndex = 0;
                    audioService.setAutoPlay(false);

                    // Update the adapter.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Unlike refreshList, this path plays the requested track whatever state the
                // service is in.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            updateShuffleIndicator(getShuffleModeOrDefault());
            updateRepeatIndicator(getRepeatModeOrDefault());
        }

        // Only the flag is cleared; audioService keeps its value until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connect the cache service switches to audio_cache.dat, merges in and deletes
     * Audio616061_cache.dat, and a new CacheSyncTask runs; on disconnect the service and ad
     * tracker references are cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.reference.get();
            cacheServiceBound = true;

            cacheService.switchCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio616061_cache.dat");

            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio616061.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            adTracker = null;
            cacheService = null;
        }
    };

    /**
     * Each run flips the current-time label between visible and invisible; the pause paths call
     * start() and stopTitleBlink calls stop().
     */
    private DelayedRunnable blinker = new DelayedRunnable(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Copies the service position into the seek bar and time label, then reposts itself one second
     * later while the service is still playing; a -1 position shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Dialog 2 is the track-info dialog whose view is kept in trackInfoView for onPrepareDialog
     * and onSaveInstanceState; dialog 3 is an indeterminate progress dialog whose cancel stops a
     * running fetch and removes the dialog so the next showDialog(3) builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case 3: {
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingInfoTask != null) {
                            pendingInfoTask.cancel(true);
                            pendingInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * Shows share in the action bar or removes it, and keeps the refresh item only when
     * needsRefresh is set, replaying an animation requested before the menu existed; the base
     * class's three-argument onCreateOptionsMenu finishes the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInActionBar) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Reloads the ad into the content ad layout after the base class's delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadInto(this, adLayout);
    }

    /**
     * Cancels a running info fetch and drops the pending item and service reference before the
     * base teardown.
     */
    @Override
    public void onDestroy() {
        if(pendingInfoTask != null) {
            pendingInfoTask.cancel(true);
            pendingInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Shuffle items leave handled false, so those ids also reach the superclass; repeat items
     * count as handled only when a list exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.share: {
                String extraText = "";
                // Service text is used only when a track is loaded and its text is not the
                // no-track string; the URI is appended for shareable items, and otherwise the
                // local current item is formatted.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                        extraText = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isShareable()) {
                        if (extraText.length() > 0) {
                            extraText += " ";
                        }
                        extraText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    extraText = formatNowPlaying(playlist.getCurrentItem());
                }
                if (extraText.length() == 0) {
                    extraText = getString(R.string.listening_to, ContentHelper.getContentLabel(this, contentId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, extraText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio616061.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            // The scroll position is saved first so refreshList can restore it once the expanded
            // list is installed.
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * For dialog 2, each metadata field shows its heading, divider and text only when non-empty.
     * For dialog 3 the fetch starts: live streams query stream stats unless the URI equals
     * lastBadHtml, assets are read through an AssetFileDescriptor under the playlist folder, and
     * other files through ChannelInfoTask.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        // Posted so the scroll runs after the new text is laid
                                        // out; scrolling earlier would be limited by the old
                                        // content height.
                                        scrollView.scrollTo(0, trackInfoScrollY);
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
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case 3: {
                AudioItem items = pendingItem;
                if (items != null) {
                    if (items.type.isLiveStream()) {
                        if (differsFromLastBad(items.uri)) {
                            pendingItem = items;
                            StreamInfoCallback callback = new StreamInfoCallback(this, items);
                            Downloader timer = new Downloader(callback);
                            pendingInfoTask = timer;
                            timer.execute(new String[]{items.uri});
                        } else {
                            showTrackInfo(items, DownloadResult.empty());
                        }
                    } else {
                        pendingItem = items;
                        FileInfoCallback fileCallback = new FileInfoCallback(this, items);
                        if (items.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(fileCallback);
                            pendingInfoTask = task;
                            try {
                                String assetName = items.uri;
                                String path = playlist != null ? playlist.folder : null;
                                // Example: folder music and uri a.mp3 open music/a.mp3; a null or
                                // empty folder opens a.mp3.
                                assetName = path != null && !"".equals(path) ? path + "/" + assetName : assetName;
                                AssetFileDescriptor afd = getAssets().openFd(assetName);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new AssetFailureRunnable(this, items));
                                }
                            }
                        } else {
                            ChannelInfoTask channelTask = new ChannelInfoTask(fileCallback);
                            pendingInfoTask = channelTask;
                            channelTask.execute(new String[]{items.uri});
                        }
                    }
                } else {
                    // With no pending item the empty-track runnable is posted to the handler.
                    if (handler != null) {
                        handler.post(new EmptyTrackRunnable(this));
                    }
                }
                break;
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu items matching the stored modes each time the menu
     * opens; any repeat mode besides ONE_TRACK and ALL_TRACKS checks the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();
                int menuItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuItem = submenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                int menuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                }
                menuItem = submenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the ringtone types from setRingtoneWithPermission; on a grant
     * the stored track index is used with the matching RingtoneManager type. Pending state is
     * cleared afterwards whether or not permission was granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For manager-backed lists the stored status decides what happens on return: EXPANDED
     * re-expands from resources, SAVED reloads with the 24-hour age, other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Audio616061_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L); // Stale after 24 hours.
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
     * Set while a configuration change retains state, and cleared again by the next onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate reads back, under the same keys; the track-info scroll offset comes from
     * the live ScrollView only while the dialog shows, otherwise the key is left out and onCreate
     * reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outBundle) {
        super.onSaveInstanceState(outBundle);
        if (pendingItem != null) {
            outBundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        outBundle.putString("LastBad7Html", lastBadHtml);

        outBundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outBundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outBundle.putString("TrackInfoTitle", trackInfoTitle);
        outBundle.putString("TrackInfoAlbum", trackInfoAlbum);
        outBundle.putString("TrackInfoArtist", trackInfoArtist);
        outBundle.putString("TrackInfoYear", trackInfoYear);
        outBundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outBundle.putString("TrackInfoDescription", trackInfoDescription);

        outBundle.putBoolean("StartProgressWhenActionReady", refreshPending);
        outBundle.putBoolean("NeedRefreshAction", needsRefresh);
        outBundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outBundle.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with a START action and the cache service, registers the three local
     * receivers only when their fields are null, and refreshes the controls; bindRequested stops a
     * second bind while the first is pending.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.brilenor.lawasklasikoffline.dangdut.audio.action.START", null, Audio616061.this, AudioService.class);
            intent.putExtra("com.brilenor.lawasklasikoffline.dangdut.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // bindService's return value becomes the bound flag, so a failed bind is tried again
            // on the next onStart.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.brilenor.lawasklasikoffline.dangdut.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.brilenor.lawasklasikoffline.dangdut.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.brilenor.lawasklasikoffline.dangdut.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.brilenor.lawasklasikoffline.dangdut.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.brilenor.lawasklasikoffline.dangdut.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.brilenor.lawasklasikoffline.dangdut.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.brilenor.lawasklasikoffline.dangdut.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.brilenor.lawasklasikoffline.dangdut.Audio616061.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.brilenor.lawasklasikoffline.dangdut.Audio616061.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.brilenor.lawasklasikoffline.dangdut.Audio616061.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.brilenor.lawasklasikoffline.dangdut.Audio616061.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.brilenor.lawasklasikoffline.dangdut.Audio616061.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Saves a manager-backed list unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services and unregisters every receiver; titleView and seekBar are
     * dropped so the next refresh looks up the views again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio616061_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistState();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        stopTitleBlink();
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * A title colour other than -1 becomes the controls' background; the swatch, or -1 for none,
     * then goes to the buttons and labels.
     */
    @Override
    protected void onToolbarSwatchReady(int titleColor, int swatchColor) {
        if (titleColor != -1) {
            toolbarColor = titleColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(swatchColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * Supplies audio_main as the screen layout; onCreate looks up the music_controls stub and the
     * recycler in it.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
