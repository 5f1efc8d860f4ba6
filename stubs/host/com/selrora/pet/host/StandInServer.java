// Stand-in for the servers beside the app (the community server and the channel's server): one in-memory HTTP server on 127.0.0.1.
package com.selrora.pet.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Requests are {@code POST <service>/<path>} with form fields (url-encoded or multipart); answers
 * are {@code {"code":0,"data":…}} or {@code {"code":<error>,"message":…}}. Uploaded files are kept
 * and served back under {@code /files/}. The port is the one the manifest's server settings name.
 */
public final class StandInServer {
	public static final int PORT = 38080;
	public static final String BASE = "http://127.0.0.1:" + PORT + "/";

	public interface Endpoint {
		Object handle(Request request) throws Exception;
	}

	public static final class Request {
		public final Map<String, String> fields = new HashMap<>();
		public final Map<String, byte[]> files = new HashMap<>();

		public String field(String name) {
			return fields.get(name);
		}

		public String require(String name) throws Failure {
			String value = fields.get(name);
			if (value == null || value.isEmpty()) {
				throw new Failure(-2, "missing " + name);
			}
			return value;
		}
	}

	public static final class Failure extends Exception {
		public final int code;

		public Failure(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	private static final Map<String, Endpoint> ENDPOINTS = new ConcurrentHashMap<>();
	private static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();
	private static HttpServer server;

	private StandInServer() {
	}

	/**
	 * Starts the server once per JVM. Each Robolectric sandbox has its own copy of this class: a
	 * new sandbox takes the port over from the one before, and starts empty.
	 */
	public static synchronized void start() throws Exception {
		if (server != null) {
			return;
		}
		Object before = System.getProperties().get(StandInServer.class.getName());
		if (before instanceof HttpServer) {
			((HttpServer) before).stop(0);
		}
		ChannelService.register();
		CommunityService.register();
		ContentService.register();
		MediaService.register();
		InboxService.register();
		ChatService.register();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		server.createContext("/", StandInServer::serve);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.getProperties().put(StandInServer.class.getName(), server);
	}

	public static void register(String path, Endpoint endpoint) {
		ENDPOINTS.put(path, endpoint);
	}

	/** Keeps a file and answers the URL it is served at. */
	public static String storeFile(byte[] data, String name) {
		String key = FILES.size() + "-" + name.replaceAll("[^A-Za-z0-9._-]", "_");
		FILES.put(key, data);
		return BASE + "files/" + key;
	}

	private static void serve(HttpExchange exchange) {
		try {
			String path = exchange.getRequestURI().getPath().substring(1);
			if (path.startsWith("files/")) {
				byte[] data = FILES.get(path.substring("files/".length()));
				send(exchange, data == null ? 404 : 200, data == null ? new byte[0] : data);
				return;
			}
			JSONObject answer = new JSONObject();
			Endpoint endpoint = ENDPOINTS.get(path);
			if (endpoint == null) {
				send(exchange, 404, new byte[0]);
				return;
			}
			try {
				Object data = endpoint.handle(parse(exchange));
				answer.put("code", 0);
				answer.put("data", data == null ? JSONObject.NULL : data);
			} catch (Failure failure) {
				answer.put("code", failure.code);
				answer.put("message", failure.getMessage());
			}
			send(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
			try {
				send(exchange, 500, new byte[0]);
			} catch (Exception ignored) {
			}
		}
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws Exception {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
		exchange.close();
	}

	private static Request parse(HttpExchange exchange) throws Exception {
		Request request = new Request();
		byte[] body = readAll(exchange.getRequestBody());
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("multipart/form-data")) {
			parseMultipart(request, body, "--" + type.substring(type.indexOf("boundary=") + 9));
		} else {
			String query = exchange.getRequestURI().getRawQuery();
			String form = new String(body, StandardCharsets.UTF_8) + (query == null ? "" : "&" + query);
			for (String pair : form.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					request.fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
							URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return request;
	}

	private static void parseMultipart(Request request, byte[] body, String boundary) {
		String text = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
			int headerEnd = part.indexOf("\r\n\r\n");
			if (headerEnd < 0) {
				continue;
			}
			String headers = part.substring(0, headerEnd);
			String value = part.substring(headerEnd + 4, part.length() - 2);
			int nameAt = headers.indexOf("name=\"");
			if (nameAt < 0) {
				continue;
			}
			String name = headers.substring(nameAt + 6, headers.indexOf('"', nameAt + 6));
			byte[] bytes = value.getBytes(StandardCharsets.ISO_8859_1);
			if (headers.contains("filename=")) {
				request.files.put(name, bytes);
			} else {
				request.fields.put(name, new String(bytes, StandardCharsets.UTF_8));
			}
		}
	}

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
