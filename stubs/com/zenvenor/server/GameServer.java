/* Stand-in for the game's own server: a small HTTP server on this machine answering the paths the app asks
   (login check, order ids, device reports) with JSON computed from the request. Port: first argument, default 8360. */
package com.zenvenor.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class GameServer {

	private final AtomicLong orders = new AtomicLong();
	private final Map<String, String> platforms = new ConcurrentHashMap<String, String>();

	public static void main(String[] args) throws IOException {
		HttpServer server = new GameServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 8360);
		System.out.println("game server on port " + server.getAddress().getPort());
	}

	public HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/check_token", json(q -> "{\"status\":" + (given(q, "token") && given(q, "userID") ? 1 : 0) + "}"));
		server.createContext("/getcpid", json(q -> !given(q, "amount") ? "{\"status\":0}"
				: "{\"status\":1,\"data\":{\"orderid\":\"" + System.currentTimeMillis() + orders.incrementAndGet()
						+ "\",\"pro_id\":\"castlewar_" + q.get("amount") + "_" + q.get("payType") + "\"}}"));
		server.createContext("/send_imei", json(q -> "{\"state\":" + (given(q, "sign") ? 1 : 0) + "}"));
		server.createContext("/machine_code", json(q -> {
			String platform = q.get("qdCode1") + "/" + q.get("qdCode2");
			String first = platforms.putIfAbsent(String.valueOf(q.get("imei")), platform);
			return "{\"status\":" + (first == null || first.equals(platform) ? 1 : 0) + "}";
		}));
		// any other path: not found, answered in JSON like the rest
		server.createContext("/", exchange -> reply(exchange, 404, "{\"status\":0}"));
		server.start();
		return server;
	}

	private static boolean given(Map<String, String> query, String key) {
		String value = query.get(key);
		return value != null && !value.isEmpty();
	}

	private static HttpHandler json(java.util.function.Function<Map<String, String>, String> answer) {
		return (HttpExchange exchange) -> {
			Map<String, String> query = new HashMap<String, String>();
			String raw = exchange.getRequestURI().getRawQuery();
			if (raw != null) {
				for (String pair : raw.split("&")) {
					int eq = pair.indexOf('=');
					if (eq > 0) {
						query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
					}
				}
			}
			reply(exchange, 200, answer.apply(query));
		};
	}

	private static void reply(HttpExchange exchange, int code, String json) throws IOException {
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
