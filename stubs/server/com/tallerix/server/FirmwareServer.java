// A stand-in for the firmware update server (the code's host ota.example), for tests: a small HTTP
// server on 127.0.0.1 that serves a folder. The run points ota.example at it through the JVM's
// http.proxyHost / http.proxyPort, so the app's URLs stay as they are.
package com.tallerix.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * The folder holds firmware zips named SERIAL_VERSION.zip (e.g. P0062_V1.01.zip) and, beside each,
 * its change log SERIAL_VERSION.txt. It answers:
 * <ul>
 * <li>/update-ver.php?sn=S&amp;ver=V: a 302 to /NAME.zip, the newest zip of serial S when it is newer
 * than V; otherwise 200 "0" (no update);</li>
 * <li>/verlog.php?type=oat&amp;sn=S: the change log of the newest zip of S (empty if none);</li>
 * <li>/NAME.zip: the zip itself.</li>
 * </ul>
 * Serials are matched ignoring case; versions compare by their groups of digits.
 */
public class FirmwareServer {
	private final File folder;
	private final HttpServer server;

	private FirmwareServer(File folder) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public static FirmwareServer start(File folder) throws IOException {
		return new FirmwareServer(folder);
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		URI uri = ex.getRequestURI();
		String path = uri.getPath();
		Map<String, String> q = query(uri.getRawQuery());
		String newest = q.containsKey("sn") ? newest(q.get("sn")) : null;
		if (path.equals("/update-ver.php")) {
			if (newest != null && compare(version(newest), q.get("ver")) > 0) {
				ex.getResponseHeaders().set("Location", "http://" + ex.getRequestHeaders().getFirst("Host") + "/" + newest + ".zip");
				send(ex, 302, new byte[0]);
			} else {
				send(ex, 200, "0".getBytes(StandardCharsets.UTF_8));
			}
		} else if (path.equals("/verlog.php")) {
			File log = new File(folder, newest + ".txt");
			send(ex, 200, newest != null && log.isFile() ? Files.readAllBytes(log.toPath()) : new byte[0]);
		} else {
			File zip = new File(folder, path.substring(1));
			if (path.endsWith(".zip") && path.indexOf('/', 1) < 0 && zip.isFile()) {
				send(ex, 200, Files.readAllBytes(zip.toPath()));
			} else {
				send(ex, 404, new byte[0]);
			}
		}
	}

	/** Name (without .zip) of the newest zip of the serial, or null. */
	private String newest(String sn) {
		String best = null;
		String[] names = folder.list();
		for (String n : names == null ? new String[0] : names) {
			int cut = n.indexOf('_');
			if (cut > 0 && n.endsWith(".zip") && n.substring(0, cut).equalsIgnoreCase(sn)) {
				String name = n.substring(0, n.length() - 4);
				if (best == null || compare(version(name), version(best)) > 0) best = name;
			}
		}
		return best;
	}

	private static String version(String name) {
		return name.substring(name.indexOf('_') + 1);
	}

	private static int compare(String a, String b) {
		String[] x = a.replaceAll("^\\D+", "").split("\\D+"), y = (b == null ? "" : b).replaceAll("^\\D+", "").split("\\D+");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			long u = i < x.length && !x[i].isEmpty() ? Long.parseLong(x[i]) : 0, v = i < y.length && !y[i].isEmpty() ? Long.parseLong(y[i]) : 0;
			if (u != v) return Long.compare(u, v);
		}
		return 0;
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> m = new HashMap<String, String>();
		if (raw != null) {
			for (String kv : raw.split("&")) {
				int eq = kv.indexOf('=');
				if (eq > 0) m.put(kv.substring(0, eq), java.net.URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return m;
	}

	private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
