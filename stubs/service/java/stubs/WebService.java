/*
 * Stand-in for the app's web service and its sign-in pages, which can't be had here: a small JDK
 * HTTP server answering every request of the rest/ classes from the catalogue in catalogue.json,
 * with accounts, JWT access tokens and a sign-in session of its own.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebService {

	static final String USERID_CLAIM = "http://schemas.euroconsumers/ws/2013/04/identity/claims/userid";
	static final String SUBSCRIPTION_CLAIM = "http://schemas.euroconsumers/ws/2012/11/identity/claims/subcriptionnumber";
	static final String TOKEN_ATTRIBUTES = "ValueType=&quot;urn:ietf:params:oauth:token-type:jwt&quot; EncodingType=&quot;http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary&quot; xmlns:wsse=&quot;http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd&quot;";

	private static HttpServer server;

	private final JSONObject catalogue;
	private final Map<String, JSONObject> accounts = new HashMap<String, JSONObject>();
	private final Map<String, String> sessions = new HashMap<String, String>();
	private final byte[] secret = UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8);

	/** Starts the service on the port of the given base URL, once per process. */
	public static synchronized void start(String base_url) throws Exception {
		if (server != null) return;
		WebService service = new WebService();
		server = HttpServer.create(new InetSocketAddress("localhost", java.net.URI.create(base_url).getPort()), 0);
		server.createContext("/", exchange -> {
			try {
				service.handle(exchange);
			} catch (Exception e) {
				e.printStackTrace();
				reply(exchange, 500, "application/json", "{\"message\":\"ServerError\"}");
			}
		});
		server.start();
	}

	WebService() throws Exception {
		try (InputStream in = WebService.class.getResourceAsStream("/catalogue.json")) {
			catalogue = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		JSONArray arr = catalogue.getJSONArray("accounts");
		for (int i = 0; i < arr.length(); i++)
			accounts.put(arr.getJSONObject(i).getString("email"), arr.getJSONObject(i));
	}

	private void handle(HttpExchange exchange) throws Exception {
		String path = exchange.getRequestURI().getPath();
		Map<String, List<String>> query = parse(exchange.getRequestURI().getRawQuery());
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String base = "http://" + exchange.getRequestHeaders().getFirst("Host");

		if (path.startsWith("/images/")) {
			InputStream in = WebService.class.getResourceAsStream(path);
			if (in == null) { reply(exchange, 404, "text/plain", "not found"); return; }
			byte[] png = in.readAllBytes();
			exchange.getResponseHeaders().set("Content-Type", "image/png");
			exchange.sendResponseHeaders(200, png.length);
			try (OutputStream out = exchange.getResponseBody()) { out.write(png); }
			return;
		}
		switch (path) {
		case "/api/Family/EagerLoaded":
			json(exchange, 200, families(base, null, true));
			return;
		case "/api/Family":
			json(exchange, 200, families(base, null, false));
			return;
		case "/api/Family/Search":
			json(exchange, 200, families(base, first(query, "text"), false));
			return;
		case "/api/Product/Search":
			json(exchange, 200, search(base, first(query, "familyId"), first(query, "text"), query.get("filterValuesIds[]")));
			return;
		case "/api/Product/EagerLoaded":
			JSONObject product = product(first(query, "familyId"), first(query, "productId"));
			if (product == null) json(exchange, 404, message("ProductNotFound"));
			else json(exchange, 200, eager(base, product));
			return;
		case "/api/Content/PrivacyPolicy":
			json(exchange, 200, new JSONObject().put("html", catalogue.getString("privacyHtml")));
			return;
		case "/api/Content/Disclaimer":
			json(exchange, 200, new JSONObject().put("html", catalogue.getString("disclaimerHtml")));
			return;
		case "/api/Account/Authenticate": {
			JSONObject request = new JSONObject(body);
			JSONObject account = account(request.optString("IdentityReference"), request.optString("Password"));
			if (account == null) json(exchange, 401, message("InvalidCredentials"));
			else json(exchange, 200, new JSONObject().put("accessToken", jwt(account)));
			return;
		}
		case "/api/Account/RegisterAndAuthenticate": {
			JSONObject request = new JSONObject(body);
			String email = request.optString("IdentityReference");
			if (accounts.containsKey(email)) { json(exchange, 400, message("EmailAlreadyRegistered")); return; }
			JSONObject account = new JSONObject().put("email", email).put("password", request.optString("Password"))
					.put("givenName", request.optString("Nickname")).put("familyName", "")
					.put("customerNumber", String.valueOf(1000000000L + accounts.size())).put("subscriptionNumber", "")
					.put("privacy", request.optString("Privacy")).put("confirmed", false);
			accounts.put(email, account);
			json(exchange, 200, new JSONObject().put("accessToken", jwt(account)));
			return;
		}
		case "/api/Account/PasswordReset": {
			JSONObject account = accounts.get(new JSONObject(body).optString("email"));
			if (account == null) json(exchange, 400, message("EmailAddressUnknown"));
			else if (!account.getBoolean("confirmed")) json(exchange, 400, message("RegistrationNotConfirmed"));
			else json(exchange, 200, new JSONObject());
			return;
		}
		case "/signin":
			signin(exchange, "POST".equals(exchange.getRequestMethod()) ? parse(body) : null);
			return;
		case "/signout":
			sessions.remove(cookie(exchange));
			exchange.getResponseHeaders().add("Set-Cookie", "session=; Max-Age=0; Path=/");
			reply(exchange, 200, "text/html", "<html><body><p>You are signed out.</p></body></html>");
			return;
		default:
			json(exchange, 404, message("NotFound"));
		}
	}

	/** The sign-in page: a form, or, once signed in, the hidden form holding a fresh token. */
	private void signin(HttpExchange exchange, Map<String, List<String>> form) throws Exception {
		String email = sessions.get(cookie(exchange));
		String error = "";
		if (form != null) {
			JSONObject account = account(first(form, "email"), first(form, "password"));
			if (account == null) {
				error = "<p>Invalid email address or password.</p>";
			} else {
				email = account.getString("email");
				String session = UUID.randomUUID().toString();
				sessions.put(session, email);
				exchange.getResponseHeaders().add("Set-Cookie", "session=" + session + "; Path=/");
			}
		}
		String page;
		if (email != null) {
			String token = Base64.getUrlEncoder().encodeToString(jwt(accounts.get(email)).getBytes(StandardCharsets.UTF_8));
			page = "<html><body><p>Signed in as " + email + ".</p>"
					+ "<form name=\"hiddenform\" method=\"post\" action=\"/signin\">"
					+ "<input type=\"hidden\" name=\"wresult\" value=\"&lt;wsse:BinarySecurityToken " + TOKEN_ATTRIBUTES + "&gt;"
					+ token + "&lt;/wsse:BinarySecurityToken&gt;\" /></form></body></html>";
		} else {
			page = "<html><body><h1>Sign in</h1>" + error + "<form method=\"post\" action=\"/signin\">"
					+ "<p>Email <input type=\"email\" name=\"email\" /></p>"
					+ "<p>Password <input type=\"password\" name=\"password\" /></p>"
					+ "<p><input type=\"submit\" value=\"Sign in\" /></p></form></body></html>";
		}
		reply(exchange, 200, "text/html", page);
	}

	private JSONObject account(String email, String password) {
		JSONObject account = accounts.get(email);
		return account != null && account.optString("password").equals(password) ? account : null;
	}

	/** A signed JWT (HS256, base64url parts) whose claims are the account's. */
	String jwt(JSONObject account) throws Exception {
		long now = System.currentTimeMillis() / 1000;
		JSONObject claims = new JSONObject()
				.put("unique_name", account.getString("email"))
				.put("given_name", account.getString("givenName"))
				.put("family_name", account.getString("familyName"))
				.put(USERID_CLAIM, new JSONArray().put("usr://customernumber/" + account.getString("customerNumber")))
				.put(SUBSCRIPTION_CLAIM, account.getString("subscriptionNumber"))
				.put("role", new JSONArray().put(account.getBoolean("confirmed") ? "Member" : "Visitor"))
				.put("nbf", now)
				.put("exp", now + 3600);
		Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
		String unsigned = encoder.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
				+ "." + encoder.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8));
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(secret, "HmacSHA256"));
		return unsigned + "." + encoder.encodeToString(mac.doFinal(unsigned.getBytes(StandardCharsets.UTF_8)));
	}

	/** Families, with filters and score borders when eager, filtered by name when text is given. */
	private JSONArray families(String base, String text, boolean eager) throws JSONException {
		JSONArray result = new JSONArray();
		JSONArray arr = catalogue.getJSONArray("families");
		for (int i = 0; i < arr.length(); i++) {
			JSONObject family = arr.getJSONObject(i);
			if (text != null && !contains(family.getString("name"), text)) continue;
			JSONObject out = new JSONObject()
					.put("id", family.getLong("id"))
					.put("name", family.getString("name"))
					.put("imageUrl", base + family.getString("imageUrl"))
					.put("productsCount", search(base, family.getString("id"), null, null).length());
			if (eager) {
				out.put("filters", family.getJSONArray("filters"));
				out.put("scoreBorders", family.getJSONArray("scoreBorders"));
			}
			result.put(out);
		}
		return result;
	}

	/** Products of the family (any when null) whose brand and model hold every word of the text
	 *  and that carry every filter value asked for; an indifferent value asks for nothing. */
	private JSONArray search(String base, String family_id, String text, List<String> filter_values) throws JSONException {
		JSONArray result = new JSONArray();
		JSONArray arr = catalogue.getJSONArray("products");
		for (int i = 0; i < arr.length(); i++) {
			JSONObject product = arr.getJSONObject(i);
			if (family_id != null && !family_id.equals(product.getString("familyId"))) continue;
			boolean match = true;
			if (text != null)
				for (String word : text.trim().split("\\s+"))
					match &= contains(product.getString("brand") + " " + product.getString("model"), word);
			if (filter_values != null)
				for (String value : filter_values)
					match &= indifferent(value) || product.getJSONArray("filterValues").toString().contains("\"" + value + "\"");
			if (match) result.put(summary(base, product));
		}
		return result;
	}

	private boolean indifferent(String filter_value_id) throws JSONException {
		JSONArray families = catalogue.getJSONArray("families");
		for (int i = 0; i < families.length(); i++) {
			JSONArray filters = families.getJSONObject(i).getJSONArray("filters");
			for (int j = 0; j < filters.length(); j++) {
				JSONArray values = filters.getJSONObject(j).getJSONArray("filterValues");
				for (int k = 0; k < values.length(); k++)
					if (values.getJSONObject(k).getString("id").equals(filter_value_id))
						return values.getJSONObject(k).getBoolean("isIndifferent");
			}
		}
		return false;
	}

	private JSONObject product(String family_id, String product_id) throws JSONException {
		JSONArray arr = catalogue.getJSONArray("products");
		for (int i = 0; i < arr.length(); i++) {
			JSONObject product = arr.getJSONObject(i);
			if (product.getString("id").equals(product_id) && product.getString("familyId").equals(family_id))
				return product;
		}
		return null;
	}

	/** The search shape of a product; its price range comes from its shops' prices. */
	private JSONObject summary(String base, JSONObject product) throws JSONException {
		String min_price = "", max_price = "";
		JSONArray prices = product.getJSONArray("prices");
		for (int i = 0; i < prices.length(); i++) {
			String price = prices.getJSONObject(i).getString("price");
			if (min_price.isEmpty() || amount(price) < amount(min_price)) min_price = price;
			if (max_price.isEmpty() || amount(price) > amount(max_price)) max_price = price;
		}
		JSONObject out = new JSONObject();
		for (String key : new String[] { "id", "familyId" })
			out.put(key, product.getLong(key));
		for (String key : new String[] { "brand", "model" })
			out.put(key, product.getString(key));
		for (String key : new String[] { "isFree", "isDontBuy", "isBestBuy", "isCheapBuy", "isBestOfTest" })
			out.put(key, product.getBoolean(key));
		return out.put("imageUrl", base + product.getString("imageUrl"))
				.put("qualityPercentage", product.getInt("qualityPercentage"))
				.put("minPrice", min_price)
				.put("maxPrice", max_price);
	}

	private JSONObject eager(String base, JSONObject product) throws JSONException {
		JSONArray prices = new JSONArray();
		JSONArray shops = product.getJSONArray("prices");
		for (int i = 0; i < shops.length(); i++) {
			JSONObject shop = new JSONObject(shops.getJSONObject(i).toString());
			prices.put(shop.put("imageUrl", base + shop.getString("imageUrl")));
		}
		return summary(base, product)
				.put("pricesGroup", prices)
				.put("characteristicsGroup", product.getJSONArray("characteristics"))
				.put("analysisGroup", product.getJSONArray("analysis"))
				.put("expertOpinion", new JSONObject().put("html", product.getString("expertOpinion")));
	}

	private static double amount(String price) {
		return Double.parseDouble(price.replace(".", "").replace(',', '.'));
	}

	private static boolean contains(String text, String word) {
		return text.toLowerCase(Locale.ROOT).contains(word.toLowerCase(Locale.ROOT));
	}

	private static JSONObject message(String code) throws JSONException {
		return new JSONObject().put("message", code);
	}

	private static String cookie(HttpExchange exchange) {
		String header = exchange.getRequestHeaders().getFirst("Cookie");
		if (header != null)
			for (String part : header.split(";\\s*"))
				if (part.startsWith("session=")) return part.substring(8);
		return "";
	}

	private static Map<String, List<String>> parse(String raw) {
		Map<String, List<String>> params = new HashMap<String, List<String>>();
		if (raw != null && !raw.isEmpty())
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
				String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
				params.computeIfAbsent(key, k -> new ArrayList<String>()).add(value);
			}
		return params;
	}

	private static String first(Map<String, List<String>> params, String key) {
		return params.containsKey(key) ? params.get(key).get(0) : null;
	}

	private static void json(HttpExchange exchange, int code, Object body) throws IOException {
		reply(exchange, code, "application/json", body.toString());
	}

	private static void reply(HttpExchange exchange, int code, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
	}
}
