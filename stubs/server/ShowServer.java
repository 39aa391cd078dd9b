/*
 * Stand-in for the show's server, which cannot be had here. One program serving, on this machine,
 * every URL the app calls on its four hosts (m.eventhost.example, m.eventapp.example,
 * api.eventapp.example, m.app-vendor.example), over http on one port and https on another.
 * The show, its accounts, staff, friends, messages and pictures come from show.json beside it;
 * what the app sends (links, uploads, flags, meeting requests, messages, user information) is
 * kept in memory and answered from afterwards. It also takes, as the exhibitor's side would, a staff
 * member's answer to a meeting request, and serves the product survey's rating page.
 *
 * Run: java -cp <android-all jar, for org.json> stubs/server/ShowServer.java DATA FILES KEYSTORE HTTP_PORT HTTPS_PORT
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both listeners pass every request to one handler, which splits the path into the show
 * abbreviation and a route: "files/" and "uploads/" paths return raw bytes, and every other route
 * runs under this object's lock, so the in-memory maps and lists change one request at a time. Any
 * exception becomes a 404 with a JSON error body. A sync records the install id, which
 * multiDeviceSync pairing and messages addressed to an install's eight-character code depend on.
 * Meetings posted through userInfo get "MTG" ids; answerMeeting sets their status, and friends
 * later reports that status to the requesting install.
 */
public class ShowServer {
	private final JSONObject data;
	private final Path files;
	private final ZoneId zone;
	private final Set<String> installs = new HashSet<>();
	private final Map<String, String> accountOf = new HashMap<>();
	private final Map<String, String> staffOf = new HashMap<>();
	private final Map<String, Set<String>> links = new HashMap<>();
	private final Map<String, JSONObject> userInfo = new HashMap<>();
	private final List<JSONObject> meetings = new ArrayList<>();
	private final List<JSONObject> messages = new ArrayList<>();
	private final List<JSONObject> uploads = new ArrayList<>();
	private final Map<String, byte[]> uploadBytes = new HashMap<>();
	private final Map<String, Integer> flags = new HashMap<>();
	private final Map<String, List<Integer>> ratings = new HashMap<>();

	ShowServer(JSONObject data, Path files) throws JSONException {
		this.data = data;
		this.files = files.toAbsolutePath().normalize();
		this.zone = ZoneId.of(data.getJSONObject("show").getString("timezone"));
	}

	public static void main(String[] args) throws Exception {
		ShowServer show = new ShowServer(new JSONObject(Files.readString(Paths.get(args[0]))), Paths.get(args[1]));
		KeyStore keys = KeyStore.getInstance("PKCS12");
		keys.load(new FileInputStream(args[2]), "changeit".toCharArray());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, "changeit".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpServer http = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[3])), 50);
		HttpsServer https = HttpsServer.create(new InetSocketAddress(Integer.parseInt(args[4])), 50);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		for (HttpServer server : new HttpServer[] { http, https }) {
			server.createContext("/", show::handle);
			server.setExecutor(Executors.newCachedThreadPool());
			server.start();
		}
		System.out.println("show server on " + args[3] + " and " + args[4]);
	}

	private static Map<String, String> form(String text) {
		Map<String, String> params = new HashMap<>();
		if (text == null) {
			return params;
		}
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return params;
	}

	private void handle(HttpExchange ex) throws IOException {
		byte[] answer;
		int status = 200;
		String type = "application/json";
		try {
			String[] path = ex.getRequestURI().getPath().split("/", 3);
			String abbr = path.length > 1 ? path[1] : "";
			String route = path.length > 2 ? path[2] : "";
			Map<String, String> q = form(ex.getRequestURI().getRawQuery());
			byte[] body = ex.getRequestBody().readAllBytes();
			if (route.startsWith("files/") || route.startsWith("uploads/")) {
				Path file = files.resolve(route.substring(6)).normalize();
				answer = !route.startsWith("files/") ? uploadBytes.get(route) : file.startsWith(files) ? Files.readAllBytes(file) : null;
				type = route.endsWith(".pdf") ? "application/pdf" : route.endsWith(".jpg") ? "image/jpeg" : "image/png";
				if (answer == null) {
					throw new IOException("no file " + route);
				}
			} else {
				if (ex.getRequestHeaders().getFirst("Content-Type") != null && ex.getRequestHeaders().getFirst("Content-Type").startsWith("application/x-www-form-urlencoded")) {
					q.putAll(form(new String(body, StandardCharsets.UTF_8)));
				}
				synchronized (this) {
					Object result = route(abbr, route, q, body);
					type = result instanceof String ? "text/html" : type;
					answer = result.toString().getBytes(StandardCharsets.UTF_8);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			status = 404;
			answer = ("{\"error\":true,\"message\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}").getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, answer.length);
		OutputStream out = ex.getResponseBody();
		out.write(answer);
		out.close();
	}

	private static JSONObject error(boolean error) throws JSONException {
		return new JSONObject().put("error", error);
	}

	/** Each install's code: the first eight characters of its id. */
	private static String fmid(String install) {
		return install.substring(0, Math.min(8, install.length()));
	}

	private Object route(String abbr, String route, Map<String, String> q, byte[] body) throws Exception {
		switch (route) {
		case "android/sync":
			return sync(q.get("install_id"), q.get("username"));
		case "abstract_body_on_demand": {
			String current = currentBody(q.get("id"));
			String crc = crc32(current);
			return crc.equals(q.get("body_crc32")) ? new JSONObject().put("status", "match")
					: new JSONObject().put("status", "no match").put("new_body_crc32", crc).put("body", current);
		}
		case "pictures/json": {
			JSONArray images = new JSONArray();
			for (Object picture : concat(data.getJSONArray("pictures"), uploads)) {
				JSONObject image = new JSONObject(picture.toString());
				String url = image.getString("full_image");
				String id = url.substring(url.lastIndexOf('/') + 1).replaceAll("\\.[^.]*$", "");
				images.put(image.put("flags", flags.getOrDefault(id, 0)));
			}
			return new JSONObject().put("images", images);
		}
		case "iphone/flagPhoto":
			flags.merge(q.get("id"), 1, Integer::sum);
			return error(false);
		case "pictures/upload": {
			String name = "uploads/" + (uploads.size() + 1) + ".jpg";
			uploadBytes.put(name, body);
			String url = "http://m.eventapp.example/" + abbr + "/" + name;
			uploads.add(new JSONObject().put("full_image", url).put("thumbnail", url).put("caption", q.getOrDefault("caption", "")));
			return error(body.length == 0);
		}
		case "android/linkAccount": {
			boolean ok = matches("accounts", "username", q.get("username"), "password", q.get("password"));
			if (ok) {
				accountOf.put(q.get("install_id"), q.get("username"));
			}
			return error(!ok);
		}
		case "android/linkBadge":
			return error(!matches("badges", "badge", q.get("badge"), "lastname", q.get("lastname")));
		case "staff/linkAccount": {
			JSONObject staff = find(data.getJSONArray("staff"), "email", q.get("email"));
			boolean ok = staff != null && staff.getString("password").equals(q.get("password"));
			if (ok) {
				staffOf.put(q.get("install_id"), staff.getString("staff_id"));
			}
			return error(!ok);
		}
		case "staff/answerMeeting":
			return answerMeeting(q.get("email"), q.get("password"), q.get("meeting"), q.get("status"));
		case "survey":
			return survey(q);
		case "android/meetingSlots":
			return meetingSlots(q.get("exhibitor"));
		case "android/userInfo":
			return userInfo(new JSONObject(new String(body, StandardCharsets.UTF_8)));
		case "android/friends":
			return friends(q.get("install_id"));
		case "android/sendMessage": {
			String to = q.get("to");
			boolean known = find(data.getJSONArray("friends"), "serverId", to) != null;
			for (String install : installs) {
				known |= fmid(install).equals(to);
			}
			if (known) {
				messages.add(new JSONObject().put("to", to).put("serverId", "MSG" + (messages.size() + 1))
						.put("fromAttendeeId", fmid(q.get("install_id"))).put("subject", q.get("subject"))
						.put("message", q.get("message")).put("date", System.currentTimeMillis() / 1000));
			}
			return error(!known);
		}
		case "android/multiDeviceSync": {
			String self = q.get("install_id");
			for (String other : installs) {
				if (!other.equals(self) && fmid(other).equals(q.get("code"))) {
					links.computeIfAbsent(self, k -> new HashSet<>()).add(other);
					links.computeIfAbsent(other, k -> new HashSet<>()).add(self);
					return error(false);
				}
			}
			return error(true);
		}
		default:
			throw new IOException("no route " + route);
		}
	}

	private JSONObject sync(String install, String username) throws JSONException {
		installs.add(install);
		JSONObject tables = new JSONObject(data.getJSONObject("tables").toString());
		JSONArray papers = tables.getJSONArray("papers");
		for (int i = 0; i < papers.length(); i++) {
			papers.getJSONObject(i).put("bodyCRC32", crc32(papers.getJSONObject(i).optString("body")));
		}
		JSONArray items = new JSONArray();
		JSONObject account = find(data.getJSONArray("accounts"), "username", username);
		if (account != null && username.equals(accountOf.get(install))) {
			JSONArray schedule = account.getJSONArray("schedule");
			for (int i = 0; i < schedule.length(); i++) {
				items.put(new JSONObject().put("serverId", schedule.getString(i)));
			}
		}
		for (String other : links.getOrDefault(install, Set.of())) {
			JSONArray schedule = userInfo.containsKey(other) ? userInfo.get(other).getJSONArray("schedule") : new JSONArray();
			for (int i = 0; i < schedule.length(); i++) {
				items.put(new JSONObject().put("serverId", schedule.getJSONObject(i).getString("serverId")));
			}
		}
		JSONObject answer = new JSONObject().put("fmid", fmid(install)).put("show", data.get("show"))
				.put("localizations", data.get("localizations")).put("tables", tables).put("userScheduleItems", items);
		if (staffOf.containsKey(install)) {
			answer.put("staff_id", staffOf.get(install));
		}
		return answer;
	}

	private String currentBody(String paper) throws JSONException {
		JSONObject bodies = data.getJSONObject("abstractBodies");
		if (bodies.has(paper)) {
			return bodies.getString(paper);
		}
		return find(data.getJSONObject("tables").getJSONArray("papers"), "serverId", paper).optString("body");
	}

	private static String crc32(String text) {
		CRC32 crc = new CRC32();
		crc.update(text.getBytes(StandardCharsets.UTF_8));
		return Long.toString(crc.getValue());
	}

	/** A time of the data, in the show's zone, as the app's new Date(String) reads it. */
	private String date(LocalDateTime time) {
		return DateTimeFormatter.RFC_1123_DATE_TIME.format(time.atZone(zone).withZoneSameInstant(ZoneOffset.UTC));
	}

	private JSONArray meetingSlots(String exhibitor) throws JSONException {
		JSONArray staff = new JSONArray(data.getJSONObject("meetingStaff").getJSONArray(exhibitor).toString());
		DateTimeFormatter stored = DateTimeFormatter.ofPattern("yyMMddHHmm");
		for (int i = 0; i < staff.length(); i++) {
			JSONObject member = staff.getJSONObject(i);
			JSONArray slots = member.getJSONArray("meeting_slots");
			for (int j = 0; j < slots.length(); j++) {
				JSONObject slot = slots.getJSONObject(j);
				slot.put("start_time", date(LocalDateTime.parse(slot.getString("start_time"))));
				slot.put("end_time", date(LocalDateTime.parse(slot.getString("end_time"))));
			}
			// The busy blocks, given and booked, go out in start order, as the app walks them.
			List<LocalDateTime[]> busy = new ArrayList<>();
			JSONArray given = member.getJSONArray("busy_slots");
			for (int j = 0; j < given.length(); j++) {
				busy.add(new LocalDateTime[] { LocalDateTime.parse(given.getJSONObject(j).getString("start")), LocalDateTime.parse(given.getJSONObject(j).getString("end")) });
			}
			for (JSONObject meeting : meetings) {
				if (member.getString("attendee_id").equals(meeting.optString("attendeeId")) && exhibitor.equals(meeting.optString("exhibitorServerId"))) {
					LocalDateTime start = LocalDateTime.parse(meeting.getString("date"), stored).atOffset(ZoneOffset.UTC)
							.atZoneSameInstant(zone).toLocalDateTime();
					busy.add(new LocalDateTime[] { start, start.plusMinutes(meeting.getLong("duration")) });
				}
			}
			busy.sort(Comparator.comparing(block -> block[0]));
			JSONArray sorted = new JSONArray();
			for (LocalDateTime[] block : busy) {
				sorted.put(new JSONObject().put("start", date(block[0])).put("end", date(block[1])));
			}
			member.put("busy_slots", sorted);
		}
		return staff;
	}

	private JSONObject userInfo(JSONObject info) throws JSONException {
		userInfo.put(info.getString("install_id"), info);
		JSONArray ids = new JSONArray();
		JSONArray sent = info.getJSONArray("meetings");
		for (int i = 0; i < sent.length(); i++) {
			JSONObject meeting = sent.getJSONObject(i);
			meeting.put("serverId", "MTG" + (meetings.size() + 1)).put("install_id", info.getString("install_id"));
			meetings.add(meeting);
			ids.put(new JSONObject().put("id", meeting.getString("id")).put("serverId", meeting.getString("serverId")));
		}
		return error(false).put("meetings", ids);
	}

	private JSONObject friends(String install) throws JSONException {
		JSONArray friends = new JSONArray(data.getJSONArray("friends").toString());
		JSONArray mine = new JSONArray(data.getJSONArray("messages").toString());
		for (JSONObject message : messages) {
			if (message.getString("to").equals(fmid(install))) {
				JSONObject copy = new JSONObject(message.toString());
				copy.remove("to");
				mine.put(copy);
				String from = message.optString("fromAttendeeId");
				// An attendee's message makes its sender a friend; an exhibitor's has no attendee.
				if (!from.isEmpty() && find(friends, "serverId", from) == null) {
					JSONObject profile = new JSONObject();
					for (String other : userInfo.keySet()) {
						if (fmid(other).equals(from)) {
							profile = userInfo.get(other).getJSONObject("profile");
						}
					}
					friends.put(new JSONObject().put("serverId", from).put("firstName", profile.optString("firstName"))
							.put("lastName", profile.optString("lastName")).put("company", profile.optString("company"))
							.put("email", profile.optString("email")).put("shareSchedule", 0));
				}
			}
		}
		JSONArray answered = new JSONArray();
		for (JSONObject meeting : meetings) {
			if (install.equals(meeting.getString("install_id")) && meeting.has("status")) {
				answered.put(new JSONObject().put("serverId", meeting.getString("serverId")).put("status", meeting.getString("status")));
			}
		}
		return new JSONObject().put("friends", friends).put("messages", mine).put("meetings", answered);
	}

	/**
	 * A staff member's answer to a meeting requested of them: the meeting takes the status, and its
	 * requester gets a message from the exhibitor about it.
	 */
	private JSONObject answerMeeting(String email, String password, String meetingId, String status) throws JSONException {
		JSONObject staff = find(data.getJSONArray("staff"), "email", email);
		JSONObject meeting = find(new JSONArray(meetings), "serverId", meetingId);
		if (staff == null || !staff.getString("password").equals(password) || meeting == null
				|| !staff.getString("staff_id").equals(meeting.optString("attendeeId"))) {
			return error(true);
		}
		meeting.put("status", status);
		messages.add(new JSONObject().put("to", fmid(meeting.getString("install_id"))).put("serverId", "MSG" + (messages.size() + 1))
				.put("fromExhibitorId", meeting.getString("exhibitorServerId")).put("subject", "Meeting " + status)
				.put("message", meeting.optString("topic")).put("date", System.currentTimeMillis() / 1000).put("meetingId", meetingId));
		return error(false);
	}

	/** The product survey's page: a plain rating form, and the ratings posted to it so far. */
	private String survey(Map<String, String> q) throws Exception {
		JSONObject product = find(data.getJSONObject("tables").getJSONArray("products"), "serverId", q.get("product"));
		if (product == null || !data.getJSONObject("show").optString("product_survey_id").equals(q.get("survey"))) {
			throw new IOException("no survey " + q);
		}
		List<Integer> given = ratings.computeIfAbsent(q.get("survey") + "/" + q.get("product"), k -> new ArrayList<>());
		if (q.containsKey("rating")) {
			given.add(Integer.parseInt(q.get("rating")));
		}
		StringBuilder page = new StringBuilder("<html><body><h1>" + product.getString("name") + "</h1><form method=\"post\">");
		for (int rating = 1; rating <= 5; rating++) {
			page.append("<label><input type=\"radio\" name=\"rating\" value=\"" + rating + "\"/>" + rating + "</label>");
		}
		return page.append("<input type=\"submit\" value=\"Rate\"/></form><p>Ratings: " + given + "</p></body></html>").toString();
	}

	private boolean matches(String list, String key, String value, String secretKey, String secret) throws JSONException {
		JSONObject entry = find(data.getJSONArray(list), key, value);
		return entry != null && entry.getString(secretKey).equals(secret);
	}

	private static JSONObject find(JSONArray list, String key, String value) throws JSONException {
		for (int i = 0; i < list.length(); i++) {
			if (list.getJSONObject(i).optString(key).equals(value)) {
				return list.getJSONObject(i);
			}
		}
		return null;
	}

	private static List<Object> concat(JSONArray first, List<JSONObject> second) throws JSONException {
		List<Object> all = new ArrayList<>();
		for (int i = 0; i < first.length(); i++) {
			all.add(first.get(i));
		}
		all.addAll(second);
		return all;
	}
}
