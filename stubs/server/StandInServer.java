/*
 * Stand-in for the maker's servers, which cannot be had here. One small HTTP server (the JDK's
 * com.sun.net.httpserver) that answers every endpoint the app posts to, at the paths the manifest's
 * <meta-data> name (http://127.0.0.1:18080/<key>), and serves plain files (icons, skin images, the APK, the
 * logo) from its data folder. Every answer is worked out from the data folder and the request. Its ad
 * endpoint is a plain stand-in that serves the ads in its data.
 *
 * Start: mvn -q compile exec:java -Dexec.mainClass=server.StandInServer [-Dexec.args="PORT DATA_DIR"]
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInServer {
	public static final int DEFAULT_PORT = 18080;
	private static final int SESSION_SECONDS = 3600;

	private final File data;
	private final HttpServer http;
	/** Session ids handed out, each with the time (ms) it expires. */
	public final Map<String, Long> sessions = new HashMap<String, Long>();
	private final Map<String, Set<String>> pushDelivered = new HashMap<String, Set<String>>();
	/** Statistics events received, each as the JSON object the app sent. */
	public final List<JsonObject> statistics = new ArrayList<JsonObject>();

	public StandInServer(int port, File data) throws IOException {
		this.data = data;
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::handle);
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		File dir = new File(args.length > 1 ? args[1] : "stubs/server/data");
		new StandInServer(port, dir).start();
		System.out.println("stand-in server on http://127.0.0.1:" + port + "/ serving " + dir);
	}

	public void start() {
		http.start();
	}

	public void stop() {
		http.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String key = ex.getRequestURI().getPath().substring(1);
			File file = new File(new File(data, "files"), key.startsWith("files/") ? key.substring(6) : key);
			if (file.isFile() && file.getCanonicalPath().startsWith(new File(data, "files").getCanonicalPath())) {
				serveFile(ex, file);
				return;
			}
			byte[] body = ex.getRequestBody().readAllBytes();
			JsonObject req = body.length == 0 ? new JsonObject() : JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
			JsonElement answer = answer(key, req);
			if (answer == null) {
				send(ex, 404, "text/plain", "no such endpoint".getBytes(StandardCharsets.UTF_8));
			} else {
				send(ex, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
			}
		} catch (RuntimeException e) {
			send(ex, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	JsonElement answer(String key, JsonObject req) throws IOException {
		switch (key) {
		case "sessionid_server":
			return session(req);
		case "grid_update_server":
			return gridPage(req);
		case "listpage_update_server":
			return listPage(req);
		case "apk_update_server":
			return update(req);
		case "hotword_update_server":
			return valid(str(req, "clientId")) ? JsonParser.parseString(read("hotwords.json")) : new JsonArray();
		case "recommend_update_server":
			return valid(str(req, "clientId")) ? JsonParser.parseString(read("hotlinks.json")) : new JsonArray();
		case "pageinfo_server":
			return pageInfo(req);
		case "statistics_switch_server":
			return switches(req);
		case "statistics_server":
			return statisticsUpload(req);
		case "push_server":
			return push(req);
		case "apnurl_update_server":
			return links("SDFQ34RKL", "apnurls.txt");
		case "videourl_update_server":
			return links("YOUR_APP_TAG", "videourls.txt");
		case "wallpaper_update_server":
			return skins(req);
		case "advert_update_server":
			return adverts(req);
		default:
			return null;
		}
	}

	private JsonObject reply(String tag, String code) {
		JsonObject o = new JsonObject();
		o.addProperty("tag", tag);
		o.addProperty("code", code);
		return o;
	}

	private synchronized JsonObject session(JsonObject req) {
		String id = UUID.randomUUID().toString().replace("-", "");
		sessions.put(id, System.currentTimeMillis() + SESSION_SECONDS * 1000L);
		JsonObject o = reply("SDFQ34RKL", "200");
		o.addProperty("sessionid", id);
		o.addProperty("expire", SESSION_SECONDS);
		return o;
	}

	/** A session id is valid when this server handed it out and it has not expired. */
	synchronized boolean valid(String id) {
		Long until = id == null ? null : sessions.get(id);
		return until != null && until > System.currentTimeMillis();
	}

	private JsonObject gridPage(JsonObject req) throws IOException {
		boolean tab = req.has("appId");
		String tag = str(req, tab ? "key" : "tag");
		String pageId = str(req, tab ? "pageName" : "pageId");
		int clientVersion = req.has(tab ? "version" : "pageVersion") ? req.get(tab ? "version" : "pageVersion").getAsInt() : 0;
		String page = read(("webad".equals(pageId) ? "page3.xml" : "page1.xml"));
		Matcher m = Pattern.compile("<page\\s+id=\"([^\"]*)\"\\s+type=\"(\\d+)\"").matcher(page);
		JsonObject o = reply(tag, "1");
		if (m.find() && m.group(1).equals(pageId) && Integer.parseInt(m.group(2)) > clientVersion) {
			o.addProperty("code", "0");
			o.addProperty("data", page);
		}
		return o;
	}

	private JsonObject listPage(JsonObject req) throws IOException {
		String page = read("listpage.html");
		Matcher m = Pattern.compile("pageversion=\"(\\d+)\"").matcher(page);
		int clientVersion = Integer.parseInt(str(req, "pageVersion") == null ? "0" : str(req, "pageVersion"));
		JsonObject o = reply(str(req, "verifyTag"), "201");
		if (m.find() && Integer.parseInt(m.group(1)) > clientVersion) {
			o.addProperty("code", "200");
			o.addProperty("data", page);
		}
		return o;
	}

	private JsonObject update(JsonObject req) throws IOException {
		Properties p = props("update.properties");
		int version = Integer.parseInt(p.getProperty("browserver"));
		JsonObject o = reply(str(req, "serviceTag"), version > req.get("currentVersion").getAsInt() ? "200" : "201");
		o.addProperty("browserver", version);
		o.addProperty("browsername", p.getProperty("browsername"));
		o.addProperty("updatetype", Integer.parseInt(p.getProperty("updatetype")));
		o.addProperty("updatemsg", p.getProperty("updatemsg"));
		o.addProperty("updateurl", base() + "files/" + p.getProperty("browsername") + ".apk");
		o.addProperty("servertime", System.currentTimeMillis());
		return o;
	}

	private JsonObject pageInfo(JsonObject req) throws IOException {
		if (!valid(str(req, "clientId"))) {
			return reply("SDFQ34RKL", "491");
		}
		JsonObject o = reply("SDFQ34RKL", "200");
		Properties p = props("pageinfo.properties");
		for (String name : p.stringPropertyNames()) {
			String v = p.getProperty(name).replace("${base}", base());
			if (v.matches("-?\\d{10,}")) {
				o.addProperty(name, Long.parseLong(v));
			} else {
				o.addProperty(name, v);
			}
		}
		return o;
	}

	private JsonObject switches(JsonObject req) throws IOException {
		if (!valid(str(req, "sessionId"))) {
			return reply("SDFQ34RKL", "491");
		}
		JsonObject o = reply("SDFQ34RKL", "200");
		Properties p = props("switches.properties");
		for (String name : p.stringPropertyNames()) {
			o.addProperty(name, p.getProperty(name));
		}
		return o;
	}

	private synchronized JsonObject statisticsUpload(JsonObject req) {
		if (!valid(str(req, "sessionId"))) {
			return reply(str(req, "tag"), "491");
		}
		JsonArray events = req.getAsJsonArray("events");
		if (events == null || events.size() != req.get("count").getAsInt()) {
			return reply(str(req, "tag"), "400");
		}
		for (JsonElement e : events) {
			statistics.add(e.getAsJsonObject());
		}
		return reply(str(req, "tag"), "200");
	}

	private synchronized JsonObject push(JsonObject req) throws IOException {
		if (!valid(str(req, "sessionId"))) {
			return reply("SDFQ34RKL", "491");
		}
		Properties p = props("push.properties");
		JsonObject o = reply("SDFQ34RKL", "200");
		for (String name : new String[] { "autoPush", "loginTime", "pushInterval", "disablePushInterval", "displayType" }) {
			o.addProperty(name, Long.parseLong(p.getProperty(name)));
		}
		Set<String> had = pushDelivered.computeIfAbsent(String.valueOf(str(req, "deviceId")), k -> new HashSet<String>());
		JsonArray fresh = new JsonArray();
		for (JsonElement e : JsonParser.parseString(read("push.json")).getAsJsonArray()) {
			JsonObject m = e.getAsJsonObject();
			if (had.add(m.get("id").getAsString())) {
				m.addProperty("url", m.get("url").getAsString().replace("${base}", base()));
				fresh.add(m);
			}
		}
		o.addProperty("data", fresh.toString());
		return o;
	}

	private JsonObject links(String tag, String file) throws IOException {
		JsonArray links = new JsonArray();
		for (String line : read(file).split("\n")) {
			if (!line.trim().isEmpty()) {
				JsonObject l = new JsonObject();
				l.addProperty("url", line.trim());
				links.add(l);
			}
		}
		JsonObject o = new JsonObject();
		o.addProperty("tag", tag);
		o.addProperty("code", 200);
		o.addProperty("links", links.toString());
		return o;
	}

	private JsonArray skins(JsonObject req) throws IOException {
		JsonObject o = valid(str(req, "session")) ? reply(str(req, "key"), "200") : reply(str(req, "key"), "491");
		JsonArray list = new JsonArray();
		Properties p = props("skins.properties");
		for (int id = 1; p.getProperty(id + ".name") != null; id++) {
			JsonObject s = new JsonObject();
			s.addProperty("id", id);
			s.addProperty("name", p.getProperty(id + ".name"));
			s.addProperty("micoImage", base() + "files/" + p.getProperty(id + ".thumbnail"));
			s.addProperty("image", base() + "files/" + p.getProperty(id + ".image"));
			list.add(s);
		}
		o.add("data", list);
		JsonArray a = new JsonArray();
		a.add(o);
		return a;
	}

	private JsonObject adverts(JsonObject req) throws IOException {
		JsonObject all = JsonParser.parseString(read("adverts.json")).getAsJsonObject();
		JsonObject block = all.getAsJsonObject(String.valueOf(req.get("blockId").getAsInt()));
		JsonObject o = new JsonObject();
		o.addProperty("tag", "SDFQ34R");
		if (block == null) {
			o.addProperty("code", 500);
			return o;
		}
		o.addProperty("code", 200);
		for (Map.Entry<String, JsonElement> e : block.entrySet()) {
			o.add(e.getKey(), JsonParser.parseString(e.getValue().toString().replace("${base}", base())));
		}
		return o;
	}

	private void serveFile(HttpExchange ex, File file) throws IOException {
		long length = file.length();
		long start = 0;
		String range = ex.getRequestHeaders().getFirst("Range");
		Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-").matcher(range);
		if (m != null && m.find()) {
			start = Long.parseLong(m.group(1));
		}
		String name = file.getName();
		String type = name.endsWith(".png") ? "image/png" : name.endsWith(".jpg") ? "image/jpeg"
				: name.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream";
		ex.getResponseHeaders().set("Content-Type", type);
		if (start > 0) {
			if (start >= length) {
				send(ex, 416, type, new byte[0]);
				return;
			}
			ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (length - 1) + "/" + length);
		}
		ex.sendResponseHeaders(start > 0 ? 206 : 200, length - start);
		try (InputStream in = new FileInputStream(file); OutputStream out = ex.getResponseBody()) {
			in.skip(start);
			in.transferTo(out);
		}
	}

	private void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private String base() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
	}

	private String read(String name) throws IOException {
		return new String(Files.readAllBytes(new File(data, name).toPath()), StandardCharsets.UTF_8);
	}

	private Properties props(String name) throws IOException {
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(new File(data, name))) {
			p.load(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
		}
		return p;
	}

	private static String str(JsonObject o, String name) {
		JsonElement e = o.get(name);
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}
}
