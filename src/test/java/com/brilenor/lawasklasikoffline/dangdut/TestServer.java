/*
 * Serves fixed bodies from a JDK HttpServer bound to a free loopback port picked at start; each
 * serve call adds one path, and url builds addresses from that port. The two latches let a test
 * see that a slow response has begun and choose when it goes on.
 */
package com.brilenor.lawasklasikoffline.dangdut;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** An HTTP server on 127.0.0.1 for downloads and stream pages; /slow/ paths pause after 1000 bytes. */
final class TestServer {

	static final byte[] BODY = new byte[100000];
	final CountDownLatch slowStarted = new CountDownLatch(1);
	final CountDownLatch slowRelease = new CountDownLatch(1);
	private final HttpServer server;

	TestServer() throws IOException {
		// BODY is static, so each new server refills the same array with byte i mod 256, e.g.
		// index 300 holds 44.
		for (int i = 0; i < BODY.length; i++) BODY[i] = (byte) i;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.start();
	}

	TestServer serve(String path, String contentType, byte[] body) {
		server.createContext(path, x -> {
			x.getResponseHeaders().add("Content-Type", contentType);
			x.sendResponseHeaders(200, body.length);
			try (OutputStream out = x.getResponseBody()) {
				boolean slow = path.startsWith("/slow/");
				out.write(body, 0, slow ? 1000 : body.length);
				if (slow) {
					out.flush();
					slowStarted.countDown();
					// If the wait times out after 10 s, the rest of the body is sent anyway.
					slowRelease.await(10, TimeUnit.SECONDS);
					out.write(body, 1000, body.length - 1000);
				}
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
		});
		return this;
	}

	String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	void stop() {
		// Releasing the latch first means a handler paused in await does not stay blocked for its
		// full 10 s.
		slowRelease.countDown();
		server.stop(0);
	}
}
