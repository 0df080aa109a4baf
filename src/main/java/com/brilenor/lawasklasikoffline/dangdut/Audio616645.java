/*
 * Runs one audio playlist screen: it shows a list of tracks, drives playback through a bound
 * AudioService and keeps per-track cache state in sync through a bound AudioCacheService. The
 * playlist is either built straight from resource arrays or, when those arrays need expansion,
 * loaded, expanded and saved by the Audio616645_PlaylistManager service, which reports back
 * through PlaylistManagerReceiver. onStart binds both services and registers three local broadcast
 * receivers, and onStop undoes all of it, so every service and receiver link lives only between
 * those two calls. The service connection hands currentPlaylist to the service and then starts any
 * pending auto-play. Context menu actions for ringtones, notification sounds and alarms pass
 * through a write-settings step and a storage-permission step before SetRingtoneService is
 * started.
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

public class Audio616645 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackSelectionListener, PlaylistAdapter.ContextMenuListener {

    private static boolean defaultEnabled = true;

    /**
     * Shared by every instance of this activity; isParentReachable asks it about the "material"
     * parent.
     */
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate. A key must match in
     * both places, or the saved value is dropped without any error.
     */
    private static final String STATE_SHOWINGTRACKINFO = "ShowingTrackInfo";
    private static final String STATE_GETTINGTRACKINFO = "GettingTrackInfo";
    private static final String STATE_LASTBAD7HTML = "LastBad7Html";

    /**
     * Dialog ids for showDialog. DIALOG_GETTINGTRACKINFO is the progress dialog whose
     * onPrepareDialog starts the lookup; DIALOG_TRACKINFO shows the result.
     */
    static final int DIALOG_TRACKINFO = 2;
    static final int DIALOG_GETTINGTRACKINFO = 3;

    private static final String STATE_TRACKINFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACKINFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACKINFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACKINFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACKINFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACKINFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACKINFO_SCROLLY = "TrackInfoScrollY";
    /**
     * Saves progressWhenReady so that a refresh spinner wanted before recreation starts again once
     * the new options menu exists.
     */
    private static final String STATE_STARTPROGRESSWHENACTIONREADY = "StartProgressWhenActionReady";
    private static final String STATE_NEEDREFRESHACTION = "NeedRefreshAction";
    private static final String STATE_ISEXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUSTEXT = "StatusText";

    /**
     * Set only when onToolbarSwatchReady receives a title color other than -1; used to paint the
     * music controls bar.
     */
    private int toolbarColor;
    /**
     * The last text passed to setTrackTitle. It is saved across recreation and compared with the
     * no_track string to decide whether a real title is showing.
     */
    private String statusText;
    /**
     * Taken from the binder in playbackConnection. It is null until the service connects and is
     * cleared in onDestroy, so every use checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set from bindService's return value in onStart, set again on connect and cleared on
     * disconnect and in onStop; it stops onStart from binding twice.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * A new scan task is started each time the cache service connects, and onStop cancels it.
     */
    private Audio616645.TrackCacheTask cacheTask;

    // Track info
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog. It is read from the scroll view in
     * onSaveInstanceState, reapplied by a posted scrollTo in onPrepareDialog, and reset to 0 when
     * a new result is shown.
     */
    int trackInfoScrollY;
    /**
     * Filled by fillTrackInfo and read by onPrepareDialog. A null or empty value hides that
     * field's heading, line and text in the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being looked up; non-null means a lookup is pending. It is parcelled
     * into the saved state, and a non-null restored value marks restoringDialog in onCreate.
     */
    AudioItem trackInfoItem;
    /**
     * The running info lookup. It is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * Compared by isNewHtml: a stream uri equal to this value skips the download and shows info
     * with an empty result. Being volatile, a write from any thread is seen by the next read on
     * another thread.
     */
    volatile String lastBadHtml;

    /**
     * True when Playlist.isExpandable reports that the resource arrays need expansion. It decides
     * whether onStop saves the list, whether onRestart reloads it and whether the refresh menu
     * item is kept.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once both the playlist and the service are ready; onCreate
     * resets it to false.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Null until onCreateOptionsMenu keeps the refresh item. showRefreshMenu expands its action
     * view to show progress while the list expands.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when showRefreshMenu ran before the menu existed; onCreateOptionsMenu then calls
     * showRefreshMenu again to start the progress late.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether the refresh item stays in the options menu. Whenever it is computed it takes
     * the value of playlistExpandable.
     */
    private boolean refreshAction;
    /**
     * True while the track info dialog is up. OK or cancel clears it; while it is set, a fresh
     * playlist load uses a maximum age of 0.
     */
    boolean showingTrackInfo;

    // The current playlist
    private Playlist currentPlaylist;
    private AdTracker adTracker;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means not looked up yet. onCreate fills it once from ContentHelper, and the share
     * fallback uses it for its label.
     */
    int contentId = -1;

    // Request code and item for a pending permission request
    private int pendingRequestCode = -1;
    /**
     * The context menu group (1 ringtone, 2 notification, 3 alarm) and track index, kept across
     * the write-settings screen and the permission prompt; -1 means nothing is pending. Both are
     * reset after each permission result.
     */
    private int pendingItemId = -1;

    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One reused Toast, so that quick mode toggles replace the shown text instead of queuing
     * several toasts.
     */
    private Toast toast = null;

    /**
     * Both default to 0xDFFFFFFF until applyThemeColors sets them. Play, pause, prev, next and the
     * time texts use activeColor, while the shuffle and repeat indicators use secondaryColor.
     */
    private int activeColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;

    /**
     * bindRequested is set when bindService is called and serviceBound once it connects. onStart
     * binds only when both are false, and onStop unbinds when either is true, which also covers a
     * bind still in progress.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Feature switches that gate both the context menu entries and the matching actions in
     * onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    // Time display blink
    private boolean blinkVisible = false;

    /**
     * Created without a Looper, so it posts to the thread that builds the activity. It defers
     * dialog removal and display until the current callback returns.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation taken in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, or -1 for none. Either the
     * service connection or refreshList plays it, whichever finds both list and service first, and
     * then resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Links this activity to AudioService. On connect it shares one playlist object between the
     * activity and the service, then starts any pending auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder's reference may still give null, which is why the following steps check
            // audioService again.
            audioService = (AudioService) ((ServiceBinder) service).reference.get();
            serviceBound = true;

            // Update UI
            updatePlaybackUi();

            // Restores the paused blink after recreation when the service is paused on this
            // activity's list.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            // Connect the playlist to the service
            if (currentPlaylist != null && audioService != null) {
                // A service list with items that isSameAs reports as the same as ours is adopted,
                // so both sides share one object. A non-empty list that differs is left alone, and
                // the service keeps playing it.
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (currentPlaylist.isSameAs(serviceList)) {
                        // The service has been playing this playlist, so
                        // connect to it and re-use it
                        currentPlaylist = serviceList;

                        // Every handover in this class sets playlistIndex to 0 and turns off
                        // service auto-play, so that only explicit play intents start audio.
                        audioService.playlistIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            // Points the existing adapter at the adopted list; before the first
                            // refreshList there is no adapter and this step is skipped.
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                else {
                    // There is no service playlist, so give it ours
                    audioService.setPlaylist(currentPlaylist);
                    // Same handover reset as above, applied after giving the service this
                    // activity's list.
                    audioService.playlistIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // Service and playlist are connected. See if we need to
                // start something.
                if (autoPlayTrack >= 0) {
                    // An explicit track from the launch intent takes precedence over
                    // autoPlayPending. Each is cleared after use, so it plays at most once.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Runs whether or not a playlist exists, because the mode getters fall back to the
            // service when there is no list.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The cache calls below run before the scan task starts, so the task reads the cache
            // state after both have been applied.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).reference.get();
            cacheBound = true;

            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio616645_cache.dat");

            // The activity reference must be set before execute, because doInBackground reads the
            // activity's fields from the background thread.
            cacheTask = new TrackCacheTask();
            cacheTask.activity = Audio616645.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // With audioCacheService null, the cache actions in onContextItemSelected fall back to
            // starting AudioCacheService with intents.
            cacheBound = false;
            adTracker = null;
            audioCacheService = null;
        }
    };

    // Toggles the current time display while playback is paused
    private DelayedRunnable blinkRunnable = new DelayedRunnable(new Runnable() {
        // Toggles the time view each time DelayedRunnable fires; startBlink and stopBlink call its
        // start and stop. If the time view has not been looked up yet, neither the visibility nor
        // blinkVisible changes.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            // Reschedules itself every 1000 ms only while the service reports playing. It stops on
            // its own after a pause, and onStop nulling seekBar ends it too.
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPos = audioService.getCurrentPosition();
                    // -1 means no position is available; the SeekBar clamps -1 to its minimum and
                    // the time shows 0:00.
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setCurrentTime(TimeFormatter.format(currentPos));
                    }
                    else {
                        seekBar.setProgress(currentPos);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Update the progress again in a second
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the controls, the list and the playlist. A restored Bundle brings back dialog and
     * refresh state, and the launch intent may ask for a track to auto-play.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio616645_activity_title);

        // Attach the audio toolbar
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated layout keep its own root id instead of taking a new one.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            // If inflation yields no view, the stub is hidden so that it takes no space.
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Add button listeners
        if (playButton == null) {
            // Buttons are looked up only when not already held; updatePlayPauseButtons uses the
            // same lazy pattern.
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton b = (ImageButton)findViewById(R.id.prev);
        if (b != null) {
            b.setOnClickListener(this);
        }

        b = (ImageButton)findViewById(R.id.next);
        if (b != null) {
            b.setOnClickListener(this);
        }

        b = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (b != null) {
            b.setOnClickListener(this);
        }

        b = (ImageButton)findViewById(R.id.indicator_repeat);
        if (b != null) {
            b.setOnClickListener(this);
        }

        // Get the list view and attach the layout manager
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip a layout pass when adapter contents change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True when a track info lookup was in flight at save time; together with showingTrackInfo
        // it forces a playlist maximum age of 0.
        boolean restoringDialog = false;

        if (contentId == -1) {
            // Looked up once; later recreations reuse the value the field already holds.
            contentId = ContentHelper.getContentId(this);
        }

        if (savedInstanceState != null) {
            // Restores the dialog fields first, so that onPrepareDialog has data if the framework
            // reshows a dialog.
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWINGTRACKINFO);
            lastBadHtml = savedInstanceState.getString(STATE_LASTBAD7HTML);
            trackInfoItem = savedInstanceState.getParcelable(STATE_GETTINGTRACKINFO);
            restoringDialog = (trackInfoItem != null);

            trackInfoTitle = savedInstanceState.getString(STATE_TRACKINFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACKINFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACKINFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACKINFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACKINFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACKINFO_DESCRIPTION);

            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACKINFO_SCROLLY, 0);

            statusText = savedInstanceState.getString(STATE_STATUSTEXT);
            // Shows the restored title at once instead of waiting for the service to connect.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean(STATE_STARTPROGRESSWHENACTIONREADY);
            refreshAction = savedInstanceState.getBoolean(STATE_NEEDREFRESHACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_ISEXPANDABLE);
        }

        // Check the intent for AutoPlayTrack
        Intent intent = getIntent();
        // Only a fresh launch reads AutoPlayTrack, so a rotation does not replay the requested
        // track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Initialize the playlist
        autoPlayPending = false;

        // A playlist manager that is already loading or expanding delivers the list, so the list is
        // not rebuilt here.
        if (!Audio616645_PlaylistManager.isLoadingOrExpanding(this)) {
            // The branch is taken only when the manager is idle; otherwise the manager's broadcast
            // delivers the list through PlaylistManagerReceiver.
            playlistExpandable = Playlist.isExpandable(
                this, R.array.Audio616645_track_types,
                R.array.Audio616645_track_files);

            if (playlistExpandable) {
                refreshAction = true;

                // The limit goes out as MAX_AGE_MILLISECS. Normally it is 24*60*60*1000 =
                // 86,400,000 ms, which fits in an int, so the product does not overflow. With a
                // track info dialog showing or being restored, it is 0.
                long maxSaveAge;
                if (!showingTrackInfo && !restoringDialog) {
                    maxSaveAge = 24 * 60 * 60 * 1000; // 24 hours
                }
                else {
                    maxSaveAge = 0;
                }

                startPlaylistLoad(maxSaveAge);
            }
            else {
                // Create the playlist directly from the resources
                Playlist.PlaylistExpander expander =
                    new Playlist.PlaylistExpander(this);

                // The same id is used in startPlaylistExpand; both lists are built under this one
                // id.
                expander.playlistId =
                    "Audio616645/playlist_4";
                // Builds the list straight from the four resource arrays; the title and
                // description arrays must line up by index with the file array.
                Playlist.PlaylistExpander resources = expander.fromResources(
                    this, R.array.Audio616645_track_files,
                    R.array.Audio616645_track_titles, R.array.Audio616645_track_descriptions,
                    R.array.Audio616645_track_types);
                resources.loadPolicy =
                    Playlist.LoadPolicy.AUTOMATIC;
                // Modes come from the preferences, so the stored shuffle and repeat choice applies
                // to the new list.
                resources.shuffleMode = currentShuffleMode();
                resources.repeatMode = currentRepeatMode();
                resources.ownerClassName = getClass().getName();
                currentPlaylist = resources.build();

                // Binds the adapter and may start auto-play if the service already connected;
                // usually the service has not connected yet, and the connection callback does it
                // instead.
                refreshList();
            }
        }
        else {
            // The playlist manager has already been started.
            if (savedInstanceState == null) {
                // On a fresh start the flags are computed here; on recreation the values restored
                // from the Bundle are kept instead.
                playlistExpandable = Playlist.isExpandable(
                    this, R.array.Audio616645_track_types,
                    R.array.Audio616645_track_files);
                refreshAction = playlistExpandable;
            }

            // Shows the refresh progress at once if an expansion is already running, for example
            // after rotating mid-refresh.
            if (Audio616645_PlaylistManager.isExpanding(this)) {
                showRefreshMenu();
            }
        }

        // Makes the hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadInto(this, layout);

        Display display =
            ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).
            getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 means no toolbar swatch yet, so applyThemeColors falls back to the toolbar theme's
        // color.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadInto(this, layout);
    }

    /**
     * Checks the submenu entry that matches the current modes. Any shuffle mode other than
     * SEQUENTIAL checks "on", and a repeat mode other than ONE_TRACK or ALL_TRACKS checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null) {
            SubMenu subMenu = shuffle.getSubMenu();
            if (subMenu != null) {
                MenuItem item = null;
                if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    item = subMenu.findItem(R.id.shuffle_mode_off);
                }
                else {
                    item = subMenu.findItem(R.id.shuffle_mode_on);
                }

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            SubMenu subMenu = repeat.getSubMenu();
            if (subMenu != null) {
                MenuItem item = null;

                Playlist.RepeatMode mode = currentRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflates the menu, then keeps or removes the share and refresh items; the refresh item is
     * kept only when refreshAction is set, and its reference is kept for the progress display.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            // Remove share option
            menu.removeItem(R.id.share);
        }

        if (refreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Starts the progress now if showRefreshMenu was called before this menu existed.
            if (progressWhenReady) {
                showRefreshMenu();
            }
        }
        else {
            // Remove refresh option
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACKINFO: {
                LayoutInflater inflater = LayoutInflater.from(Audio616645.this);
                // The inflated view is kept, because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView =
                    inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(Audio616645.this).
                    setTitle(R.string.track_info_dialog_title).
                    setView(trackInfoView).
                    setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    }).
                    setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();
                break;
            }

            case DIALOG_GETTINGTRACKINFO: {
                // Cancelling stops the lookup and removes the dialog, so the next showDialog
                // builds a new one and onPrepareDialog starts a new lookup. Nothing is removed if
                // no task is held.
                ProgressDialog progressDialog = new ProgressDialog(Audio616645.this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTINGTRACKINFO);
                        }
                    }
                });

                break;
            }

            default: {
                // Other ids fall through to the superclass.
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACKINFO) {
            // Fill in the title, artist, album, year, stream info and description.
            if (showingTrackInfo && trackInfoView != null) {
                // Filled only while the flag is set and the view exists; otherwise the dialog
                // keeps what it showed last.
                TextView textView =
                    (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title still shows a placeholder; the other four fields are hidden
                    // when empty instead.
                    if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                    else {
                        textView.setText(trackInfoTitle);
                    }
                }

                View lineBelow;
                // Each of the following four fields uses the same pattern: heading, separator line
                // and text are shown together or hidden together.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                lineBelow = trackInfoView.findViewById(R.id.artist_line);
                textView =
                    (TextView)trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                    // No artist
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (lineBelow != null) {
                        lineBelow.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (lineBelow != null) {
                        lineBelow.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                lineBelow = trackInfoView.findViewById(R.id.album_line);
                textView =
                    (TextView)trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                    // No album
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (lineBelow != null) {
                        lineBelow.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (lineBelow != null) {
                        lineBelow.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                lineBelow = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear == null || trackInfoYear.length() == 0) {
                    // No year
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (lineBelow != null) {
                        lineBelow.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (lineBelow != null) {
                        lineBelow.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineBelow = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast == null ||
                        trackInfoShoutcast.length() == 0) {
                    // No shoutcast
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (lineBelow != null) {
                        lineBelow.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (lineBelow != null) {
                        lineBelow.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                lineBelow =
                    trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                    // No description
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (lineBelow != null) {
                        lineBelow.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (lineBelow != null) {
                        lineBelow.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView =
                            (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so that it runs after the dialog has laid out
                            // its text; scrolling earlier would have no height to scroll in.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        }
        else if (id == DIALOG_GETTINGTRACKINFO) {
            // Picks the lookup. A live stream downloads metadata unless its uri equals
            // lastBadHtml. An asset track reads the asset file. Any other track runs
            // ChannelInfoTask on its uri. Each path stores its task in infoTask so it can be
            // cancelled.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                boolean isStream = item.type.isLiveStream();
                if (isStream) {
                    if (isNewHtml(item.uri)) {
                        // Fetch the stream'item current info
                        trackInfoItem = item;
                        Downloader downloader = new Downloader(new Audio616645_MetadataResultListener(this, item));
                        infoTask = downloader;
                        downloader.execute(new String[] {item.uri});
                    }
                    else {
                        // A uri that failed before is not fetched again; the dialog shows only the
                        // title and description.
                        showTrackInfo(item, DownloadResult.empty());
                    }
                }
                else {
                    trackInfoItem = item;
                    TrackInfoListener result = new Audio616645_TrackInfoDialogListener(this, item);

                    // Asset names are relative to the playlist folder; for example folder "tracks"
                    // and uri "a.mp3" open "tracks/a.mp3". An empty or null folder leaves the name
                    // unchanged.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(result);
                        infoTask = assetTask;

                        try {
                            String assetName = item.uri;
                            String dir = currentPlaylist != null ? currentPlaylist.folder : null;
                            if (dir != null && !"".equals(dir)) {
                                assetName = dir + "/" + assetName;
                            }

                            AssetFileDescriptor afd =
                                getAssets().openFd(assetName);
                            assetTask.execute(new AssetFileDescriptor[] {afd});
                        }
                        catch (IOException e) {
                            // On a missing asset the pending state is cleared and the dialog
                            // removal is posted, so it runs after this method returns.
                            e.printStackTrace();
                            infoTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTINGTRACKINFO);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        ChannelInfoTask channelTask = new ChannelInfoTask(result);
                        infoTask = channelTask;
                        channelTask.execute(new String[] {item.uri});
                    }
                }
            }
            else {
                // With no item there is nothing to look up, so the progress dialog is removed on
                // the next handler turn.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTINGTRACKINFO);
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onPause() {
        // Saves the list position on every pause, so that refreshList can scroll back to it later.
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * After a stop, an expandable list is fetched again: a status of EXPANDED triggers a new
     * expansion, SAVED a load limited to 24 hours. Any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Audio616645_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            }
            else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(24 * 60 * 60 * 1000); // 24 hours
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // trackInfoItem is stored only when a lookup is pending, and the scroll offset only while
        // the dialog is showing. The other fields are written unconditionally, so null values are
        // saved as null.
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable(STATE_GETTINGTRACKINFO, trackInfoItem);
        }
        outState.putString(STATE_LASTBAD7HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWINGTRACKINFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_TRACKINFO_SCROLLY, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACKINFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACKINFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACKINFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACKINFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACKINFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACKINFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_STARTPROGRESSWHENACTIONREADY, progressWhenReady);
        outState.putBoolean(STATE_NEEDREFRESHACTION, refreshAction);
        outState.putBoolean(STATE_ISEXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUSTEXT, statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            // Bind in order to get access to audioService
            bindRequested = true;
            // The START action with player type 0 is also the bind intent; bindService's return
            // value is not checked for this binding.
            Intent i = new Intent(
                "com.brilenor.lawasklasikoffline.dangdut.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.brilenor.lawasklasikoffline.dangdut.extra.PLAYER_TYPE", 0);
            bindService(i, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // The return value is stored, so a bind that fails leaves cacheBound false and is
            // tried again on the next onStart.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered on the local broadcast manager, so only broadcasts sent inside
        // this app reach them.
        if (audioServiceReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.brilenor.lawasklasikoffline.dangdut.broadcast.STATE_CHANGED");
            filter.addAction("com.brilenor.lawasklasikoffline.dangdut.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.brilenor.lawasklasikoffline.dangdut.broadcast.POSITION_CHANGED");
            filter.addAction("com.brilenor.lawasklasikoffline.dangdut.broadcast.TRACK_CHANGED");
            filter.addAction("com.brilenor.lawasklasikoffline.dangdut.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.brilenor.lawasklasikoffline.dangdut.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.brilenor.lawasklasikoffline.dangdut.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.brilenor.lawasklasikoffline.dangdut.Audio616645.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.brilenor.lawasklasikoffline.dangdut.Audio616645.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.brilenor.lawasklasikoffline.dangdut.Audio616645.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.brilenor.lawasklasikoffline.dangdut.Audio616645.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.brilenor.lawasklasikoffline.dangdut.Audio616645.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Usually runs before the service connects, so the controls show the no-track state until
        // the connection callback updates them.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on every stop, unless the manager is saving or expanding.
        if (playlistExpandable && !Audio616645_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        stopBlink();
        // Unbinds a completed or a pending bind, and clears bindRequested so the next onStart
        // binds again.
        if (serviceBound || bindRequested) {
            // Clearing both flags lets the next onStart bind again.
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The views will have to be re-retrieved if the activity is restarted.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh progress and clears progressWhenReady, so a restart does not show
        // progress for an expansion no longer being watched.
        hideRefreshMenu();
    }

    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio616645_activity_title);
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
     * Class names of the parent activities, read from a string array resource.
     */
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
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int userData = item.getItemId();
        if (userData != -1) {
            switch (item.getGroupId()) {
                case 1: {
                    // The sound actions need write-settings access first. Without it, the settings
                    // screen is opened, and onActivityResult then continues with the storage
                    // permission, which leads to setRingtone.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, userData);
                        }
                        else {
                            requestWriteSettingsPermission(1, userData);
                        }
                    }
                    break;
                }

                case 2: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, userData);
                        }
                        else {
                            requestWriteSettingsPermission(2, userData);
                        }
                    }
                    break;
                }

                case 3: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, userData);
                        }
                        else {
                            requestWriteSettingsPermission(3, userData);
                        }
                    }
                    break;
                }

                case 4: {
                    if (shareEnabled) {
                        // The share text comes from buildNowPlayingText, with the listening_to
                        // label as the fallback when that text is empty.
                        Intent shareIntent = null;

                        if (currentPlaylist != null) {
                            AudioItem track = currentPlaylist.getItem(userData);
                            if (track != null) {
                                String item_text =
                                    buildNowPlayingText(track);

                                String text = item_text.length() != 0 ?
                                    item_text :
                                    getString(
                                        R.string.listening_to,
                                        ContentHelper.getContentLabel(this, contentId));

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }

                case 6: {
                    // Track info
                    if (currentPlaylist != null) {
                        // trackInfoItem must be set before showDialog, because onPrepareDialog
                        // reads it to start the lookup.
                        AudioItem track = currentPlaylist.getItem(userData);
                        if (track != null) {
                            trackInfoItem = track;
                            showDialog(DIALOG_GETTINGTRACKINFO);
                        }
                    }
                    break;
                }

                case 11: {
                    // Download the track and play it when done
                    if (currentPlaylist != null) {
                        // Only cacheable tracks that are not live streams can be downloaded and
                        // then played.
                        AudioItem track = currentPlaylist.getItem(userData);
                        if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                            // Each PendingIntent gets a new request code from IdGenerator.
                            // PendingIntents with equal intents and request codes would be the
                            // same object, and with flags 0 it would keep the old extras.
                            int requestCode = IdGenerator.next();
                            Playlist playlist = currentPlaylist;
                            String title = track.title;
                            Intent playIntent = new Intent(
                                "com.brilenor.lawasklasikoffline.dangdut.audio.action.PLAY",
                                null, this, AudioService.class);
                            playIntent.putExtra(
                                "com.brilenor.lawasklasikoffline.dangdut.extra.TRACK_INDEX", userData);
                            playIntent.putExtra(
                                "com.brilenor.lawasklasikoffline.dangdut.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent.putExtra(
                                    "com.brilenor.lawasklasikoffline.dangdut.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra(
                                "com.brilenor.lawasklasikoffline.dangdut.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio616645_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra(
                                    "com.brilenor.lawasklasikoffline.dangdut.extra.TITLE", title);
                            }

                            // The wrapped load intent lets the audio service reload this playlist
                            // from its saved file when it needs to.
                            Intent loadIntent = Audio616645_PlaylistManager.loadIntent(
                                this, "Audio616645_playlist.json");
                            playIntent.putExtra(
                                "com.brilenor.lawasklasikoffline.dangdut.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent audioIntent =
                                PendingIntent.getService(this, requestCode, playIntent, 0);

                            // A bound cache service is called directly; otherwise
                            // AudioCacheService is started with a DOWNLOAD intent that carries the
                            // same uri, autoplay flag and play intent.
                            if (audioIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadAudio(
                                        track.uri, false, true, audioIntent);
                                }
                                else {
                                    Intent cacheIntent = new Intent(
                                        "com.brilenor.lawasklasikoffline.dangdut.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra(
                                        "com.brilenor.lawasklasikoffline.dangdut.extra.FROM_URI", track.uri);
                                    cacheIntent.putExtra(
                                        "com.brilenor.lawasklasikoffline.dangdut.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra(
                                        "com.brilenor.lawasklasikoffline.dangdut.extra.AUTOPLAY_INTENT",
                                        audioIntent);
                                    startService(cacheIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }

                case 12: {
                    // Cache
                    if (currentPlaylist != null) {
                        // Queues a download without playing it; when the service is unbound, the
                        // DOWNLOAD intent carries AUTOPLAY false.
                        AudioItem track = currentPlaylist.getItem(userData);
                        if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(track.uri);
                            }
                            else {
                                Intent cacheIntent = new Intent(
                                    "com.brilenor.lawasklasikoffline.dangdut.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra(
                                    "com.brilenor.lawasklasikoffline.dangdut.extra.FROM_URI", track.uri);
                                cacheIntent.putExtra(
                                    "com.brilenor.lawasklasikoffline.dangdut.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                }

                case 13: {
                    // Uncache
                    if (currentPlaylist != null && audioCacheService != null) {
                        // Cancelling needs a bound cache service; without one, this action does
                        // nothing.
                        AudioItem track = currentPlaylist.getItem(userData);
                        if (track != null) {
                            audioCacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                }

                // Both play groups use the same path as tapping a row.
                case 14:
                case 15: {
                    // Play
                    playTrack(userData);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case 16: {
                    // Pause
                    if (audioService != null && currentPlaylist != null) {
                        // Pauses only when the service is playing this list and this row is its
                        // current track; a pause on any other row is ignored.
                        if (currentPlaylist.isSameAs(audioService.getPlaylist())
                                && currentPlaylist.isCurrentIndex(userData)) {
                            audioService.playlistIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent pauseIntent = new Intent(
                                audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                }

                case 17: {
                    // Stop
                    if (audioService != null && currentPlaylist != null) {
                        // Stops only when the service is on this list and this row is its current
                        // track.
                        if (currentPlaylist.isSameAs(audioService.getPlaylist())
                                && currentPlaylist.isCurrentIndex(userData)) {
                            audioService.playlistIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent stopIntent = new Intent(
                                audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                }

                case 18: {
                    // Reset bookmark
                    boolean bookmarkReset = false;
                    // For the current track the service also seeks to 0; for any other track only
                    // the cache's saved index is reset. Both paths need audioService, and the
                    // adapter is refreshed only if something was reset.
                    if (audioService != null && currentPlaylist != null) {
                        if (currentPlaylist.isSameAs(audioService.getPlaylist()) &&
                                currentPlaylist.isCurrentIndex(userData)) {
                            audioService.playlistIndex = 0;
                            audioService.setAutoPlay(false);

                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemIndex(
                                    currentPlaylist.getItemKey(userData), 0);
                            }
                            bookmarkReset = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setItemIndex(
                                currentPlaylist.getItemKey(userData), 0);
                            bookmarkReset = true;
                        }

                        if (bookmarkReset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                case 19: {
                    // Delete from cache
                    if (currentPlaylist != null) {
                        // Deletes the cached file directly when bound, otherwise through a DELETE
                        // intent to AudioCacheService.
                        AudioItem track = currentPlaylist.getItem(userData);
                        if (track != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(track.uri);
                            }
                            else {
                                Intent cacheIntent = new Intent(
                                    "com.brilenor.lawasklasikoffline.dangdut.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra(
                                    "com.brilenor.lawasklasikoffline.dangdut.extra.FROM_URI", track.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                }

                default: {
                    return super.onContextItemSelected(item);
                }
            }
        }
        else {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Handler for the selection of a list item in the playlist.
     *
     * @param position The index of the list item selected by the user.
     */
    @Override
    public final void onTrackSelected(int position) {
        // A negative position means the adapter has no track for the tap, so nothing is played.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
            AudioItem item = currentPlaylist.getItem(position);

            // Set the header with the selected track title
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Shuffle items leave handled false, so the superclass also receives them; repeat items
        // count as handled only when a playlist exists.
        boolean handled = false;

        Playlist.RepeatMode repeat = null;
        Playlist.ShuffleMode shuffle = null;

        switch (item.getItemId()) {
            // The toast is shown for every tap on this item.
            case R.id.goto_current_track: {
                // Put up a toast notice that we don't have a current track.
                Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                        audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }

            case R.id.refresh: {
                // The list position is saved before expanding, so refreshList can scroll back
                // after the new list arrives.
                saveListPosition();
                startPlaylistExpand();
                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }

            case R.id.share: {
                String text = "";

                // With a service track, the text is the now-playing label plus the track's uri
                // when it may be shared; for example now-playing "Song A" and uri "u" give the
                // listening_to text for "Song A", a space, then "u". Without a service, the
                // playlist's current item is used.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                        !nowPlaying.equals(
                            getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.isShareable()) {
                        if (text.length() > 0) {
                            text += " ";
                        }

                        text += track.uri;
                    }
                }
                else if (currentPlaylist != null) {
                    if (currentPlaylist.getCurrentIndex() != -1) {
                        AudioItem track = currentPlaylist.getCurrentItem();
                        text = buildNowPlayingText(track);
                    }
                }

                // An empty result falls back to the listening_to label built from the content
                // label.
                String shareText = text.length() == 0 ?
                    getString(
                        R.string.listening_to,
                        ContentHelper.getContentLabel(this, contentId)) :
                    text;
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(share);

                handled = true;
                break;
            }

            case R.id.repeat_mode_off: {
                if (currentPlaylist != null) {
                    repeat = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeat, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (currentPlaylist != null) {
                    repeat = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeat, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (currentPlaylist != null) {
                    repeat = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeat, null);
                    handled = true;
                }
                break;
            }

            case R.id.shuffle_mode_off: {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffle, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                shuffle = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffle, null);
                break;
            }

            default: {
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // Check whether the request was granted
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                // Check whether the request was granted
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                // Check whether the request was granted
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // 50 is the request code that requestWriteSettingsPermission passes to the settings
            // screen.
            case 50: {
                // Returning from the write settings screen
                if (canWriteSettings()) {
                    // Access was granted, so the saved action continues with the storage
                    // permission step; without access the pending pair is dropped.
                    if (pendingRequestCode != -1 && pendingItemId != -1) {
                        requestStoragePermission(pendingRequestCode, pendingItemId);
                    }
                }
                else {
                    pendingRequestCode = -1;
                    pendingItemId = -1;
                }

                break;
            }

            default: {
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        // Dispatches on the view id. The shuffle indicator toggles between SEQUENTIAL and SHUFFLE,
        // each with a toast.
        int id = v.getId();
        if (id == R.id.play) {
            // Play
            if (audioService != null) {
                // Play always hands this activity's list to the service and starts at its current
                // index, or 0 when there is no list.
                audioService.setPlaylist(currentPlaylist);
                audioService.playlistIndex = 0;
                Intent playIntent = new Intent(
                    audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.brilenor.lawasklasikoffline.dangdut.extra.TRACK_INDEX",
                    currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                playIntent.putExtra("com.brilenor.lawasklasikoffline.dangdut.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            // Pause
            if (audioService != null) {
                Intent pauseIntent = new Intent(
                    audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if (id == R.id.stop) {
            // Stop
            if (audioService != null) {
                Intent stopIntent = new Intent(
                    audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (id == R.id.prev) {
            // Previous
            // If we are playing the current list, go back through the
            // audio service. Otherwise, just select the previous track in
            // the current playlist.
            if (isPlayingCurrentPlaylist()) {
                // Only reached when isPlayingCurrentPlaylist holds, which guarantees a non-null
                // audioService.
                Intent previousIntent = new Intent(
                    audioService.getPrevAction(), null, this, audioService.getClass());
                startService(previousIntent);
            }
            else if (currentPlaylist != null) {
                // Without the service on this list, only the selection moves; nothing starts
                // playing.
                currentPlaylist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            // Next
            // If we are playing the current list, go forward through the
            // audio service. Otherwise, just select the next track in the
            // current playlist.
            if (isPlayingCurrentPlaylist()) {
                Intent nextIntent = new Intent(
                    audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            }
            else if (currentPlaylist != null) {
                currentPlaylist.advance(
                    Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Shuffle mode indicator clicked
            if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                // Turn on shuffle mode
                setShuffleMode(
                    Playlist.ShuffleMode.SHUFFLE,
                    getString(R.string.audio_shuffle_is_on));
            }
            else {
                // Turn off shuffle mode
                setShuffleMode(
                    Playlist.ShuffleMode.SEQUENTIAL,
                    getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Repeat mode indicator clicked
            Playlist.RepeatMode mode = currentRepeatMode();
            // Each tap moves the repeat mode one step: OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS,
            // ALL_TRACKS to OFF.
            switch (mode) {
                case OFF: {
                    setRepeatMode(
                        Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                    break;
                }

                case ONE_TRACK: {
                    setRepeatMode(
                        Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                    break;
                }

                case ALL_TRACKS: {
                    setRepeatMode(
                        Playlist.RepeatMode.OFF,
                        getString(R.string.repeat_is_off));
                    break;
                }

                default: {
                    break;
                }
            }
        }
    }

    /**
     * Brings each track's cache entry in line with the files on disk and with the player's state,
     * on a background thread. It returns a Boolean that tells onPostExecute whether to refresh the
     * list. The activity field must be set before execute.
     */
    final class TrackCacheTask extends AsyncTask {
        Audio616645 activity;

        /**
         * Empty, so a cancelled scan does nothing further on the main thread.
         */
        @Override
        protected void onCancelled() {
        }

        /**
         * Runs two passes over the same tracks. With a service connected, it also corrects
         * playing, streaming and paused states; without one, only the cached-file checks run. Any
         * change sets playlistChanged.
         */
        @Override
        protected Object doInBackground(Object[] arg) {
            boolean playlistChanged = false;

            if (activity.currentPlaylist != null &&
                    activity.audioCacheService != null) {
                // Both flags are read once per run, so a connectivity change during the scan is
                // not seen until the next run.
                boolean cacheEnabled = ConnectivityUtil.isWifi();
                boolean onWifi = ConnectivityUtil.isWifi();

                if (activity.audioService != null) {
                    // isPlaying means the service holds this list. Otherwise an empty item stands
                    // in for the current track, so matchesCurrent only holds for a track that
                    // matches an empty item.
                    boolean isPlaying =
                        activity.currentPlaylist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentTrack = (isPlaying ?
                        activity.audioService.getCurrentItem() : AudioItem.empty());

                    // Check cached status and playing status
                    int trackCount = activity.currentPlaylist.size();
                    // isCancelled is checked before each track, so onStop's cancel ends the loop
                    // early.
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem track =
                            activity.currentPlaylist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean matchesCurrent = track.matches(currentTrack);

                            // A pinned entry whose file is not available is unpinned. An unpinned
                            // DOWNLOADED entry is pinned if its file exists, or reset to NONE if
                            // not. Both cases count as a change.
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem item = activity.audioCacheService.getCacheItem(uri);
                                if (item.pinned) {
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(item.fileName))) {
                                        // The cached file is gone, so clear the flag
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        playlistChanged = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(item.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemState(
                                            uri, CacheItem.CacheState.NONE);
                                    }
                                    playlistChanged = true;
                                }

                                CacheItem.CacheState state = item.state;
                                // On Wi-Fi, a queued track starts downloading, but only if it is
                                // cacheable and not a live stream.
                                if (onWifi && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isCacheable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.requestDownload(track.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!isPlaying || !matchesCurrent)) {
                                    // Its state shows it is playing, but it is
                                    // not the current track.
                                    activity.audioCacheService.setItemState(
                                        uri, CacheItem.CacheState.STOPPED);
                                    // An entry left as PLAYING or STREAMING that is not the
                                    // service's current track is marked STOPPED.
                                    playlistChanged = true;
                                }
                            }

                            // The current track's state follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused. Any other player state leaves
                            // the entry as it is.
                            if (isPlaying && matchesCurrent) {
                                // Set the state based on the player state.
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.CacheState state =
                                        activity.audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING :
                                            CacheItem.CacheState.PLAYING;

                                    activity.audioCacheService.setItemState(uri, state);
                                    playlistChanged = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(
                                        uri, CacheItem.CacheState.PAUSED);
                                    playlistChanged = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // We're not connected to the audio service, so just check
                    // for cached status
                    int trackCount = activity.currentPlaylist.size();
                    // Same cached-file rules as the first pass, without touching playing states.
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem track =
                            activity.currentPlaylist.getItem(i);

                        if (track != null) {
                            String uri = track.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem item = activity.audioCacheService.getCacheItem(uri);
                                if (item.pinned) {
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(item.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        playlistChanged = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(item.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }

                                    playlistChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.currentPlaylist != null) {
                AudioCacheService cache = activity.audioCacheService;
            }

            return Boolean.valueOf(playlistChanged);
        }

        @Override
        protected void onPostExecute(Object arg) {
            Boolean changed = (Boolean)arg;
            if (!isCancelled() && changed.booleanValue()) {
                // Notify the adapter that the cache state has changed
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * The stored preference wins. Because readShufflePref falls back to SEQUENTIAL, it is null
     * only when getPrefs returns null, and only then are the playlist, the service and finally
     * SEQUENTIAL tried.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode mode = readShufflePref();
        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Same order as currentShuffleMode: the preference (default OFF), then the playlist, then the
     * service, then OFF.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        Playlist.RepeatMode mode = readRepeatPref();
        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * @return A SharedPreferences instance for this activity by name.
     */
    private SharedPreferences getPrefs() {
        // One fixed preferences file holds the shuffle and repeat modes.
        SharedPreferences prefs =
            getSharedPreferences("com.brilenor.lawasklasikoffline.dangdut.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * Get the shuffle mode from the shared preferences.
     *
     * @return The shuffle mode from the shared preferences, or null
     *      if the shared preferences instance was missing.
     */
    private Playlist.ShuffleMode readShufflePref() {
        // valueOf throws IllegalArgumentException if the stored string is not a ShuffleMode
        // constant name.
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode =
                Playlist.ShuffleMode.valueOf(
                    prefs.getString(
                        "PLAYLIST_MODE",
                        Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return mode;
    }

    /**
     * Get the repeat mode from the shared preferences.
     *
     * @return The repeat mode from the shared preferences, or null
     *      if the shared preferences instance was missing.
     */
    private Playlist.RepeatMode readRepeatPref() {
        // valueOf throws IllegalArgumentException if the stored string is not a RepeatMode
        // constant name.
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode =
                Playlist.RepeatMode.valueOf(
                    prefs.getString(
                        "REPEAT_MODE",
                        Playlist.RepeatMode.OFF.name()));
        }

        return mode;
    }

    /**
     * Updates the indicator that shows the shuffle mode.
     *
     * @param mode The shuffle mode for the playlist.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // SHUFFLE only changes the tint and keeps the drawable set before; the other modes reset
        // the icon and use the secondary color.
        ImageButton indicator =
            (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL: {
                    indicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(
                        secondaryColor,
                        PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SHUFFLE: {
                    indicator.setColorFilter(
                        activeColor,
                        PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    indicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(
                        secondaryColor,
                        PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Sets the shuffle mode for the current playlist.
     *
     * @param mode The shuffle mode to set for the current playlist.
     * @param toastText The text of the Toast to show. A null or empty string
     *      is interpreted as an indication that a toast should not be shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        // If we have a current playlist, set it directly
        if (currentPlaylist != null) {
            // Shuffling is applied at once, so the list order changes as soon as the mode is
            // turned on.
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }

        // If we are attached to the audio service, set the shuffle mode
        // of its playlist as well.
        Playlist servicePlaylist = null;
        // The service's list is shuffled separately only when it does not match currentPlaylist,
        // so a list the two share is not shuffled twice.
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (currentPlaylist != null) {
                    if (!servicePlaylist.matches(currentPlaylist)) {
                        servicePlaylist.shuffle();
                    }
                }
                else {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // Write the preference
        SharedPreferences prefs = getPrefs();
        // commit writes the mode synchronously, so currentShuffleMode reads the new value right
        // away.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Updates the indicator that shows the repeat mode.
     *
     * @param mode The repeat mode for the playlist.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // ONE_TRACK uses the repeat-one icon; OFF and ALL_TRACKS share an icon and differ only in
        // tint.
        ImageView repeat_indicator =
            (ImageView)findViewById(R.id.indicator_repeat);

        if (repeat_indicator != null) {
            // Set the indicator icon based on the repeat mode
            switch (mode) {
                case OFF: {
                    repeat_indicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat_indicator.setColorFilter(
                        secondaryColor,
                        PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK: {
                    repeat_indicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat_indicator.setColorFilter(
                        activeColor,
                        PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS: {
                    repeat_indicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat_indicator.setColorFilter(
                        ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeat_indicator.setColorFilter(
                        activeColor,
                        PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    repeat_indicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat_indicator.setColorFilter(
                        secondaryColor,
                        PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Sets the repeat mode for the current playlist.
     *
     * @param mode The repeat mode to set for the current playlist.
     * @param toastText The text of the Toast to show. A null or empty string
     *      is interpreted as an indication that a toast should not be shown.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        // Sets the mode on the service, on the list, on the indicator and in the preferences, in
        // that order; the preference is what currentRepeatMode reads first.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Repaints both indicators from the effective modes; called after the service connects and
     * after a list arrives.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(currentShuffleMode());
        updateRepeatIndicator(currentRepeatMode());
    }

    /**
     * Handles the playlist manager's results. A loaded or expanded list replaces currentPlaylist,
     * keeps the current modes and is handed to the service. A failed load starts an expansion, and
     * an expansion error hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.brilenor.lawasklasikoffline.dangdut.Audio616645.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the switch: true when the service has no list or is using the
                // list being replaced, so the new list should follow it into the service.
                boolean servicePlaying = (audioService != null ? (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(currentPlaylist)) : false);

                // Before switching the list, get the current repeat and
                // shuffle settings so we can apply them to the loaded list
                Playlist.RepeatMode repeat = currentRepeatMode();
                // The modes are read before the list is replaced, because currentShuffleMode and
                // currentRepeatMode may fall back to the old list.
                Playlist.ShuffleMode shuffle = currentShuffleMode();

                // Get the loaded list from the playlist manager
                Playlist loadedPlaylist = Audio616645_PlaylistManager.getLoadedPlaylist();
                // A null result from the manager leaves the current list in place.
                if (loadedPlaylist != null) {
                    currentPlaylist = loadedPlaylist;

                    // Set the shuffle and repeat modes
                    currentPlaylist.repeatMode = repeat;
                    currentPlaylist.shuffleMode = shuffle;

                    // Moves the service's current track and playback state onto the new list
                    // before the adapter and indicators refresh.
                    attachPlaylistToService(currentPlaylist);

                    refreshList();
                    updateModeIndicators();
                    // The loaded list is saved again at once.
                    savePlaylist();

                    // servicePlaying is only true when audioService is non-null, so this
                    // dereference is guarded.
                    if (servicePlaying) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playlistIndex = 0;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            }
            // If the load failed, we have to expand anyway
            else if ("com.brilenor.lawasklasikoffline.dangdut.Audio616645.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the saved list cannot be loaded, an expansion from the resource arrays is
                // started instead.
                startPlaylistExpand();
            }
            else if ("com.brilenor.lawasklasikoffline.dangdut.Audio616645.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same switch as for a loaded list, but with no save here; the expand request
                // already asked the manager to save after expanding.
                boolean servicePlaying = (audioService != null ? (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(currentPlaylist)) : false);

                Playlist.RepeatMode repeat = currentRepeatMode();
                Playlist.ShuffleMode shuffle = currentShuffleMode();

                // Get the expanded list
                Playlist expandedList = Audio616645_PlaylistManager.getLoadedPlaylist();
                if (expandedList != null) {
                    currentPlaylist = expandedList;

                    // Set the shuffle and repeat modes
                    currentPlaylist.repeatMode = repeat;
                    currentPlaylist.shuffleMode = shuffle;

                    attachPlaylistToService(currentPlaylist);

                    refreshList();
                    updateModeIndicators();

                    if (servicePlaying) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playlistIndex = 0;
                    }
                }

                // Ends the refresh progress even when no list was returned.
                hideRefreshMenu();
            }
            else if ("com.brilenor.lawasklasikoffline.dangdut.Audio616645.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.brilenor.lawasklasikoffline.dangdut.Audio616645.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name is turned back into a PlaylistStatus; only ERROR_EXPANDING is
                // acted on.
                String statusString = intent.getStringExtra(
                    "com.brilenor.lawasklasikoffline.dangdut.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status =
                        PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            // Remove the refresh progress, because the
                            // expansion failed
                            hideRefreshMenu();
                            break;
                        }

                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Hands the given playlist to the audio service, carrying over the
     * current track and player state if the service holds a matching list.
     */
    private void attachPlaylistToService(Playlist playlist) {
        // If the service's list is neither equal to nor the same as the new list, the method
        // returns early and the service keeps its own list.
        if (audioService != null && playlist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                // isEqualTo is checked against currentPlaylist, not the playlist argument; both
                // callers pass currentPlaylist. When the service already holds this very list, the
                // index fix-up is skipped and only the state is copied.
                if (!serviceList.isEqualTo(currentPlaylist)) {
                    // A list that isSameAs reports as different is left to the service.
                    if (!serviceList.isSameAs(playlist)) {
                        return;
                    }

                    // The old index is kept if it still points at the service's current item.
                    // Otherwise the item is searched for in the new list, first by item and then
                    // by uri. For example, if the current track moved from index 3 to 5 in the new
                    // list, the new list's current index becomes 5.
                    int oldIndex = serviceList.getCurrentIndex();
                    if (oldIndex == -1 || !AudioItem.matches(serviceList.getItem(oldIndex), audioService.getCurrentItem())) {
                        // Look up the service's current track in the new list
                        AudioItem curr = audioService.getCurrentItem();
                        if (curr != null) {
                            oldIndex = playlist.indexOf(curr);
                            if (oldIndex == -1) {
                                oldIndex = playlist.indexOf(curr.uri);
                            }
                        }
                        else {
                            oldIndex = -1;
                        }
                    }

                    // An index not found in the new list leaves its current index as it was.
                    if (playlist.isValidIndex(oldIndex)) {
                        playlist.setCurrentIndex(oldIndex);
                    }
                }

                // The playback state is copied in both cases, so the new list shows the service's
                // state.
                playlist.playbackState = audioService.getPlaybackState();
            }

            // After any of the branches above, the service now holds this list.
            audioService.setPlaylist(playlist);
            audioService.playlistIndex = 0;
        }
    }

    /**
     * Expands the refresh item's action view to show progress. If the menu does not exist yet,
     * progressWhenReady is set instead, and onCreateOptionsMenu calls this again.
     */
    private void showRefreshMenu() {
        boolean delay = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            delay = false;
        }

        // If the menu is not created yet, start the progress later.
        progressWhenReady = delay;
    }

    /**
     * Always clears progressWhenReady, even when the menu item is absent, so no progress starts
     * late.
     */
    private void hideRefreshMenu() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressWhenReady = false;
    }

    /**
     * Sets the current time text.
     *
     * @param currentTime A string containing the current time.
     */
    private void setCurrentTime(String currentTime) {
        // The time view is looked up once and kept; unlike seekBar and trackTitleView, onStop does
        // not clear it.
        if (currentTimeView == null) {
            currentTimeView =
                (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Sets the total time text.
     *
     * @param totalTime A string containing the total time.
     */
    private void setTotalTime(String totalTime) {
        // Looked up lazily like the current-time view.
        if (totalTimeView == null) {
            totalTimeView =
                (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Shows either the play or the pause button.
     *
     * @param playing true if a track is playing, false otherwise.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Pause is shown only when the service is playing this activity's list; playing another
        // list still shows Play.
        boolean isPlayingThisList = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingThisList) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingThisList) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void startBlink() {
        // Does nothing if the blink is already set up as shown; DelayedRunnable's start decides
        // the timing.
        if (blinkRunnable != null) {
            blinkRunnable.start();
        }
    }

    /**
     * Stop the time display blink if it's currently running.
     */
    private void stopBlink() {
        // Needs the time view to exist, and forces it visible so a blink does not stop with the
        // time hidden.
        if (blinkRunnable != null && currentTimeView != null) {
            blinkRunnable.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        // Used when playback stops, to zero the bar and the time text.
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Builds the "listening to" text for a track: its title, followed by
     * any episode number, title and date in parentheses, and its URI if
     * that should be shared.
     */
    private String buildNowPlayingText(AudioItem currTitle) {
        // Puts album, artist and year in parentheses after the title. For example title "T", album
        // "3", no artist and year "2001" give "T (3, 2001)", followed by a space and the uri when
        // the track may be shared. A track with no title yields just its uri, and the result is
        // always wrapped in listening_to.
        String curr = "";

        if (currTitle != null) {
            String title = currTitle.title;
            if (title != null && title.length() > 0) {
                String episodeNumber = currTitle.album;
                String episodeTitle = currTitle.artist;
                String episodeDate = currTitle.year;

                boolean hasEpisodeNumber =
                    (episodeNumber != null && episodeNumber.length() > 0);
                boolean hasEpisodeTitle =
                    (episodeTitle != null && episodeTitle.length() > 0);
                boolean hasEpisodeDate =
                    (episodeDate != null && episodeDate.length() > 0);

                if (hasEpisodeNumber || hasEpisodeTitle || hasEpisodeDate) {
                    String details = title + " (";

                    if (hasEpisodeNumber) {
                        details += episodeNumber;
                        if (hasEpisodeTitle) {
                            details += ", " + episodeTitle;
                        }
                        if (hasEpisodeDate) {
                            details += ", " + episodeDate;
                        }
                    }
                    else if (hasEpisodeTitle) {
                        details += episodeTitle;
                        if (hasEpisodeDate) {
                            details += ", " + episodeDate;
                        }
                    }
                    else if (hasEpisodeDate) {
                        details += episodeDate;
                    }

                    title = details + ")";
                }

                if (currTitle.isShareable()) {
                    // Insert whitespace if needed
                    curr = (title.length() > 0 ? title + " " : title) + currTitle.uri;
                }
                else {
                    curr = title;
                }
            }
            else {
                String uri = currTitle.uri;
                if (uri != null && uri.length() > 0) {
                    curr = currTitle.uri;
                }
            }
        }

        String text =
            getString(R.string.listening_to, curr);
        return text;
    }

    /**
     * @return The analytics event name for this activity type.
     */
    private static String getEventName() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Shows the given title in the track title view.
     *
     * @param title A string with the title to show.
     */
    private void setTrackTitle(String title) {
        // The text is stored in statusText even when the view cannot be found, so later checks
        // against no_track still work.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView =
                (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Restores the position in the list from a value stored in the
     * preferences.
     */
    private void restoreListPosition() {
        // getPreferences uses a file private to this activity class, separate from the mode
        // preferences file.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listposition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listposition);
            }
        }
    }

    /**
     * Stores the list position, player state and current track in the
     * preferences.
     */
    private void saveListPosition() {
        // -1 means no row is fully visible, which is stored as 0. The player state and current
        // track index are written with the position.
        if (layoutManager != null) {
            int listposition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listposition == -1) {
                listposition = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listposition);
                    if (currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.playbackState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Sets the adapter's playlist and starts any pending auto-play.
     */
    private void refreshList() {
        // Creates the adapter once and later only swaps its list, then scrolls back to the saved
        // position.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist,
                R.layout.audio_list_row_audio616645));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }

        restoreListPosition();

        if (currentPlaylist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = currentPlaylist.isSameAs(audioService.getPlaylist());
                // Since && binds tighter than ||, this reads as stopped, or paused on a different
                // list. So a request to auto-play never interrupts playback that is running or
                // paused on this same list.
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // Without a pending request, the method ends here and autoPlayPending stays as it
                // is.
                if (!autoPlayPending) {
                    return;
                }
                boolean sameList = currentPlaylist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Starts playback of the specified track at index in the playlist.
     *
     * @param index The index of the track in the playlist to play.
     */
    private void playTrack(int index) {
        // recyclerView must already exist, because the adapter is read from it without a check.
        // Without an item in the adapter or a bound service, only the list's index changes.
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter =
            (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem selectedItem = (adapter != null ? adapter.getItem(index) : null);

        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.playlistIndex = 0;
            audioService.setAutoPlay(false);

            Intent i = new Intent(
                audioService.getPlayAction(), null,
                this, audioService.getClass());
            // Unlike the Play button, this intent carries no player type extra.
            i.putExtra("com.brilenor.lawasklasikoffline.dangdut.extra.TRACK_INDEX", index);
            startService(i);

            // Reset the title view -- it is now invalid
            trackTitleView = null;

            // If not yet bound, the play intent is also used to bind, and the connection callback
            // updates the UI.
            if (!serviceBound) {
                // Bind in order to get access to audioService
                bindRequested = true;
                bindService(i, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            // Update the playback controls UI based on the new selection.
            updatePlaybackUi();
        }
    }

    /**
     * Asks the playlist manager to expand the resource-based playlist and
     * save it afterwards.
     */
    private void startPlaylistExpand() {
        // Builds an empty expander with the same id and modes as the list built in onCreate. It is
        // handed to the manager through setLoadedPlaylist before the EXPAND intent is sent.
        Intent expandIntent = new Intent(
            "com.brilenor.lawasklasikoffline.dangdut.Audio616645.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio616645_PlaylistManager.class);

        Playlist.PlaylistExpander expander =
            new Playlist.PlaylistExpander(this);

        expander.playlistId =
            "Audio616645/playlist_4";
        expander.loadPolicy =
            Playlist.LoadPolicy.AUTOMATIC;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = currentRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio616645_PlaylistManager.setLoadedPlaylist(expander.build());

        // Resource array ids for the manager to expand; they must be the same four arrays onCreate
        // uses.
        expandIntent.putExtra(
            "com.brilenor.lawasklasikoffline.dangdut.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio616645_track_files);
        expandIntent.putExtra(
            "com.brilenor.lawasklasikoffline.dangdut.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio616645_track_titles);
        expandIntent.putExtra(
            "com.brilenor.lawasklasikoffline.dangdut.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio616645_track_descriptions);
        expandIntent.putExtra(
            "com.brilenor.lawasklasikoffline.dangdut.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio616645_track_types);

        // Set the output file name, and save after expanding
        expandIntent.putExtra(
            "com.brilenor.lawasklasikoffline.dangdut.PlaylistManager.extra.FILENAME",
            "Audio616645_playlist.json");
        // The same file name is used for load and save, so the expanded list is the one the next
        // load reads.
        expandIntent.putExtra(
            "com.brilenor.lawasklasikoffline.dangdut.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // The refresh progress stays until the EXPANDED or ERROR_EXPANDING broadcast hides it.
        startService(expandIntent);

        // Show the progress indicator for the refresh action while
        // the playlist is expanding
        showRefreshMenu();
    }

    /**
     * Asks the playlist manager to save the current playlist.
     */
    private void savePlaylist() {
        // The list to save is passed through setLoadedPlaylist, because the intent carries only
        // the file name.
        Intent save = new Intent(
            "com.brilenor.lawasklasikoffline.dangdut.Audio616645.PlaylistManager.action.SAVE",
            null, this, Audio616645_PlaylistManager.class);
        save.putExtra(
            "com.brilenor.lawasklasikoffline.dangdut.PlaylistManager.extra.FILENAME",
            "Audio616645_playlist.json");
        Audio616645_PlaylistManager.setLoadedPlaylist(currentPlaylist);
        startService(save);
    }

    /**
     * Updates the seek bar, times, title and buttons from the audio service.
     */
    private void updatePlaybackUi() {
        // Looks up the seek bar on every call, because onStop clears it.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no title is showing or it shows no_track, so
                    // an error message or broadcast title is not overwritten.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPos = audioService.getCurrentPosition();
                    String currentTime;
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        currentTime = TimeFormatter.format(currentPos);
                    }
                    else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);

                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    // Starts the once-a-second progress updates; progressRunnable keeps them going
                    // while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // A new listener is set on each call.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // fromUser filters out changes made by setProgress calls, so only drags by
                        // the user seek; the service seeks only when it is on this list.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                // The return skips the reset below, which applies when the service is missing or
                // on another list.
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            // Without a service on this list, the controls go back to the no-track state and the
            // list is redrawn.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Updates the controls from AudioService broadcasts. Any broadcast is ignored unless the
     * service is using this activity's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String errMsg = null;

            // Return immediately if the broadcast is not for the current playlist
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.brilenor.lawasklasikoffline.dangdut.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr =
                    intent.getStringExtra("com.brilenor.lawasklasikoffline.dangdut.extra.STATE");
                intent.getIntExtra("com.brilenor.lawasklasikoffline.dangdut.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws NullPointerException if the state extra is missing, and
                // IllegalArgumentException for an unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    // Preparing shows the new title and the pause button at once and zeroes the
                    // progress before playback begins.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }

                    // A stop clears a real title to blank but leaves no_track showing.
                    case Stopped: {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null &&
                                !statusText.equals(
                                    getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    // Playing runs the full refresh, which also restarts the progress updates.
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    }

                    // Pausing shows Play and starts the time blink; the progress updates stop on
                    // their own.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    }

                    default: {
                        break;
                    }
                }

                // Update the adapter so the correct row is highlighted
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Done for every state, so the highlighted row follows the service.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            else if ("com.brilenor.lawasklasikoffline.dangdut.broadcast.POSITION_CHANGED".equals(action)) {
                // Set the position.
                if (seekBar != null) {
                    // The position is moved straight to the seek bar and time text; a missing
                    // extra moves both to 0.
                    int position =
                        intent.getIntExtra("com.brilenor.lawasklasikoffline.dangdut.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    setCurrentTime(TimeFormatter.format(position));
                }
            }

            else if ("com.brilenor.lawasklasikoffline.dangdut.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String currTitle =
                    intent.getStringExtra("com.brilenor.lawasklasikoffline.dangdut.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. Once playback is stopped and a real title is
                // showing, the new text is replaced with blank.
                if (currTitle == null || currTitle.length() == 0) {
                    currTitle = getString(R.string.no_track);
                }
                else {
                    if (audioService != null &&
                            (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
                        // Keep the title blank once playback has stopped
                        if (statusText != null &&
                                !statusText.equals(
                                    getString(R.string.no_track))) {
                            currTitle = "";
                        }
                    }
                }

                setTrackTitle(currTitle);
            }

            else if ("com.brilenor.lawasklasikoffline.dangdut.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do here
            }

            else if ("com.brilenor.lawasklasikoffline.dangdut.broadcast.ERROR".equals(action)) {
                // The error message replaces the title until the next title update.
                errMsg = intent.getStringExtra("com.brilenor.lawasklasikoffline.dangdut.extra.ERROR_MESSAGE");
                if (errMsg != null) {
                    setTrackTitle(errMsg);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both results arrive, and nothing is done for either.
            String action = intent.getAction();
            // Nothing is done for either result
            if ("com.brilenor.lawasklasikoffline.dangdut.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.brilenor.lawasklasikoffline.dangdut.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other type throws, and
     * callers pass only the three types handled.
     */
    private String getSoundTypeName(int type) {
        int resId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }

            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }

            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return getString(resId);
    }

    /**
     * Checks run in order: storage mounted, playlist present, valid index, not a live stream, and
     * phone service for the ringtone type. The first failure shows a toast and stops; if all pass,
     * SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void setRingtone(int itemIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            // Get the audio item to use for the ringtone
            if (currentPlaylist != null) {
                AudioItem item = null;
                if (currentPlaylist.isValidIndex(itemIndex)) {
                    item = currentPlaylist.getItem(itemIndex);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Can't set a stream, so put up a message
                        Toast.makeText(this,
                            getString(
                                R.string.unable_to_set_live_stream,
                                getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasPhoneService() &&
                            ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // Ringtones can't be set on devices without phone service.
                        Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent i = new Intent(this, SetRingtoneService.class);
                    i.putExtra(
                        "com.brilenor.lawasklasikoffline.dangdut.SetRingtoneService.AUDIO_ITEM", item);
                    i.putExtra(
                        "com.brilenor.lawasklasikoffline.dangdut.SetRingtoneService.AUDIO_FOLDER",
                        currentPlaylist.folder);
                    i.putExtra(
                        "com.brilenor.lawasklasikoffline.dangdut.SetRingtoneService.RINGTONE_TYPE",
                        ringtoneType);
                    startService(i);
                }
                else {
                    Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                getSoundTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Its onReceive is empty.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * @return true if the audio service is using this activity's playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        // Every path that depends on isSameAs between this list and the service's list goes
        // through this check.
        return (audioService != null &&
                    currentPlaylist != null &&
                    currentPlaylist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * @return true if the app may write system settings, false otherwise.
     */
    private boolean canWriteSettings() {
        // Below Android M there is no separate write-settings grant, so true is returned.
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Returns true if the current device has phone service and the type is
     * not TelephonyManager.PHONE_TYPE_NONE.
     *
     * @return true if the current device has phone service, false otherwise.
     */
    private boolean hasPhoneService() {
        // A missing TelephonyManager counts as having phone service; only an explicit
        // PHONE_TYPE_NONE counts as none.
        TelephonyManager telManager =
            (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        boolean hasPhoneService =
            (telManager == null ||
                telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return hasPhoneService;
    }

    /**
     * True only when the external storage state is MEDIA_MOUNTED; a read-only mount returns false.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Needs a bound cache service and a non-empty file name, and checks that the file exists at
     * the path the service gives.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
            && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Asks the playlist manager to load the saved playlist.
     *
     * @param maxSaveAge The maximum age (in milliseconds) of a saved playlist
     *      that may be used.
     */
    private void startPlaylistLoad(long maxSaveAge) {
        // The manager's reply comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
        Intent load =
            new Intent(
                "com.brilenor.lawasklasikoffline.dangdut.Audio616645.PlaylistManager.action.LOAD",
                null, this, Audio616645_PlaylistManager.class);

        load.putExtra(
            "com.brilenor.lawasklasikoffline.dangdut.PlaylistManager.extra.FILENAME",
            "Audio616645_playlist.json");
        load.putExtra(
            "com.brilenor.lawasklasikoffline.dangdut.PlaylistManager.extra.MAX_AGE_MILLISECS", maxSaveAge);

        startService(load);
    }

    /**
     * A null uri is never new, and neither is one equal to the last failed uri.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Copies the track and stream details into the track info fields.
     */
    private void fillTrackInfo(AudioItem item, DownloadResult result) {
        String text;
        // A real result adds the current song below the title after a blank line; for example
        // title "Radio" and song "Live" give "Radio", an empty line, "Live". The stream text then
        // lists online status, listeners, peak, maximum and bitrate, one per line.
        if (result != null && result != DownloadResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = result.getSongTitle().length() > 0
                ? item.title + lineSeparator + lineSeparator + result.getSongTitle() : item.title;
            text = new StringBuilder()
                .append(getString(result.online != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(lineSeparator)
                .append(getString(R.string.metadata_current_listeners,
                    result.currentListeners, result.uniqueListeners)).append(lineSeparator)
                .append(getString(R.string.metadata_peak_listeners,
                    result.peakListeners)).append(lineSeparator)
                .append(getString(R.string.metadata_max_listeners,
                    result.maxListeners)).append(lineSeparator)
                .append(getString(R.string.metadata_bitrate,
                    result.bitrate)).toString();
        }
        else {
            // An empty result keeps only the title and leaves the stream section blank, so
            // onPrepareDialog hides that section.
            trackInfoTitle = item.title;
            text = "";
        }
        trackInfoShoutcast = text;
        // Artist, album and year are always emptied, so their sections are hidden for any
        // looked-up track.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the pending task and item at once, then posts the dialog work to the handler: remove
     * the progress dialog, fill the fields, reset the scroll and show the info dialog.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTINGTRACKINFO);
                    fillTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACKINFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Stores the pending action, then asks the user. OK opens the system write-settings screen for
     * this package with request code 50, and cancel or dismiss clears the pending pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemId) {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;

        String message =
            getString(R.string.write_settings_permission_request);
        showPermissionDialog(
            message,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case Dialog.BUTTON_POSITIVE: {
                            Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse(
                                "package:com.brilenor.lawasklasikoffline.dangdut"));
                            startActivityForResult(intent, 50);

                            break;
                        }

                        case Dialog.BUTTON_NEGATIVE:
                        default: {
                            pendingRequestCode = -1;
                            pendingItemId = -1;
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingItemId = -1;
                }
            });
    }

    /**
     * Stores the pending action. If access is already granted it runs at once and clears the pair.
     * Otherwise it shows a rationale dialog whose OK requests the permission with
     * pendingRequestCode, or requests it directly with requestCode.
     */
    private void requestStoragePermission(int requestCode, int itemId) {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;

        // Both paths end in onRequestPermissionsResult, which maps the request code to the sound
        // type.
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(
                    R.string.file_save_permission_request);
                showPermissionDialog(
                    message,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case Dialog.BUTTON_POSITIVE: {
                                    ActivityCompat.requestPermissions(
                                        Audio616645.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);

                                    break;
                                }

                                case Dialog.BUTTON_NEGATIVE:
                                default: {
                                    pendingRequestCode = -1;
                                    pendingItemId = -1;
                                    break;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingItemId = -1;
                        }
                    });
            }
            else {
                // Ask for the write external storage permission
                ActivityCompat.requestPermissions(
                    Audio616645.this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        }
        else {
            // We already have permission
            switch (requestCode) {
                case 1: {
                    setRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2: {
                    setRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3: {
                    setRingtone(itemId, RingtoneManager.TYPE_ALARM);
                    break;
                }

                default: {
                    break;
                }
            }
            // Cleared only on the granted path; the request paths keep the pair for
            // onRequestPermissionsResult.
            pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }

    /**
     * One listener serves both buttons, and the clicked button's which value tells OK from Cancel.
     */
    private void showPermissionDialog(
            String msg,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder =
            new AlertDialog.Builder(this);
        builder.setMessage(msg).
            setPositiveButton(android.R.string.ok, listener).
            setNegativeButton(android.R.string.cancel, listener).
            setOnCancelListener(cancelListener).
            create().show();
    }

    /**
     * Ignores empty text; reusing the same Toast makes a new text replace the one showing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * A title color of -1 means the swatch has none, and the bar keeps its background. The
     * subtitle color is passed on, where -1 again selects the theme fallback.
     */
    @Override
    protected void onToolbarSwatchReady(int titleColor, int subtitleColor) {
        if (titleColor != -1) {
            toolbarColor = titleColor;
            LinearLayout musicControls =
                (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(subtitleColor);
    }

    /**
     * The active color is the given one, or the toolbar theme's color for -1; the secondary color
     * is the active color tinted by that theme. The indicator tints set here are overwritten when
     * updateModeIndicators runs.
     */
    private void applyThemeColors(int primaryActiveColor) {
        if (primaryActiveColor == -1) {
            int toolbarThemeId =
                ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                // Fall back to the toolbar theme's color if there is no swatch.
                activeColor =
                    ThemeUtils.colorOf(ThemeUtils.themeFor(this, toolbarThemeId));
            }
        }
        else {
            activeColor = primaryActiveColor;
        }

        secondaryColor = activeColor;
        int toolbarThemeId =
            ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            secondaryColor =
                ThemeUtils.tint(
                    ThemeUtils.themeFor(this, toolbarThemeId),
                    activeColor);
        }

        // bottom bar buttons and text
        ImageView binderLeft =
            (ImageView)findViewById(R.id.play);
        if (binderLeft != null) {
            binderLeft.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView binderRight =
            (ImageView)findViewById(R.id.pause);
        if (binderRight != null) {
            binderRight.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView =
            (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        // bottom bar indicators (repeat, shuffle, time elapsed)
        textView =
            (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        binderLeft = (ImageView)findViewById(R.id.prev);
        if (binderLeft != null) {
            binderLeft.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        binderRight = (ImageView)findViewById(R.id.next);
        if (binderRight != null) {
            binderRight.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        binderLeft =
            (ImageView)findViewById(R.id.indicator_shuffle);
        if (binderLeft != null) {
            binderLeft.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        binderRight = (ImageView)findViewById(R.id.indicator_repeat);
        if (binderRight != null) {
            binderRight.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

}
