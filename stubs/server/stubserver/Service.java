// Stand-in for the designated-driver service's servers, used for tests and tries (not part of the app).
// Service: the dispatch service's state (customers, riders, orders, reviews, mileage, push notices) and
// every procedure the app sends to api.example:8060, computed from the request and that state.
package stubserver;

import static stubserver.Json.obj;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

final class Service {
	static final String PAGES = "https://api.example:8060/page/";
	static final String[] STATE_TEXT = { "已下单", "等待接单", "已派单", "司机已接单", "司机前往中", "代驾服务中", "已完成", "已取消" };
	static final long CODE_TTL_MS = 10 * 60 * 1000;

	static final class Customer {
		int id, gender, lx, ly, goMain;
		String phone, authNum = "", carNum = "", carModel = "";
		final List<Map<String, Object>> miles = new ArrayList<>(); // oldest first: TIME, COST, SUMCOST
	}

	static final class Rider {
		int id, total, busy, starSum, starN, x, y; // x/y: server units (lng-125, lat-33) * 1e6
		String name, car, career, licence, home, company, comment;
	}

	static final class Order {
		int id, customer, rider, state, count, x, y, dx, dy, meter, cost, score, mile, payType, gpsType, gpsAcc;
		boolean reviewed;
		String phone, smemo, smemoAdd, dmemo, riders, wayPoints, reserve, callDate, callTime;
	}

	private final SecureRandom rnd = new SecureRandom();
	final Properties svc, tariff;
	int version, force;
	/** How the update package is sent: "" with its length, "chunked" without, "cut" stopping halfway. */
	volatile String updateMode = "";
	final List<String[]> places;
	final Map<String, Customer> byPhone = new LinkedHashMap<>();
	final Map<Integer, Customer> byId = new LinkedHashMap<>();
	final Map<Integer, Rider> riders = new LinkedHashMap<>();
	final Map<Integer, Order> orders = new LinkedHashMap<>();
	final List<Object[]> reviews = new ArrayList<>(); // riderId, phone, date, star
	final List<Object[]> notices = new ArrayList<>(); // id, phone, type, value, msg
	final Map<String, String> lastSms = new LinkedHashMap<>();
	final Map<String, Object[]> codes = new LinkedHashMap<>(); // phone -> code, time
	int nextCustomer = 5001, nextOrder = 30001, nextNotice = 0;

	Service() throws IOException {
		svc = props("service.properties");
		tariff = props("tariff.properties");
		Properties v = props("version.properties");
		version = Integer.parseInt(v.getProperty("VERSION", "120").trim());
		force = Integer.parseInt(v.getProperty("FORCE", "0").trim());
		for (String[] r : rows(StubServer.file("stubs/server/data/riders.txt"))) {
			Rider d = new Rider();
			d.id = Integer.parseInt(r[0]);
			d.name = r[1];
			d.y = (int) Math.round((Double.parseDouble(r[2]) - 33) * 1e6);
			d.x = (int) Math.round((Double.parseDouble(r[3]) - 125) * 1e6);
			d.starSum = Integer.parseInt(r[4]) * 5; // the roster star counts as five reviews
			d.starN = 5;
			d.total = Integer.parseInt(r[5]);
			d.busy = Integer.parseInt(r[6]);
			d.car = r[7];
			d.career = r[8];
			d.licence = r[9];
			d.home = r[10];
			d.company = r[11];
			d.comment = r[12];
			riders.put(d.id, d);
		}
		for (String[] r : rows(StubServer.file("stubs/server/data/reviews.txt"))) {
			reviews.add(new Object[] { Integer.parseInt(r[0]), r[1], r[2], Integer.parseInt(r[3]) });
		}
		InputStream in = StubServer.class.getResourceAsStream("/places.txt");
		places = in != null ? rows(new InputStreamReader(in, StandardCharsets.UTF_8)) : rows(StubServer.file("stubs/data/places.txt"));
	}

	// ---------------------------------------------------------------- data files

	static Properties props(String name) throws IOException {
		Properties p = new Properties();
		try (Reader r = Files.newBufferedReader(StubServer.file("stubs/server/data/" + name), StandardCharsets.UTF_8)) {
			p.load(r);
		}
		return p;
	}

	static List<String[]> rows(Path p) throws IOException {
		return rows(Files.newBufferedReader(p, StandardCharsets.UTF_8));
	}

	static List<String[]> rows(Reader reader) throws IOException {
		List<String[]> out = new ArrayList<>();
		try (BufferedReader br = new BufferedReader(reader)) {
			for (String line; (line = br.readLine()) != null;) {
				line = line.trim();
				if (!line.isEmpty() && !line.startsWith("#")) {
					out.add(line.split("\\|", -1));
				}
			}
		}
		return out;
	}

	String cfg(String key) {
		return svc.getProperty(key, "").trim();
	}

	int cfgInt(String key) {
		return num(cfg(key));
	}

	// ---------------------------------------------------------------- helpers

	static int num(String s) {
		try {
			return s == null || s.isBlank() ? 0 : (int) Math.round(Double.parseDouble(s.trim()));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	static String phone(String s) {
		s = s == null ? "" : s.replaceAll("[\\s-]", "");
		return s.startsWith("+86") ? s.substring(3) : s;
	}

	static String now(String pattern) {
		return LocalDateTime.now().format(DateTimeFormatter.ofPattern(pattern));
	}

	static double km(double lat1, double lng1, double lat2, double lng2) {
		double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
		double dp = p2 - p1, dl = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
		return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/** Great-circle km between two points given in server units (x = lng, y = lat). */
	static double kmUnits(int x1, int y1, int x2, int y2) {
		return km(y1 / 1e6 + 33, x1 / 1e6 + 125, y2 / 1e6 + 33, x2 / 1e6 + 125);
	}

	static List<Object> list(Object... rows) {
		List<Object> l = new ArrayList<>();
		Collections.addAll(l, rows);
		return l;
	}

	static List<Object> ret(int ret, String msg) {
		return list(obj("RET", ret, "MSG", msg));
	}

	int balance(Customer c) {
		return c.miles.isEmpty() ? 0 : (Integer) c.miles.get(c.miles.size() - 1).get("SUMCOST");
	}

	void addMile(Customer c, int amount) {
		c.miles.add(obj("TIME", now("yyyy-MM-dd HH:mm"), "COST", amount, "SUMCOST", balance(c) + amount));
	}

	void notify(String phone, int type, int value, String msg) {
		notices.add(new Object[] { ++nextNotice, phone(phone), type, value, msg });
	}

	int star(Rider r) {
		return Math.round((float) r.starSum / r.starN);
	}

	/** Whole-yuan fare for a distance in metres at a time "HH:mm": {cost, band number}. */
	int[] fare(int metres, String hhmm) {
		LocalTime t;
		try {
			t = LocalTime.parse(hhmm);
		} catch (RuntimeException e) {
			t = LocalTime.now();
		}
		int base = 0, band = 0;
		for (int n = 1; tariff.getProperty("band." + n) != null; n++) {
			String[] b = tariff.getProperty("band." + n).split("\\|");
			String[] span = b[0].trim().split("-");
			LocalTime from = LocalTime.parse(span[0]);
			boolean toMidnight = span[1].equals("24:00");
			if (!t.isBefore(from) && (toMidnight || t.isBefore(LocalTime.parse(span[1])))) {
				base = num(b[1]);
				band = n;
				break;
			}
		}
		double over = Math.max(0, metres / 1000.0 - num(tariff.getProperty("base.km")));
		int steps = (int) Math.ceil(over / num(tariff.getProperty("step.km")) - 1e-9);
		return new int[] { base + steps * num(tariff.getProperty("step.yuan")), band };
	}

	Map<String, Object> login(Customer c) {
		return obj("ID", String.valueOf(c.id), "Phone", c.phone, "COID", cfg("COID"), "COTEL", cfg("COTEL"),
				"SVCTEL", cfg("SVCTEL"), "SHAREURL", cfg("SHAREURL"), "PRICE", PAGES + "price", "HELP", PAGES + "help",
				"INFO", PAGES + "info", "AGREE", PAGES + "agree", "CARNUM", c.carNum, "CARMODEL", c.carModel, "CTYPE", 0,
				"MILE", balance(c), "LXPOS", c.lx, "LYPOS", c.ly, "GENDER", c.gender, "AUTHSTATE", 1,
				"ISCARREPAIR", cfgInt("ISCARREPAIR"), "GOMAIN", c.goMain, "USEAFTERPAY", Boolean.parseBoolean(cfg("USEAFTERPAY")));
	}

	Map<String, Object> orderRow(Order o) {
		Rider r = riders.get(o.rider);
		return obj("OrderId", o.id, "RiderId", o.rider, "State", o.state, "RIDERREVIEW", o.reviewed,
				"OrderCount", o.count, "Score", o.score, "xpos", o.x, "ypos", o.y, "dxpos", o.dx, "dypos", o.dy,
				"meter", o.meter, "cost", o.cost, "calldate", o.callDate, "calltime", o.callTime, "smemo", o.smemo,
				"smemodetail", o.smemoAdd, "dmemo", o.dmemo, "rname", r == null ? "" : r.name, "phone", o.phone,
				"riders", o.riders);
	}

	String nearestPlace(double lat, double lng) {
		String best = "";
		double bestKm = Double.MAX_VALUE;
		for (String[] p : places) {
			double d = km(lat, lng, Double.parseDouble(p[3]), Double.parseDouble(p[4]));
			if (d < bestKm) {
				bestKm = d;
				best = p[0];
			}
		}
		return best;
	}

	// ---------------------------------------------------------------- procedures

	/** The reply rows of one procedure, or null for a procedure this service does not know. */
	synchronized List<Object> call(String proc, Map<String, String> q) {
		Customer c = byId.get(num(q.get("id")));
		switch (proc) {
		case "APP_GETVERSION1":
			return list(obj("VERSION", version, "FORCE", force));
		case "APP_AUTH_NUMBER1":
			return authNumber(phone(q.get("phone")));
		case "APP_AUTH_REQUEST1":
			return authRequest(phone(q.get("phone")), q.getOrDefault("authnum", "").trim());
		case "APP_MOBILE_LOGIN9": {
			Customer k = byPhone.get(phone(q.get("phone")));
			String auth = q.getOrDefault("authnum", "").trim();
			return k != null && !auth.isEmpty() && auth.equals(k.authNum) ? list(login(k)) : list(obj("AUTHSTATE", 0, "GOMAIN", 0));
		}
		case "APP_CUSTOMER_GET2":
			return c == null ? list() : list(login(c));
		case "APP_CUSTOMER_SET":
			return customerSet(c, q);
		case "APP_RIDER_LIST4":
			return riderList(num(q.get("xpos")), num(q.get("ypos")));
		case "APP_RIDER_REVIEW2": {
			List<Object> out = new ArrayList<>();
			for (int i = reviews.size() - 1; i >= 0; i--) {
				Object[] r = reviews.get(i);
				if ((Integer) r[0] == num(q.get("riderid"))) {
					String p = (String) r[1];
					String masked = p.length() >= 11 ? p.substring(0, 3) + "****" + p.substring(p.length() - 4) : p;
					out.add(obj("CHP", masked, "WDATE", r[2], "STAR", r[3]));
				}
			}
			return out;
		}
		case "APP_ORDER_INSERT3":
			return orderInsert(q);
		case "APP_ORDER_LIST3": {
			List<Object> out = new ArrayList<>();
			List<Order> all = new ArrayList<>(orders.values());
			for (int i = all.size() - 1; i >= 0; i--) {
				if (c != null && all.get(i).customer == c.id) {
					out.add(orderRow(all.get(i)));
				}
			}
			return out;
		}
		case "APP_ORDER_LIST_DEL1": {
			Order o = orders.get(num(q.get("orderid")));
			if (o == null) {
				return ret(0, "订单不存在");
			}
			if (o.state != 6 && o.state != 7) {
				return ret(0, "订单正在进行中（" + STATE_TEXT[o.state] + "），只能删除已完成或已取消的订单");
			}
			orders.remove(o.id);
			return ret(1, "订单已删除");
		}
		case "APP_REVIEW_INSERT1":
			return reviewInsert(q);
		case "APP_ORDER_RIDERPOS1": {
			Order o = orders.get(num(q.get("orderid")));
			Rider r = o == null || o.state >= 6 ? null : riders.get(o.rider);
			return r == null ? list(obj("RIDERID", 0, "XPOS", 0, "YPOS", 0, "STAR", 0))
					: list(obj("RIDERID", r.id, "XPOS", r.x, "YPOS", r.y, "STAR", star(r)));
		}
		case "CO_GETCOST": {
			String t = q.getOrDefault("nowtime", "");
			int[] f = fare(num(q.get("distance")), t.length() >= 16 ? t.substring(11, 16) : "");
			return list(obj("COST", f[0], "COSTID", f[1]));
		}
		case "APP_MILE_LIST": {
			List<Object> out = new ArrayList<>();
			for (int i = c == null ? -1 : c.miles.size() - 1; i >= 0; i--) {
				out.add(c.miles.get(i));
			}
			return out;
		}
		case "APP_MILE_GET1":
			return list(obj("MILE", c == null ? 0 : balance(c)));
		case "APP_SHARE_GET_TEXT":
			return list(obj("TITLE", cfg("share.title"), "BODY", cfg("share.body").replace("{SHAREURL}", cfg("SHAREURL"))));
		default:
			return null;
		}
	}

	List<Object> authNumber(String phone) {
		if (!phone.matches("\\d{11}")) {
			return list(obj("result", 0, "title", "获取验证码失败", "message", "请输入正确的11位手机号码"));
		}
		String code = String.format("%04d", rnd.nextInt(10000));
		codes.put(phone, new Object[] { code, System.currentTimeMillis() });
		lastSms.put(phone, "欢迎使用代驾叫车，您的验证码是[" + code + "]，10分钟内有效，请勿泄露【代驾叫车】");
		return list(obj("result", 1, "title", "验证码已发送", "message", "验证码已通过短信发送到 " + phone + "，请注意查收"));
	}

	List<Object> authRequest(String phone, String code) {
		Object[] want = codes.get(phone);
		String why = want == null ? "请先获取验证码"
				: System.currentTimeMillis() - (Long) want[1] > CODE_TTL_MS ? "验证码已过期，请重新获取"
				: !want[0].equals(code) ? "验证码错误，请重新输入" : null;
		if (why != null) {
			return list(obj("title", "验证失败", "message", why, "result", "0"));
		}
		codes.remove(phone);
		Customer c = byPhone.get(phone);
		if (c == null) {
			c = new Customer();
			c.id = nextCustomer++;
			c.phone = phone;
			String[] home = cfg("customer.home").split(",");
			c.ly = (int) Math.round((Double.parseDouble(home[0]) - 33) * 1e6);
			c.lx = (int) Math.round((Double.parseDouble(home[1]) - 125) * 1e6);
			byPhone.put(phone, c);
			byId.put(c.id, c);
			addMile(c, cfgInt("mile.welcome"));
		}
		c.authNum = String.valueOf(10000000 + rnd.nextInt(90000000));
		return list(obj("title", "验证成功", "message", "手机号码 " + phone + " 验证成功", "result", c.authNum));
	}

	List<Object> customerSet(Customer c, Map<String, String> q) {
		if (c == null) {
			return ret(0, "用户不存在，请重新登录");
		}
		int gender = num(q.get("gender"));
		String carNum = q.getOrDefault("carnum", "").trim(), carModel = q.getOrDefault("carmodel", "").trim();
		if (gender < 0 || gender > 2) {
			return ret(0, "性别无效");
		}
		if (carNum.length() > 12 || carModel.length() > 30) {
			return ret(0, "车牌号或车型太长");
		}
		c.gender = gender;
		c.carNum = carNum;
		c.carModel = carModel;
		return ret(1, "保存成功");
	}

	List<Object> riderList(int x, int y) {
		double lat = y / 1e6 + 33, lng = x / 1e6 + 125;
		double radius = Double.parseDouble(cfg("rider.radius.km")), speed = Double.parseDouble(cfg("rider.speed.kmh"));
		List<Object[]> near = new ArrayList<>();
		for (Rider r : riders.values()) {
			double d = kmUnits(x, y, r.x, r.y);
			if (d <= radius) {
				near.add(new Object[] { d, r });
			}
		}
		near.sort((a, b) -> Double.compare((Double) a[0], (Double) b[0]));
		List<Object> out = new ArrayList<>();
		for (Object[] n : near) {
			double d = (Double) n[0];
			Rider r = (Rider) n[1];
			int min = cfgInt("rider.start.min") + (int) Math.ceil(d / speed * 60);
			out.add(obj("RiderId", r.id, "Busy", r.busy, "Star", star(r), "State", r.busy, "XPos", r.x, "YPos", r.y,
					"ArriveMin", min, "TotalCnt", r.total, "KindOfCar", r.car, "StateType", r.busy == 0 ? "空闲" : "服务中",
					"Name", r.name, "Comment", r.comment, "Career", r.career,
					"Image", "https://api.example:8060/img/rider/" + r.id + ".png", "Company", r.company,
					"Distance", String.format(Locale.ROOT, "%.1fkm", d), "Arrive", "约" + min + "分钟",
					"FromAddr", r.home, "RAdd", nearestPlace(r.y / 1e6 + 33, r.x / 1e6 + 125), "RRicence", r.licence));
		}
		return out;
	}

	List<Object> orderInsert(Map<String, String> q) {
		Customer c = byId.get(num(q.get("customerid")));
		if (c == null) {
			return ret(0, "用户信息有误，请重新登录后再下单");
		}
		List<Integer> wanted = new ArrayList<>(), accepted = new ArrayList<>();
		for (String s : q.getOrDefault("apporderriders", "").split("\\$")) {
			if (!s.isBlank()) {
				wanted.add(num(s));
				Rider r = riders.get(num(s));
				if (r != null && r.busy == 0) {
					accepted.add(r.id);
				}
			}
		}
		if (!wanted.isEmpty() && accepted.isEmpty()) {
			return ret(0, "您选择的司机都在服务中，请选择其他司机");
		}
		int mile = num(q.get("mile"));
		if (mile < 0 || mile > balance(c)) {
			return ret(0, "积分余额不足");
		}
		Order o = new Order();
		o.id = nextOrder++;
		o.customer = c.id;
		o.phone = c.phone;
		o.smemo = q.getOrDefault("smemo", "");
		o.smemoAdd = q.getOrDefault("smemoadd", "");
		o.dmemo = q.getOrDefault("dmemo", "");
		o.x = num(q.get("xpos"));
		o.y = num(q.get("ypos"));
		o.dx = num(q.get("dxpos"));
		o.dy = num(q.get("dypos"));
		o.gpsType = num(q.get("gpstype"));
		o.gpsAcc = num(q.get("gpsacc"));
		o.payType = num(q.get("paytype"));
		o.count = Math.max(1, num(q.get("callcount")));
		o.wayPoints = q.getOrDefault("waypoint", "");
		o.reserve = q.getOrDefault("ReserveTime", "").trim();
		o.meter = num(q.get("distance"));
		if (o.meter <= 0 && (o.dx != 0 || o.dy != 0)) { // no route length sent: great circle through the way points
			String[] w = o.wayPoints.split("\\$");
			int px = o.x, py = o.y;
			double sum = 0;
			for (int i = 0; i + 1 < w.length; i += 3) {
				int wx = num(w[i]), wy = num(w[i + 1]);
				sum += kmUnits(px, py, wx, wy);
				px = wx;
				py = wy;
			}
			o.meter = (int) Math.round((sum + kmUnits(px, py, o.dx, o.dy)) * 1000);
		}
		int yuan = num(q.get("cost"));
		if (yuan <= 0 && o.meter > 0) {
			yuan = fare(o.meter, now("HH:mm"))[0];
		}
		o.cost = yuan * 100; // the order list shows hundredths
		o.mile = mile;
		StringBuilder ids = new StringBuilder();
		accepted.forEach(id -> ids.append(id).append('$'));
		o.riders = ids.toString();
		o.state = accepted.isEmpty() ? 0 : 2;
		o.callDate = now("yyyy-MM-dd");
		o.callTime = o.reserve.isEmpty() ? now("yyyy-MM-dd HH:mm") : o.reserve;
		orders.put(o.id, o);
		if (mile > 0) {
			addMile(c, -mile);
		}
		c.lx = o.x;
		c.ly = o.y;
		notify(c.phone, 1, o.id, o.reserve.isEmpty() ? "您的订单（" + o.id + "）已受理，正在为您安排代驾司机"
				: "您的预约订单（" + o.id + "）已受理，预约时间 " + o.reserve);
		if (wanted.isEmpty()) {
			return ret(1, "下单成功，订单号 " + o.id);
		}
		return ret(accepted.size(), accepted.size() == wanted.size() ? "下单成功，已通知您选择的 " + accepted.size() + " 位司机"
				: "您选择的 " + wanted.size() + " 位司机中只有 " + accepted.size() + " 位可以接单，订单已发送给他们");
	}

	List<Object> reviewInsert(Map<String, String> q) {
		Order o = orders.get(num(q.get("orderid")));
		int score = num(q.get("score")), rider = num(q.get("riderid"));
		if (o == null || (q.containsKey("customerid") && num(q.get("customerid")) != o.customer)) {
			return ret(0, "订单不存在");
		}
		if (o.reviewed) {
			return ret(0, "该订单已经评价过了");
		}
		if (o.rider == 0 || o.rider != rider) {
			return ret(0, "该订单没有分配这位司机，无法评价");
		}
		if (o.state != 5 && o.state != 6) {
			return ret(0, "当前订单状态（" + STATE_TEXT[o.state] + "）无法评价");
		}
		if (score < 3 || score > 5) {
			return ret(0, "评分无效");
		}
		String p = phone(q.get("phone"));
		reviews.add(new Object[] { rider, p.isEmpty() ? o.phone : p, now("yyyy-MM-dd"), score });
		Rider r = riders.get(rider);
		r.starSum += score;
		r.starN++;
		o.reviewed = true;
		o.score = score;
		return ret(1, "评价成功，感谢您的反馈");
	}

	// ---------------------------------------------------------------- the outside world (control path)

	/** Assigns a rider to an order (state 4); null when done, else the reason it was refused. */
	synchronized String assign(int orderId, int riderId) {
		Order o = orders.get(orderId);
		Rider r = riders.get(riderId);
		if (o == null || r == null) {
			return o == null ? "no order " + orderId : "no rider " + riderId;
		}
		if (o.state >= 6) {
			return "order " + orderId + " is finished";
		}
		Rider old = riders.get(o.rider);
		if (old != null) {
			old.busy = 0;
		}
		o.rider = riderId;
		o.state = 4;
		r.busy = 1;
		notify(o.phone, 2, o.id, "代驾司机" + r.name + "（工号" + r.id + "）已接单，正在赶来，请稍候");
		return null;
	}

	synchronized String setState(int orderId, int state) {
		Order o = orders.get(orderId);
		if (o == null || state < 0 || state > 7) {
			return o == null ? "no order " + orderId : "state must be 0-7";
		}
		if ((state == 4 || state == 5) && o.rider == 0) {
			return "order " + orderId + " has no rider (assign one first)";
		}
		Rider r = riders.get(o.rider);
		Customer c = byId.get(o.customer);
		if (state >= 6 && o.state < 6) {
			if (r != null) {
				r.busy = 0;
				r.total += state == 6 ? 1 : 0;
			}
			if (state == 6 && o.cost == 0) { // no fare agreed at ordering: settled now by the tariff
				o.cost = fare(o.meter, now("HH:mm"))[0] * 100;
			}
			if (state == 6 && o.cost > 0) {
				addMile(c, o.cost * cfgInt("mile.bonus.percent") / 100);
			}
			if (state == 7 && o.mile > 0) {
				addMile(c, o.mile);
			}
		}
		o.state = state;
		int type = state <= 2 ? 1 : state <= 4 ? 2 : state - 2;
		String msg = state == 6 ? "代驾服务已完成，本次费用 " + o.cost / 100 + " 元，感谢使用"
				: state == 7 ? "您的订单（" + o.id + "）已取消"
				: state == 5 ? "代驾司机" + (r == null ? "" : r.name) + "已开始为您服务" : "您的订单（" + o.id + "）" + STATE_TEXT[state];
		notify(o.phone, type, o.id, msg);
		return null;
	}

	synchronized String move(int riderId, int x, int y) {
		Rider r = riders.get(riderId);
		if (r == null) {
			return "no rider " + riderId;
		}
		r.x = x;
		r.y = y;
		return null;
	}

	synchronized void setVersion(int v, int f) {
		version = v;
		force = f;
	}

	synchronized void stop(String phone) {
		notify(phone, 10, 0, "推送服务已停止");
	}

	synchronized String sms(String phone) {
		return lastSms.get(phone(phone));
	}

	// ---------------------------------------------------------------- push server

	synchronized int lastNotice(String phone) {
		int last = 0;
		for (Object[] n : notices) {
			if (n[1].equals(phone(phone))) {
				last = (Integer) n[0];
			}
		}
		return last;
	}

	/** Notices newer than lastId, oldest first: PushManager stops at the first row not newer than its last id. */
	synchronized List<Object> poll(String phone, int lastId) {
		List<Object> out = new ArrayList<>();
		for (Object[] n : notices) {
			if (n[1].equals(phone(phone)) && (Integer) n[0] > lastId) {
				out.add(obj("NEXTID", n[0], "OUTTYPE", n[2], "VALUE", n[3], "MSG", n[4]));
			}
		}
		return out;
	}
}
