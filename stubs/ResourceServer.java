/*
 * STAND-IN for the school's resource server and its CDN, which this project cannot have.
 * It is not part of the classroom server: a small working replacement for trying the downloads
 * on this machine. No dependencies; start it with
 *   java stubs/ResourceServer.java <port> <folder>
 * It serves the files of <folder>; a file named by a number is the resource of that id, and
 * every answer is computed from the folder:
 *   POST /services/lexin/school/{schoolId}/querySynResources  (form fields limit, minResourceIdNoIncludeSelf)
 *        {"vfsUrl":"http://localhost:<port>/cdn/","resourceList":[{"id":N,"filepath":"N"}, ...]}
 *        the resources whose id is above minResourceIdNoIncludeSelf, ascending, at most limit
 *   GET  /resource/{id}/download?device=mobile&token=...     the file of that id, 404 when none
 *   GET  /cdn/<path>                                          the file at <folder>/<path>, 404 when none
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ResourceServer {

	private static Path folder;

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		folder = Paths.get(args[1]).toAbsolutePath().normalize();
		String cdnUrl = "http://localhost:" + port + "/cdn/";
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);

		server.createContext("/services/lexin/school/", exchange -> {
			if (!exchange.getRequestURI().getPath().endsWith("/querySynResources")) {
				send(exchange, 404, new byte[0]);
				return;
			}
			Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			long min = Long.parseLong(form.getOrDefault("minResourceIdNoIncludeSelf", "-1"));
			long limit = Long.parseLong(form.getOrDefault("limit", "100"));
			String list;
			try (Stream<Path> files = Files.list(folder)) {
				list = files.filter(Files::isRegularFile).map(f -> f.getFileName().toString())
						.filter(name -> name.matches("\\d{1,18}")).map(Long::parseLong).filter(id -> id > min)
						.sorted().limit(limit).map(id -> "{\"id\":" + id + ",\"filepath\":\"" + id + "\"}")
						.collect(Collectors.joining(","));
			}
			String json = "{\"vfsUrl\":\"" + cdnUrl + "\",\"resourceList\":[" + list + "]}";
			exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
			send(exchange, 200, json.getBytes(StandardCharsets.UTF_8));
		});

		// /resource/{id}/download
		server.createContext("/resource/", exchange -> {
			String[] parts = exchange.getRequestURI().getPath().split("/");
			sendFile(exchange, parts.length == 4 && "download".equals(parts[3]) ? parts[2] : null);
		});

		server.createContext("/cdn/", exchange -> sendFile(exchange, exchange.getRequestURI().getPath().substring("/cdn/".length())));

		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.out.println("resource server stand-in on " + port + ", serving " + folder + ", CDN " + cdnUrl);
	}

	private static void sendFile(HttpExchange exchange, String relativePath) throws IOException {
		Path file = relativePath == null ? null : folder.resolve(relativePath).normalize();
		if (file == null || !file.startsWith(folder) || !Files.isRegularFile(file)) {
			send(exchange, 404, new byte[0]);
			return;
		}
		send(exchange, 200, Files.readAllBytes(file));
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(body);
		}
	}

	private static Map<String, String> parseForm(String body) {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}
}
