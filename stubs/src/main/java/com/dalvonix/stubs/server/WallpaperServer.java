/*
 * A stand-in for the apps' wallpaper content server, which cannot be reached (its hosts all end in
 * .example). The apps reach this one because the JVM's proxy settings (http.proxyHost/Port and
 * https.proxyHost/Port) point at it; it answers by path, whatever the host, so one instance serves
 * every app. Every answer is computed from catalog.txt (next to this class) plus what was uploaded
 * while it runs. ../shared/server.md, beside the repository, describes the protocol.
 *
 * One port takes both kinds of proxy traffic: plain requests (absolute URIs) are passed on to an
 * in-process HttpServer, and "CONNECT host:443" is tunnelled to an in-process HttpsServer holding
 * a self-signed key (server.p12) for the https hosts the apps name; truststore.p12 holds its
 * certificate (password "changeit"). The build makes both with keytool (stubs/pom.xml).
 */
package com.dalvonix.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public final class WallpaperServer {

	private static final int PER_PAGE = 4;
	private static final String IMAGES = "http://images.example/pic/s";
	private static final String CATEGORY_BASE = "http://wallpapers.example/category/";
	private static final char[] PASSWORD = "changeit".toCharArray();
	private static final Pattern LISTING = Pattern.compile(".*?([^/]*)_(LATEST|POPULAR|RANDOM)/page_(\\d{1,9})");
	private static final Pattern IMAGE = Pattern.compile(".*/s(-?\\d{1,9})/([^/]+)");
	private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
	private static String trustStore;

	private record Pic(int id, String title, List<String> tags, String category, int views, int seq,
			int rgb, int width, int height, long rank, BufferedImage image) {
	}

	private record Cat(String id, String section, String title, String description, String query,
			String provider) {
	}

	private final List<Pic> pics = new ArrayList<>();
	private final List<Cat> cats = new ArrayList<>();
	private final Map<String, String> settings = new LinkedHashMap<>();
	private final Random random = new Random(2011);
	private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "wallpaper-server");
		t.setDaemon(true);
		return t;
	});
	private final ServerSocket front;
	private final HttpServer http;
	private final HttpsServer https;

	private WallpaperServer(int port) throws IOException {
		loadCatalog();
		InetAddress loopback = InetAddress.getLoopbackAddress();
		http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
		https = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
		for (HttpServer s : new HttpServer[] { http, https }) {
			s.createContext("/", this::handle);
			s.setExecutor(pool);
			s.start();
		}
		front = new ServerSocket(port, 50, loopback);
		pool.execute(this::accept);
	}

	public static WallpaperServer start(int port) throws IOException {
		return new WallpaperServer(port);
	}

	public int getPort() {
		return front.getLocalPort();
	}

	public void stop() {
		try {
			front.close();
		} catch (IOException ignored) {
		}
		http.stop(0);
		https.stop(0);
		pool.shutdownNow();
	}

	/** A file holding the server's certificate, for javax.net.ssl.trustStore (password "changeit"). */
	public static synchronized String trustStorePath() throws IOException {
		if (trustStore == null) {
			File f = File.createTempFile("wallpaper-server-trust", ".p12");
			f.deleteOnExit();
			try (InputStream in = resource("truststore.p12")) {
				Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			trustStore = f.getAbsolutePath();
		}
		return trustStore;
	}

	public static void main(String[] args) throws Exception {
		WallpaperServer server = start(Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("port", "8080")));
		System.out.println("Wallpaper stand-in server: use 127.0.0.1:" + server.getPort() + " as HTTP and HTTPS proxy");
		Thread.currentThread().join();
	}

	// ---- catalog ----

	private static InputStream resource(String name) throws IOException {
		InputStream in = WallpaperServer.class.getResourceAsStream(name);
		if (in == null) {
			throw new IOException("missing resource " + name);
		}
		return in;
	}

	private void loadCatalog() throws IOException {
		try (BufferedReader r = new BufferedReader(new InputStreamReader(resource("catalog.txt"), UTF_8))) {
			for (String line; (line = r.readLine()) != null;) {
				String[] f = line.split("\t", -1);
				if (f[0].equals("picture")) {
					String[] size = f[8].split("x");
					pics.add(new Pic(Integer.parseInt(f[1]), f[2], Arrays.asList(f[3].split(",")), f[4],
							Integer.parseInt(f[5]), Integer.parseInt(f[6]), Integer.parseInt(f[7], 16),
							Integer.parseInt(size[0]), Integer.parseInt(size[1]), random.nextLong(), null));
				} else if (f[0].equals("category")) {
					cats.add(new Cat(f[1], f[2], f[3], f[4], f[5], f[6]));
				} else if (f[0].equals("setting")) {
					settings.put(f[1], f[2]);
				}
			}
		}
	}

	private synchronized List<Pic> latest() {
		List<Pic> list = new ArrayList<>(pics);
		list.sort(Comparator.comparingInt(Pic::seq).reversed());
		return list;
	}

	private List<Pic> inCategory(String id) {
		return latest().stream().filter(p -> p.category().equals(id)).toList();
	}

	private Pic find(int id) {
		return latest().stream().filter(p -> p.id() == id).findFirst().orElse(null);
	}

	private static String imageUrl(Pic p, int size) {
		return IMAGES + size + "/" + p.id() + ".jpg";
	}

	// ---- requests ----

	private void handle(HttpExchange ex) throws IOException {
		try (ex) {
			String path = ex.getRequestURI().getPath() == null ? "" : ex.getRequestURI().getPath();
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			Matcher m;
			if (ex.getRequestMethod().equals("POST") && path.endsWith("/uploadimg2.php")) {
				upload(ex);
			} else if (!ex.getRequestMethod().equals("GET")) {
				text(ex, 404, null, null);
			} else if (path.endsWith("/setting")) {
				text(ex, 200, "application/json", settingJson());
			} else if (path.endsWith("/status.php")) {
				text(ex, 200, "text/plain", "ok");
			} else if (path.endsWith("/search_pics_page.php")) {
				String[] words = q.getOrDefault("q", "").trim().toLowerCase(Locale.ROOT).split("\\s+");
				List<Pic> hits = words[0].isEmpty() ? List.of()
						: latest().stream().filter(p -> Arrays.stream(words).allMatch(w -> matches(p, w))).toList();
				listing(ex, hits, number(q.get("page"), 0), number(q.get("per"), PER_PAGE));
			} else if (path.endsWith("/tags")) {
				text(ex, 200, "application/json", tagsJson());
			} else if (path.endsWith("/categories")) {
				text(ex, 200, "text/xml", categoriesXml());
			} else if ((m = LISTING.matcher(path)).matches()) {
				String key = m.group(1);
				List<Pic> list = cats.stream().anyMatch(c -> c.id().equals(key)) ? inCategory(key) : latest();
				if (m.group(2).equals("POPULAR")) {
					list = list.stream().sorted(Comparator.comparingInt(Pic::views).reversed()).toList();
				} else if (m.group(2).equals("RANDOM")) {
					list = list.stream().sorted(Comparator.comparingLong(Pic::rank)).toList();
				}
				listing(ex, list, Integer.parseInt(m.group(3)), PER_PAGE);
			} else if ((m = IMAGE.matcher(path)).matches()) {
				image(ex, Integer.parseInt(m.group(1)), m.group(2).replaceFirst("\\.[^.]*$", ""));
			} else {
				text(ex, 404, null, null);
			}
		}
	}

	private static boolean matches(Pic p, String word) {
		return p.title().toLowerCase(Locale.ROOT).contains(word)
				|| p.tags().stream().anyMatch(t -> t.toLowerCase(Locale.ROOT).contains(word));
	}

	/** Page 0: the page count; page N: the N-th run of "per" pictures as XML (empty past the end). */
	private void listing(HttpExchange ex, List<Pic> list, int page, int per) throws IOException {
		if (page == 0) {
			text(ex, 200, "text/plain", String.valueOf((list.size() + per - 1) / per));
			return;
		}
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<pictures>\n");
		long from = (page - 1L) * per;
		for (long i = Math.max(0, from); i < Math.min(list.size(), from + per); i++) {
			Pic p = list.get((int) i);
			sb.append("<picture><thumbnail>").append(imageUrl(p, 240)).append("</thumbnail><fullpic>")
					.append(imageUrl(p, 0)).append("</fullpic></picture>\n");
		}
		text(ex, 200, "text/xml", sb.append("</pictures>\n").toString());
	}

	private String categoriesXml() {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<picturesources>\n");
		for (Cat c : cats) {
			List<Pic> in = inCategory(c.id());
			Pic cover = in.isEmpty() ? latest().get(0) : in.get(0);
			sb.append("<picturesource").append(c.section().isEmpty() ? "" : " section=\"" + xml(c.section()) + "\"")
					.append("><title>").append(xml(c.title())).append("</title><description>")
					.append(xml(c.description())).append("</description><query>").append(xml(c.query()))
					.append("</query><provider>").append(xml(c.provider())).append("</provider><cover>")
					.append(imageUrl(cover, 48)).append("</cover><sourceurl>").append(CATEGORY_BASE)
					.append(xml(c.id())).append("</sourceurl><channelid>").append(xml(c.id()))
					.append("</channelid></picturesource>\n");
		}
		return sb.append("</picturesources>\n").toString();
	}

	/** One entry per distinct tag (alphabetical); the cover is the newest picture holding it. */
	private String tagsJson() {
		Map<String, Pic> covers = new TreeMap<>();
		for (Pic p : latest()) {
			p.tags().forEach(t -> covers.putIfAbsent(t, p));
		}
		List<String> items = new ArrayList<>();
		covers.forEach((t, p) -> items.add("{\"tag\":" + json(t.substring(0, 1).toUpperCase(Locale.ROOT) + t.substring(1))
				+ ",\"value\":" + json(t) + ",\"cover\":" + json(imageUrl(p, 48)) + "}"));
		return "[" + String.join(",\n", items) + "]";
	}

	/** The settings rows as JSON; "key.cn"/"key.en" rows become {"cn":..,"en":..}; digits stay numbers. */
	private String settingJson() {
		Map<String, Object> out = new LinkedHashMap<>();
		settings.forEach((k, v) -> {
			if (k.equals("recommend_app_icon") && v.matches("\\d+") && find(Integer.parseInt(v)) != null) {
				v = imageUrl(find(Integer.parseInt(v)), 48);
			}
			String value = v.matches("-?\\d+") ? v : json(v);
			int dot = k.indexOf('.');
			if (dot < 0) {
				out.put(k, value);
			} else {
				@SuppressWarnings("unchecked")
				Map<String, String> group = (Map<String, String>) out.computeIfAbsent(k.substring(0, dot), x -> new LinkedHashMap<>());
				group.put(k.substring(dot + 1), value);
			}
		});
		List<String> items = new ArrayList<>();
		out.forEach((k, v) -> items.add(json(k) + ":" + (v instanceof Map<?, ?> g ? "{" + String.join(",",
				g.entrySet().stream().map(e -> json((String) e.getKey()) + ":" + e.getValue()).toList()) + "}" : v)));
		return "{" + String.join(",\n", items) + "}";
	}

	private void image(HttpExchange ex, int size, String name) throws IOException {
		Pic p = name.matches("\\d{1,9}") ? find(Integer.parseInt(name)) : null;
		if (p == null) {
			text(ex, 404, null, null);
			return;
		}
		int w = size > 0 ? size : p.width();
		int h = (int) Math.max(1, Math.round((double) p.height() * w / p.width()));
		BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		if (p.image() == null) {
			Arrays.fill(((DataBufferInt) out.getRaster().getDataBuffer()).getData(), p.rgb());
		} else {
			Graphics2D g = out.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.drawImage(p.image(), 0, 0, w, h, null);
			g.dispose();
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(out, "jpg", bytes);
		send(ex, 200, "image/jpeg", bytes.toByteArray());
	}

	/** multipart/form-data: email, description, source, tags ("a;b;") and one file part. */
	private void upload(HttpExchange ex) throws IOException {
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
		String body = new String(ex.getRequestBody().readAllBytes(), ISO_8859_1);
		Map<String, String> fields = new HashMap<>();
		byte[] file = null;
		if (b.find()) {
			String delimiter = "--" + b.group(1);
			for (int at = body.indexOf(delimiter); at >= 0;) {
				int next = body.indexOf("\r\n" + delimiter, at + delimiter.length());
				int head = body.indexOf("\r\n\r\n", at);
				if (next < 0 || head < 0 || head > next) {
					break;
				}
				String headers = body.substring(at, head);
				String content = body.substring(head + 4, next);
				Matcher name = Pattern.compile("(?i)[; ]name=\"([^\"]*)\"").matcher(headers);
				String field = name.find() ? name.group(1) : "";
				if (headers.toLowerCase(Locale.ROOT).contains("filename=")
						|| !List.of("email", "description", "source", "tags").contains(field)) {
					file = file == null ? content.getBytes(ISO_8859_1) : file;
				} else {
					fields.put(field, new String(content.getBytes(ISO_8859_1), UTF_8));
				}
				at = next + 2;
			}
		}
		List<String> tags = Arrays.stream(fields.getOrDefault("tags", "").split(";")).map(String::trim)
				.filter(t -> !t.isEmpty()).toList();
		BufferedImage img = null;
		try {
			img = file == null ? null : ImageIO.read(new ByteArrayInputStream(file));
		} catch (IOException ignored) {
		}
		if (!EMAIL.matcher(fields.getOrDefault("email", "").trim()).matches() || tags.isEmpty() || img == null) {
			text(ex, 400, null, null);
			return;
		}
		BufferedImage rgb = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = rgb.createGraphics();
		g.drawImage(img, 0, 0, null);
		g.dispose();
		String category = tags.stream().filter(t -> cats.stream().anyMatch(c -> c.id().equals(t))).findFirst().orElse("");
		synchronized (this) {
			int id = pics.stream().mapToInt(Pic::id).max().orElse(0) + 1;
			int seq = pics.stream().mapToInt(Pic::seq).max().orElse(0) + 1;
			pics.add(new Pic(id, fields.getOrDefault("description", ""), tags, category, 0, seq, 0,
					rgb.getWidth(), rgb.getHeight(), random.nextLong(), rgb));
		}
		text(ex, 200, "text/plain", "Thank you! Your picture has been received.");
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		for (String kv : raw == null ? new String[0] : raw.split("&")) {
			int eq = kv.indexOf('=');
			q.putIfAbsent(decode(eq < 0 ? kv : kv.substring(0, eq)), decode(eq < 0 ? "" : kv.substring(eq + 1)));
		}
		return q;
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	private static int number(String s, int fallback) {
		return s != null && s.matches("\\d{1,9}") ? Integer.parseInt(s) : fallback;
	}

	private static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String json(String s) {
		StringBuilder sb = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			sb.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		}
		return sb.append('"').toString();
	}

	private static void text(HttpExchange ex, int code, String type, String body) throws IOException {
		byte[] bytes = body == null ? new byte[0] : body.getBytes(UTF_8);
		send(ex, code, type == null ? null : type + "; charset=utf-8", bytes);
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		if (type != null) {
			ex.getResponseHeaders().set("Content-Type", type);
		}
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		}
	}

	// ---- the proxy front: plain requests to the HttpServer, CONNECT tunnels to the HttpsServer ----

	private static SSLContext sslContext() throws IOException {
		try (InputStream in = resource("server.p12")) {
			KeyStore keys = KeyStore.getInstance("PKCS12", "SUN");
			keys.load(in, PASSWORD);
			KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
			kmf.init(keys, PASSWORD);
			SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
			context.init(kmf.getKeyManagers(), null, null);
			return context;
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	private void accept() {
		while (!front.isClosed()) {
			try {
				Socket client = front.accept();
				pool.execute(() -> relay(client));
			} catch (IOException e) {
				return;
			}
		}
	}

	private void relay(Socket client) {
		try (client; Socket inner = new Socket()) {
			InputStream in = new BufferedInputStream(client.getInputStream());
			String line = readLine(in);
			if (line == null) {
				return;
			}
			boolean connect = line.startsWith("CONNECT ");
			inner.connect(connect ? https.getAddress() : http.getAddress());
			pool.execute(() -> pipe(inner, client));
			if (connect) {
				for (String h = line; h != null && !h.isEmpty();) {
					h = readLine(in);
				}
				client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(ISO_8859_1));
				client.getOutputStream().flush();
				in.transferTo(inner.getOutputStream());
				return;
			}
			OutputStream to = new BufferedOutputStream(inner.getOutputStream());
			for (; line != null; line = readLine(in)) {
				if (!line.isEmpty()) {
					forward(line, in, to);
				}
			}
		} catch (IOException ignored) {
		}
	}

	/** Passes one request on, its request line made a valid URI (e.g. a raw space in q= becomes %20). */
	private static void forward(String line, InputStream in, OutputStream to) throws IOException {
		int a = line.indexOf(' ');
		int b = line.lastIndexOf(' ');
		StringBuilder head = new StringBuilder(a < 0 || b <= a ? line : line.substring(0, a + 1)
				+ escape(line.substring(a + 1, b)) + line.substring(b)).append("\r\n");
		long length = 0;
		boolean chunked = false;
		for (String h; (h = readLine(in)) != null && !h.isEmpty();) {
			head.append(h).append("\r\n");
			String lower = h.toLowerCase(Locale.ROOT);
			if (lower.startsWith("content-length:")) {
				length = Long.parseLong(h.substring(15).trim());
			} else if (lower.startsWith("transfer-encoding:") && lower.contains("chunked")) {
				chunked = true;
			}
		}
		to.write(head.append("\r\n").toString().getBytes(ISO_8859_1));
		while (chunked) {
			String size = readLine(in);
			if (size == null) {
				break;
			}
			to.write((size + "\r\n").getBytes(ISO_8859_1));
			long n = Long.parseLong(size.split(";")[0].trim(), 16);
			if (n == 0) { // the trailers, up to an empty line
				for (String t; (t = readLine(in)) != null;) {
					to.write((t + "\r\n").getBytes(ISO_8859_1));
					if (t.isEmpty()) {
						break;
					}
				}
				break;
			}
			copy(in, to, n);
			readLine(in);
			to.write("\r\n".getBytes(ISO_8859_1));
		}
		if (!chunked) {
			copy(in, to, length);
		}
		to.flush();
	}

	private static String escape(String uri) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < uri.length(); i++) {
			char c = uri.charAt(i);
			boolean badPercent = c == '%' && !(i + 2 < uri.length() && uri.substring(i + 1, i + 3).matches("[0-9A-Fa-f]{2}"));
			sb.append(c <= ' ' || c >= 0x7f || "\"<>\\^`{|}".indexOf(c) >= 0 || badPercent ? String.format("%%%02X", (int) c) : String.valueOf(c));
		}
		return sb.toString();
	}

	private static void copy(InputStream in, OutputStream to, long n) throws IOException {
		byte[] buf = new byte[8192];
		for (int r; n > 0 && (r = in.read(buf, 0, (int) Math.min(buf.length, n))) > 0; n -= r) {
			to.write(buf, 0, r);
		}
	}

	/** One line of bytes as ISO-8859-1 without its CR LF; null at the end of the stream. */
	private static String readLine(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (int c; (c = in.read()) != '\n';) {
			if (c < 0) {
				return sb.length() == 0 ? null : sb.toString();
			}
			sb.append((char) c);
		}
		return sb.toString().endsWith("\r") ? sb.substring(0, sb.length() - 1) : sb.toString();
	}

	private static void pipe(Socket from, Socket to) {
		try (to) {
			from.getInputStream().transferTo(to.getOutputStream());
		} catch (IOException ignored) {
		}
	}
}
