// Stand-in for the web services that the app calls and these machines can't reach: the bird
// service (birds.php, get_resources.php), the image service (get_image.php) and Google's
// reverse-geocoding JSON API. It answers from data.csv beside it. The app reaches it through the
// JVM's http.proxyHost and http.proxyPort, which start() sets, and it routes by path.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

public class StubServer {
	private static final double FIRST_RADIUS_KM = 10;
	private static final double MAX_RADIUS_KM = 640;
	private static final double PLACE_RANGE_KM = 100;

	private static StubServer running;

	private final List<String[]> places = new ArrayList<String[]>();
	private final List<String[]> sightings = new ArrayList<String[]>();
	private final HttpServer server;

	/** Starts the server once per JVM on a free loopback port and points the app's URLs at it. */
	public static synchronized StubServer start() throws IOException {
		if (running == null) {
			running = new StubServer("stubs/server/data.csv");
		}
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", String.valueOf(running.port()));
		return running;
	}

	private StubServer(String dataFile) throws IOException {
		for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
			String[] row = line.split(",");
			if (row[0].equals("place")) {
				places.add(row);
			} else if (row[0].equals("sighting")) {
				sightings.add(row);
			}
		}
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
		byte[] body;
		String type = "application/json";
		if (path.equals("/ebird/birds.php")) {
			body = birds(Double.parseDouble(query.get("lat")), Double.parseDouble(query.get("lng"))).getBytes(StandardCharsets.UTF_8);
		} else if (path.equals("/ebird/get_resources.php")) {
			body = resources(query.get("species_id")).getBytes(StandardCharsets.UTF_8);
		} else if (path.equals("/ebird/get_image.php") || path.matches("/ebird/image/\\d+\\.png")) {
			String id = path.endsWith(".png") ? path.replaceAll("\\D", "") : query.get("species_id");
			body = image(Integer.parseInt(id));
			type = "image/png";
		} else if (path.equals("/maps/api/geocode/json")) {
			String[] latLng = query.get("latlng").split(",");
			body = geocode(Double.parseDouble(latLng[0]), Double.parseDouble(latLng[1])).getBytes(StandardCharsets.UTF_8);
		} else {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static Map<String, String> query(String rawQuery) {
		Map<String, String> query = new HashMap<String, String>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				String[] kv = pair.split("=", 2);
				query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
		return query;
	}

	// The species seen within a radius of the point, the radius doubled until some are found.
	private String birds(double lat, double lng) {
		double radius = FIRST_RADIUS_KM;
		Map<String, List<String[]>> species = new LinkedHashMap<String, List<String[]>>();
		while (true) {
			for (String[] s : sightings) {
				if (distanceKm(lat, lng, Double.parseDouble(s[4]), Double.parseDouble(s[5])) <= radius) {
					species.computeIfAbsent(s[1], k -> new ArrayList<String[]>()).add(s);
				}
			}
			if (!species.isEmpty() || radius >= MAX_RADIUS_KM) {
				break;
			}
			radius *= 2;
		}
		StringBuilder json = new StringBuilder("[");
		for (List<String[]> seen : species.values()) {
			int count = 0;
			String lastSeen = "";
			Map<Integer, Integer> months = new TreeMap<Integer, Integer>();
			for (String[] s : seen) {
				int n = Integer.parseInt(s[7]);
				count += n;
				lastSeen = s[6].compareTo(lastSeen) > 0 ? s[6] : lastSeen;
				months.merge(Integer.parseInt(s[6].substring(5, 7)), n, Integer::sum);
			}
			StringBuilder monthsJson = new StringBuilder("{");
			for (Map.Entry<Integer, Integer> m : months.entrySet()) {
				monthsJson.append(monthsJson.length() > 1 ? "," : "").append("\"m").append(m.getKey()).append("\":").append(m.getValue());
			}
			String[] s = seen.get(0);
			json.append("{\"species_id\":").append(s[1]).append(",\"scientific_name\":").append(quote(s[2]))
					.append(",\"vernacular_name\":").append(quote(s[3])).append(",\"count\":").append(count)
					.append(",\"lastseen\":").append(quote(lastSeen)).append(",\"months\":").append(quote(monthsJson + "}")).append("},");
		}
		return json.append("{\"vernacular_name\":\"_adjusted_radius\",\"count\":").append((int) radius).append("}]").toString();
	}

	// A species' pages, one of them its image on this server, and a stylesheet for one site.
	private String resources(String speciesId) {
		StringBuilder json = new StringBuilder("{\"data\":[");
		for (String[] s : sightings) {
			if (s[1].equals(speciesId)) {
				json.append("{\"name\":\"Wikipedia\",\"url\":").append(quote("http://en.wikipedia.org/wiki/" + s[2].replace(' ', '_')))
						.append("},{\"name\":\"Search\",\"url\":").append(quote("http://www.google.com/search?q=" + s[3].replace(' ', '+')))
						.append("},{\"name\":\"Photo\",\"url\":").append(quote("http://localhost:" + port() + "/ebird/image/" + speciesId + ".png"))
						.append("}");
				break;
			}
		}
		return json.append("],\"css\":[{\"host\":\".*wikipedia\\\\.org/.*\",\"css\":\"#mw-head { display: none; }\"}]}").toString();
	}

	// A plain PNG of one colour for each species.
	private static byte[] image(int speciesId) throws IOException {
		BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.HSBtoRGB((speciesId * 0.137f) % 1, 0.6f, 0.8f);
		for (int y = 0; y < 96; y++) {
			for (int x = 0; x < 96; x++) {
				image.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	// The region and country of the nearest known place in range; no results when none is.
	private String geocode(double lat, double lng) {
		String[] nearest = null;
		double nearestKm = PLACE_RANGE_KM;
		for (String[] p : places) {
			double km = distanceKm(lat, lng, Double.parseDouble(p[1]), Double.parseDouble(p[2]));
			if (km <= nearestKm) {
				nearest = p;
				nearestKm = km;
			}
		}
		if (nearest == null) {
			return "{\"results\":[],\"status\":\"ZERO_RESULTS\"}";
		}
		// Gives one result with only a region and a country component, where Google's reverse
		// geocoding lists several results, each also with a formatted address and geometry.
		return "{\"results\":[{\"address_components\":[{\"long_name\":" + quote(nearest[3])
				+ ",\"types\":[\"administrative_area_level_1\",\"political\"]},{\"long_name\":" + quote(nearest[4])
				+ ",\"types\":[\"country\",\"political\"]}]}],\"status\":\"OK\"}";
	}

	private static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		return 6371 * 2 * Math.asin(Math.sqrt(a));
	}

	private static String quote(String text) {
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
