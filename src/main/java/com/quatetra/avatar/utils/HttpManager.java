package com.quatetra.avatar.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import com.sina.weibo.sdk.auth.WeiboParameters;

/**
 * HTTP for the Weibo API: the parameters go URL-encoded in the query (GET) or the body (POST).
 */
public class HttpManager {

	/**
	 * Returns the reply body, also an error reply's (the API's JSON "error"). A connection failure,
	 * or an error status without a body, throws. No caller sends a file; that is not written.
	 */
	public static String openUrl(String url, String method, WeiboParameters params, String file) throws IOException {
		if (file != null)
			throw new IOException("file upload is not supported");
		String query = params == null ? "" : params.encodeUrl();
		boolean post = "POST".equalsIgnoreCase(method);
		if (!post && query.length() > 0)
			url = url + (url.contains("?") ? "&" : "?") + query;
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			if (post) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = conn.getOutputStream();
				out.write(query.getBytes("UTF-8"));
				out.close();
			}
			int code = conn.getResponseCode();
			InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
			if (in == null)
				throw new IOException("HTTP " + code + " from " + url);
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;)
				body.write(buf, 0, n);
			in.close();
			return body.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}
}
