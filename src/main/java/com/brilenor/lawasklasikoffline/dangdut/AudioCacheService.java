/*
 * Keeps an in-memory AudioCacheMap of audio items keyed by source URI and hands downloads, saves
 * and loads to other services (FileDownloader, AudioCacheSaver, AudioCacheLoader,
 * AudioCacheUpdater) through intents. It learns their outcomes through local broadcasts handled by
 * four inner receivers, which onCreate registers and onDestroy unregisters. Every item state
 * change goes through cacheStatusListener, which stamps lastChangeTime and rebroadcasts it. Saves
 * compare lastChangeTime with lastSaveTime. Downloads are counted in activeDownloads and tracked
 * by URI in pendingDownloads; when the count falls to zero, unsaved changes are saved and the
 * foreground notification is removed. Maps for several named cache files live in the static
 * cacheMaps so switching files can reuse them.
 */
package com.brilenor.lawasklasikoffline.dangdut;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Item queries and updates are forwarded to the current map, and each of them returns an empty
 * default or does nothing once onDestroy has set the map to null.
 */
public class AudioCacheService extends Service implements AudioCache {
	// Cache maps keyed by cache filename.
	private static Map<String, AudioCacheMap> cacheMaps;
	
	/**
	 * Obtained in onCreate. Every receiver registration and every outgoing broadcast in this class
	 * goes through it, so the messages stay inside the app process.
	 */
	LocalBroadcastManager broadcastManager;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Raised by one in startForegroundNotification for each download this service starts. It is
	 * lowered on each finished, cancelled or failed outcome that belongs to the current cache or
	 * is still pending. It is clamped at zero, and reaching zero triggers saveIfChanged and
	 * stopForeground.
	 */
	private int activeDownloads;
	
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	
	/**
	 * The size passed to each AudioCacheMap this service creates, in onCreate and in
	 * switchCurrentCache.
	 */
	static int getDefaultCacheSize() {
		return 1024;
	}
	
	/**
	 * The map that every AudioCache method works on. It is replaced by switchCurrentCache and by a
	 * merge in the loader receiver, and it is null after onDestroy.
	 */
	private AudioCacheMap cache;
	
	/**
	 * Name of the cache file the current map belongs to, or empty until switchCache chooses one.
	 * It is stamped onto download and cancel intents so the receivers can tell whether an outcome
	 * belongs to this cache.
	 */
	private String currentFilename = "";
	/**
	 * Name of the save in progress, or empty. startSaving refuses to start a second save with the
	 * same name, and the saver receiver ignores broadcasts for any other name.
	 */
	private String savingFilename;
	/**
	 * A load to start once the running save ends. Each saver outcome starts it and clears it, and
	 * startLoading clears it when it starts that same name.
	 */
	private String pendingLoadFilename = "";
	/**
	 * Name of the load in progress. It stops startLoading from requesting the same file twice, and
	 * the loader's CANCELLED, FILE_NOT_FOUND and ERROR broadcasts are acted on only for this name.
	 */
	private String loadingFilename;
	/**
	 * hasUnsavedChanges compares these two. Both start at zero, so nothing counts as unsaved until
	 * the first status change. lastSaveTime is set when the SAVED broadcast arrives, not when the
	 * save starts.
	 */
	private long lastChangeTime, lastSaveTime;
	
	/**
	 * URIs of downloads whose outcome should still lower activeDownloads. It is set back to null
	 * whenever it empties, so null means none; isPending accepts that.
	 */
	private Set<String> pendingDownloads;
	
	/**
	 * When non-null, cacheStatusListener passes each change on to it after broadcasting.
	 */
	private AudioCache.StatusListener statusListener;
	
	@Override
	public IBinder onBind(Intent intent) {
		// A new ServiceBinder is wrapped around this instance so that bound clients call the
		// AudioCache methods directly rather than sending start intents.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		ConnectivityUtil.init(this);
		// Set on the static AudioCacheMap field before the first map is created below, under the
		// app's private files directory.
		AudioCacheMap.cacheDirectory = new File(getFilesDir(), "audio_cache").getPath();
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Notification channels exist only from Android O. The id "audio_cache" must match the one
		// used in getNotificationBuilder, or the download notification has no channel. The channel
		// is low importance, hidden on the lock screen, and has no badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		
		// A newly created instance has no map yet, so one is built here. The EMPTY sentinel is
		// treated the same as no map.
		if (cache == null || cache == AudioCacheMap.EMPTY)
			cache = new AudioCacheMap(getDefaultCacheSize(), evictionListener);
		// Without this listener, item changes would not stamp lastChangeTime, and saveIfChanged
		// would never save them.
		cache.statusListener = cacheStatusListener;
		
		if (downloaderReceiver == null) {
			// These five FileDownloader outcomes drive item states and the activeDownloads count.
			IntentFilter filter = new IntentFilter("com.brilenor.lawasklasikoffline.dangdut.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.brilenor.lawasklasikoffline.dangdut.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.brilenor.lawasklasikoffline.dangdut.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.brilenor.lawasklasikoffline.dangdut.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.brilenor.lawasklasikoffline.dangdut.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			downloaderReceiver = new FileDownloaderReceiver();
			
			if (downloaderReceiver != null)
				broadcastManager.registerReceiver(downloaderReceiver, filter);
		}
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.brilenor.lawasklasikoffline.dangdut.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.brilenor.lawasklasikoffline.dangdut.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.brilenor.lawasklasikoffline.dangdut.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			saverReceiver = new AudioCacheSaverReceiver();
			
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, filter);
				// Empty means no save is in progress, so the first startSaving call is not
				// blocked.
				savingFilename = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.brilenor.lawasklasikoffline.dangdut.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.brilenor.lawasklasikoffline.dangdut.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.brilenor.lawasklasikoffline.dangdut.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.brilenor.lawasklasikoffline.dangdut.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			loaderReceiver = new AudioCacheLoaderReceiver();
			
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, filter);
				// Empty means no load is in progress, so the first startLoading call is not
				// blocked.
				loadingFilename = "";
			}
		}
		if (updaterReceiver == null) {
			// AudioCacheUpdater reports here once it has recorded a download into a cache file
			// other than the current one.
			IntentFilter filter = new IntentFilter("com.brilenor.lawasklasikoffline.dangdut.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.brilenor.lawasklasikoffline.dangdut.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.brilenor.lawasklasikoffline.dangdut.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			updaterReceiver = new AudioCacheUpdaterReceiver();
			
			if (updaterReceiver != null)
				broadcastManager.registerReceiver(updaterReceiver, filter);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (action.equals("com.brilenor.lawasklasikoffline.dangdut.AudioCache.action.START")) {
			// Starting the service is all this action does.
		}
		else if (action.equals("com.brilenor.lawasklasikoffline.dangdut.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.brilenor.lawasklasikoffline.dangdut.extra.FILENAME");
			// With no FILENAME extra, the current file name is used. If both are empty,
			// startSaving ignores the request.
			if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
				filename = currentFilename;
			
			// With ONLY_IF_CHANGED set, the save is skipped when no status change has happened
			// since the last completed save.
			if (!intent.getBooleanExtra("com.brilenor.lawasklasikoffline.dangdut.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges())
				saveCache(filename);
		}
		else if (action.equals("com.brilenor.lawasklasikoffline.dangdut.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.brilenor.lawasklasikoffline.dangdut.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
				filename = currentFilename;
			
			// startLoading ignores an empty name and a name whose load is already running.
			startLoading(filename);
		}
		else if (action.equals("com.brilenor.lawasklasikoffline.dangdut.AudioCache.action.SET_ITEM")) {
			// Not handled.
		}
		else if (action.equals("com.brilenor.lawasklasikoffline.dangdut.AudioCache.action.DOWNLOAD")) {
			String fromUri = intent.getStringExtra("com.brilenor.lawasklasikoffline.dangdut.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.brilenor.lawasklasikoffline.dangdut.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.brilenor.lawasklasikoffline.dangdut.extra.AUTOPLAY", false);
			// This PendingIntent is fired once the download finishes, but only when AUTOPLAY is
			// true.
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.brilenor.lawasklasikoffline.dangdut.extra.AUTOPLAY_INTENT");
			downloadAudio(fromUri, overwrite, autoplay, autoplayIntent);
		}
		else if (action.equals("com.brilenor.lawasklasikoffline.dangdut.AudioCache.action.DELETE")) {
			String fromUri = intent.getStringExtra("com.brilenor.lawasklasikoffline.dangdut.extra.FROM_URI");
			deleteCachedFile(fromUri);
		}
        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // new start intents are pending.
        return START_NOT_STICKY;
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind when clients bind again after all of them
		// have unbound.
		return true;
	}
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}
	@Override
	public void onDestroy() {
		// The receivers are unregistered first, so no late outcome broadcast runs against an
		// instance that is being torn down.
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		
		// Unsaved changes are handed to AudioCacheSaver before the map reference is dropped below.
		// startSaving also stores the map in cacheMaps so the saver can still reach it.
		saveIfChanged();
		// startSaving and switchCache leave maps in the static cacheMaps, where they outlive the
		// service. The listeners are cleared so they no longer call back into this destroyed
		// instance.
		if (cacheMaps != null) {
			for (AudioCacheMap map : cacheMaps.values()) {
				map.statusListener = null;
				map.evictionListener = null;
			}
		}
		if (cache != null) {
			cache.statusListener = null;
			cache.evictionListener = null;
		}
		// From here on every AudioCache method returns its empty default.
		cache = null;
		super.onDestroy();
	}
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
	
	@Override
	public void setItemIndex(String fromUri, int index) {
		if (cache != null)
			cache.setItemIndex(fromUri, index);
	}
	@Override
	public void setItemStateAt(String fromUri, int index, CacheItem.CacheState state) {
		if (cache != null)
			cache.setItemStateAt(fromUri, index, state);
	}
	@Override
	public void setItemState(String fromUri, CacheItem.CacheState state) {
		if (cache != null)
			cache.setItemState(fromUri, state);
	}
	
	@Override
	public void setItemFlag(String fromUri, boolean flag) {
		if (cache != null)
			cache.setItemFlag(fromUri, flag);
	}
	
	@Override
	public boolean downloadAudio(String fromUri, boolean overwrite, boolean autoplay, PendingIntent callback) {
		if (isPending(fromUri))
			return true;
		
		if (cache != null && fromUri != null && fromUri.length() > 0) {
			// When overwrite is false and the file still exists, nothing is downloaded. The item
			// is reset to READY and clients get ALREADY_IN_CACHE instead of DOWNLOADED.
			if (!overwrite && cache.isCached(fromUri)) {
				String filePath = cache.getFilePath(fromUri);
				File file = new File(filePath);
				if (file.exists()) {
					cache.setItemState(fromUri, CacheItem.CacheState.READY);
					broadcastAlreadyCached(fromUri, filePath);
					return true;
				}
			}
			if (ConnectivityUtil.isOnline()) {
				// The notification is shown and activeDownloads raised only for a download that
				// starts; its outcome lowers the count again.
				startForegroundNotification(getNotificationBuilder().setContentText("").build());
				// The item stays QUEUED until the downloader's DOWNLOADING broadcast moves it on.
				cache.setItemState(fromUri, CacheItem.CacheState.QUEUED);
				// The directory is created so the downloader has somewhere to write TO_PATH.
				new File(cache.getCacheDirectory()).mkdirs();
				String tempPath = cache.getTempPath(fromUri);
				cache.setTempPath(fromUri, tempPath);
				
				Intent intent = new Intent(this, FileDownloader.class);
				
				intent.putExtra("com.brilenor.lawasklasikoffline.dangdut.extra.FROM_URI", fromUri);
				intent.putExtra("com.brilenor.lawasklasikoffline.dangdut.extra.TO_PATH", cache.getFilePath(fromUri));
				intent.putExtra("com.brilenor.lawasklasikoffline.dangdut.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.brilenor.lawasklasikoffline.dangdut.extra.AUTOPLAY", autoplay);
				// The outcome broadcasts carry this name back. If the cache is switched before the
				// download ends, the receiver sees a different name and hands the result to
				// AudioCacheUpdater for the old file.
				intent.putExtra("com.brilenor.lawasklasikoffline.dangdut.extra.AUDIO_CACHE_FILENAME", currentFilename);
				intent.putExtra("com.brilenor.lawasklasikoffline.dangdut.extra.TIMESTAMP", System.currentTimeMillis());
				if (callback != null)
					intent.putExtra("com.brilenor.lawasklasikoffline.dangdut.extra.AUTOPLAY_INTENT", callback);
				
				intent.putExtra("com.brilenor.lawasklasikoffline.dangdut.extra.OVERWRITE", false);
				
				ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
				unacceptableMimeTypes.add("text/html");
				intent.putStringArrayListExtra("com.brilenor.lawasklasikoffline.dangdut.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
				startService(intent);
				// Recorded only after the start request is sent. While the URI stays here,
				// isPending makes a second request return true at once, and its outcome still
				// lowers activeDownloads after a cache switch.
				addPendingDownload(fromUri);
				return true;
			}
		}
		
		return false;
	}
	
	@Override
	public String getCacheDirectory() {
		if (cache != null)
			return cache.getCacheDirectory();
		
		// Returns an empty path when there is no current map.
		return "";
	}
	
	/**
	 * Turns FileDownloader outcomes into item states, client broadcasts, autoplay callbacks and
	 * updates to the activeDownloads count.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			String audioCacheFilename = intent.getStringExtra("com.brilenor.lawasklasikoffline.dangdut.extra.AUDIO_CACHE_FILENAME");
			// True only when the outcome names the current cache file. For example, if a download
			// starts under "a" and the cache then switches to "b", the DOWNLOADED broadcast still
			// says "a". The item is then updated only if the current map also holds the URI, and
			// AudioCacheUpdater is asked to record it in "a".
			boolean isCurrentCache = audioCacheFilename != null && audioCacheFilename.equals(currentFilename);
			
			if ("com.brilenor.lawasklasikoffline.dangdut.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.brilenor.lawasklasikoffline.dangdut.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || cache.hasItem(fromUri))) {
					String filePath = intent.getStringExtra("com.brilenor.lawasklasikoffline.dangdut.extra.TO_PATH");
					
					cache.setItemState(fromUri, CacheItem.CacheState.DOWNLOADING);
					// Marks the URI pending so its eventual outcome lowers activeDownloads even if
					// the cache has been switched by then.
					addPendingDownload(fromUri);
					broadcastDownloading(fromUri, filePath);
				}
			}
			
			if ("com.brilenor.lawasklasikoffline.dangdut.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.brilenor.lawasklasikoffline.dangdut.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrentCache || cache.hasItem(fromUri)) {
						String filePath = intent.getStringExtra("com.brilenor.lawasklasikoffline.dangdut.extra.TO_PATH");
						
						// This flag is set here and cleared in deleteCachedFile once the file is
						// gone.
						cache.setItemFlag(fromUri, true);
						cache.setItemState(fromUri, CacheItem.CacheState.DOWNLOADED);
						
						// A PendingIntent that has already been cancelled is ignored, so autoplay
						// simply does not happen.
						if (intent.getBooleanExtra("com.brilenor.lawasklasikoffline.dangdut.extra.AUTOPLAY", false)) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.brilenor.lawasklasikoffline.dangdut.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								}
								catch (PendingIntent.CanceledException e) {}
							}
						}
						
						// This must be computed before the URI is removed from pendingDownloads
						// below, because isPending would return false afterwards.
						boolean decrementActiveDownloads = isCurrentCache || isPending(fromUri);
						
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						broadcastDownloaded(fromUri, filePath);
						
						// When the last active download ends, unsaved changes are saved and
						// stopForeground(true) removes the download notification.
						if (decrementActiveDownloads) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					if (!isCurrentCache) {
						// The file belongs to another cache file; let the updater record it there.
						String filePath = intent.getStringExtra("com.brilenor.lawasklasikoffline.dangdut.extra.TO_PATH");
						// AudioCacheUpdater is started only when the cache name, the URI and the
						// target path are all non-empty.
						if (audioCacheFilename != null && audioCacheFilename.length() > 0 && fromUri != null && fromUri.length() > 0 && filePath != null && filePath.length() > 0) {
							final Intent updaterIntent = new Intent("com.brilenor.lawasklasikoffline.dangdut.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							
							// The downloader's extras are copied first, including AUTOPLAY and
							// AUTOPLAY_INTENT, and then the explicit cache name, KEY and PATH
							// extras are added.
							if (intent != null)
								updaterIntent.putExtras(intent.getExtras());
							updaterIntent.putExtra("com.brilenor.lawasklasikoffline.dangdut.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
							updaterIntent.putExtra("com.brilenor.lawasklasikoffline.dangdut.extra.KEY", fromUri);
							updaterIntent.putExtra("com.brilenor.lawasklasikoffline.dangdut.extra.PATH", filePath);
							
							// startForegroundService is used so the start is allowed from the
							// background on Android O and later. The started service must then
							// call startForeground promptly.
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
			}
			else if ("com.brilenor.lawasklasikoffline.dangdut.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.brilenor.lawasklasikoffline.dangdut.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || cache.hasItem(fromUri))) {
					long progressBytes = intent.getLongExtra("com.brilenor.lawasklasikoffline.dangdut.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.brilenor.lawasklasikoffline.dangdut.extra.TOTAL_BYTES", 0);
					String filePath = intent.getStringExtra("com.brilenor.lawasklasikoffline.dangdut.extra.TO_PATH");
					
					String filename = "";
					if (filePath != null) {
						filename = filePath;
						// For example, "/data/audio/song.mp3" gives "song.mp3". A backslash is
						// tried when there is no forward slash, and a path with neither is shown
						// whole.
						int idx = filePath.lastIndexOf('/');
						if (idx < 0)
							idx = filePath.lastIndexOf('\\');
						if (idx >= 0) {
							filename = filePath.substring(idx + 1);
						}
					}
					
					// The builder is shared, so this updates the same notification id that
					// startForeground used, and it changes in place rather than stacking.
					Notification notification = getNotificationBuilder().setContentText(filename).setProgress((int) totalBytes, (int) progressBytes, false).build();
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			else if ("com.brilenor.lawasklasikoffline.dangdut.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.brilenor.lawasklasikoffline.dangdut.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || cache.hasItem(fromUri))) {
					cache.setItemState(fromUri, CacheItem.CacheState.CANCELLED);
					
					// Like DOWNLOADED, only outcomes that belong to the current cache or are still
					// pending lower the count.
					if (isCurrentCache || isPending(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if ("com.brilenor.lawasklasikoffline.dangdut.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.brilenor.lawasklasikoffline.dangdut.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || cache.hasItem(fromUri))) {
					cache.setItemState(fromUri, CacheItem.CacheState.ERROR);
					
					String message = intent.getStringExtra("com.brilenor.lawasklasikoffline.dangdut.extra.ERROR_MESSAGE");
					// A message from the downloader is passed on with the URI in FILE. Without
					// one, a generic ERROR is sent with no message and an empty FILE.
					if (message != null && message.length() > 0) {
						Intent errorIntent = new Intent();
						errorIntent.setAction("com.brilenor.lawasklasikoffline.dangdut.AudioCache.broadcast.ERROR");
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra("com.brilenor.lawasklasikoffline.dangdut.extra.ERROR_MESSAGE", message);
						errorIntent.putExtra("com.brilenor.lawasklasikoffline.dangdut.extra.FILE", fromUri);
						
						broadcastManager.sendBroadcast(errorIntent);
					}
					else
						broadcastError();
					
					if (isCurrentCache || isPending(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
	/**
	 * Handles outcomes from AudioCacheUpdater for downloads that finished after their cache file
	 * stopped being current. The KEY extra holds the source URI.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.brilenor.lawasklasikoffline.dangdut.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String fromUri = intent.getStringExtra("com.brilenor.lawasklasikoffline.dangdut.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					String filePath = intent.getStringExtra("com.brilenor.lawasklasikoffline.dangdut.extra.PATH");
					
					if (intent.getBooleanExtra("com.brilenor.lawasklasikoffline.dangdut.extra.AUTOPLAY", false)) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.brilenor.lawasklasikoffline.dangdut.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							}
							catch (PendingIntent.CanceledException e) {}
						}
					}
					
					// The DOWNLOADED broadcast goes out in both branches. Only a still-pending URI
					// also lowers activeDownloads.
					if (isPending(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						broadcastDownloaded(fromUri, filePath);
						
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
					else {
						broadcastDownloaded(fromUri, filePath);
					}
				}
			}
			else if ("com.brilenor.lawasklasikoffline.dangdut.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				// No item state is changed here, because the item belongs to another cache file.
				// Only the pending and active-download bookkeeping is undone.
				String fromUri = intent.getStringExtra("com.brilenor.lawasklasikoffline.dangdut.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					if (isPending(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if ("com.brilenor.lawasklasikoffline.dangdut.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.brilenor.lawasklasikoffline.dangdut.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					if (isPending(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
	
	@Override
	public void switchCache(String filename) {
		if (filename.length() > 0) {
			if (cache != null) {
				if (filename.equals(currentFilename))
					return;
				
				if (currentFilename == null || currentFilename.length() <= 0) {
					switchCurrentCache(filename, true);
					return;
				}
				saveCurrentCache();
			}
			switchCurrentCache(filename, false);
		}
	}
	
	@Override
	public CacheItem getCacheItem(String fromUri) {
		if (cache != null)
			return cache.getCacheItem(fromUri);
		
		return CacheItem.empty();
	}
	
	@Override
	public boolean hasItem(String fromUri) {
		if (cache != null)
			return cache.hasItem(fromUri);
		
		return false;
	}
	@Override
	public boolean isCached(String fromUri) {
		if (cache != null)
			return cache.isCached(fromUri);
		
		return false;
	}
	@Override
	public String getFilePath(String fromUri) {
		if (cache != null)
			return cache.getFilePath(fromUri);
		
		return "";
	}
	@Override
	public String getFileName(String fromUri) {
		if (cache != null)
			return cache.getFileName(fromUri);
		
		return "";
	}
	
	/**
	 * The map is registered under its name so a later switch back finds it in memory, and then it
	 * is saved to that file.
	 */
	private void saveCurrentCache() {
		putCacheMap(currentFilename, cache);
		
		saveCache(currentFilename);
	}
	/**
	 * Saves only when hasUnsavedChanges is true. startSaving ignores an empty currentFilename.
	 */
	private void saveIfChanged() {
		if (hasUnsavedChanges()) {
			long currentTimeMillis = System.currentTimeMillis();
			startSaving(currentFilename, cache);
		}
	}
	
	private boolean hasUnsavedChanges() {
		// For example, a change at 5000 ms and a completed save at 4000 ms means there are unsaved
		// changes. A save completing at 6000 ms clears that.
		return lastChangeTime > lastSaveTime;
	}
	
	/**
	 * The map reports files it evicts. A successful deletion becomes a DELETED broadcast; a
	 * failure becomes an ERROR carrying a message with the path.
	 */
	private AudioCacheMap.EvictionListener evictionListener = new AudioCacheMap.EvictionListener() {
		@Override
		public void onEvicted(String fromUri, String filePath, boolean successful) {
			if (successful)
				broadcastDeleted(fromUri, filePath);
			else
				broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
		}
	};
	
	/**
	 * Attached to every map this service makes current. Each change stamps lastChangeTime, sends a
	 * STATUS_CHANGE broadcast, and then reaches the optional external listener.
	 */
	private AudioCache.StatusListener cacheStatusListener = new AudioCache.StatusListener() {
		@Override
		public void onStatusChanged(String audioFilename, CacheItem.CacheState status) {
			lastChangeTime = System.currentTimeMillis();
			broadcastStatusChange(audioFilename, status);
			
			if (statusListener != null)
				statusListener.onStatusChanged(audioFilename, status);
		}
	};
	
	/**
	 * Built once and reused, so any text or progress set by an earlier call stays on later
	 * notifications unless it is set again. The channel id matches the one created in onCreate.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("").setOnlyAlertOnce(true).setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}
	
	private void startForegroundNotification(Notification notification) {
		// The count is raised once per call. Every started download passes through here exactly
		// once, and the receivers lower the count again when its outcome arrives.
		activeDownloads++;
		
		startForeground(R.id.audio_download_notification, notification);
	}
	
	private void addPendingDownload(String fromUri) {
		// An ArraySet is created lazily, because the receivers set the field back to null whenever
		// the set empties.
		if (pendingDownloads == null)
			pendingDownloads = new ArraySet<>();
		pendingDownloads.add(fromUri);
	}
	
	boolean isPending(String fromUri) {
		return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
	}
	
	@Override
	public boolean requestDownload(String fromUri) {
		return downloadAudio(fromUri, false, false, null);
	}
	
	@Override
	public void cancelDownload(String fromUri) {
		// A cancel is sent only for items that are QUEUED or DOWNLOADING. This method only sends
		// the request; states and counts change when the downloader's CANCELLED broadcast is
		// received.
		if (cache != null && fromUri != null && fromUri.length() > 0) {
			CacheItem.CacheState state = cache.getItemState(fromUri);
			if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
				final Intent intent = new Intent("com.brilenor.lawasklasikoffline.dangdut.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.brilenor.lawasklasikoffline.dangdut.extra.FROM_URI", fromUri);
				intent.putExtra("com.brilenor.lawasklasikoffline.dangdut.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.brilenor.lawasklasikoffline.dangdut.extra.AUDIO_CACHE_FILENAME", currentFilename);
				
				startService(intent);
			}
		}
	}
	
	/**
	 * Works only while online and only for URIs the map lists as cached. It returns true in that
	 * case even when the path is empty or the deletion later fails. An existing file is deleted
	 * asynchronously through FileDeleteTask, and the item is reset only if that succeeds. A file
	 * that is already missing is reset at once, without a DELETED broadcast.
	 */
	public boolean deleteCachedFile(final String fromUri) {
		if (cache != null && fromUri != null && fromUri.length() > 0) {
			if (ConnectivityUtil.isOnline()) {
				if (cache.isCached(fromUri)) {
					final String filePath = cache.getFilePath(fromUri);
					if (filePath != null && filePath.length() > 0) {
						File file = new File(filePath);
						if (file.exists()) {
							new FileDeleteTask(new FileDeleteTask.ResultCallback() {
								@Override
								public void onResult(boolean status) {
									if (status) {
										cache.setItemFlag(fromUri, false);
										cache.setItemState(fromUri, CacheItem.CacheState.READY);
										broadcastDeleted(fromUri, filePath);
									}
									else
										broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
								}
							}).execute(filePath);
						}
						else {
							cache.setItemFlag(fromUri, false);
							cache.setItemState(fromUri, CacheItem.CacheState.READY);
						}
					}
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Sent in place of a download when the file is already on disk.
	 */
	private void broadcastAlreadyCached(String fromUri, String filePath) {
		Intent intent = new Intent();
		intent.setAction("com.brilenor.lawasklasikoffline.dangdut.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.brilenor.lawasklasikoffline.dangdut.extra.FROM_URI", fromUri);
		intent.putExtra("com.brilenor.lawasklasikoffline.dangdut.extra.TO_PATH", filePath);
		
		broadcastManager.sendBroadcast(intent);
	}
	void broadcastDownloading(String fromUri, String filePath) {
		Intent intent = new Intent();
		intent.setAction("com.brilenor.lawasklasikoffline.dangdut.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.brilenor.lawasklasikoffline.dangdut.extra.FROM_URI", fromUri);
		intent.putExtra("com.brilenor.lawasklasikoffline.dangdut.extra.TO_PATH", filePath);
		
		broadcastManager.sendBroadcast(intent);
	}
	void broadcastDownloaded(String fromUri, String filePath) {
		Intent intent = new Intent();
		intent.setAction("com.brilenor.lawasklasikoffline.dangdut.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.brilenor.lawasklasikoffline.dangdut.extra.FROM_URI", fromUri);
		intent.putExtra("com.brilenor.lawasklasikoffline.dangdut.extra.TO_PATH", filePath);
		
		broadcastManager.sendBroadcast(intent);
	}
	/**
	 * The generic error has no ERROR_MESSAGE and an empty FILE extra, unlike broadcastErrorMessage
	 * below.
	 */
	void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.brilenor.lawasklasikoffline.dangdut.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.brilenor.lawasklasikoffline.dangdut.extra.FILE", "");
		
		broadcastManager.sendBroadcast(intent);
	}
	void broadcastErrorMessage(String fromUri, String errorMessage) {
		Intent intent = new Intent();
		intent.setAction("com.brilenor.lawasklasikoffline.dangdut.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.brilenor.lawasklasikoffline.dangdut.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.brilenor.lawasklasikoffline.dangdut.extra.FILE", fromUri);
		
		broadcastManager.sendBroadcast(intent);
	}
	/**
	 * The status travels as the enum constant's name string.
	 */
	void broadcastStatusChange(String fromUri, CacheItem.CacheState status) {
		Intent intent = new Intent();
		intent.setAction("com.brilenor.lawasklasikoffline.dangdut.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.brilenor.lawasklasikoffline.dangdut.extra.STATUS", status.name());
		intent.putExtra("com.brilenor.lawasklasikoffline.dangdut.extra.FILE", fromUri);
		
		broadcastManager.sendBroadcast(intent);
	}
	void broadcastDeleted(String fromUri, String filePath) {
		Intent intent = new Intent();
		intent.setAction("com.brilenor.lawasklasikoffline.dangdut.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.brilenor.lawasklasikoffline.dangdut.extra.FROM_URI", fromUri);
		intent.putExtra("com.brilenor.lawasklasikoffline.dangdut.extra.TO_PATH", filePath);
		
		broadcastManager.sendBroadcast(intent);
	}
	
	////////// Switch cache file //////////
	
	public static AudioCacheMap getCacheMap(String filename) {
		// Returns null for a null or empty name, and before any map has been stored.
		return filename != null && filename.length() > 0 && cacheMaps != null ? cacheMaps.get(filename) : null;
	}
	/**
	 * The concurrent map is created lazily. A null map removes the entry, and empty names are
	 * skipped, because ConcurrentHashMap rejects null keys and values.
	 */
	public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
		if (filename != null && filename.length() > 0) {
			if (cacheMaps == null)
				cacheMaps = new ConcurrentHashMap<>();
			if (cacheMaps != null) {
				if (cacheMap != null)
					cacheMaps.put(filename, cacheMap);
				else
					cacheMaps.remove(filename);
			}
		}
	}
	/**
	 * The flag is kept in the private "AudioCacheService" preferences under "notfound_" plus the
	 * file name, so it survives restarts. mergeAndDelete checks it to skip files that are missing
	 * or already merged.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences pref = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (pref != null) {
				SharedPreferences.Editor edit = pref.edit();
				if (edit != null) {
					edit.putBoolean("notfound_" + filename, true);
					edit.apply();
				}
			}
		}
	}
	private static boolean isMarkedNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences pref = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (pref != null) {
				return pref.getBoolean("notfound_" + filename, false);
			}
		}
		
		return false;
	}
	
	/**
	 * Reuses the map stored under the name if there is one. Otherwise it creates, registers and
	 * loads a new map.
	 */
	private void switchCurrentCache(String filename, boolean forceUpdate) {
		AudioCacheMap newCache = getCacheMap(filename);
		
		// The map is new. It is registered and made current at once, with the in-memory items when
		// forceUpdate is set, and the file's contents arrive later through the loader's LOADED
		// broadcast.
		if (newCache == null) {
			AudioCacheMap previous = cache;
			cache = new AudioCacheMap(getDefaultCacheSize(), evictionListener);
			if (forceUpdate && previous != null)
				cache.mergeFrom(previous);
			cache.statusListener = cacheStatusListener;
			putCacheMap(filename, cache);
			startLoading(filename);
		}
		else {
			// A stored map may have had its listeners cleared by an earlier onDestroy, so they are
			// attached again before it becomes current.
			newCache.evictionListener = evictionListener;
			newCache.statusListener = cacheStatusListener;
			
			if (forceUpdate && cache != null && newCache != cache)
				newCache.mergeFrom(cache);
			
			cache = newCache;
		}
		
		// Set after startLoading has been called. The loader's LOADED handler compares the name
		// against currentFilename, so it must already be current by the time that broadcast is
		// handled.
		currentFilename = filename;
	}
	public void mergeAndDelete(String filename) {
		// Asks the loader to read another cache file in MERGE_AND_DELETE mode. Files marked not
		// found and the current file are skipped. filename must not be null.
		if (filename.length() > 0 && !isMarkedNotFound(this, filename) && !filename.equals(currentFilename)) {
			final Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.brilenor.lawasklasikoffline.dangdut.extra.FILENAME", filename);
			intent.putExtra("com.brilenor.lawasklasikoffline.dangdut.extra.MERGE_AND_DELETE", true);
			startService(intent);
		}
	}
	
	/**
	 * Ends a save: SAVED records lastSaveTime, and each outcome clears savingFilename and starts
	 * any load that was waiting for the save.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.brilenor.lawasklasikoffline.dangdut.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.brilenor.lawasklasikoffline.dangdut.extra.FILENAME");
				// Only the save named in savingFilename is honoured. An outcome for a save that a
				// newer startSaving has replaced is ignored.
				if (filename != null && filename.equals(savingFilename)) {
					lastSaveTime = System.currentTimeMillis();
					broadcastSaved(filename);
					
					savingFilename = "";
					if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
						startLoading(pendingLoadFilename);
						pendingLoadFilename = "";
					}
				}
			}
			else if ("com.brilenor.lawasklasikoffline.dangdut.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.brilenor.lawasklasikoffline.dangdut.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					broadcastCancelled(filename);
					
					savingFilename = "";
					if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
						startLoading(pendingLoadFilename);
						pendingLoadFilename = "";
					}
				}
			}
			else if ("com.brilenor.lawasklasikoffline.dangdut.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.brilenor.lawasklasikoffline.dangdut.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					broadcastError();
					
					savingFilename = "";
					if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
						startLoading(pendingLoadFilename);
						pendingLoadFilename = "";
					}
				}
			}
		}
	}
	/**
	 * Handles loader outcomes for ordinary loads of the current file and for MERGE_AND_DELETE
	 * requests from mergeAndDelete.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.brilenor.lawasklasikoffline.dangdut.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.brilenor.lawasklasikoffline.dangdut.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					if (intent.getBooleanExtra("com.brilenor.lawasklasikoffline.dangdut.extra.MERGE_AND_DELETE", false)) {
						boolean wasMerged = false;
						
						if (filename.length() > 0 && !filename.equals(currentFilename)) {
							// The loaded file's map is looked up in cacheMaps. If none is stored,
							// nothing is merged and no LOADED broadcast is sent.
							AudioCacheMap sourceCache = getCacheMap(filename);
							if (sourceCache != null) {
								sourceCache.evictionListener = evictionListener;
								sourceCache.statusListener = cacheStatusListener;
								
								// The current in-memory items are merged into the loaded map, and
								// it then becomes the current map.
								if (sourceCache != cache && cache != null)
									sourceCache.mergeFrom(cache);
								
								cache = sourceCache;
								// Registered under the current name, so the next save writes the
								// merged items to the current file instead of the source file.
								putCacheMap(currentFilename, cache);
								
								// The merged cache file is no longer needed.
								File file = getFileStreamPath(filename);
								final String path = file.getAbsolutePath();
								if (file.exists()) {
									new FileDeleteTask(new FileDeleteTask.ResultCallback() {
										@Override
										public void onResult(boolean deleted) {
										}
									}).execute(path);
								}
								// The source is marked not found and dropped from cacheMaps, so
								// mergeAndDelete will not request it again.
								markNotFound(AudioCacheService.this, filename);
								if (cacheMaps != null)
									cacheMaps.remove(filename);
								wasMerged = true;
							}
						}
						
						if (wasMerged) {
							// The merge counts as a change, so saveIfChanged will write it out.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					}
					else if (filename.equals(currentFilename)) {
						// Picks up the map stored under the current name and merges the in-memory
						// items into it when it differs from the current map. Stamping
						// lastChangeTime below makes the merged result count as unsaved.
						switchCurrentCache(filename, true);
						
						if (filename.equals(pendingLoadFilename))
							pendingLoadFilename = "";
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFilename = "";
					}
					else if (filename.equals(loadingFilename))
						loadingFilename = "";
				}
			}
			else if ("com.brilenor.lawasklasikoffline.dangdut.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.brilenor.lawasklasikoffline.dangdut.extra.FILENAME");
				if (filename != null && filename.equals(loadingFilename)) {
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			}
			else if ("com.brilenor.lawasklasikoffline.dangdut.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.brilenor.lawasklasikoffline.dangdut.extra.FILENAME");
				// A missing merge source is only marked not found, so mergeAndDelete skips it from
				// then on. It does not count as an error for clients.
				if (intent.getBooleanExtra("com.brilenor.lawasklasikoffline.dangdut.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, filename);
				}
				else if (filename != null && filename.equals(loadingFilename)) {
					broadcastError();
					loadingFilename = "";
				}
			}
			else if ("com.brilenor.lawasklasikoffline.dangdut.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.brilenor.lawasklasikoffline.dangdut.extra.FILENAME");
				// Errors in merge mode are not reported to clients.
				if (!intent.getBooleanExtra("com.brilenor.lawasklasikoffline.dangdut.extra.MERGE_AND_DELETE", false) && filename != null && filename.equals(loadingFilename)) {
					broadcastError();
					loadingFilename = "";
				}
			}
		}
	}
	
	/**
	 * Requires a non-empty name, a map, and no save already running under that name. The map is
	 * stored in cacheMaps under the name before the saver starts. For example, saving "a" and then
	 * "b" makes savingFilename "b", so the SAVED broadcast for "a" is later ignored and does not
	 * update lastSaveTime.
	 */
	private void startSaving(String filename, AudioCacheMap saveCache) {
		if (filename != null && filename.length() > 0 && saveCache != null && !filename.equals(savingFilename)) {
			final Intent intent = new Intent(this, AudioCacheSaver.class);
			
			putCacheMap(filename, saveCache);
			
			intent.putExtra("com.brilenor.lawasklasikoffline.dangdut.extra.FILENAME", filename);
			savingFilename = filename;
			
			ContextCompat.startForegroundService(this, intent);
		}
	}
	void startLoading(String filename) {
		// An empty name, or the name already being loaded, is ignored. If this name was waiting as
		// the pending load, that request is cleared because it is now running.
		if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
			final Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.brilenor.lawasklasikoffline.dangdut.extra.FILENAME", filename);
			loadingFilename = filename;
			
			startService(intent);
			
			if (filename.equals(pendingLoadFilename))
				pendingLoadFilename = "";
		}
	}
	
	private void saveCache(String filename) {
		// Always saves the current map, under whichever name it is given.
		startSaving(filename, cache);
	}
	
	void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.brilenor.lawasklasikoffline.dangdut.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.brilenor.lawasklasikoffline.dangdut.extra.FILENAME", filename);
		
		broadcastManager.sendBroadcast(intent);
	}
	/**
	 * Sent after an ordinary load of the current file and after a successful merge.
	 */
	void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.brilenor.lawasklasikoffline.dangdut.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.brilenor.lawasklasikoffline.dangdut.extra.FILENAME", filename);
		
		broadcastManager.sendBroadcast(intent);
	}
	void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.brilenor.lawasklasikoffline.dangdut.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.brilenor.lawasklasikoffline.dangdut.extra.FILENAME", filename);
		
		broadcastManager.sendBroadcast(intent);
	}
}
