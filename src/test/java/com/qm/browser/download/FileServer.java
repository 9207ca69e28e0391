package com.qm.browser.download;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Serves made-up files over HTTP on 127.0.0.1 and a free port, as DownloadWorker expects: a request
 * with "Range: bytes=N-" gets 206 and "Content-Range: bytes N-last/total". The body is written in
 * 1000-byte pieces, pieceDelay ms apart, so a download can be caught half way. Each request's Range
 * header (or "none") is kept in ranges. Under /whole/ the server ignores Range and sends the whole file;
 * under /stall/ a request without Range stops sending half way, for 40 s.
 */
class FileServer {
	/**
	 * Synchronized because requests are handled on pool threads while the test reads the list.
	 */
	final List<String> ranges = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Volatile so a change made by the test reaches a response already being written.
	 */
	volatile int pieceDelay = 0;
	private final HttpServer server;

	FileServer() throws IOException {
		// Port 0 lets the system pick a free port, which url reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String range = exchange.getRequestHeaders().getFirst("Range");
			// Records what the client asked for, before /whole/ discards the Range.
			ranges.add(range == null ? "none" : range);
			byte[] body = body(exchange.getRequestURI().getPath());
			if (exchange.getRequestURI().getPath().contains("/whole/")) {
				range = null;
			}
			// "bytes=30000-" gives 30000.
			int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
			if (range != null) {
				exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
			}
			// The length sent is what remains: for a 60000-byte file from 30000, that is 30000.
			exchange.sendResponseHeaders(range == null ? 200 : 206, body.length - from);
			try (OutputStream out = exchange.getResponseBody()) {
				for (int i = from; i < body.length; i += 1000) {
					// i steps by 1000 from 0, so the stall happens only when half the length is a
					// multiple of 1000, e.g. 30000 of 60000.
					if (range == null && i == body.length / 2 && exchange.getRequestURI().getPath().contains("/stall/")) {
						Thread.sleep(40000);
					}
					out.write(body, i, Math.min(1000, body.length - i));
					out.flush();
					if (pieceDelay > 0) {
						Thread.sleep(pieceDelay);
					}
				}
			} catch (Exception e) {
				// the client went away (a paused download)
			}
		});
		// A pool lets a stalled response run alongside other requests.
		server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		server.start();
	}

	/** The file at a path: its length is the number in the path's first segment, its bytes a pattern. */
	static byte[] body(String path) {
		// The path starts with "/", so element 0 is empty and element 1 is the length:
		// "/100000/report.pdf" gives 100000.
		byte[] body = new byte[Integer.parseInt(path.split("/")[1])];
		for (int i = 0; i < body.length; i++) {
			// Each byte depends on its position, so data resumed at the wrong offset does not
			// match. For example, i = 300 gives 2100 + 1 = 2101, stored as the byte 53.
			body[i] = (byte) (i * 7 + i / 251);
		}
		return body;
	}

	String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	void stop() {
		server.stop(0);
	}
}
