package com.qm.browser.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import com.qm.browser.config.AppConfig;
import com.qm.browser.tab.ImageProxyHandler;
import com.qm.browser.tab.TabWebView;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Job 14: images on mobile data go through the image proxy and its cache. A server on a free port of
 * this machine stands in for the proxy (the JVM's HTTP proxy setting points the proxy host at it).
 */
@RunWith(RobolectricTestRunner.class)
public class ImageCacheTest {
	/**
	 * The body of every 200 answer. The (byte) cast is needed because 0x89 is above
	 * Byte.MAX_VALUE.
	 */
	private static final byte[] IMAGE = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
	private HttpServer server;
	/** The validators of each request to the proxy (other pages the app fetches pass through it too). */
	private final List<String> proxied = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		MainScreen.freshApp();
		// Port 0 lets the system choose a free port. A backlog of 0 means the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String path = exchange.getRequestURI().getPath();
				String etag = exchange.getRequestHeaders().getFirst("If-None-Match");
				if (path.equals("/imageproxy")) {
					// Logged as "etag lastModified". A missing header shows as "null", so a first
					// request with no cache logs "null null".
					proxied.add(etag + " " + exchange.getRequestHeaders().getFirst("If-Modified-Since"));
				}
				// A request carrying the ETag served earlier gets 304. A length of -1 sends no
				// body.
				if ("\"v1\"".equals(etag)) {
					exchange.sendResponseHeaders(304, -1);
					exchange.close();
					return;
				}
				exchange.getResponseHeaders().set("Content-Type", "image/png");
				// The path suffix picks the policy: fresh gets max-age=600, nostore gets no-store,
				// and everything else (stale, bare, logo.png) gets no-cache.
				exchange.getResponseHeaders().set("Cache-Control",
						path.endsWith("fresh") ? "max-age=600" : path.endsWith("nostore") ? "no-store" : "no-cache");
				// bare is served without ETag or Last-Modified, so there is nothing to revalidate
				// it with.
				if (!path.endsWith("bare")) {
					exchange.getResponseHeaders().set("ETag", "\"v1\"");
					exchange.getResponseHeaders().set("Last-Modified", "Mon, 01 Jan 2024 00:00:00 GMT");
				}
				exchange.sendResponseHeaders(200, IMAGE.length);
				exchange.getResponseBody().write(IMAGE);
				exchange.close();
			}
		});
		server.start();
		// HttpURLConnection in this JVM now routes plain http through the server. tearDown clears
		// both properties so later tests connect directly.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	@After
	public void tearDown() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop(0);
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[256];
		for (int n; (n = in.read(buffer)) != -1; ) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static void saved() {
		// Saving runs as a message on ImageProxyHandler's looper. Idling that looper finishes the
		// save before the next lookup.
		shadowOf(ImageProxyHandler.getInstance().getLooper()).idle();
	}

	@Test
	public void imagesOnMobileDataComeThroughTheProxyAndItsCache() throws Exception {
		AppConfig.setImageQuality("50");
		MainController main = MainScreen.start(new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:18080/news.html"))).get();
		TabWebView web = MainScreen.shownTab(main);
		WebViewClient client = web.getWebViewClient();
		String image = "http://127.0.0.1:18080/logo.png";

		WebResourceResponse first = client.shouldInterceptRequest(web, image);
		assertEquals("image/png", first.getMimeType());
		assertArrayEquals(IMAGE, read(first.getData()));
		// Without this idle the second request would find no cache entry to revalidate.
		saved();
		// The cached copy is revalidated: the proxy answers 304 and the cache serves the image.
		WebResourceResponse second = client.shouldInterceptRequest(web, image);
		// Index 1 is the second proxy request. It carries both validators of the saved copy, which
		// is why the server answers 304.
		assertEquals("\"v1\" Mon, 01 Jan 2024 00:00:00 GMT", proxied.get(1));
		assertEquals("image/png", second.getMimeType());
		assertArrayEquals(IMAGE, read(second.getData()));
		// A page is not an image: it does not go through the proxy.
		assertNull(client.shouldInterceptRequest(web, "http://127.0.0.1:18080/next.html"));
		// The page request added no /imageproxy entry.
		assertEquals(2, proxied.size());
	}

	private void fetchAndSave(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		ResponseInfo info = new ResponseInfo();
		info.readFrom(connection);
		ImageProxyHandler.ImageRequest request = new ImageProxyHandler.ImageRequest();
		request.url = url;
		request.statusCode = connection.getResponseCode();
		request.contentType = connection.getContentType();
		request.body = connection.getInputStream();
		request.responseInfo = info;
		// The message goes to the handler's own looper. saved() runs it before returning.
		ImageProxyHandler.getInstance().obtainMessage(ImageProxyHandler.MESSAGE_SAVE_IMAGE, request).sendToTarget();
		saved();
	}

	@Test
	public void cacheValidationHeaders() throws Exception {
		// The cache is initialised before anything is saved into it.
		ImageCache.init(RuntimeEnvironment.getApplication());
		String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		for (String name : new String[] {"fresh", "stale", "bare", "nostore"}) {
			fetchAndSave(base + name);
		}
		// The index is read back as a new start reads it.
		ImageCache.init(RuntimeEnvironment.getApplication());
		Map<String, String> headers = new HashMap<String, String>();
		assertNotNull(ImageCache.getEntry(base + "fresh", headers));
		// Within max-age=600 the entry is served without revalidation, so no validator headers are
		// added.
		assertTrue(headers.isEmpty());
		assertNotNull(ImageCache.getEntry(base + "stale", headers));
		assertEquals("\"v1\"", headers.get("if-none-match"));
		assertEquals("Mon, 01 Jan 2024 00:00:00 GMT", headers.get("if-modified-since"));
		// Stale with nothing to revalidate: not served when the page may go to the network.
		headers.clear();
		assertNull(ImageCache.getEntry(base + "bare", headers));
		// A null headers map allows no revalidation, and then the stale bare copy is served.
		assertNotNull(ImageCache.getEntry(base + "bare", null));
		// A no-store answer is never served, even with a null map.
		assertNull(ImageCache.getEntry(base + "nostore", null));
	}
}
