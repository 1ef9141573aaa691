// Stand-in for the map vendor's servers, which can't be had here: one small HTTP server on
// loopback that the program reaches through its proxy setting (AppProxy in app.jad). It answers
// for every server name, as the proxy would pass the request on to that server, and hands out an
// ASPSESSIONID session cookie to a request that has none.
//
// Run from the project's root: java stubs/VendorServers.java PORT [--down HOST]...
// A host given with --down answers 502 Bad Gateway, as a proxy does for a host it can't reach.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class VendorServers {

	private static List<String> down = new ArrayList<>();
	private static int sessions;

	public static void main(String[] args) throws IOException {
		for (int i = 1; i + 1 < args.length; i += 2) {
			if (args[i].equals("--down")) {
				down.add(args[i + 1]);
			}
		}
		HttpServer server = HttpServer.create(
			new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.createContext("/", VendorServers::handle);
		server.start();
		System.out.println("vendor servers on port " + server.getAddress().getPort() + ", down: " + down);
	}

	private static void handle(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		String host = uri.getHost() != null ? uri.getHost()
			: exchange.getRequestHeaders().getFirst("Host").replaceFirst(":.*", "");
		String path = uri.getPath();
		String cookie = exchange.getRequestHeaders().getFirst("Cookie");
		System.out.println(exchange.getRequestMethod() + " " + uri + (cookie != null ? " cookie " + cookie : ""));
		if (cookie == null || !cookie.contains("ASPSESSIONID")) {
			exchange.getResponseHeaders().add("Set-Cookie", "ASPSESSIONIDVENDOR=" + (++sessions) + "; path=/");
		}
		byte[] request = exchange.getRequestBody().readAllBytes();
		if (down.contains(host)) {
			answer(exchange, 502, "Bad Gateway");
		} else if (path.equals("/serverlist/serverlist.txt")) {
			answer(exchange, 200, new String(Files.readAllBytes(Paths.get("stubs", "serverlist.txt")),
				StandardCharsets.UTF_8));
		} else if (path.equals("/j2me/J2MECheck.asp")) {
			answer(exchange, 200, "0");
		} else if (path.equals("/j2me/J2MESendMsg.asp") && exchange.getRequestMethod().equals("POST")
				&& ("&" + uri.getQuery()).contains("&cmd=3&")) {
			answer(exchange, 200, sendMessage(request));
		} else {
			answer(exchange, 404, "Not Found");
		}
	}

	/**
	 * Decodes a GEOVMAIL message: a 256-byte header of little-endian counts and lengths, then the
	 * pieces, each but an attachment's body followed by a zero byte.
	 */
	private static String sendMessage(byte[] data) {
		if (data.length < 256 || !new String(data, 0, 8, StandardCharsets.US_ASCII).equals("GEOVMAIL")) {
			return "10";
		}
		int[] offset = {256};
		String account = piece(data, offset, number(data, 29, 2), 1);
		String body = piece(data, offset, number(data, 31, 2), 1);
		String from = piece(data, offset, number(data, 33, 2), 1);
		List<String> to = new ArrayList<>();
		for (int i = 0; i < data[26]; i++) {
			to.add(piece(data, offset, number(data, 35 + i * 2, 2), 1));
		}
		List<String> cc = new ArrayList<>();
		for (int i = 0; i < data[27]; i++) {
			cc.add(piece(data, offset, number(data, 51 + i * 2, 2), 1));
		}
		List<String> attachments = new ArrayList<>();
		for (int i = 0; i < data[28]; i++) {
			String name = piece(data, offset, number(data, 67 + i * 8, 4), 1);
			int size = number(data, 71 + i * 8, 4);
			piece(data, offset, size, 0);
			attachments.add(name + " (" + size + " bytes)");
		}
		System.out.println("message account=" + account + " from=" + from + " to=" + to + " cc=" + cc
			+ " attachments=" + attachments + " flags=" + number(data, 14, 4)
			+ " folder=" + number(data, 18, 4) + " message=" + number(data, 22, 4)
			+ " body=" + body);
		return from.indexOf('@') > 0 ? "0" : "502";
	}

	private static int number(byte[] data, int offset, int size) {
		int value = 0;
		for (int i = size - 1; i >= 0; i--) {
			value = (value << 8) | (data[offset + i] & 255);
		}
		return value;
	}

	private static String piece(byte[] data, int[] offset, int length, int separator) {
		String text = new String(data, offset[0], length, StandardCharsets.UTF_8);
		offset[0] += length + separator;
		return text;
	}

	private static void answer(HttpExchange exchange, int status, String text) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Connection", "close");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
