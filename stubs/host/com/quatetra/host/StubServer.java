/*
 * Stands in for the outside world the app talks to over HTTP and HTTPS: the app's backend under
 * all its host names, its image, theme-package and file hosts, and the SNS user APIs
 * (api.weibo.com, graph.qq.com, open.t.qq.com). One in-process server, reached as the JVM's
 * proxy: plain requests come in absolute form, HTTPS comes as CONNECT and is answered with TLS
 * on the same socket, with a keytool-made certificate naming every HTTPS host. Routing is on
 * host and path through the route table below; state is kept in memory, seeded from seed.json.
 */
package com.quatetra.host;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class StubServer {

	/** Every host name the app's own backend answers under (the test channel's IP included). */
	public static final String BACKEND = "api\\.avatar\\.example|open\\.avatar\\.example|open\\.example"
			+ "|open\\.avatar-service\\.example|api\\.feedhost\\.example|open\\.feedapp\\.example"
			+ "|feeds\\.example|feed\\.vendor\\.example|open\\.vendor\\.example|api\\.example"
			+ "|open\\.api\\.example|open\\.share\\.example|open\\.company\\.example|open\\.app\\.example"
			+ "|open\\.avatar-app\\.example|203\\.0\\.113\\.10|ping\\.mm\\.avatarapp\\.example";
	/** Hosts whose every GET path is a picture, with or without an extension. */
	static final String PICTURE_HOSTS = "tp\\.sns\\.example";
	static final File SEED = new File(System.getProperty("basedir", "."), "stubs/host/seed.json");

	/**
	 * A handler's answer: a Response as it is; a JsonElement, Map or List as JSON; a String as
	 * text; a byte[] as a zip, JPEG or PNG by its first bytes; null as 404 (not found).
	 */
	public interface Handler {
		Object handle(Request req) throws Exception;
	}

	public static class Response {
		public int status = 200;
		public String type;
		public byte[] body;

		public Response(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}
	}

	public static class Part {
		public String filename;
		public String type;
		public byte[] data;

		public String text() {
			return new String(data, StandardCharsets.UTF_8);
		}
	}

	public static class Request {
		public StubServer server;
		public String method, scheme, host, path;
		public final Map<String, String> headers = new HashMap<String, String>();
		/** Query parameters, and the fields of a url-encoded form body. */
		public final Map<String, String> params = new LinkedHashMap<String, String>();
		/** The fields of a multipart body; a file field has its filename set. */
		public final Map<String, Part> parts = new LinkedHashMap<String, Part>();
		public byte[] body = new byte[0];
		/** The path pattern's groups. */
		public Matcher match;

		public String param(String name) {
			String v = params.get(name);
			if (v == null && parts.containsKey(name) && parts.get(name).filename == null)
				v = parts.get(name).text();
			return v;
		}

		public String text() {
			return new String(body, StandardCharsets.UTF_8);
		}

		/** The body as JSON (object or array), or null when it is not JSON. */
		public JsonElement json() {
			try {
				return JsonParser.parseString(text());
			} catch (RuntimeException e) {
				return null;
			}
		}
	}

	static class Route {
		String method;
		Pattern host, path;
		Handler handler;
	}

	private static StubServer instance;

	/** In-memory state: the seed file's objects (accounts, themes, categories, users), then what endpoints add. */
	public JsonObject state;
	final List<Route> routes = new ArrayList<Route>(), fallbacks = new ArrayList<Route>();
	final int port;
	final ServerSocket socket;
	final SSLContext tls;
	private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "stub-server");
		t.setDaemon(true);
		return t;
	});

	/** The one server of this class loader, started on first use. */
	public static synchronized StubServer get() throws Exception {
		if (instance == null)
			instance = new StubServer();
		return instance;
	}

	StubServer() throws Exception {
		reset();
		tls = makeTls(state.getAsJsonArray("https_hosts"));
		socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		port = socket.getLocalPort();
		fallbacks();
		Thread t = new Thread(this::accept, "stub-server-accept");
		t.setDaemon(true);
		t.start();
	}

	/**
	 * The route table. Job endpoints are added here, one route(...) line each (or a register
	 * method of their own called from here); tests may add more through route(...).
	 */
	void routes() {
		com.quatetra.host.routes.ShareRoutes.register(this);
		com.quatetra.host.routes.SettingsRoutes.register(this);
		com.quatetra.host.routes.ContactsRoutes.register(this);
		com.quatetra.host.routes.GalleryRoutes.register(this);
		com.quatetra.host.routes.DesignRoutes.register(this);
		com.quatetra.host.routes.FeedRoutes.register(this);
		com.quatetra.host.routes.PushRoutes.register(this);
	}

	/** Picture and package paths of any host, tried after every route. */
	void fallbacks() {
		fallbacks.add(make("GET", ".*", "/.*/(\\d{4})\\.zip", req -> themeZip(Integer.parseInt(req.match.group(1)))));
		fallbacks.add(make("GET", ".*", "/.*\\.(jpg|jpeg|png|gif)", req -> picture(req.host + req.path)));
		fallbacks.add(make("GET", PICTURE_HOSTS, "/.*", req -> picture(req.host + req.path)));
	}

	/** Adds a route: method ("*" for any), host and path as regular expressions matched whole. */
	public synchronized void route(String method, String hostRegex, String pathRegex, Handler handler) {
		routes.add(make(method, hostRegex, pathRegex, handler));
	}

	static Route make(String method, String hostRegex, String pathRegex, Handler handler) {
		Route r = new Route();
		r.method = method;
		r.host = Pattern.compile(hostRegex);
		r.path = Pattern.compile(pathRegex);
		r.handler = handler;
		return r;
	}

	/** Forgets all state and routes added since, and reads the seed file again. */
	public synchronized void reset() throws IOException {
		try (InputStreamReader in = new InputStreamReader(new FileInputStream(SEED), StandardCharsets.UTF_8)) {
			state = JsonParser.parseReader(in).getAsJsonObject();
		}
		routes.clear();
		routes();
	}

	public int port() {
		return port;
	}

	public SSLContext tls() {
		return tls;
	}

	/** The array under key in the state, made empty when absent. */
	public synchronized JsonArray list(String key) {
		if (!state.has(key))
			state.add(key, new JsonArray());
		return state.getAsJsonArray(key);
	}

	/** The first object of list key whose field has the value (compared as text), or null. */
	public synchronized JsonObject find(String key, String field, Object value) {
		for (JsonElement e : list(key)) {
			JsonObject o = e.getAsJsonObject();
			if (o.has(field) && o.get(field).getAsString().equals(String.valueOf(value)))
				return o;
		}
		return null;
	}

	/** A solid-colour placeholder picture; the colour follows the name, the format its extension. */
	public static byte[] picture(String name) throws IOException {
		String lower = name.toLowerCase(Locale.US);
		boolean jpeg = lower.endsWith(".jpg") || lower.endsWith(".jpeg");
		BufferedImage img = new BufferedImage(160, 160, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = img.createGraphics();
		g.setColor(new Color(Color.HSBtoRGB((name.hashCode() & 0xffff) / 65536f, 0.5f, 0.9f)));
		g.fillRect(0, 0, 160, 160);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, jpeg ? "jpeg" : "png", out);
		return out.toByteArray();
	}

	/** A theme package: <theme id, 4 digits>/<n, 4 digits>.jpg for each of the theme's pictures. */
	public byte[] themeZip(int themeId) throws IOException {
		JsonObject theme = find("themes", "theme_id", themeId);
		if (theme == null)
			return null;
		String dir = String.format(Locale.US, "%04d/", themeId);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			zip.putNextEntry(new ZipEntry(dir));
			for (int n = 1; n <= theme.get("quantity").getAsInt(); n++) {
				String name = dir + String.format(Locale.US, "%04d.jpg", n);
				zip.putNextEntry(new ZipEntry(name));
				zip.write(picture(name));
			}
		}
		return out.toByteArray();
	}

	private void accept() {
		while (true) {
			try {
				final Socket s = socket.accept();
				pool.execute(() -> serve(s));
			} catch (IOException e) {
				return;
			}
		}
	}

	/** One request per connection; a CONNECT turns the connection into TLS and serves one request inside. */
	private void serve(Socket s) {
		try {
			InputStream in = new BufferedInputStream(s.getInputStream());
			String line = readLine(in);
			if (line == null)
				return;
			String[] first = line.split(" ");
			Map<String, String> headers = readHeaders(in);
			String scheme = "http";
			if (first[0].equals("CONNECT")) {
				OutputStream out = s.getOutputStream();
				out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				out.flush();
				String[] target = first[1].split(":");
				SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(s, target[0], s.getPort(), true);
				ssl.setUseClientMode(false);
				s = ssl;
				in = new BufferedInputStream(ssl.getInputStream());
				line = readLine(in);
				if (line == null)
					return;
				first = line.split(" ");
				headers = readHeaders(in);
				scheme = "https";
			}
			Request req = parse(first[0], first[1], scheme, headers, in);
			Response res = answer(req);
			OutputStream out = s.getOutputStream();
			String head = "HTTP/1.1 " + res.status + " " + (res.status == 200 ? "OK" : "Error") + "\r\n"
					+ "Content-Type: " + res.type + "\r\nContent-Length: " + res.body.length
					+ "\r\nConnection: close\r\n\r\n";
			out.write(head.getBytes(StandardCharsets.US_ASCII));
			if (!req.method.equals("HEAD"))
				out.write(res.body);
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}

	Request parse(String method, String target, String scheme, Map<String, String> headers, InputStream in)
			throws IOException {
		Request req = new Request();
		req.server = this;
		req.method = method;
		req.scheme = scheme;
		req.headers.putAll(headers);
		String host = headers.get("host");
		int p = target.indexOf("://");
		if (p > 0) {
			int slash = target.indexOf('/', p + 3);
			host = target.substring(p + 3, slash < 0 ? target.length() : slash);
			target = slash < 0 ? "/" : target.substring(slash);
		}
		req.host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase(Locale.US);
		int q = target.indexOf('?');
		req.path = q < 0 ? target : target.substring(0, q);
		if (q >= 0)
			decodeForm(target.substring(q + 1), req.params);
		req.body = readBody(in, headers);
		String type = headers.containsKey("content-type") ? headers.get("content-type") : "";
		if (type.startsWith("application/x-www-form-urlencoded"))
			decodeForm(req.text(), req.params);
		else if (type.startsWith("multipart/"))
			decodeMultipart(req.body, type.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1"), req.parts);
		return req;
	}

	Response answer(Request req) {
		List<Route> all;
		synchronized (this) {
			all = new ArrayList<Route>(routes);
		}
		all.addAll(fallbacks);
		for (Route r : all) {
			if (!r.method.equals("*") && !r.method.equals(req.method))
				continue;
			Matcher m = r.path.matcher(req.path);
			if (!r.host.matcher(req.host).matches() || !m.matches())
				continue;
			req.match = m;
			Object o;
			try {
				synchronized (this) {
					o = r.handler.handle(req);
				}
			} catch (Exception e) {
				java.io.StringWriter w = new java.io.StringWriter();
				e.printStackTrace(new java.io.PrintWriter(w));
				return new Response(500, "text/plain; charset=utf-8", w.toString().getBytes(StandardCharsets.UTF_8));
			}
			if (o == null)
				break;
			if (o instanceof Response)
				return (Response) o;
			if (o instanceof byte[]) {
				byte[] b = (byte[]) o;
				String type = b.length > 1 && b[0] == 'P' && b[1] == 'K' ? "application/zip"
						: b.length > 1 && b[0] == (byte) 0xff && b[1] == (byte) 0xd8 ? "image/jpeg"
						: b.length > 1 && b[0] == (byte) 0x89 && b[1] == 'P' ? "image/png"
						: "application/octet-stream";
				return new Response(200, type, b);
			}
			if (o instanceof String)
				return new Response(200, "text/plain; charset=utf-8", ((String) o).getBytes(StandardCharsets.UTF_8));
			return new Response(200, "application/json; charset=utf-8",
					new Gson().toJson(o).getBytes(StandardCharsets.UTF_8));
		}
		return new Response(404, "text/plain", ("no route for " + req.host + req.path).getBytes(StandardCharsets.UTF_8));
	}

	static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1 && c != '\n') {
			if (c != '\r')
				b.write(c);
		}
		return c == -1 && b.size() == 0 ? null : b.toString("UTF-8");
	}

	static Map<String, String> readHeaders(InputStream in) throws IOException {
		Map<String, String> h = new HashMap<String, String>();
		String line;
		while ((line = readLine(in)) != null && !line.isEmpty()) {
			int c = line.indexOf(':');
			if (c > 0)
				h.put(line.substring(0, c).trim().toLowerCase(Locale.US), line.substring(c + 1).trim());
		}
		return h;
	}

	static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
			int size;
			while ((size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0) {
				out.write(in.readNBytes(size));
				readLine(in);
			}
			readLine(in);
		} else if (headers.containsKey("content-length")) {
			out.write(in.readNBytes(Integer.parseInt(headers.get("content-length"))));
		}
		return out.toByteArray();
	}

	static void decodeForm(String s, Map<String, String> into) {
		for (String pair : s.split("&")) {
			if (pair.isEmpty())
				continue;
			int e = pair.indexOf('=');
			String k = e < 0 ? pair : pair.substring(0, e);
			String v = e < 0 ? "" : pair.substring(e + 1);
			try {
				into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
			} catch (IllegalArgumentException | IOException ex) {
				into.put(k, v);
			}
		}
	}

	static void decodeMultipart(byte[] body, String boundary, Map<String, Part> into) {
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-')
				break;
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			int next = indexOf(body, delim, start);
			if (headEnd < 0 || next < 0)
				break;
			String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
			Part part = new Part();
			String name = find(head, "name=\"([^\"]*)\"");
			part.filename = find(head, "filename=\"([^\"]*)\"");
			part.type = find(head, "(?i)content-type:\\s*(\\S+)");
			part.data = java.util.Arrays.copyOfRange(body, headEnd + 4, next - 2);
			if (name != null)
				into.put(name, part);
			pos = next;
		}
	}

	private static String find(String s, String regex) {
		Matcher m = Pattern.compile(regex).matcher(s);
		return m.find() ? m.group(1) : null;
	}

	private static int indexOf(byte[] a, byte[] b, int from) {
		outer: for (int i = from; i <= a.length - b.length; i++) {
			for (int j = 0; j < b.length; j++) {
				if (a[i + j] != b[j])
					continue outer;
			}
			return i;
		}
		return -1;
	}

	/** A TLS context with a self-signed key naming every HTTPS host, made once by keytool under target/. */
	static SSLContext makeTls(JsonArray hosts) throws Exception {
		StringBuilder san = new StringBuilder();
		for (JsonElement h : hosts)
			san.append(san.length() == 0 ? "SAN=" : ",").append("dns:").append(h.getAsString());
		File store = new File(System.getProperty("basedir", "."),
				"target/stub-tls-" + Integer.toHexString(san.toString().hashCode()) + ".p12");
		char[] pass = "stubpass".toCharArray();
		if (!store.exists()) {
			store.getParentFile().mkdirs();
			Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
					"-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
					"-dname", "CN=stub server", "-ext", san.toString(), "-storetype", "PKCS12",
					"-keystore", store.getPath(), "-storepass", "stubpass", "-keypass", "stubpass")
					.inheritIO().start();
			if (p.waitFor() != 0)
				throw new IOException("keytool failed making " + store);
		}
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(store)) {
			ks.load(in, pass);
		}
		KeyStore trust = KeyStore.getInstance("PKCS12");
		trust.load(null, null);
		trust.setCertificateEntry("stub", ks.getCertificate("stub"));
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pass);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trust);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		return ctx;
	}
}
