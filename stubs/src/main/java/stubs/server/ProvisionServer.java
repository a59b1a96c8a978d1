// Stand-in for the SDK's server (accounts, validation codes, payments): an in-memory HTTP server on a free loopback
// port that answers the form posts of ProvisionApi. ProvisionServer.local(gameId, gameKey) starts one and sets the
// system property "provision.host" that ProvisionApi reads when it is loaded. lastCode() is the code last sent by
// "SMS" or "e-mail"; failNext(path) makes the next answer on a path an HTML error page.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

public class ProvisionServer implements HttpHandler {
	private static ProvisionServer shared;
	private final HttpServer http;
	private final Map<String, String> games = new HashMap<>();
	private final Map<String, Account> accounts = new HashMap<>();
	private final Map<String, Account> guests = new HashMap<>();
	private final Map<String, Account> facebook = new HashMap<>();
	private final Map<String, String[]> products = new LinkedHashMap<>();
	private final Map<String, String[]> pending = new HashMap<>();
	private final List<Map<String, Object>> charges = new ArrayList<>();
	private final Set<String> purchases = new HashSet<>();
	private final SecureRandom random = new SecureRandom();
	private String lastCode;
	private String failing;

	private static class Account {
		String name, password, mobile, country, email;

		Account(String name, String password) {
			this.name = name;
			this.password = password;
		}
	}

	public ProvisionServer(String gameId, String gameKey) {
		games.put(gameId, gameKey);
		try {
			http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		http.createContext("/", this);
	}

	/** The running server of this class loader (started on first call), which now also accepts this game. */
	public static synchronized ProvisionServer local(String gameId, String gameKey) {
		if (shared == null) {
			shared = new ProvisionServer(gameId, gameKey);
			shared.start();
			System.setProperty("provision.host", shared.url());
		}
		synchronized (shared) {
			shared.games.put(gameId, gameKey);
		}
		return shared;
	}

	public void start() {
		http.start();
	}

	public void stop() {
		http.stop(0);
	}

	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	public synchronized String lastCode() {
		return lastCode;
	}

	/** The next request to the path gets an HTML error page instead of its answer, as a failing gateway sends. */
	public synchronized void failNext(String path) {
		failing = path;
	}

	public synchronized ProvisionServer addProduct(String productId, String imoney, String desc) {
		products.put(productId, new String[]{imoney, desc});
		return this;
	}

	@Override
	public synchronized void handle(HttpExchange ex) throws IOException {
		String query = ex.getRequestURI().getRawQuery();
		Map<String, String> p = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		if (query != null) p.putAll(form(query));
		String path = ex.getRequestURI().getPath(), res;
		String key = games.get(p.get("game_id"));
		if (path.equals(failing)) {
			failing = null;
			// The error page goes out with HTTP status 200, because any non-null answer is sent
			// with 200. A gateway that really fails answers with status 502, so a client that
			// checks only the status code sees success here and finds the failure only when the
			// body does not parse as JSON.
			res = "<html><body>502 Bad Gateway</body></html>";
		} else if (key == null) res = fail("遊戲不存在");
		else if (!sign(p, key).equals(p.get("verify"))) res = fail("簽章錯誤");
		else res = answer(path, p, key);
		if (res == null) {
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		byte[] body = res.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", (res.startsWith("<") ? "text/html" : "application/json") + "; charset=utf-8");
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private String answer(String path, Map<String, String> p, String key) {
		String name = p.get("account");
		Account a = name == null ? null : accounts.get(name);
		switch (path) {
			case "/mobile/sdkUser/login/":
				if (p.containsKey("uuid")) {
					if (!guests.containsKey(p.get("uuid"))) guests.put(p.get("uuid"), add(newName("guest"), null));
					return login(guests.get(p.get("uuid")));
				}
				if (p.containsKey("fb_id")) {
					if (empty(p.get("fb_token"))) return fail("Facebook 登入失敗");
					if (!facebook.containsKey(p.get("fb_id"))) facebook.put(p.get("fb_id"), add(newName("fb"), null));
					return login(facebook.get(p.get("fb_id")));
				}
				if (a == null || a.password == null || !a.password.equals(p.get("password"))) return fail("帳號或密碼錯誤");
				return login(a);
			case "/mobile/sdkUser/regbind/":
				if (empty(name) || empty(p.get("password"))) return fail("請輸入帳號及密碼");
				if (a != null) return fail("此帳號已被使用");
				if (!p.containsKey("uuid")) return login(add(name, p.get("password")));
				Account guest = guests.remove(p.get("uuid"));
				if (guest == null) return fail("找不到遊客帳號");
				accounts.remove(guest.name);
				for (Map<String, Object> c : charges) if (guest.name.equals(c.get("account"))) c.put("account", name);
				guest.name = name;
				guest.password = p.get("password");
				return login(add(guest));
			case "/mobile/sdkUser/ChangePwd/":
				if (a == null || a.password == null || !a.password.equals(p.get("password"))) return fail("舊密碼錯誤");
				if (empty(p.get("new_password"))) return fail("請輸入新密碼");
				a.password = p.get("new_password");
				return ok(null);
			case "/mobile/sdkUser/DoValidation/":
				if (a == null) return fail("帳號不存在");
				boolean mobile = !empty(p.get("mobile"));
				if (!mobile && empty(p.get("email"))) return fail("請輸入手機或信箱");
				if (p.containsKey("unbind") && !(mobile && p.get("mobile").equals(a.mobile))) return fail("手機號碼與綁定的不符");
				if (!mobile && !p.get("email").equals(a.email)) a.email = null; // a new address is unverified until its code
				lastCode = String.format("%06d", random.nextInt(1000000));
				pending.put(name, new String[]{mobile ? p.get("mobile") : null, mobile ? null : p.get("email"), lastCode});
				return ok(null);
			case "/mobile/sdkUser/CheckValidate/":
				String[] v = pending.get(name);
				if (a == null || v == null || !v[2].equals(p.get("code")) || (v[0] == null) != empty(p.get("mobile"))
						|| (v[0] != null && !v[0].equals(p.get("mobile")))) return fail("驗證碼錯誤");
				pending.remove(name);
				if (v[0] == null) a.email = v[1];
				else if (p.containsKey("unbind")) a.mobile = a.country = null;
				else {
					a.mobile = v[0];
					a.country = p.get("country");
				}
				return ok(null);
			case "/mobile/sdkUser/ValidationStatus/":
				if (a == null) return fail("帳號不存在");
				return ok(map("mobile", map("auth", a.mobile == null ? "0" : "1", "info", a.mobile == null ? false : map("mobile", a.mobile, "country", a.country)),
						"email", map("auth", a.email == null ? "0" : "1", "info", a.email == null ? false : a.email)));
			case "/mobile/SdkPlatform/ProductLists/":
				if (p.get("product_id") != null && products.get(p.get("product_id")) == null) return fail("商品不存在");
				List<Object> list = new ArrayList<>();
				for (Map.Entry<String, String[]> e : products.entrySet())
					if (p.get("product_id") == null || e.getKey().equals(p.get("product_id")))
						list.add(map("product_id", e.getKey(), "imoney", e.getValue()[0], "desc", e.getValue()[1]));
				return ok(list);
			case "/mobile/SdkPlatform/ChargeRecords/":
				List<Object> rows = new ArrayList<>();
				for (Map<String, Object> c : charges) if (c.get("account").equals(name)) rows.add(c);
				return ok(rows);
			case "/mobile/sdkPayment/verify/":
				return verify(p);
			case "/mobile/sdkUser/create/":
				return empty(name) ? fail("缺少帳號") : ok(null);
			case "/mobile/SdkPlatform/FuncStatus/":
				// Stored transactions older than 30 days are pruned.
				return ok(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - 30L * 86400000)));
			case "/mobile/SdkPlatform/PaymentStep/":
				return empty(p.get("steps")) ? fail("缺少步驟") : ok(null);
			case "/payment/mobile/PaymentList/":
				if (products.get(p.get("product_id")) == null) return fail("商品不存在");
				List<Object> methods = new ArrayList<>();
				for (String[] m : new String[][]{{"信用卡", "card"}, {"ATM 轉帳", "atm"}}) {
					Map<String, String> q = new TreeMap<>(p);
					q.remove("verify");
					q.put("method", m[1]);
					StringBuilder link = new StringBuilder(url() + "/payment/mobile/Pay/?");
					q.put("verify", sign(q, key));
					for (Map.Entry<String, String> e : q.entrySet())
						link.append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8)).append('&');
					methods.add(map("name", m[0], "link", link.toString()));
				}
				return new JSONObject(map("status", "0", "message", "", "paymentlist", methods)).toString();
			case "/payment/mobile/Pay/":
				return "<html><body>" + p.get("method") + ": " + p.get("account") + " / " + p.get("product_id") + " / " + products.get(p.get("product_id"))[0] + "</body></html>";
			case "/mobile/":
				return "<html><body>客服中心: " + p.get("account") + " / " + p.get("sid") + "</body></html>";
			default:
				return null;
		}
	}

	// The purchase must carry the billing stand-in's signature (Base64 of its SHA-256); account, server, role and
	// product come from the developer payload ("account|server|role|product|extra", Base64) when not posted.
	private String verify(Map<String, String> p) {
		String data = p.get("inapp_purchase_data");
		JSONObject purchase;
		String[] f;
		try {
			purchase = new JSONObject(data);
			if (!Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.UTF_8)))
					.equals(p.get("inapp_data_signature"))) return fail("交易簽章錯誤");
			f = new String(Base64.getDecoder().decode(purchase.optString("developerPayload")), StandardCharsets.UTF_8).split("\\|", -1);
		} catch (Exception e) {
			return fail("交易資料錯誤");
		}
		String name = p.getOrDefault("account", f[0]), product = purchase.optString("productId");
		String[] item = products.get(product);
		if (!accounts.containsKey(name)) return fail("帳號不存在");
		if (item == null) return fail("商品不存在");
		if (!purchases.add(data)) return fail("此筆交易已處理");
		charges.add(map("account", name, "channel", "Google", "to_account", p.getOrDefault("to_account", f.length > 1 ? f[1] : ""),
				"server_id", p.getOrDefault("sid", f.length > 2 ? f[2] : ""), "product_id", product, "money", item[0], "type", "1",
				"time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(purchase.optLong("purchaseTime", System.currentTimeMillis())))));
		return ok(null);
	}

	private String login(Account a) {
		return new JSONObject(map("status", "0", "message", "", "session", UUID.randomUUID().toString(), "info", map("account", a.name))).toString();
	}

	private Account add(String name, String password) {
		return add(new Account(name, password));
	}

	private Account add(Account a) {
		accounts.put(a.name, a);
		return a;
	}

	private String newName(String prefix) {
		String name;
		do name = prefix + (100000 + random.nextInt(900000)); while (accounts.containsKey(name));
		return name;
	}

	private static String ok(Object data) {
		return new JSONObject(map("status", "0", "message", "", "data", data == null ? "" : data)).toString();
	}

	private static String fail(String message) {
		return new JSONObject(map("status", "1", "message", message)).toString();
	}

	private static boolean empty(String s) {
		return s == null || s.isEmpty();
	}

	private static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	private static Map<String, String> form(String body) {
		Map<String, String> m = new HashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) m.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return m;
	}

	// ProvisionApi.signParams: key-sorted "key=value" pairs joined by "&", the game key appended, lowercase MD5 hex
	private static String sign(Map<String, String> p, String key) {
		StringBuilder s = new StringBuilder();
		for (Map.Entry<String, String> e : new TreeMap<>(p).entrySet())
			if (!e.getKey().equals("verify")) s.append(s.length() > 0 ? "&" : "").append(e.getKey()).append('=').append(e.getValue());
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.append(key).toString().getBytes(StandardCharsets.UTF_8)))
				hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
