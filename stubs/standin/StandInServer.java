package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the outside servers the app talks to, which can't be reached here: the offer wall
 * server (offers.example/di.php: offers and transactions from offers.json, events kept and
 * answered with a hash), the publisher's more-games feed (/moregames.json from games.json) and
 * the Fz server (/login answers a session cookie for a device id, 401 without; every other path
 * is a plain HTML page for a holder of that cookie, 401 otherwise). One loopback HTTP server:
 * pointAtMe() sets the standard http.proxyHost/http.proxyPort so HttpURLConnection calls to the
 * placeholder hosts reach it, and fzHost() is the address to store as the Fz host setting.
 */
public class StandInServer {
	public static final String SESSION_COOKIE = "fzsession";

	private final HttpServer server;
	private final List<String> events = new CopyOnWriteArrayList<String>();
	private final Set<String> sessions = ConcurrentHashMap.newKeySet();
	private volatile boolean refuseLogin = false;

	private StandInServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public static StandInServer start() throws IOException {
		return new StandInServer();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** Sends the app's HttpURLConnection calls to this server. */
	public void pointAtMe() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(port()));
	}

	public String fzHost() {
		return "http://127.0.0.1:" + port() + "/";
	}

	/** The items of each events request received, in order. */
	public List<String> events() {
		return events;
	}

	public void setRefuseLogin(boolean refuse) {
		refuseLogin = refuse;
	}

	public void stop() {
		server.stop(0);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			Map<String, String> params = params(exchange);
			String path = exchange.getRequestURI().getPath();
			if (path.equals("/di.php")) {
				String action = params.get("action");
				if ("offers".equals(action)) {
					answer(exchange, 200, "application/json", data("offers.json"), null);
				} else if ("events".equals(action) && params.get("items") != null) {
					events.add(params.get("items"));
					answer(exchange, 200, "application/json", "{\"hash\":\"" + md5(params.get("items")) + "\"}", null);
				} else {
					answer(exchange, 400, "text/plain", "unknown action", null);
				}
			} else if (path.equals("/moregames.json")) {
				answer(exchange, 200, "application/json", data("games.json"), null);
			} else if (path.equals("/login")) {
				String deviceId = params.get("deviceId");
				if (refuseLogin || deviceId == null || deviceId.isEmpty()) {
					answer(exchange, 401, "text/plain", "login refused", null);
				} else {
					String token = UUID.randomUUID().toString();
					sessions.add(token);
					answer(exchange, 200, "text/plain", "OK", SESSION_COOKIE + "=" + token + "; Path=/");
				}
			} else if (hasSession(exchange)) {
				answer(exchange, 200, "text/html", "<html><body><h1>" + path + "</h1></body></html>", null);
			} else {
				answer(exchange, 401, "text/html", "<html><body>not logged in</body></html>", null);
			}
		} finally {
			exchange.close();
		}
	}

	private boolean hasSession(HttpExchange exchange) {
		List<String> cookies = exchange.getRequestHeaders().get("Cookie");
		if (cookies != null) {
			for (String header : cookies) {
				for (String cookie : header.split(";")) {
					String[] pair = cookie.trim().split("=", 2);
					if (pair.length == 2 && pair[0].equals(SESSION_COOKIE) && sessions.contains(pair[1])) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/** The query's parameters, and a form body's. */
	private static Map<String, String> params(HttpExchange exchange) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		parse(exchange.getRequestURI().getRawQuery(), params);
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
			parse(new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8), params);
		}
		return params;
	}

	private static void parse(String query, Map<String, String> into) {
		if (query == null) {
			return;
		}
		for (String pair : query.split("&")) {
			if (!pair.isEmpty()) {
				String[] kv = pair.split("=", 2);
				into.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
						kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
	}

	private static String data(String name) throws IOException {
		try (InputStream in = StandInServer.class.getResourceAsStream(name)) {
			return new String(read(in), StandardCharsets.UTF_8);
		}
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static void answer(HttpExchange exchange, int code, String type, String body, String cookie) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		if (cookie != null) {
			exchange.getResponseHeaders().set("Set-Cookie", cookie);
		}
		exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static String md5(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
