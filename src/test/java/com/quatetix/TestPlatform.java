package com.quatetix;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/** Loopback content platform for the tests: serves given files, records every request, points the settings at itself and at the home dir. */
public class TestPlatform implements HttpHandler {
	public final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	/** pause after each 1 KB of a body, for downloads that take a while */
	public volatile int chunkDelayMs = 0;
	private final HttpServer server;

	public TestPlatform(File home) throws IOException {
		// Port 0 lets the system pick a free port; url() reads back the one chosen.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		// Both settings end in "/", since callers append names such as "ro/a.dr". Each test thus
		// gets its own home dir and a platform base of url("/web/").
		System.setProperty("quatetix.homeDir", home.getPath() + "/");
		System.setProperty("quatetix.platformUrl", url("/web/"));
	}

	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * Substring match over the whole request uri, query included.
	 */
	public boolean requested(String part) {
		synchronized (requests) {
			for (String r : requests) {
				if (r.contains(part)) {
					return true;
				}
			}
		}
		return false;
	}

	public void handle(HttpExchange exchange) throws IOException {
		requests.add(exchange.getRequestURI().toString());
		// Files are looked up by path only, so the query string does not matter. An unknown path
		// gets a 404 with no body.
		byte[] body = files.get(exchange.getRequestURI().getPath());
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		try {
			// The body goes out in flushed 1 KB pieces so a reader sees progress early. For
			// example, 200 KB is 200 pieces.
			for (int i = 0; i < body.length; i += 1024) {
				out.write(body, i, Math.min(1024, body.length - i));
				out.flush();
				if (chunkDelayMs > 0) {
					Thread.sleep(chunkDelayMs);
				}
			}
		} catch (Exception e) {
			// the client stopped reading
		} finally {
			exchange.close();
		}
	}

	/** Waits up to 20 s for the condition, which background threads make true. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// 200 × 100 ms. The condition is checked once more afterwards so success at the last
		// moment still counts.
		for (int i = 0; i < 200 && !condition.call(); i++) {
			Thread.sleep(100);
		}
		if (!condition.call()) {
			throw new AssertionError("condition not met in time");
		}
	}
}
