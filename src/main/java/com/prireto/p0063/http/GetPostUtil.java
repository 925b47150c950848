package com.prireto.p0063.http;

import com.tallerix.w05.utils.L;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * GET / POST requests returning the response body as text. Call them off the main thread; on any
 * failure they return "".
 */
public class GetPostUtil {

	/**
	 * In milliseconds, applied separately to connecting and to each read.
	 */
	private static final int TIMEOUT = 10000;

	/** GET url, or url?params when params is given (params may be null if url has the query). */
	public static String sendGet(String url, String params) {
		// params is appended as given, so it must already be URL-encoded.
		String full = (params == null || params.length() == 0) ? url : url + "?" + params;
		HttpURLConnection conn = null;
		try {
			conn = open(full);
			return read(conn);
		} catch (IOException e) {
			L.e("GetPostUtil", "GET " + full + ": " + e);
			return "";
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	/** POST params (a=1&b=2) to url as a form body. */
	public static String sendPost(String url, String params) {
		HttpURLConnection conn = null;
		try {
			conn = open(url);
			conn.setRequestMethod("POST");
			// Must be set before getOutputStream, which opens the request body.
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			// A null params sends an empty body.
			out.write((params == null ? "" : params).getBytes("UTF-8"));
			out.close();
			return read(conn);
		} catch (IOException e) {
			L.e("GetPostUtil", "POST " + url + ": " + e);
			return "";
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	private static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		return conn;
	}

	/** Body of a 2xx reply as UTF-8 text; other codes count as failure. */
	private static String read(HttpURLConnection conn) throws IOException {
		int code = conn.getResponseCode();
		// Any non-2xx code becomes an IOException, so callers get "" just as for network errors.
		if (code / 100 != 2)
			throw new IOException("HTTP " + code);
		InputStream in = conn.getInputStream();
		try {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1)
				body.write(buf, 0, n);
			// Decoded as UTF-8 whatever charset the reply declares.
			return body.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
