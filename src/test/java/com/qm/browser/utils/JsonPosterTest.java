package com.qm.browser.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class JsonPosterTest {
	private HttpServer server;
	private String received;
	private String contentType;
	/**
	 * The handler reads this on every request, so a test can set it before posting.
	 */
	private int status = 200;

	/**
	 * Its fields are expected in the posted JSON under the same names.
	 */
	static class Request {
		String tag = "T1";
		String action = "sessionget";
		int version = 3;
	}

	@Before
	public void startServer() throws Exception {
		// Port 0 picks a free port on the loopback address, and url() reads it back.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			InputStream in = exchange.getRequestBody();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			in.transferTo(body);
			// The method and body are kept together. The test strips "POST " (five characters)
			// before parsing the JSON.
			received = exchange.getRequestMethod() + " " + body.toString("UTF-8");
			contentType = exchange.getRequestHeaders().getFirst("Content-Type");
			// The reply holds non-ASCII text, so the returned body only matches if it is read as
			// UTF-8.
			byte[] reply = "{\"code\":\"200\",\"text\":\"\u4f60\u597d\"}".getBytes("UTF-8");
			exchange.sendResponseHeaders(status, reply.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(reply);
			}
		});
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/sessionid_server";
	}

	@Test
	public void postsTheRequestFieldsAsJsonAndReturnsTheBody() throws Exception {
		String body = JsonPoster.create(url()).postJson(new Request(), String.class, RuntimeEnvironment.getApplication());

		assertEquals("{\"code\":\"200\",\"text\":\"\u4f60\u597d\"}", body);
		assertTrue(received.startsWith("POST "));
		JsonObject sent = JsonParser.parseString(received.substring(5)).getAsJsonObject();
		assertEquals("T1", sent.get("tag").getAsString());
		assertEquals("sessionget", sent.get("action").getAsString());
		assertEquals(3, sent.get("version").getAsInt());
		assertTrue(contentType.startsWith("application/json"));
	}

	@Test
	public void failuresRaiseRemoteServiceException() throws Exception {
		status = 500;
		try {
			JsonPoster.create(url()).postJson(new Request(), String.class, RuntimeEnvironment.getApplication());
			fail("status 500 returned a body");
		} catch (RemoteServiceException expected) {
		}
		// With the server stopped, the connection is refused. That must raise the same exception
		// as a 500.
		server.stop(0);
		try {
			JsonPoster.create(url()).postJson(new Request(), String.class, RuntimeEnvironment.getApplication());
			fail("a closed port returned a body");
		} catch (RemoteServiceException expected) {
		}
	}
}
