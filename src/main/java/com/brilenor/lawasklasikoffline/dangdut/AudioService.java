package com.brilenor.lawasklasikoffline.dangdut;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the playlist it holds with a MediaPlayer: an asset from the app, a copy from the audio
 * cache when there is one, or else the URL itself (streaming). The screens bind it, hand it their
 * playlist, send it the start actions below and follow it through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum PlaybackState {
		Preparing, Playing, Paused, Stopped
	}

	private static final String PREFIX = "com.brilenor.lawasklasikoffline.dangdut.";
	static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	static final String ACTION_PREV = PREFIX + "audio.action.PREV";
	static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
	static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	/** The cache file whose downloaded copies are played instead of their URLs. */
	static final String CACHE_FILENAME = "audio_cache.dat";

	/** The running service, for the playlist managers' hooks. */
	private static AudioService instance;

	/** The track a PLAY without TRACK_INDEX starts. */
	int playlistIndex;
	private Playlist playlist;
	private AudioItem currentItem;
	private MediaPlayer player;
	private boolean prepared;
	private boolean streaming;
	private PlaybackState state = PlaybackState.Stopped;
	/** A PLAY that waits for its playlist to load starts once it arrives while this is set. */
	private boolean autoPlay;
	private String pendingPlaylistId;
	private int pendingIndex;
	private LocalBroadcastManager broadcastManager;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		broadcastManager = LocalBroadcastManager.getInstance(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
					new NotificationChannel("audio_playback", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
		}
	}

	@Override
	public void onDestroy() {
		release();
		if (instance == this)
			instance = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlistIndex);
			String playlistId = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
			PendingIntent loadIntent = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
			if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
				// Not the playlist held: it is loaded first, and the hooks play it when it arrives.
				pendingPlaylistId = playlistId;
				pendingIndex = index;
				autoPlay = true;
				try {
					loadIntent.send();
				} catch (PendingIntent.CanceledException e) {
					autoPlay = false;
				}
			} else {
				play(index);
			}
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_PREV.equals(action)) {
			if (playlist != null) {
				playlist.previous();
				start(playlist.getCurrentIndex());
			}
		} else if (ACTION_NEXT.equals(action)) {
			if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL))
				start(playlist.getCurrentIndex());
		}
		return START_NOT_STICKY;
	}

	public static void onPlaylistLoaded(Playlist playlist) {
		takePlaylist(playlist);
	}

	public static void onPlaylistExpanded(Playlist playlist) {
		takePlaylist(playlist);
	}

	/**
	 * The running service takes a new version of the playlist it holds, or the playlist a PLAY
	 * waits for, on the main thread.
	 */
	private static void takePlaylist(final Playlist newPlaylist) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AudioService service = instance;
				if (service == null || newPlaylist == null)
					return;
				boolean awaited = service.autoPlay && newPlaylist.id != null && newPlaylist.id.equals(service.pendingPlaylistId);
				if (awaited || service.playlist == null || service.playlist.isSameAs(newPlaylist)) {
					int index = service.currentItem != null ? newPlaylist.indexOf(service.currentItem) : -1;
					if (index != -1)
						newPlaylist.setCurrentIndex(index);
					newPlaylist.playbackState = service.state;
					service.playlist = newPlaylist;
				}
				if (awaited) {
					service.autoPlay = false;
					service.start(service.pendingIndex);
				}
			}
		});
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		if (playlist != null)
			playlist.playbackState = state;
	}

	/** With autoplay off, a PLAY still waiting for its playlist to load is dropped. */
	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPrevAction() {
		return ACTION_PREV;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public PlaybackState getPlaybackState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/** True when the current track comes from the network, not from the app or the cache. */
	public boolean isStreaming() {
		return currentItem != null && streaming;
	}

	/** True when a track is prepared in the player. */
	public boolean hasTrack() {
		return player != null && prepared;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public String getNowPlayingText() {
		return currentItem != null && state != PlaybackState.Stopped ? currentItem.title : getString(R.string.no_track);
	}

	/** The position in milliseconds, or -1 without a prepared track. */
	public int getCurrentPosition() {
		return hasTrack() ? player.getCurrentPosition() : -1;
	}

	/** The duration in milliseconds, or -1 when unknown. */
	public int getDuration() {
		return hasTrack() ? player.getDuration() : -1;
	}

	public void seekTo(int position) {
		if (hasTrack()) {
			player.seekTo(position);
			broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", position));
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null)
			playlist.repeatMode = repeatMode;
	}

	/**
	 * PLAY: resumes the current track when paused on it and leaves it playing when it plays, else
	 * starts track index. Another playlist's entry for the same file is another track.
	 */
	private void play(int index) {
		if (playlist == null)
			return;
		if (index == -1 || (index == playlist.getCurrentIndex() && currentItem != null && currentItem.equals(playlist.getItem(index)))) {
			if (state == PlaybackState.Paused) {
				player.start();
				setState(PlaybackState.Playing);
				return;
			}
			if (state != PlaybackState.Stopped)
				return;
			if (index == -1)
				index = Math.max(playlist.getCurrentIndex(), 0);
		}
		start(index);
	}

	/** Starts track index of the playlist from its beginning. */
	private void start(int index) {
		AudioItem item = playlist.getItem(index);
		if (item == null)
			return;
		playlist.setCurrentIndex(index);
		release();
		currentItem = item;
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		setState(PlaybackState.Preparing);
		broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
		broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", item.title));
		try {
			setDataSource(item);
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			fail(e.getMessage() != null ? e.getMessage() : e.toString());
		}
	}

	/** The asset path of a track under the playlist's folder. */
	static String assetPath(String folder, AudioItem item) {
		return folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
	}

	/** The file of the track's downloaded copy in the audio cache, or null. */
	static String cachedCopy(AudioItem item) {
		AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILENAME);
		return cache != null && cache.isCached(item.uri) && new File(cache.getFilePath(item.uri)).exists() ? cache.getFilePath(item.uri) : null;
	}

	private void setDataSource(AudioItem item) throws IOException {
		streaming = false;
		if (item.isAsset()) {
			String folder = playlist.folder;
			try (AssetFileDescriptor afd = getAssets().openFd(assetPath(folder, item))) {
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			}
			return;
		}
		String cachedCopy = cachedCopy(item);
		if (cachedCopy != null) {
			player.setDataSource(cachedCopy);
		} else {
			streaming = true;
			player.setDataSource(item.uri);
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		mp.start();
		setState(PlaybackState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED))
			start(playlist.getCurrentIndex());
		else
			stop();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail("Playback error " + what + " (" + extra + ")");
		return true;
	}

	private void fail(String message) {
		stop();
		broadcast(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
	}

	private void pause() {
		if (state == PlaybackState.Playing) {
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	private void stop() {
		release();
		setState(PlaybackState.Stopped);
		broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
	}

	private void release() {
		if (player != null) {
			player.release();
			player = null;
		}
		prepared = false;
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null)
			playlist.playbackState = newState;
		if (newState == PlaybackState.Stopped) {
			stopForeground(true);
		} else {
			startForeground(R.id.audio_playback_notification, buildNotification());
		}
		broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED").putExtra(PREFIX + "extra.STATE", newState.name())
				.putExtra(PREFIX + "extra.PLAYER_TYPE", 0));
	}

	/** Shows the track; a tap reopens the screen that owns the playlist. */
	private Notification buildNotification() {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "audio_playback")
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(currentItem != null ? currentItem.title : getString(R.string.no_track))
				.setOngoing(state != PlaybackState.Paused);
		if (playlist != null && playlist.ownerClassName != null) {
			Intent intent = new Intent().setClassName(this, playlist.ownerClassName).putExtra("fromNotification", true)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			builder.setContentIntent(PendingIntent.getActivity(this, 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		}
		return builder.build();
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}
}
