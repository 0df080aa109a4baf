/*
 * Sets a track as the default ringtone, notification or alarm sound from a worker thread.
 * onHandleIntent reads the item, its folder and the sound type from prefixed extras. copy() then
 * inserts a row into the shared audio collection and fills it with the track's bytes from open(),
 * which reads an asset, a cached copy or the item's URL. The row's content uri becomes the default
 * for that type, and the outcome goes back as one local broadcast.
 */
package com.brilenor.lawasklasikoffline.dangdut;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification or alarm sound: copies it into the shared audio
 * collection, where the system can play it, and makes it the default through RingtoneManager.
 * Answers RINGTONE_SET or ERROR (with ERROR_MESSAGE) as local broadcasts.
 */
public class SetRingtoneService extends IntentService {

	/**
	 * Both the extra keys read here and the reply action names start with this prefix, so senders
	 * and receivers must use the full names.
	 */
	private static final String PREFIX = "com.brilenor.lawasklasikoffline.dangdut.SetRingtoneService.";

	public SetRingtoneService() {
		// IntentService passes this name to its worker thread.
		super(SetRingtoneService.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// An intent without a type is treated as a ringtone request.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		// The reply starts as the success action and is replaced only when the copy or the default
		// change throws.
		Intent reply = new Intent(PREFIX + "RINGTONE_SET");
		try {
			// copy() must finish before the default is set, because its uri is the argument; if
			// copy throws, the current default stays as it was.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, copy(item, folder, type));
		} catch (IOException | RuntimeException e) {
			// A null item also ends here: its first use, item.uri in copy(), throws a
			// NullPointerException, which becomes an ERROR reply.
			reply = new Intent(PREFIX + "ERROR").putExtra("com.brilenor.lawasklasikoffline.dangdut.extra.ERROR_MESSAGE", e.toString());
		}
		// An intent's categories must all appear in a receiver's filter, so receivers of these
		// replies list CATEGORY_DEFAULT.
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}

	/**
	 * Sources are tried in order: a bundled asset, then a cached file, then the network.
	 */
	private InputStream open(AudioItem item, String folder) throws IOException {
		if (item.isAsset())
			return getAssets().open(AudioService.assetPath(folder, item));
		String cachedCopy = AudioService.cachedCopy(item);
		if (cachedCopy != null)
			return new FileInputStream(cachedCopy);
		// Opening the URL fetches the whole track over the network on this worker thread.
		return new URL(item.uri).openStream();
	}

	private Uri copy(AudioItem item, String folder, int type) throws IOException {
		String name = URLUtil.guessFileName(item.uri, null, null);
		// An extension with no known type falls back to audio/mpeg below.
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
		// Any type other than alarm or notification goes to the ringtones directory.
		String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
				: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
		// Only the flag that matches the requested type is true.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		ContentResolver resolver = getContentResolver();
		File file = null;
		// From Android Q on, the collection places the file from RELATIVE_PATH, and the bytes go
		// through the resolver. Before Q, the row points at an explicit path under the public
		// directory, and that file is written directly.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
		} else {
			file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
			file.getParentFile().mkdirs();
			values.put(MediaStore.MediaColumns.DATA, file.getPath());
		}
		// The row is inserted before any bytes are written, because on Q and later the output
		// stream is opened from this uri.
		Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		if (uri == null)
			throw new IOException("The audio collection refused " + name);
		try (InputStream in = open(item, folder);
				OutputStream out = file != null ? new FileOutputStream(file) : resolver.openOutputStream(uri)) {
			// Bytes are copied in 8192-byte chunks until read() returns -1; try-with-resources
			// closes both streams on every path.
			byte[] buffer = new byte[8192];
			for (int count; (count = in.read(buffer)) != -1; )
				out.write(buffer, 0, count);
		}
		// The content uri is returned, not the file path, because the default sound is stored as
		// this uri.
		return uri;
	}
}
