// Stand-in for the designated-driver service's servers, used for tests and tries (not part of the app).
// StubServer: starts the servers the app's code names (all on 127.0.0.1; stubs/hosts maps the names;
// HTTPS with the key in stubs/keystore.p12):
//   api.example:8060              HTTPS dispatch API (GET /?proc=...), its HTML pages, rider photos, and /control/* for tests
//   push.example:8181             push notices (/pushstart.aspx and the poll)
//   www.update-server.example:443 HTTPS update package (/284/<file>.apk); one server on 443 with the next, told apart by Host
//   maps.googleapis.com:443       HTTPS place autocomplete from stubs/data/places.txt
// Run alone: java -cp <classes> stubserver.StubServer   (from the project directory, or -Dstubserver.root=<project>)
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {
	public static final int API_PORT = 8060, PUSH_PORT = 8181, HTTPS_PORT = 443;
	static volatile Service service;
	static volatile boolean verbose;
	private static boolean started;

	private interface Handler {
		void handle(HttpExchange ex, String path, Map<String, String> q) throws Exception;
	}

	private StubServer() {
	}

	public static void main(String[] args) throws Exception {
		verbose = true;
		System.out.println("stand-in servers on 127.0.0.1: " + String.join(", ", start()));
		Thread.currentThread().join();
	}

	/** Starts all servers in this JVM on daemon threads unless something already answers on 127.0.0.1:8060. */
	public static synchronized void startIfNeeded() {
		if (started || answers(API_PORT)) {
			return;
		}
		Exception[] failure = { null };
		// started from a daemon thread so that the servers' dispatcher threads are daemons too
		Thread t = new Thread(() -> {
			try {
				start();
			} catch (Exception e) {
				failure[0] = e;
			}
		}, "stubserver-start");
		t.setDaemon(true);
		t.start();
		try {
			t.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		if (failure[0] != null) {
			throw new IllegalStateException("stand-in servers did not start", failure[0]);
		}
		started = true;
	}

	private static List<String> start() throws Exception {
		service = new Service();
		List<String> up = new ArrayList<>();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(file("stubs/keystore.p12"))) {
			ks.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "changeit".toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);
		serve(https(API_PORT, tls), StubServer::api);
		up.add("api.example:" + API_PORT + " (https)");
		serve(HttpServer.create(addr(PUSH_PORT), 0), StubServer::push);
		up.add("push.example:" + PUSH_PORT);
		try {
			serve(https(HTTPS_PORT, tls), (ex, path, q) -> {
				if (String.valueOf(ex.getRequestHeaders().getFirst("Host")).startsWith("www.update-server.example")) {
					update(ex, path, q);
				} else {
					maps(ex, path, q);
				}
			});
			up.add("www.update-server.example:" + HTTPS_PORT + " and maps.googleapis.com:" + HTTPS_PORT + " (https)");
		} catch (IOException e) {
			System.err.println("stubserver: update and maps server not started on port " + HTTPS_PORT + ": " + e);
		}
		return up;
	}

	private static HttpsServer https(int port, SSLContext tls) throws IOException {
		HttpsServer https = HttpsServer.create(addr(port), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(tls));
		return https;
	}

	private static InetSocketAddress addr(int port) {
		return new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
	}

	private static boolean answers(int port) {
		try (Socket s = new Socket()) {
			s.connect(addr(port), 500);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private static void serve(HttpServer server, Handler h) {
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stubserver-" + server.getAddress().getPort());
			t.setDaemon(true);
			return t;
		}));
		server.createContext("/", ex -> {
			try {
				if (verbose) {
					System.out.println(server.getAddress().getPort() + " " + ex.getRequestMethod() + " " + ex.getRequestURI());
				}
				h.handle(ex, ex.getRequestURI().getPath(), query(ex.getRequestURI().getRawQuery()));
			} catch (Exception e) {
				e.printStackTrace();
				try {
					reply(ex, 500, "text/plain", "ERROR: " + e);
				} catch (IOException ignored) {
					// the response was already under way
				}
			} finally {
				ex.close();
			}
		});
		server.start();
	}

	static Map<String, String> query(String raw) {
		Map<String, String> q = new LinkedHashMap<>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				if (!pair.isEmpty()) {
					String[] kv = pair.split("=", 2);
					q.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
				}
			}
		}
		return q;
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s; // a value the app passed through unencoded
		}
	}

	static void reply(HttpExchange ex, int code, String type, Object body) throws IOException {
		byte[] b = body instanceof byte[] ? (byte[]) body : body.toString().getBytes(StandardCharsets.UTF_8);
		boolean text = type.startsWith("text/") || type.equals("application/json");
		ex.getResponseHeaders().set("Content-Type", text ? type + "; charset=utf-8" : type);
		if (ex.getRequestMethod().equals("HEAD")) {
			ex.getResponseHeaders().set("Content-Length", String.valueOf(b.length));
			ex.sendResponseHeaders(code, -1);
		} else {
			ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
			ex.getResponseBody().write(b);
		}
	}

	/** A file of the project found from the working directory, -Dstubserver.root, or where these classes are. */
	static Path file(String rel) {
		List<Path> bases = new ArrayList<>();
		if (System.getProperty("stubserver.root") != null) {
			bases.add(Paths.get(System.getProperty("stubserver.root")));
		}
		bases.add(Paths.get("").toAbsolutePath());
		try {
			bases.add(Paths.get(StubServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
		} catch (Exception | Error e) {
			// no code source: the other bases have to do
		}
		for (Path base : bases) {
			for (Path p = base; p != null; p = p.getParent()) {
				if (Files.exists(p.resolve(rel))) {
					return p.resolve(rel);
				}
			}
		}
		throw new UncheckedIOException(new FileNotFoundException(rel + " (run from the project or set -Dstubserver.root)"));
	}

	// ---------------------------------------------------------------- api.example:8060

	private static final Pattern IMG = Pattern.compile("/img/rider/(\\d+)\\.png");

	private static void api(HttpExchange ex, String path, Map<String, String> q) throws Exception {
		Matcher img = IMG.matcher(path);
		if (path.equals("/")) {
			String proc = q.getOrDefault("proc", "");
			List<Object> rows = q.getOrDefault("appcode", "").isEmpty() ? null : service.call(proc, q);
			if (rows == null) {
				reply(ex, 200, "text/plain", "ERROR: unknown procedure or missing appcode: " + proc);
			} else {
				reply(ex, 200, "application/json", Json.write(rows));
			}
		} else if (path.startsWith("/page/")) {
			String page = page(path.substring(6));
			reply(ex, page == null ? 404 : 200, "text/html", page == null ? "no such page" : page);
		} else if (img.matches()) {
			reply(ex, 200, "image/png", png(Integer.parseInt(img.group(1))));
		} else if (path.startsWith("/control/")) {
			control(ex, path.substring(9), q);
		} else {
			reply(ex, 404, "text/plain", "not found");
		}
	}

	private static String page(String name) {
		Service s = service;
		String body;
		switch (name) {
		case "help":
			body = "<h2>使用帮助</h2><ol><li>首页点击“一键叫代驾”，选择人数和付款方式即可下单。</li>"
					+ "<li>也可以在司机列表中查看附近司机，选择一位或多位司机下单。</li>"
					+ "<li>司机接单后会收到通知，在订单列表中可以查看司机位置。</li>"
					+ "<li>服务完成后可以为司机评价，并获得积分。</li></ol><p>客服电话：" + s.cfg("COTEL") + "</p>";
			break;
		case "price": {
			StringBuilder b = new StringBuilder("<h2>收费标准</h2><table border=1><tr><th>出发时间</th><th>起步价（含"
					+ s.tariff.getProperty("base.km") + "公里）</th></tr>");
			for (int n = 1; s.tariff.getProperty("band." + n) != null; n++) {
				String[] band = s.tariff.getProperty("band." + n).split("\\|");
				b.append("<tr><td>").append(band[0]).append("</td><td>").append(band[1]).append("元</td></tr>");
			}
			b.append("</table><p>超出后每").append(s.tariff.getProperty("step.km")).append("公里加收")
					.append(s.tariff.getProperty("step.yuan")).append("元。</p><p>例（白天）：");
			for (int km : new int[] { 5, 12, 20, 30 }) {
				b.append(km).append("公里 ").append(s.fare(km * 1000, "12:00")[0]).append("元；");
			}
			body = b.append("</p>").toString();
			break;
		}
		case "info":
			body = "<h2>关于本程序</h2><p>代驾叫车 客户端，当前服务器版本 " + s.version + "。</p><p>客服电话：" + s.cfg("COTEL") + "</p>";
			break;
		case "agree":
			body = "<h2>用户协议</h2><p>1. 用户通过本软件预约代驾服务，应如实填写出发地和目的地。</p>"
					+ "<p>2. 代驾费用按收费标准计算，服务完成后支付。</p><p>3. 积分可以在下单时抵扣费用。</p>";
			break;
		case "share":
			body = "<h2>" + s.cfg("share.title") + "</h2><p><a href=\"https://www.update-server.example/284/DaltaLia.apk\">下载客户端</a></p>";
			break;
		default:
			return null;
		}
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>代驾叫车</title></head><body>" + body + "</body></html>";
	}

	/** A small one-colour PNG per rider (the rider photo URL of the rider list). */
	static byte[] png(int id) throws IOException {
		int size = 48, rgb = 0x2080C0 ^ (id * 0x9E3779 & 0x7F7F7F);
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < size; y++) {
			raw.write(0); // filter: none
			for (int x = 0; x < size; x++) {
				raw.write(rgb >> 16);
				raw.write(rgb >> 8);
				raw.write(rgb);
			}
		}
		ByteArrayOutputStream idat = new ByteArrayOutputStream();
		try (DeflaterOutputStream z = new DeflaterOutputStream(idat)) {
			raw.writeTo(z);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' });
		ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
		DataOutputStream h = new DataOutputStream(ihdr);
		h.writeInt(size);
		h.writeInt(size);
		h.write(new byte[] { 8, 2, 0, 0, 0 }); // 8-bit RGB
		chunk(out, "IHDR", ihdr.toByteArray());
		chunk(out, "IDAT", idat.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		DataOutputStream d = new DataOutputStream(out);
		d.writeInt(data.length);
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		d.write(t);
		d.write(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		d.writeInt((int) crc.getValue());
	}

	// ---------------------------------------------------------------- control path (the outside world)

	private static void control(HttpExchange ex, String cmd, Map<String, String> q) throws Exception {
		Service s = service;
		String err = null;
		switch (cmd) {
		case "sms": {
			String sms = s.sms(q.getOrDefault("phone", ""));
			reply(ex, sms == null ? 404 : 200, "text/plain", sms == null ? "no SMS sent to that phone" : sms);
			return;
		}
		case "assign":
			err = s.assign(Service.num(q.get("orderid")), Service.num(q.get("riderid")));
			break;
		case "state":
			err = s.setState(Service.num(q.get("orderid")), Service.num(q.get("state")));
			break;
		case "move":
			err = s.move(Service.num(q.get("riderid")), Service.num(q.get("xpos")), Service.num(q.get("ypos")));
			break;
		case "version":
			s.setVersion(Service.num(q.getOrDefault("version", "120")), Service.num(q.get("force")));
			break;
		case "update":
			s.updateMode = q.getOrDefault("mode", "");
			break;
		case "stop":
			s.stop(q.getOrDefault("phone", ""));
			break;
		case "gomain": {
			Service.Customer c = s.byPhone.get(q.getOrDefault("phone", ""));
			if (c == null) err = "unknown customer";
			else c.goMain = Service.num(q.get("gomain"));
			break;
		}
		case "reset":
			service = new Service();
			break;
		default:
			reply(ex, 404, "text/plain", "unknown control " + cmd);
			return;
		}
		reply(ex, err == null ? 200 : 409, "text/plain", err == null ? "OK" : err);
	}

	/** GET /control/<cmd>?k=v... on api.example:8060 (starting the servers if needed); the body, or null unless 200. */
	static String control(String cmd, Object... kv) {
		startIfNeeded();
		StringBuilder url = new StringBuilder("https://api.example:" + API_PORT + "/control/" + cmd);
		for (int i = 0; i + 1 < kv.length; i += 2) {
			url.append(i == 0 ? '?' : '&').append(kv[i]).append('=')
					.append(URLEncoder.encode(String.valueOf(kv[i + 1]), StandardCharsets.UTF_8));
		}
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(url.toString()).openConnection(Proxy.NO_PROXY);
			int code = c.getResponseCode();
			try (InputStream in = code == 200 ? c.getInputStream() : c.getErrorStream()) {
				String body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
				return code == 200 ? body : null;
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The last SMS text "sent" to a phone by APP_AUTH_NUMBER1, or null. */
	public static String lastSms(String phone) {
		return control("sms", "phone", phone);
	}

	/** The 4-digit code of the last SMS to a phone (what Auth reads after '['), or null. */
	public static String lastAuthCode(String phone) {
		String sms = lastSms(phone);
		return sms == null ? null : sms.substring(sms.indexOf('[') + 1, sms.indexOf('[') + 5);
	}

	/** Assigns a rider to an order: state 4, rider busy, push OUTTYPE 2. False if refused. */
	public static boolean assign(int orderId, int riderId) {
		return control("assign", "orderid", orderId, "riderid", riderId) != null;
	}

	/** Moves an order to state 0-7 (4/5 need a rider; 6 frees the rider and credits mileage; 7 refunds used mileage). */
	public static boolean setOrderState(int orderId, int state) {
		return control("state", "orderid", orderId, "state", state) != null;
	}

	/** Sets a rider's position in server units: xpos = (lng-125)*1e6, ypos = (lat-33)*1e6. */
	public static boolean moveRider(int riderId, int xpos, int ypos) {
		return control("move", "riderid", riderId, "xpos", xpos, "ypos", ypos) != null;
	}

	public static void setVersion(int version, int force) {
		control("version", "version", version, "force", force);
	}

	/** How the update package is sent: "" with its length, "chunked" without one, "cut" stopping halfway. */
	public static void setUpdateMode(String mode) {
		control("update", "mode", mode);
	}

	/** Sets the GOMAIN a customer's login gives: 0 opens the tabs, other values the simple home. */
	public static boolean setGoMain(String phone, int goMain) {
		return control("gomain", "phone", phone, "gomain", goMain) != null;
	}

	/** Queues the push stop notice (OUTTYPE 10) for a phone. */
	public static void stopPush(String phone) {
		control("stop", "phone", phone);
	}

	/** Forgets customers, orders, notices and SMS, and reloads the data files. */
	public static void reset() {
		control("reset");
	}

	// ---------------------------------------------------------------- push.example:8181

	private static void push(HttpExchange ex, String path, Map<String, String> q) throws Exception {
		String phone = q.getOrDefault("hpnum", "");
		if (path.equals("/pushstart.aspx")) {
			reply(ex, 200, "application/json", Json.write(Service.list(Json.obj("NEXTID", service.lastNotice(phone)))));
		} else if (path.equals("/") && q.containsKey("lastid")) {
			reply(ex, 200, "application/json", Json.write(service.poll(phone, Service.num(q.get("lastid")))));
		} else {
			reply(ex, 404, "text/plain", "not found");
		}
	}

	// ---------------------------------------------------------------- www.update-server.example:443

	private static void update(HttpExchange ex, String path, Map<String, String> q) throws Exception {
		if (!path.matches("/284/[^/]+\\.apk")) {
			reply(ex, 404, "text/plain", "not found");
			return;
		}
		ByteArrayOutputStream apk = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(apk)) {
			zip.putNextEntry(new ZipEntry("stand-in.txt"));
			zip.write(("Stand-in update package " + path + " for version " + service.version + "\n").getBytes(StandardCharsets.UTF_8));
			zip.putNextEntry(new ZipEntry("classes.dex"));
			byte[] filler = new byte[4096];
			new Random(path.hashCode()).nextBytes(filler);
			zip.write(filler);
		}
		byte[] b = apk.toByteArray();
		String mode = service.updateMode;
		if (mode.isEmpty()) {
			reply(ex, 200, "application/vnd.android.package-archive", b);
			return;
		}
		boolean chunked = mode.equals("chunked");
		ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
		ex.sendResponseHeaders(200, chunked ? 0 : b.length);
		ex.getResponseBody().write(b, 0, chunked ? b.length : b.length / 2);
		ex.getResponseBody().flush(); // "cut": closing the exchange now ends the connection short of the length
	}

	// ---------------------------------------------------------------- maps.googleapis.com:443

	private static void maps(HttpExchange ex, String path, Map<String, String> q) throws Exception {
		// Unlike the real Places Autocomplete service, which answers REQUEST_DENIED when no key
		// parameter is given, this stub ignores key and every parameter but input. It matches
		// input as a lowercase substring of either field of each line from the places file, in
		// file order with no ranking, and each prediction carries only description, reference and
		// place_id, without the structured_formatting, terms and matched_substrings the real
		// service adds.
		if (!path.equals("/maps/api/place/autocomplete/json")) {
			reply(ex, 404, "application/json", Json.write(Json.obj("status", "NOT_FOUND")));
			return;
		}
		String input = q.getOrDefault("input", "").trim().toLowerCase(Locale.ROOT);
		List<Object> predictions = new ArrayList<>();
		List<String[]> places = service.places;
		for (int i = 0; i < places.size() && !input.isEmpty(); i++) {
			String[] p = places.get(i);
			if (p[0].toLowerCase(Locale.ROOT).contains(input) || p[1].toLowerCase(Locale.ROOT).contains(input)) {
				predictions.add(Json.obj("description", p[0] + ", " + p[1], "reference", "stub-place-" + (i + 1),
						"place_id", "stub-place-" + (i + 1)));
			}
		}
		String status = input.isEmpty() ? "INVALID_REQUEST" : predictions.isEmpty() ? "ZERO_RESULTS" : "OK";
		reply(ex, 200, "application/json", Json.write(Json.obj("predictions", predictions, "status", status)));
	}
}
