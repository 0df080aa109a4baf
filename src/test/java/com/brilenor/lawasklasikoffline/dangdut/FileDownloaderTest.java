/*
 * Runs FileDownloader as an IntentService against a local TestServer, then checks the file it
 * writes and the local broadcasts it sends. setUp serves three paths, makes a temporary target
 * directory and records every downloader broadcast. request() builds the download intent, and
 * actions() reduces the recorded intents to their action tails after letting pending broadcasts
 * arrive. Success, failure and cancellation are each judged by the exact broadcast sequence and by
 * whether the target file exists. A further test checks that Glide's manifest-declared module is
 * GlideConfiguration and that the decode format it leaves is PREFER_ARGB_8888.
 */
package com.brilenor.lawasklasikoffline.dangdut;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.ManifestParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

	private static final byte[] BODY = TestServer.BODY;
	private TestServer server;
	private final List<Intent> received = new ArrayList<>();
	private File dir;

	@Before
	public void setUp() throws Exception {
		// The slow path serves the same body; the cancel test uses the server's slowStarted and
		// slowRelease to hold that transfer open.
		server = new TestServer().serve("/song.mp3", "audio/mpeg", BODY)
				.serve("/page.html", "text/html; charset=utf-8", "<p/>\n".getBytes())
				.serve("/slow/song.mp3", "audio/mpeg", BODY);
		// A fresh temporary directory per test, so files from one test do not decide another
		// test's exists checks.
		dir = Files.createTempDirectory("dl").toFile();
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {FileDownloader.DOWNLOADING_BROADCAST, FileDownloader.PROGRESS_BROADCAST,
				FileDownloader.DOWNLOADED_BROADCAST, FileDownloader.ERROR_BROADCAST, FileDownloader.CANCELLED_BROADCAST}) {
			filter.addAction(action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Builds a download from path into to; a null path leaves out PARAM_FROM_URI for the
	 * invalid-parameters case. text/html is listed as unacceptable, and caller.KEY is an extra of
	 * the caller's own that the success test expects to be echoed back.
	 */
	private Intent request(String path, File to) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class);
		if (path != null) intent.putExtra(FileDownloader.PARAM_FROM_URI, server.url(path));
		intent.putExtra(FileDownloader.PARAM_TO_PATH, to.getPath());
		intent.putExtra(FileDownloader.PARAM_ACCEPT_HEADER, "audio/*");
		ArrayList<String> refused = new ArrayList<>();
		refused.add("text/html");
		intent.putExtra(FileDownloader.PARAM_UNACCEPTABLE_MIME_TYPES, refused);
		intent.putExtra("caller.KEY", "kept");
		return intent;
	}

	/**
	 * Idles the main looper first, because LocalBroadcastManager delivers through it, then keeps
	 * the text after the last dot of each action, for example DOWNLOADED.
	 */
	private List<String> actions() {
		shadowOf(Looper.getMainLooper()).idle();
		List<String> result = new ArrayList<>();
		for (Intent intent : received) result.add(intent.getAction().replaceAll(".*\\.", ""));
		return result;
	}

	private Intent last() {
		return received.get(received.size() - 1);
	}

	@Test
	public void downloadWritesTheFileAndReportsEachStepWithTheCallersExtras() throws Exception {
		File to = new File(dir, "song.mp3");
		// handleIntent runs the download on the test thread, so every broadcast is queued by the
		// time it returns.
		Robolectric.buildIntentService(FileDownloader.class, request("/song.mp3", to)).create().handleIntent();

		assertEquals(List.of("DOWNLOADING", "PROGRESS", "DOWNLOADED"), actions());
		assertArrayEquals(BODY, Files.readAllBytes(to.toPath()));
		// received.get(1) is the PROGRESS broadcast, which carries the total size.
		assertEquals((long) BODY.length, received.get(1).getLongExtra(FileDownloader.PARAM_TOTAL_BYTES, 0));
		// The path echoed back is the absolute one.
		assertEquals(to.getAbsolutePath(), last().getStringExtra(FileDownloader.PARAM_TO_PATH));
		assertEquals("kept", last().getStringExtra("caller.KEY"));
	}

	@Test
	public void notFoundRefusedTypeAndMissingUriGiveErrors() throws Exception {
		File missing = new File(dir, "missing.mp3");
		// A 404 gives DOWNLOADING then ERROR, with the status code in the message.
		Robolectric.buildIntentService(FileDownloader.class, request("/missing.mp3", missing)).create().handleIntent();
		assertEquals(List.of("DOWNLOADING", "ERROR"), actions());
		assertTrue(last().getStringExtra(FileDownloader.PARAM_ERROR_MESSAGE).contains("404"));

		File page = new File(dir, "page.mp3");
		received.clear();
		// The page is served as text/html, a type this request refuses, so the error message names
		// that type.
		Robolectric.buildIntentService(FileDownloader.class, request("/page.html", page)).create().handleIntent();
		assertEquals(List.of("DOWNLOADING", "ERROR"), actions());
		assertTrue(last().getStringExtra(FileDownloader.PARAM_ERROR_MESSAGE).contains("text/html"));
		// Neither failed download leaves a file at its target path.
		assertFalse(missing.exists() || page.exists());

		received.clear();
		// With no source URI the request fails before any DOWNLOADING broadcast is sent.
		Robolectric.buildIntentService(FileDownloader.class, request(null, page)).create().handleIntent();
		assertEquals(List.of("ERROR"), actions());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_invalid_parameters),
				last().getStringExtra(FileDownloader.PARAM_ERROR_MESSAGE));
	}

	@Test
	public void cancelForTheRunningUriStopsTheDownload() throws Exception {
		File to = new File(dir, "slow.mp3");
		Intent intent = request("/slow/song.mp3", to);
		FileDownloader service = Robolectric.buildIntentService(FileDownloader.class, intent).create().get();
		// onHandleIntent runs on its own thread so that the test thread can send the cancel while
		// the transfer waits.
		Thread worker = new Thread(() -> service.onHandleIntent(intent));
		worker.start();
		// Waits up to 10 seconds until the server has begun the slow response, so the cancel
		// arrives in the middle of the download.
		assertTrue(server.slowStarted.await(10, TimeUnit.SECONDS));

		Intent cancel = new Intent(FileDownloader.CANCEL_ACTION);
		cancel.putExtra(FileDownloader.PARAM_FROM_URI, server.url("/slow/song.mp3"));
		// The cancel names the URI in flight and goes through onStartCommand on the test thread,
		// with a start id of 2.
		service.onStartCommand(cancel, 0, 2);
		// Released only after the cancel has been sent, so the body cannot finish arriving before
		// the cancel.
		server.slowRelease.countDown();
		worker.join(10000);

		List<String> actions = actions();
		assertTrue(actions.toString(), actions.contains("CANCELLED"));
		assertFalse(actions.contains("DOWNLOADED"));
		// A cancelled download leaves no file behind.
		assertFalse(to.exists());

		// A cancel with no extras cancels whatever runs.
		received.clear();
		Robolectric.buildIntentService(FileDownloader.class).create().get().onStartCommand(new Intent(FileDownloader.CANCEL_ACTION), 0, 1);
		assertEquals(List.of("CANCELLED"), actions());
	}

	@Test
	public void glideAppliesTheConfigurationNamedInTheManifest() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		assertTrue(new ManifestParser(context).parse().get(0) instanceof GlideConfiguration);
		// getDecodeFormat is not public, so it is reached by reflection.
		Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
		decodeFormat.setAccessible(true);
		assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(Glide.get(context)));
	}
}
