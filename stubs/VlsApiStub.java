/*
 * Stand-in for JCDecaux's VLS v1 API, the one outside server the app calls, on the JDK's HTTP server.
 * It serves the stations of a data file that holds one station a line, in the API's JSON with its
 * "contract_name":
 *   GET /vls/v1/stations?contract=C&apiKey=K           the stations of contract C, as a JSON array
 *   GET /vls/v1/stations/{number}?contract=C&apiKey=K  that station, or 404 when there is none
 * A request without contract or apiKey gets 400.
 * Alone: java stubs/VlsApiStub.java stubs/stations-bruxelles.jsonl 8089 (it listens on 127.0.0.1).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class VlsApiStub {

	private static final String PATH = "/vls/v1/stations";

	public static void main(String[] args) throws IOException {
		start(Path.of(args[0]), Integer.parseInt(args[1]));
		System.out.println("VLS v1 stand-in on http://127.0.0.1:" + args[1]);
	}

	/** Starts the server on 127.0.0.1:port with the stations of the data file. */
	public static HttpServer start(Path data, int port) throws IOException {
		List<String> stations = Files.readAllLines(data, StandardCharsets.UTF_8).stream()
				.filter(line -> !line.isBlank()).collect(Collectors.toList());
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(PATH, exchange -> {
			try (exchange) {
				answer(exchange, stations);
			}
		});
		server.start();
		return server;
	}

	private static void answer(HttpExchange exchange, List<String> stations) throws IOException {
		Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
		String contract = query.get("contract");
		if (contract == null || query.get("apiKey") == null) {
			send(exchange, 400, "{\"error\":\"contract and apiKey are required\"}");
			return;
		}
		List<String> ofContract = stations.stream()
				.filter(station -> contract.equals(field(station, "\"contract_name\"\\s*:\\s*\"([^\"]*)\"")))
				.collect(Collectors.toList());
		String rest = exchange.getRequestURI().getPath().substring(PATH.length());
		if (rest.isEmpty() || rest.equals("/")) {
			send(exchange, 200, "[" + String.join(",", ofContract) + "]");
			return;
		}
		String number = rest.substring(1);
		for (String station : ofContract) {
			if (number.equals(field(station, "\"number\"\\s*:\\s*(\\d+)"))) {
				send(exchange, 200, station);
				return;
			}
		}
		send(exchange, 404, "{\"error\":\"Station not found\"}");
	}

	private static String field(String station, String pattern) {
		Matcher matcher = Pattern.compile(pattern).matcher(station);
		return matcher.find() ? matcher.group(1) : null;
	}

	private static Map<String, String> query(String rawQuery) {
		Map<String, String> query = new HashMap<>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				String[] parts = pair.split("=", 2);
				query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
						parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
			}
		}
		return query;
	}

	private static void send(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
