// Stand-in for the DMP servers (count, app, idsync), which can't be had here. It answers the SDK's
// requests on loopback from stubs/dmp-server.properties and from what it was sent before.
// Run from the project root: java stubs/DmpServer.java [port]   (default 8089)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DmpServer {

	private static final Pattern COUNT = Pattern.compile("/([^/]+)/cnt");
	/** Query parameters that every count request carries; any other is one of the event's params. */
	private static final Set<String> FIXED = Set.of("id", "dpid", "dmp_app_id", "params", "os", "device", "sdk_ver", "time");

	private final Properties config = new Properties();
	/** user id -> "key=value" -> Unix seconds of the first counted hit with it */
	private final Map<String, Map<String, Long>> hits = new HashMap<>();
	/** user id -> synced user audience id */
	private final Map<String, String> uaids = new HashMap<>();

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		DmpServer dmp = new DmpServer();
		try (Reader reader = Files.newBufferedReader(Path.of("stubs", "dmp-server.properties"))) {
			dmp.config.load(reader);
		}
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", dmp::handle);
		server.start();
		System.out.println("DMP stand-in listening on " + server.getAddress());
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = parse(exchange.getRequestURI().getRawQuery(), true);
		String app = query.get("dmp_app_id");
		boolean known = app != null && config.getProperty("app." + app + ".review") != null;
		int status = 200;
		String body;
		String printed = null;
		Matcher count = COUNT.matcher(path);
		if (count.matches() && known) {
			Map<String, String> params = parse(query.get("params"), false);
			query.forEach((key, value) -> {
				if (!FIXED.contains(key)) {
					params.put(key, value);
				}
			});
			Map<String, Long> userHits = hits.computeIfAbsent(query.get("id"), id -> new HashMap<>());
			long now = System.currentTimeMillis() / 1000;
			params.forEach((key, value) -> userHits.putIfAbsent(key + "=" + value, now));
			body = "{}";
			printed = "counted for " + query.get("id") + ": " + params;
		} else if (path.equals("/appreview") && known) {
			boolean inReview = config.getProperty("app." + app + ".review").equals(query.get("version"));
			body = "{\"is_review\":\"" + (inReview ? "1" : "0") + "\"}";
		} else if (path.equals("/mobileapp/")) {
			String uaid = query.getOrDefault("uaid", "");
			boolean syncable = known && !uaid.isEmpty();
			if (syncable) {
				uaids.put(query.get("id"), uaid);
			}
			body = "{\"is_syncable\":" + (syncable ? 1 : 0) + "}";
		} else if (path.equals("/audienceid") && uaids.containsKey(query.get("user_id"))) {
			body = "{\"uid\":" + quote(uaids.get(query.get("user_id"))) + "}";
		} else if (path.equals("/ibeacon") && known) {
			List<String> uuids = new ArrayList<>();
			for (String uuid : config.getProperty("app." + app + ".beacons", "").split(",")) {
				if (!uuid.isBlank()) {
					uuids.add(quote(uuid.trim()));
				}
			}
			body = "{\"uuids\":" + uuids + "}";
		} else if (path.equals("/segment") && known) {
			Map<String, Long> userHits = hits.getOrDefault(query.get("user_id"), Map.of());
			Map<Integer, Long> segments = new TreeMap<>();
			for (String name : config.stringPropertyNames()) {
				Long first = userHits.get(config.getProperty(name));
				if (name.startsWith("segment.") && first != null) {
					segments.put(Integer.valueOf(name.substring("segment.".length())), first);
				}
			}
			List<String> items = new ArrayList<>();
			segments.forEach((id, epoch) -> items.add("{\"segment_id\":" + id + ",\"epoch\":" + epoch + "}"));
			body = "{\"segments\":" + items + "}";
		} else {
			status = 404;
			body = "{}";
		}
		System.out.println(status + " " + path + " " + (printed != null ? printed : query + " -> " + body));
		byte[] out = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, out.length);
		exchange.getResponseBody().write(out);
		exchange.close();
	}

	/** Splits "k=v&k=v"; a raw query is URL-decoded, the SDK's joined params value is not. */
	private static Map<String, String> parse(String text, boolean decode) {
		Map<String, String> values = new LinkedHashMap<>();
		if (text != null && !text.isEmpty()) {
			for (String pair : text.split("&")) {
				int equals = pair.indexOf('=');
				String key = equals < 0 ? pair : pair.substring(0, equals);
				String value = equals < 0 ? "" : pair.substring(equals + 1);
				values.put(decode ? URLDecoder.decode(key, StandardCharsets.UTF_8) : key,
						decode ? URLDecoder.decode(value, StandardCharsets.UTF_8) : value);
			}
		}
		return values;
	}

	private static String quote(String text) {
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
