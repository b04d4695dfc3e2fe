/*
 * One environment is shared by every test class in the JVM. start() runs once and later calls
 * return at once, so each class calls it from @BeforeClass. Tests then drive the program through
 * post and get against its REST services and watch MQTT topics with subscribe and next. They steer
 * the resource server by filling FILES and setting syncAnswer. Because the web app loads classes
 * parent-first, tests can also read and change the program's static state directly.
 */
package com.belterix;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertNotNull;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * Starts once for all tests what the program runs with: an MQTT broker, a small resource server,
 * server.properties pointing at both, and the web application of src/main/webapp as `mvn jetty:run`
 * starts it (Spring context, REST services, TCP server, timed jobs).
 */
public class TestEnv {

	/**
	 * Relative to the working directory; wiped at start and written to server.properties as
	 * VFS_ROOT_PATH.
	 */
	public static final String VFS = "target/test-vfs";

	/** What the resource server answers, by request path; "/busy" answers 503, anything else 404. */
	public static final Map<String, byte[]> FILES = new ConcurrentHashMap<String, byte[]>();

	/** The answer to querySynResources (null: 401), and the form of the last such request. */
	public static volatile String syncAnswer = "{}";
	/**
	 * Written by the resource server's thread and read by test threads, hence volatile.
	 */
	public static volatile String lastSyncForm = "";

	/**
	 * Ends in "/", so tests append FILES keys without their leading slash.
	 */
	public static String resourceUrl;
	public static String brokerUrl;
	/**
	 * Assigned last in start(), so a non-null value marks a completed start.
	 */
	private static String restUrl;

	public static synchronized void start() throws Exception {
		// synchronized plus this check means concurrent or repeated callers start the environment
		// only once.
		if (restUrl != null) {
			return;
		}
		// Clears files from earlier runs so awaitVfsFile cannot pass on stale data.
		FileUtils.deleteQuietly(new File(VFS));
		int mqttPort = freePort();
		Properties broker = new Properties();
		broker.setProperty("host", "127.0.0.1");
		broker.setProperty("port", String.valueOf(mqttPort));
		broker.setProperty("allow_anonymous", "true");
		broker.setProperty("persistence_enabled", "false");
		broker.setProperty("telemetry_enabled", "false");
		// Runs in this JVM with anonymous access and no persistence, so nothing carries over
		// between runs.
		new io.moquette.broker.Server().startServer(broker);
		brokerUrl = "tcp://127.0.0.1:" + mqttPort;

		// Port 0 lets the OS choose; the real port is read back for resourceUrl.
		HttpServer resourceServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		resourceServer.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// Looked up by path only, so a query string does not change which file is served.
			byte[] body = FILES.get(path);
			// The sync endpoint ignores FILES: it records the posted form for TimedJobsTest and
			// answers with syncAnswer.
			if (path.endsWith("/querySynResources")) {
				lastSyncForm = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
				body = syncAnswer == null ? null : syncAnswer.getBytes(UTF_8);
			}
			// Used only when there is no body. A sync request with syncAnswer null gets 401,
			// "/busy" without a FILES entry gets 503, and any other unknown path gets 404.
			int status = path.endsWith("/querySynResources") ? 401 : "/busy".equals(path) ? 503 : 404;
			// A length of -1 tells HttpServer there is no body.
			exchange.sendResponseHeaders(body != null ? 200 : status, body == null ? -1 : body.length);
			if (body != null) {
				exchange.getResponseBody().write(body);
			}
			// Closing the exchange completes the response for the client.
			exchange.close();
		});
		resourceServer.start();
		resourceUrl = "http://127.0.0.1:" + resourceServer.getAddress().getPort() + "/";

		Properties settings = new Properties();
		settings.setProperty("FlEAF_SERVER_URL", resourceUrl);
		settings.setProperty("download.cdn", resourceUrl + "cdn/");
		settings.setProperty("broker", brokerUrl);
		settings.setProperty("VFS_ROOT_PATH", VFS);
		settings.setProperty("server.debug", "false");
		// Written onto the test class path before Jetty starts, so the application picks these
		// values up at startup.
		try (OutputStream os = new FileOutputStream("target/test-classes/server.properties")) {
			settings.store(os, null);
		}

		// Set before the web app starts. Since the web app shares this class, the TCP server binds
		// this port and ClassroomServerTest connects to it.
		Constants.NETTY_PORT = freePort();
		Server jetty = new Server(new InetSocketAddress("127.0.0.1", 0));
		WebAppContext webApp = new WebAppContext("src/main/webapp", "/");
		// Parent-first loading makes the web app use the test class path's classes. As a result,
		// CacheData, MessageBuilder and AppContextHolder seen by tests are the program's own.
		webApp.setParentLoaderPriority(true);
		jetty.setHandler(webApp);
		jetty.start();
		// Reads the bound port from the first connector; every REST path is relative to
		// /services/.
		restUrl = "http://127.0.0.1:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort() + "/services/";
	}

	private static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** POSTs form fields (name, value, ...) to a REST path under /services/ and gives the body. */
	public static String post(String path, String... form) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i + 1 < form.length; i += 2) {
			// Joins name=value pairs with "&" and encodes values but not names: post("p", "a", "x
			// y", "b", "1") sends a=x+y&b=1. An unpaired trailing name is dropped.
			body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], UTF_8));
		}
		return send(HttpRequest.newBuilder(URI.create(restUrl + path)).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(body.toString())));
	}

	public static String get(String path) throws Exception {
		return send(HttpRequest.newBuilder(URI.create(restUrl + path)).GET());
	}

	private static String send(HttpRequest.Builder request) throws Exception {
		// A fresh client per call. The body is returned whatever the status, so tests assert on
		// its content.
		return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString()).body();
	}

	public static JsonObject json(String text) {
		// Throws if the text is not a JSON object.
		return JsonParser.parseString(text).getAsJsonObject();
	}

	/** Messages that reach the topic from now on, as the JSON before ":endTag". */
	public static BlockingQueue<JsonObject> subscribe(String topic) throws Exception {
		BlockingQueue<JsonObject> received = new LinkedBlockingQueue<JsonObject>();
		// A generated id, unlike the fixed "server" id WsMqServiceTest reuses, does not push other
		// connections off the broker. The client stays connected for the rest of the run.
		MqttClient client = new MqttClient(brokerUrl, MqttClient.generateClientId(), new MemoryPersistence());
		client.connect();
		// replace removes every ":endTag", so each payload is expected to hold a single message.
		client.subscribe(topic, (t, message) -> received.add(json(new String(message.getPayload(), UTF_8).replace(":endTag", ""))));
		return received;
	}

	public static JsonObject next(BlockingQueue<JsonObject> received) throws InterruptedException {
		// A timeout returns null, which fails the assertion with the given text.
		JsonObject message = received.poll(10, TimeUnit.SECONDS);
		assertNotNull("no message arrived", message);
		return message;
	}

	/** Waits up to 30 s for a file to stand in the VFS. */
	public static File awaitVfsFile(String relativePath) throws InterruptedException {
		File file = new File(VFS, relativePath);
		// 300 checks 100 ms apart make the 30 s. The file is returned even if it never appeared,
		// so the caller's read then fails.
		for (int i = 0; i < 300 && !file.isFile(); i++) {
			Thread.sleep(100);
		}
		return file;
	}
}
