/*
 * Stand-in for the game's web server (the host behind game.url): user registration, the layout XML
 * with the sound list, generated sound files, small pages whose links exercise the app's link
 * handling, the crystal shop, Amazon / Google purchase grants and push id registration.
 * JDK HttpServer only, state in memory. Run alone: java stubs/server/GameServer.java [port]
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.*;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.*;

import static java.nio.charset.StandardCharsets.UTF_8;

public class GameServer {
	static final List<String> SKUS = List.of("crystal_100", "crystal_500", "crystal_1200");
	static final List<String> SOUNDS = List.of("bgm1", "bgm2", "se1", "se2");
	static final List<String> PAGES = List.of("quest", "battle", "friends", "news", "config:audio");

	private final HttpServer server;
	private final Map<String, Integer> users = new ConcurrentHashMap<>();
	private final Map<String, String> pushIds = new ConcurrentHashMap<>();
	private final Set<String> orders = new HashSet<>(); // guarded by this

	private GameServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public static GameServer start(int port) {
		try {
			return new GameServer(port);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public int port() { return server.getAddress().getPort(); }
	public void stop() { server.stop(0); }
	public boolean hasUser(String socialId) { return users.containsKey(socialId); }
	public int crystals(String socialId) { return users.getOrDefault(socialId, 0); }
	public String pushId(String socialId) { return pushIds.get(socialId); }

	public static void main(String[] args) {
		GameServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("GameServer on http://127.0.0.1:" + s.port() + "/");
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
			Map<String, String> p = params(ex.getRequestURI().getRawQuery());
			if (ex.getRequestMethod().equals("POST")) p.putAll(params(new String(ex.getRequestBody().readAllBytes(), UTF_8)));
			String sid = p.get("social_id"), key = ex.getRequestMethod() + " " + path;
			switch (key) {
			case "GET /login/register":
				if (sid == null) { json(ex, err(1, "social_id missing")); return; }
				users.putIfAbsent(sid, 0);
				json(ex, "{\"error_code\":0,\"social_id\":" + q(sid) + "}");
				return;
			case "GET /layout/android":
				StringBuilder x = new StringBuilder("<layout><sound version=\"1.0\">");
				for (String s : SOUNDS) {
					String type = s.replaceAll("\\d+$", "");
					x.append('<').append(type).append(" id=\"").append(s.substring(type.length())).append("\" source=\"sound/").append(s).append(".wav\"/>");
				}
				send(ex, 200, "text/xml; charset=utf-8", x.append("</sound></layout>").toString().getBytes(UTF_8));
				return;
			case "GET /purchase/amazon/products":
				StringJoiner j = new StringJoiner(",", "[", "]");
				for (String s : SKUS) j.add("{\"product_id\":" + q(s) + "}");
				json(ex, j.toString());
				return;
			case "GET /purchase/google/crystals": case "GET /purchase/amazon/crystals":
				StringBuilder b = new StringBuilder();
				for (String s : SKUS) b.append(a("asdk://purchaseproduct/" + s, s + " <span id=\"" + s + "\"></span>"));
				html(ex, "Crystals", b + a("/", "Back") + "<script>function updateCrystalInfos(json) { var d = JSON.parse(json);"
						+ " for (var k in d) { var e = document.getElementById(k); if (e) e.textContent = d[k].localizedTitle + ' ' + d[k].localizedPrice; } }</script>");
				return;
			case "POST /purchase/amazon/purchase":
				json(ex, grant(sid, List.<String[]>of(new String[] { p.get("order_id"), p.get("product_id") })));
				return;
			case "POST /purchase/google/purchase":
				json(ex, googlePurchase(sid, p.get("signed_data"), p.get("signature")));
				return;
			case "POST /gcm/register": case "POST /gcm/unregister":
				if (sid == null || p.get("register_id") == null) { json(ex, err(1, "social_id and register_id required")); return; }
				if (key.equals("POST /gcm/register")) pushIds.put(sid, p.get("register_id")); else pushIds.remove(sid);
				json(ex, "{\"error_code\":0}");
				return;
			case "GET /":
				html(ex, "Top", a("/quest?se=2", "Quest (se 2)") + a("/battle?bgm=2&amp;loop=1&amp;after=1", "Battle (bgm 2, loop 1, then bgm 1)")
						+ a("/friends?paste=" + URLEncoder.encode(sid == null ? "guest" : sid, UTF_8), "Copy my id")
						+ a("/config:audio", "Settings") + a("browser://open?url=http://127.0.0.1:" + port() + "/news", "News in browser")
						+ a("mailto:support@example.com", "Mail support") + a("asdk://loadshop", "Shop")
						+ a("asdk://purchaseproduct/crystal_100", "Buy 100 crystals") + a("/tutorial", "Tutorial"));
				return;
			case "GET /tutorial":
				html(ex, "Tutorial", a("/", "Back") + "<script>if (window.Android) { Android.log(\"tutorial finished\"); Android.tutorialCompleted(); }</script>");
				return;
			}
			String name = path.startsWith("/sound/") && path.endsWith(".wav") ? path.substring(7, path.length() - 4) : "";
			if (key.startsWith("GET ") && SOUNDS.contains(name)) send(ex, 200, "audio/wav", wav(name));
			else if (key.startsWith("GET /") && PAGES.contains(path.substring(1))) html(ex, path.substring(1), a("/", "Back"));
			else send(ex, 404, "text/plain", "not found".getBytes(UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(UTF_8));
		}
	}

	private String googlePurchase(String sid, String data, String sig) throws Exception {
		if (data == null || sig == null) return err(1, "signed_data and signature required");
		// The signature is checked as the Base64 SHA-256 digest of signed_data. Google Play signs
		// signed_data with SHA1withRSA under the developer's key, so a real Google signature would
		// get error 2 here.
		String want = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(data.getBytes(UTF_8)));
		if (!want.equals(sig)) return err(2, "signature mismatch");
		List<String[]> list = new ArrayList<>();
		Matcher m = Pattern.compile("\\{[^{}]*\\}").matcher(data);
		while (m.find()) {
			if ("0".equals(field(m.group(), "purchaseState"))) list.add(new String[] { field(m.group(), "orderId"), field(m.group(), "productId") });
		}
		return grant(sid, list);
	}

	/** Grants each {orderId, productId} to the user, all or none. */
	private synchronized String grant(String sid, List<String[]> list) {
		if (sid == null) return err(1, "social_id missing");
		if (!users.containsKey(sid)) return err(4, "unknown user " + sid);
		Set<String> seen = new HashSet<>(orders);
		for (String[] o : list) {
			if (o[0] == null || o[1] == null) return err(1, "order_id and product_id required");
			if (!SKUS.contains(o[1])) return err(5, "unknown product " + o[1]);
			if (!seen.add(o[0])) return err(3, "order already granted " + o[0]);
		}
		for (String[] o : list) {
			orders.add(o[0]);
			users.merge(sid, Integer.parseInt(o[1].substring(o[1].indexOf('_') + 1)), Integer::sum);
		}
		return "{\"error_code\":0,\"crystals\":" + users.get(sid) + "}";
	}

	private static String field(String obj, String name) {
		Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"?([^\",}]*)").matcher(obj);
		return m.find() ? m.group(1).trim() : null;
	}

	private static Map<String, String> params(String s) {
		Map<String, String> m = new HashMap<>();
		if (s != null) for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			if (i > 0 && i < kv.length() - 1) m.put(dec(kv.substring(0, i)), dec(kv.substring(i + 1)));
		}
		return m;
	}

	private static String dec(String s) {
		try {
			return URLDecoder.decode(s, UTF_8);
		} catch (IllegalArgumentException e) {
			return s; // gcm posts its values unencoded
		}
	}

	/** 0.2 s, 8 kHz, 8-bit mono tone; the pitch comes from the name. */
	static byte[] wav(String name) {
		int rate = 8000, n = rate / 5, freq = 200 + Math.floorMod(name.hashCode(), 800);
		ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes(UTF_8)).putInt(36 + n).put("WAVEfmt ".getBytes(UTF_8)).putInt(16).putShort((short) 1).putShort((short) 1)
				.putInt(rate).putInt(rate).putShort((short) 1).putShort((short) 8).put("data".getBytes(UTF_8)).putInt(n);
		for (int i = 0; i < n; i++) b.put((byte) (128 + 100 * Math.sin(2 * Math.PI * freq * i / rate)));
		return b.array();
	}

	private static String a(String href, String text) { return "<p><a href=\"" + href + "\">" + text + "</a></p>"; }
	private static String err(int code, String msg) { return "{\"error_code\":" + code + ",\"message\":" + q(msg) + "}"; }
	private static String q(String s) { return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""; }

	private static void html(HttpExchange ex, String title, String body) throws IOException {
		send(ex, 200, "text/html; charset=utf-8", ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title
				+ "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>").getBytes(UTF_8));
	}

	private static void json(HttpExchange ex, String s) throws IOException { send(ex, 200, "application/json; charset=utf-8", s.getBytes(UTF_8)); }

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream o = ex.getResponseBody()) {
			o.write(body);
		}
	}
}
