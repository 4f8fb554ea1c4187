package shuttle;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the shuttle server (shuttle.example, api.shuttle.example, server.shuttle.example),
 * which can't be had here; stubs/hosts points those names at it on 127.0.0.1:80.
 * <ul>
 * <li>.../gethalte?rute=N : the route's stops, from the app's assets json/ruteN.json, each with
 * bikun [{id_bikun, rute, waktu_menit}];</li>
 * <li>.../gethalte?rute=R&amp;nohalte=N : that one stop;</li>
 * <li>.../getlokasibikun : the buses, [{id, rute, lat, lng, radius, timestamp}].</li>
 * </ul>
 * The buses come from a text file, one bus a line ("id rute lat lng"), read again on every
 * request so a run can move them. A stop lists each bus of its own route, nearest first, due in
 * its distance at SPEED metres a minute, rounded up. Requests are logged to target/shuttle.log.
 * Alone: java -cp target/classes shuttle.ShuttleServer stubs/buses.txt
 */
public class ShuttleServer {

	/** Metres a minute: 15 km/h. */
	public static final double SPEED = 250;
	static final String STOPS = "src/main/assets/json/rute";
	static final String LOG = "target/shuttle.log";

	private static final Pattern OBJECT = Pattern.compile("\\{[^{}]*\\}");
	private static final Pattern FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*(\"([^\"]*)\"|[-0-9.]+)");

	public static HttpServer start(final String busesFile) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
		server.createContext("/", exchange -> {
			try {
				log(exchange.getRequestURI().toString());
				answer(exchange, busesFile);
			} catch (RuntimeException | IOException e) {
				e.printStackTrace();
				exchange.sendResponseHeaders(500, -1);
			} finally {
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start(args.length > 0 ? args[0] : "stubs/buses.txt");
		System.out.println("Shuttle server on 127.0.0.1:80, log in " + LOG);
	}

	private static void answer(HttpExchange exchange, String busesFile) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				String[] kv = pair.split("=", 2);
				query.put(kv[0], kv.length > 1 ? kv[1] : "");
			}
		}
		List<String[]> buses = readBuses(busesFile);
		String body;
		if (path.endsWith("/getlokasibikun")) {
			String time = String.format(Locale.US, "%tF %<tT", new Date(new File(busesFile).lastModified()));
			List<String> items = new ArrayList<String>();
			for (String[] bus : buses) {
				items.add(String.format(Locale.US, "{\"id\":%s,\"rute\":%s,\"lat\":%s,\"lng\":%s,\"radius\":0,\"timestamp\":\"%s\"}",
						bus[0], bus[1], bus[2], bus[3], time));
			}
			body = "[" + String.join(",", items) + "]";
		} else if (path.endsWith("/gethalte") && query.containsKey("rute")) {
			int rute = Integer.parseInt(query.get("rute"));
			List<String> stops = new ArrayList<String>();
			for (Map<String, String> stop : readStops(rute)) {
				if (!query.containsKey("nohalte") || stop.get("no_halte").equals(query.get("nohalte"))) {
					stops.add(stopJson(stop, rute, buses));
				}
			}
			if (query.containsKey("nohalte") && stops.isEmpty()) {
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			body = query.containsKey("nohalte") ? stops.get(0) : "[" + String.join(",", stops) + "]";
		} else {
			exchange.sendResponseHeaders(404, -1);
			return;
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private static String stopJson(Map<String, String> stop, int rute, List<String[]> buses) {
		final double lat = Double.parseDouble(stop.get("lat"));
		final double lng = Double.parseDouble(stop.get("lng"));
		List<String[]> own = new ArrayList<String[]>();
		for (String[] bus : buses) {
			if (Integer.parseInt(bus[1]) == rute) {
				own.add(bus);
			}
		}
		own.sort(Comparator.comparingDouble(bus -> metres(lat, lng, bus)));
		List<String> bikun = new ArrayList<String>();
		for (String[] bus : own) {
			long minutes = (long) Math.ceil(metres(lat, lng, bus) / SPEED);
			bikun.add(String.format(Locale.US, "{\"id_bikun\":%s,\"rute\":%d,\"waktu_menit\":%d}", bus[0], rute, minutes));
		}
		return String.format(Locale.US, "{\"nama_halte\":\"%s\",\"no_halte\":%s,\"rute\":%d,\"lat\":%s,\"lng\":%s,\"bikun\":[%s]}",
				stop.get("nama_halte"), stop.get("no_halte"), rute, stop.get("lat"), stop.get("lng"), String.join(",", bikun));
	}

	/** Great-circle distance in metres from a point to a bus. */
	static double metres(double lat, double lng, String[] bus) {
		double p1 = Math.toRadians(lat), p2 = Math.toRadians(Double.parseDouble(bus[2]));
		double dp = p2 - p1, dl = Math.toRadians(Double.parseDouble(bus[3]) - lng);
		double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/** The flat objects of the app's route file, each as its fields (the bikun array is skipped). */
	static List<Map<String, String>> readStops(int rute) throws IOException {
		String json = new String(Files.readAllBytes(Paths.get(STOPS + rute + ".json")), StandardCharsets.UTF_8);
		List<Map<String, String>> stops = new ArrayList<Map<String, String>>();
		Matcher object = OBJECT.matcher(json);
		while (object.find()) {
			Map<String, String> fields = new HashMap<String, String>();
			Matcher field = FIELD.matcher(object.group());
			while (field.find()) {
				fields.put(field.group(1), field.group(3) != null ? field.group(3) : field.group(2));
			}
			stops.add(fields);
		}
		return stops;
	}

	static List<String[]> readBuses(String file) throws IOException {
		List<String[]> buses = new ArrayList<String[]>();
		for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
			line = line.trim();
			if (!line.isEmpty() && !line.startsWith("#")) {
				buses.add(line.split("\\s+"));
			}
		}
		return buses;
	}

	private static synchronized void log(String request) throws IOException {
		new File(LOG).getParentFile().mkdirs();
		PrintWriter out = new PrintWriter(new FileWriter(LOG, true));
		out.println(String.format(Locale.US, "%tT.%<tL GET %s", new Date(), request));
		out.close();
	}
}
