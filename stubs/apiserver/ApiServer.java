/* Stand-in for the app's web service: a small server on 127.0.0.1 that answers the app's requests from its own
   data (stubs/apiserver/data.json) and from what earlier requests stored. Start: see README. */
package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiServer {

	static final String FAR_EXPIRY = "Sat Nov 09 2115 23:59:00.000 IST";
	/** The key under which a book's last reading location and its time travel (AppConstants.TIMESTAMP_KEY). */
	static final String TIMESTAMP_KEY = "lastReadTimestamp";
	static final String PAST_EXPIRY = "Sat Nov 09 2002 23:59:00.000 IST";

	private final HttpServer http;
	private final String dataPath;
	JSONObject data;
	final String base;
	/** Every request as "METHOD path", in order, for a look at what the app asked. */
	public final List<String> requests = new ArrayList<String>();
	/** The analytics bodies received. */
	public final List<String> analytics = new ArrayList<String>();
	/** Each book version's package, built once, so that a resumed download continues the same bytes. */
	private final java.util.Map<String, byte[]> packages = new java.util.HashMap<String, byte[]>();

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		String dataPath = args.length > 1 ? args[1] : "stubs/apiserver/data.json";
		ApiServer server = start(port, dataPath);
		System.out.println("API server on " + server.base);
	}

	public static ApiServer start(int port, String dataPath) throws IOException, JSONException {
		return new ApiServer(port, dataPath);
	}

	/** Forgets what requests stored: the data is read again from its file. */
	public synchronized void reset() throws IOException, JSONException {
		data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataPath)), StandardCharsets.UTF_8));
		requests.clear();
		analytics.clear();
	}

	private ApiServer(int port, String dataPath) throws IOException, JSONException {
		this.dataPath = dataPath;
		reset();
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
		http.createContext("/", exchange -> {
			try {
				handle(exchange);
			} catch (Exception e) {
				e.printStackTrace();
				reply(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
			}
		});
		http.start();
	}

	/** A user's record as the server holds it now. */
	public synchronized JSONObject user(String userId) throws JSONException {
		return find(data.getJSONArray("users"), "userId", userId);
	}

	/** A book's record as the server holds it now. */
	public synchronized JSONObject book(String id) throws JSONException {
		return find(data.getJSONArray("books"), "id", id);
	}

	public String getBaseUrl() {
		return base;
	}

	public void stop() {
		http.stop(0);
	}

	private synchronized void handle(HttpExchange exchange) throws Exception {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		requests.add(method + " " + path);
		String[] p = path.substring(1).split("/");
		Object answer;
		if (path.equals("/api/user/login/")) {
			answer = login(new JSONObject(body));
		} else if (path.equals("/api/user/register/")) {
			answer = register(new JSONObject(body));
		} else if (path.equals("/api/user/password/recover")) {
			answer = recover(new JSONObject(body));
		} else if (p.length >= 4 && p[0].equals("api") && p[1].equals("user")) {
			JSONObject user = find(data.getJSONArray("users"), "userId", p[2]);
			if (user == null) {
				answer = error("404", "Unknown user.");
			} else if (p[3].equals("image")) {
				reply(exchange, 200, "image/png", png(user.optString("imageColor", "#607D8B"), 64, 64));
				return;
			} else if (p[3].equals("sync")) {
				answer = body.isEmpty() ? new JSONObject().put("status", "loggedOut") : sync(user, new JSONObject(body));
			} else if (p[3].equals("code")) {
				answer = submitCode(user, new JSONObject(body));
			} else if (p[3].equals("books") && p.length == 6 && p[5].equals("groups")) {
				answer = groups(user, p[4]);
			} else if (p[3].equals("groups") && p.length == 6) {
				answer = changeGroup(user, p[4], p[5], body.isEmpty() ? new JSONObject() : new JSONObject(body));
			} else if (p[3].equals("books") && p.length == 6 && p[5].equals("annotations")) {
				answer = syncAnnotations(user, p[4], new JSONObject(body));
			} else if (p[3].equals("reports") && p.length == 5) {
				reply(exchange, 200, "text/html", ("<html><body><h1>Reading report</h1><p>Book " + p[4] + ": "
						+ analytics.size() + " reading events.</p></body></html>").getBytes(StandardCharsets.UTF_8));
				return;
			} else if (p[3].equals("analytics")) {
				analytics.add(body);
				answer = new JSONObject().put("status", "saved");
			} else {
				answer = error("404", "Unknown request.");
			}
		} else if (p.length == 3 && p[0].equals("api") && p[1].equals("plans")) {
			JSONArray ids = data.getJSONObject("plans").optJSONArray(p[2]);
			answer = ids == null ? error("404", "Unknown plan.") : new JSONObject().put("listOfBooks", ids);
		} else if (p.length == 4 && p[0].equals("api") && p[1].equals("books") && p[3].equals("data")) {
			JSONObject book = find(data.getJSONArray("books"), "id", p[2]);
			answer = book == null ? error("404", "Unknown book.")
					: new JSONObject().put("changedSpines", book.optJSONArray("changedSpines") == null ? new JSONArray() : book.getJSONArray("changedSpines"))
							.put("deletedSpines", new JSONArray());
		} else if (p.length == 2 && p[0].equals("packages")) {
			JSONObject book = find(data.getJSONArray("books"), "id", p[1].replace(".zip", ""));
			if (book == null) {
				reply(exchange, 404, "text/plain", new byte[0]);
				return;
			}
			String version = book.getString("id") + "@" + book.getString("version");
			if (!packages.containsKey(version)) {
				packages.put(version, BookPackage.build(book, base));
			}
			byte[] zip = packages.get(version);
			String range = exchange.getRequestHeaders().getFirst("Range");
			int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
			if (from > 0 && from < zip.length) {
				exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (zip.length - 1) + "/" + zip.length);
				reply(exchange, 206, "application/zip", java.util.Arrays.copyOfRange(zip, from, zip.length));
			} else {
				reply(exchange, 200, "application/zip", zip);
			}
			return;
		} else if (p.length >= 4 && p[0].equals("content")) {
			JSONObject book = find(data.getJSONArray("books"), "id", p[1]);
			byte[] file = book == null ? null : BookPackage.file(book, base, path.substring(("/content/" + p[1] + "/").length()));
			reply(exchange, file == null ? 404 : 200, path.endsWith(".json") ? "application/json" : "application/xhtml+xml",
					file == null ? new byte[0] : file);
			return;
		} else if (p.length == 2 && (p[0].equals("pages") || p[0].equals("quiz"))) {
			String title = asset(p[0].equals("pages") ? "enrichments" : "quizzes", p[1]);
			reply(exchange, title == null ? 404 : 200, "text/html", title == null ? new byte[0] : BookPackage.page(title));
			return;
		} else if (p.length == 2 && p[0].equals("covers")) {
			JSONObject book = find(data.getJSONArray("books"), "id", p[1].replace(".png", ""));
			if (book == null) {
				reply(exchange, 404, "text/plain", new byte[0]);
			} else {
				reply(exchange, 200, "image/png", png(book.getString("coverColor"), 120, 160));
			}
			return;
		} else {
			reply(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		reply(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** The title of a book's enrichment whose address ends with /pages/name, or of its quiz with that id; null for none. */
	private String asset(String kind, String name) throws JSONException {
		JSONArray books = data.getJSONArray("books");
		for (int i = 0; i < books.length(); i++) {
			JSONArray assets = books.getJSONObject(i).getJSONArray(kind);
			for (int j = 0; j < assets.length(); j++) {
				JSONObject asset = assets.getJSONObject(j);
				if (kind.equals("quizzes") ? asset.getString("id").equals(name) : asset.getString("url").endsWith("/pages/" + name)) {
					return asset.getString("title");
				}
			}
		}
		return null;
	}

	static JSONObject error(String code, String message) throws JSONException {
		return new JSONObject().put("error", code).put("message", message);
	}

	static JSONObject find(JSONArray items, String key, String value) throws JSONException {
		for (int i = 0; i < items.length(); i++) {
			if (items.getJSONObject(i).optString(key).equalsIgnoreCase(value)) {
				return items.getJSONObject(i);
			}
		}
		return null;
	}

	private JSONObject login(JSONObject request) throws JSONException {
		JSONObject user = find(data.getJSONArray("users"), "email", request.optString("email"));
		if (user == null || !user.getString("password").equals(request.optString("password"))) {
			return error("401", "The email or password is not correct.");
		}
		if (request.has("organizationCode") && !request.getString("organizationCode").isEmpty()
				&& !request.getString("organizationCode").equalsIgnoreCase(user.optString("organizationCode"))) {
			return error("403", "The organisation code is not correct.");
		}
		user.put("accessToken", UUID.randomUUID().toString());
		return new JSONObject().put("userId", user.getString("userId")).put("name", user.getString("name"))
				.put("userName", user.getString("name")).put("orgId", user.optString("orgId"))
				.put("role", user.optString("role")).put("accessToken", user.getString("accessToken"))
				.put("email", user.getString("email")).put("imageUrl", base + "api/user/" + user.getString("userId") + "/image")
				.put("deviceId", "device-" + user.getString("userId")).put("organizationCode", user.optString("organizationCode"))
				.put("altServiceURL", "");
	}

	private JSONObject register(JSONObject request) throws JSONException {
		String email = request.optString("email");
		if (email.isEmpty() || request.optString("password").isEmpty()) {
			return error("400", "An email and a password are needed.");
		}
		if (find(data.getJSONArray("users"), "email", email) != null) {
			return error("409", "This email is already registered.");
		}
		JSONArray users = data.getJSONArray("users");
		String userId = String.valueOf(100 + users.length());
		users.put(new JSONObject().put("userId", userId).put("email", email).put("password", request.getString("password"))
				.put("name", request.optString("name", email)).put("role", request.optString("role", "student"))
				.put("orgId", "").put("organizationCode", request.optString("orgCode")).put("books", new JSONArray()));
		return new JSONObject().put("userId", userId).put("message", "Registered.");
	}

	private JSONObject recover(JSONObject request) throws JSONException {
		if (find(data.getJSONArray("users"), "email", request.optString("email")) == null) {
			return error("404", "No account has this email.");
		}
		return new JSONObject().put("message", "A recovery email was sent.");
	}

	/**
	 * The user's shelf: a book that the app holds at the same version and with the same access gets the short answer;
	 * any other, its full record with its current access. A book that the app holds and the shelf no longer has is
	 * revoked.
	 */
	private JSONObject sync(JSONObject user, JSONObject request) throws JSONException {
		JSONArray shelf = user.getJSONArray("books");
		JSONArray asked = request.optJSONArray("books");
		JSONArray books = new JSONArray();
		for (int i = 0; i < shelf.length(); i++) {
			JSONObject book = find(data.getJSONArray("books"), "id", shelf.getString(i));
			JSONObject local = asked == null ? null : find(asked, "id", book.getString("id"));
			JSONObject locations = user.has("locations") ? user.getJSONObject("locations") : new JSONObject();
			user.put("locations", locations);
			String id = book.getString("id");
			JSONObject location = local == null ? null : local.optJSONObject(TIMESTAMP_KEY);
			if (location != null && location.optLong("timestamp") > (locations.has(id) ? locations.getJSONObject(id).optLong("timestamp") : 0)) {
				locations.put(id, location);
			}
			JSONObject held = local == null ? null : local.optJSONArray("subscriptions").optJSONObject(0);
			boolean sameAccess = local != null && local.optString("bookStatus").equals("active") && held != null
					&& held.optString("status").equals(active(user, id) ? "active" : "expired");
			if (sameAccess && local.optString("version").equals(book.getString("version"))) {
				JSONObject known = new JSONObject().put("id", id).put("version", book.getString("version"))
						.put("pendingInvites", 0).put("subscriptions", subscriptions(book, true));
				if (locations.has(id)) {
					known.put(TIMESTAMP_KEY, locations.getJSONObject(id).toString());
				}
				books.put(known);
			} else {
				books.put(describe(book).put("subscriptions", subscriptions(book, active(user, id))));
			}
		}
		for (int i = 0; asked != null && i < asked.length(); i++) {
			String id = asked.getJSONObject(i).optString("id");
			JSONObject book = find(data.getJSONArray("books"), "id", id);
			if (book != null && !contains(shelf, id)) {
				books.put(describe(book).put("bookStatus", "revokedBook").put("revokeMessage", "Your access to this book has ended.")
						.put("subscriptions", subscriptions(book, false)));
			}
		}
		JSONArray memberships = new JSONArray(data.getJSONArray("memberships").toString());
		return new JSONObject().put("books", books).put("membership", memberships);
	}

	/**
	 * Keeps a user's annotations and bookmarks of a book: the sent ones replace those with their id, the deleted
	 * ids go; the reply has every stored one.
	 */
	private JSONObject syncAnnotations(JSONObject user, String bookId, JSONObject request) throws JSONException {
		JSONObject stored = user.has("annotations") ? user.getJSONObject("annotations") : new JSONObject();
		user.put("annotations", stored);
		JSONObject book = stored.has(bookId) ? stored.getJSONObject(bookId)
				: new JSONObject().put("annotations", new JSONObject()).put("bookmarks", new JSONObject());
		stored.put(bookId, book);
		for (String kind : new String[] {"annotations", "bookmarks"}) {
			JSONArray sent = request.optJSONArray(kind);
			for (int i = 0; sent != null && i < sent.length(); i++) {
				book.getJSONObject(kind).put(sent.getJSONObject(i).getString("id"), sent.getJSONObject(i));
			}
		}
		JSONArray deleted = request.optJSONArray("deletedAnnotations");
		for (int i = 0; deleted != null && i < deleted.length(); i++) {
			book.getJSONObject("annotations").remove(deleted.getString(i));
			book.getJSONObject("bookmarks").remove(deleted.getString(i));
		}
		JSONObject reply = new JSONObject().put("lastSyncTime", String.valueOf(System.currentTimeMillis()))
				.put("deletedAnnotations", deleted == null ? new JSONArray() : deleted);
		for (String kind : new String[] {"annotations", "bookmarks"}) {
			JSONArray all = new JSONArray();
			for (java.util.Iterator<String> ids = book.getJSONObject(kind).keys(); ids.hasNext();) {
				all.put(book.getJSONObject(kind).get(ids.next()));
			}
			reply.put(kind, all);
		}
		return reply;
	}

	/** The book's groups that the user belongs to or is invited to, with the user's place in each. */
	private JSONObject groups(JSONObject user, String bookId) throws JSONException {
		JSONArray mine = new JSONArray();
		JSONArray all = data.getJSONArray("groups");
		for (int i = 0; i < all.length(); i++) {
			JSONObject group = all.getJSONObject(i);
			JSONObject member = find(group.getJSONArray("members"), "userId", user.getString("userId"));
			if (group.getString("bookId").equals(bookId) && member != null) {
				String role = member.getString("status").equals("invited") ? "invited"
						: member.getString("role").equals("owners") ? "owner" : "member";
				JSONArray members = new JSONArray();
				for (int j = 0; j < group.getJSONArray("members").length(); j++) {
					JSONObject m = new JSONObject(group.getJSONArray("members").getJSONObject(j).toString());
					JSONObject person = find(data.getJSONArray("users"), "userId", m.getString("userId"));
					members.put(m.put("name", person == null ? m.getString("userId") : person.getString("name")));
				}
				mine.put(new JSONObject().put("id", group.getString("id")).put("name", group.getString("name")).put("role", role)
						.put("members", members));
			}
		}
		return new JSONObject().put("groups", mine);
	}

	/** delete (owners only), leave, join, reject, members (invite by email) and update; the reply is the user's groups. */
	private JSONObject changeGroup(JSONObject user, String groupId, String action, JSONObject request) throws JSONException {
		JSONObject group = find(data.getJSONArray("groups"), "id", groupId);
		if (group == null) {
			return error("404", "This group does not exist.");
		}
		JSONArray members = group.getJSONArray("members");
		JSONObject me = find(members, "userId", user.getString("userId"));
		boolean owner = me != null && me.getString("role").equals("owners") && me.getString("status").equals("joined");
		if (action.equals("delete") || action.equals("members") || action.equals("update")) {
			if (!owner) {
				return error("403", "Only the group's owners can do this.");
			}
		} else if (me == null) {
			return error("404", "You are not in this group.");
		}
		if (action.equals("delete")) {
			JSONArray all = data.getJSONArray("groups");
			for (int i = 0; i < all.length(); i++) {
				if (all.getJSONObject(i).getString("id").equals(groupId)) {
					all.remove(i);
				}
			}
		} else if (action.equals("leave") || action.equals("reject")) {
			for (int i = 0; i < members.length(); i++) {
				if (members.getJSONObject(i) == me) {
					members.remove(i);
				}
			}
		} else if (action.equals("join")) {
			me.put("status", "joined");
		} else if (action.equals("members")) {
			JSONArray emails = request.optJSONArray("emails");
			for (int i = 0; emails != null && i < emails.length(); i++) {
				JSONObject invitee = find(data.getJSONArray("users"), "email", emails.getString(i));
				if (invitee == null) {
					return error("404", "No account has the email " + emails.getString(i) + ".");
				}
				if (find(members, "userId", invitee.getString("userId")) == null) {
					members.put(new JSONObject().put("userId", invitee.getString("userId")).put("role", "subscribers").put("status", "invited"));
				}
			}
		} else if (action.equals("update")) {
			group.put("name", request.optString("name", group.getString("name")));
			JSONArray uninvited = request.optJSONArray("uninvited");
			for (int i = 0; uninvited != null && i < uninvited.length(); i++) {
				for (int j = members.length() - 1; j >= 0; j--) {
					if (members.getJSONObject(j).getString("userId").equals(uninvited.getString(i))) {
						members.remove(j);
					}
				}
			}
		} else {
			return error("404", "Unknown request.");
		}
		return groups(user, group.getString("bookId"));
	}

	private JSONObject submitCode(JSONObject user, JSONObject request) throws JSONException {
		JSONObject book = find(data.getJSONArray("books"), "accessCode", request.optString("code"));
		if (book == null) {
			return error("404", "This access code is not valid.");
		}
		if (!contains(user.getJSONArray("books"), book.getString("id"))) {
			user.getJSONArray("books").put(book.getString("id"));
		}
		JSONArray expired = user.optJSONArray("expired");
		for (int i = 0; expired != null && i < expired.length(); i++) {
			if (expired.getString(i).equals(book.getString("id"))) {
				expired.remove(i);
			}
		}
		return new JSONObject().put("bookId", book.getString("id")).put("message", "The book was added to your shelf.");
	}

	static boolean contains(JSONArray ids, String id) throws JSONException {
		for (int i = 0; i < ids.length(); i++) {
			if (ids.getString(i).equals(id)) {
				return true;
			}
		}
		return false;
	}

	/** Whether the user's access to a book on their shelf is in force: not among their "expired" books. */
	static boolean active(JSONObject user, String bookId) throws JSONException {
		return user.optJSONArray("expired") == null || !contains(user.getJSONArray("expired"), bookId);
	}

	/** A book is held through the user's library and organisation. */
	static JSONArray subscriptions(JSONObject book, boolean active) throws JSONException {
		JSONArray list = new JSONArray();
		for (String type : new String[] {"library", "organization"}) {
			list.put(new JSONObject().put("type", type).put("id", type + "-" + book.getString("id"))
					.put("status", active ? "active" : "expired").put("expiry", active ? FAR_EXPIRY : PAST_EXPIRY)
					.put("startDate", PAST_EXPIRY).put("role", "STUDENT"));
		}
		return list;
	}

	/** A book as the shelf lists it. */
	JSONObject describe(JSONObject book) throws JSONException {
		String id = book.getString("id");
		return new JSONObject().put("id", id).put("title", book.getString("title")).put("isbn", book.getString("isbn"))
				.put("author", book.getString("author")).put("publisher", book.getString("publisher"))
				.put("description", book.getString("description")).put("version", book.getString("version"))
				.put("bookStatus", "active").put("cover", base + "covers/" + id + ".png")
				.put("src_url", base + "content/" + id + "/OPS/package.opf").put("package_doc_path", "OPS/package.opf")
				.put("download_url", base + "packages/" + id + ".zip").put("encryptionKey", BookPackage.encodeKey(book.getString("encryptionKey")))
				.put("expiry", FAR_EXPIRY).put("groups", new JSONArray()).put("totalGroups", "0")
				.put("subscriptions", subscriptions(book, true)).put("pendingInvites", 0)
				.put("updateRequiredType", book.optInt("updateRequiredType", 0)).put("isSample", book.optBoolean("isSample"))
				.put("isEnrichmentSecured", book.optBoolean("isEnrichmentSecured"));
	}

	static byte[] png(String color, int width, int height) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = image.createGraphics();
		g.setColor(Color.decode(color));
		g.fillRect(0, 0, width, height);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			exchange.getResponseBody().write(body);
		}
		exchange.close();
	}
}
