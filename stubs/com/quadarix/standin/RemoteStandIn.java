/*
 * Stand-in for the remote servers the app names (portal, OTA, logs, cloud parser, script updates, notices,
 * speed-test list, search, live-app version, logcat upload), which can't be had here. An HTTP server on
 * 127.0.0.1 that serves the files of a folder by path (query ignored, Range honoured), answers any other
 * POST with 200, and keeps each request (method, path, query, headers, body) for its caller to read.
 */
package com.quadarix.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public class RemoteStandIn {

	public static class Request {
		public String method, path, query;
		public Map<String, List<String>> headers;
		public byte[] body;

		public String body() {
			return new String(body, java.nio.charset.StandardCharsets.UTF_8);
		}
	}

	private final HttpServer server;
	private final File root;
	public final List<Request> requests = new CopyOnWriteArrayList<Request>();

	public RemoteStandIn(File root, int port) throws IOException {
		this.root = root;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public String url(String path) {
		return "http://127.0.0.1:" + getPort() + path;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		Request r = new Request();
		r.method = ex.getRequestMethod();
		r.path = ex.getRequestURI().getPath();
		r.query = ex.getRequestURI().getRawQuery();
		r.headers = ex.getRequestHeaders();
		r.body = readAll(ex.getRequestBody());
		requests.add(r);
		File f = new File(root, r.path);
		OutputStream out = ex.getResponseBody();
		if (f.isFile()) {
			byte[] data = Files.readAllBytes(f.toPath());
			int from = 0;
			String range = ex.getRequestHeaders().getFirst("Range");
			if (range != null && range.startsWith("bytes=")) {
				// Only the start of the range counts: the end is ignored, and bytes=-500 is served
				// from byte 0, whereas HTTP reads it as the last 500 bytes.
				String a = range.substring(6, range.indexOf('-'));
				from = a.isEmpty() ? 0 : (int) Math.min(Long.parseLong(a), data.length);
				ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
			}
			ex.getResponseHeaders().set("Content-Type", contentType(f.getName()));
			ex.sendResponseHeaders(range != null && from <= data.length ? 206 : 200, data.length - from);
			out.write(data, from, data.length - from);
		} else if ("POST".equals(r.method)) {
			ex.sendResponseHeaders(200, -1);
		} else {
			ex.sendResponseHeaders(404, -1);
		}
		out.close();
	}

	private static String contentType(String name) {
		if (name.endsWith(".m3u8")) return "application/vnd.apple.mpegurl";
		if (name.endsWith(".json")) return "application/json";
		if (name.endsWith(".html")) return "text/html";
		return "application/octet-stream";
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
		return b.toByteArray();
	}
}
