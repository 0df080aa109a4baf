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
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

	private static final byte[] BODY = new byte[100000];
	private HttpServer server;
	private final CountDownLatch slowStarted = new CountDownLatch(1);
	private final CountDownLatch slowRelease = new CountDownLatch(1);
	private final List<Intent> received = new ArrayList<>();
	private File dir;

	@Before
	public void setUp() throws Exception {
		for (int i = 0; i < BODY.length; i++) BODY[i] = (byte) i;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/song.mp3", x -> {
			x.getResponseHeaders().add("Content-Type", "audio/mpeg");
			x.sendResponseHeaders(200, BODY.length);
			try (OutputStream out = x.getResponseBody()) { out.write(BODY); }
		});
		server.createContext("/page.html", x -> {
			x.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
			x.sendResponseHeaders(200, 5);
			try (OutputStream out = x.getResponseBody()) { out.write("<p/>\n".getBytes()); }
		});
		server.createContext("/slow.mp3", x -> {
			x.getResponseHeaders().add("Content-Type", "audio/mpeg");
			x.sendResponseHeaders(200, BODY.length);
			try (OutputStream out = x.getResponseBody()) {
				out.write(BODY, 0, 1000);
				out.flush();
				slowStarted.countDown();
				slowRelease.await(10, TimeUnit.SECONDS);
				out.write(BODY, 1000, BODY.length - 1000);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		});
		server.start();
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
		server.stop(0);
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private Intent request(String path, File to) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class);
		if (path != null) intent.putExtra(FileDownloader.PARAM_FROM_URI, url(path));
		intent.putExtra(FileDownloader.PARAM_TO_PATH, to.getPath());
		intent.putExtra(FileDownloader.PARAM_ACCEPT_HEADER, "audio/*");
		ArrayList<String> refused = new ArrayList<>();
		refused.add("text/html");
		intent.putExtra(FileDownloader.PARAM_UNACCEPTABLE_MIME_TYPES, refused);
		intent.putExtra("caller.KEY", "kept");
		return intent;
	}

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
		Robolectric.buildIntentService(FileDownloader.class, request("/song.mp3", to)).create().handleIntent();

		assertEquals(List.of("DOWNLOADING", "PROGRESS", "DOWNLOADED"), actions());
		assertArrayEquals(BODY, Files.readAllBytes(to.toPath()));
		assertEquals((long) BODY.length, received.get(1).getLongExtra(FileDownloader.PARAM_TOTAL_BYTES, 0));
		assertEquals(to.getAbsolutePath(), last().getStringExtra(FileDownloader.PARAM_TO_PATH));
		assertEquals("kept", last().getStringExtra("caller.KEY"));
	}

	@Test
	public void notFoundRefusedTypeAndMissingUriGiveErrors() throws Exception {
		File missing = new File(dir, "missing.mp3");
		Robolectric.buildIntentService(FileDownloader.class, request("/missing.mp3", missing)).create().handleIntent();
		assertEquals(List.of("DOWNLOADING", "ERROR"), actions());
		assertTrue(last().getStringExtra(FileDownloader.PARAM_ERROR_MESSAGE).contains("404"));

		File page = new File(dir, "page.mp3");
		received.clear();
		Robolectric.buildIntentService(FileDownloader.class, request("/page.html", page)).create().handleIntent();
		assertEquals(List.of("DOWNLOADING", "ERROR"), actions());
		assertTrue(last().getStringExtra(FileDownloader.PARAM_ERROR_MESSAGE).contains("text/html"));
		assertFalse(missing.exists() || page.exists());

		received.clear();
		Robolectric.buildIntentService(FileDownloader.class, request(null, page)).create().handleIntent();
		assertEquals(List.of("ERROR"), actions());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_invalid_parameters),
				last().getStringExtra(FileDownloader.PARAM_ERROR_MESSAGE));
	}

	@Test
	public void cancelForTheRunningUriStopsTheDownload() throws Exception {
		File to = new File(dir, "slow.mp3");
		Intent intent = request("/slow.mp3", to);
		FileDownloader service = Robolectric.buildIntentService(FileDownloader.class, intent).create().get();
		Thread worker = new Thread(() -> service.onHandleIntent(intent));
		worker.start();
		assertTrue(slowStarted.await(10, TimeUnit.SECONDS));

		Intent cancel = new Intent(FileDownloader.CANCEL_ACTION);
		cancel.putExtra(FileDownloader.PARAM_FROM_URI, url("/slow.mp3"));
		service.onStartCommand(cancel, 0, 2);
		slowRelease.countDown();
		worker.join(10000);

		List<String> actions = actions();
		assertTrue(actions.toString(), actions.contains("CANCELLED"));
		assertFalse(actions.contains("DOWNLOADED"));
		assertFalse(to.exists());
	}

	@Test
	public void glideAppliesTheConfigurationNamedInTheManifest() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		assertTrue(new ManifestParser(context).parse().get(0) instanceof GlideConfiguration);
		Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
		decodeFormat.setAccessible(true);
		assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(Glide.get(context)));
	}
}
