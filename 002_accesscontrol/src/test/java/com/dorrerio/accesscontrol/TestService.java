package com.dorrerio.accesscontrol;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

import de.bwaldvogel.mongo.MongoServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import stubs.MongoStandIn;

/**
 * Runs the web app as its container does, from web.xml at the routes' context path, over the
 * MongoDB stand-in on a free port and a copy of the shipped working directory. The program reads
 * its settings once per JVM, and surefire gives each test class a JVM of its own, so each class
 * starts it once, and may change the copy before its first request.
 */
public final class TestService {

	private static final HttpClient HTTP = HttpClient.newHttpClient();

	private static String baseUrl;

	private static MongoClient mongoClient;

	public static Path start() throws Exception {
		Path workingDirectory = Files.createTempDirectory("wdir");
		Path shipped = Paths.get("wdir");
		try (Stream<Path> files = Files.walk(shipped)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				Path copy = workingDirectory.resolve(shipped.relativize(file).toString());
				if (Files.isDirectory(file)) {
					Files.createDirectories(copy);
				} else {
					Files.copy(file, copy);
				}
			}
		}
		System.setProperty("NS_WDIR", workingDirectory.toString());

		InetSocketAddress mongo = new MongoServer(new MongoStandIn()).bind();
		String mongoUri = "mongodb://127.0.0.1:" + mongo.getPort();
		System.setProperty("MONGODB_URI", mongoUri);
		mongoClient = MongoClients.create(mongoUri);

		WebAppContext webApp = new WebAppContext("src/main/webapp", "/DashboardServer/v2/access-control");
		webApp.setParentLoaderPriority(true);
		Server jetty = new Server(new InetSocketAddress("127.0.0.1", 0));
		jetty.setHandler(webApp);
		jetty.start();
		baseUrl = "http://127.0.0.1:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort()
				+ "/DashboardServer/v2/access-control/api/";
		return workingDirectory;
	}

	public static void clearDatabase() {
		mongoClient.getDatabase("accesscontrol").drop();
	}

	public static Reply get(String path, String... headers) throws Exception {
		return call("GET", path, null, headers);
	}

	public static Reply post(String path, String jsonBody, String... headers) throws Exception {
		return call("POST", path, jsonBody, headers);
	}

	/** The one item that a getAll route lists. */
	public static JSONObject onlyListed(String path) throws Exception {
		JSONArray items = get(path).list();
		org.junit.jupiter.api.Assertions.assertEquals(1, items.size(), items::toJSONString);
		return (JSONObject) items.get(0);
	}

	private static Reply call(String method, String path, String jsonBody, String... headers) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(baseUrl + path))
				.method(method, jsonBody == null ? BodyPublishers.noBody() : BodyPublishers.ofString(jsonBody));
		if (jsonBody != null) {
			request.header("Content-Type", "application/json");
		}
		if (headers.length > 0) {
			request.headers(headers);
		}
		return new Reply(HTTP.send(request.build(), BodyHandlers.ofString()));
	}

	/** A route's answer: its status and, where it is JSON, its object. */
	public static final class Reply {
		public final int status;
		public final String body;

		Reply(java.net.http.HttpResponse<String> response) {
			this.status = response.statusCode();
			this.body = response.body();
		}

		public JSONObject json() throws Exception {
			return (JSONObject) new JSONParser().parse(body);
		}

		public Object get(String key) throws Exception {
			return json().get(key);
		}

		public JSONObject data() throws Exception {
			return (JSONObject) get("data");
		}

		public JSONArray list() throws Exception {
			return (JSONArray) get("data");
		}

		/** The id of what a create route made. */
		public String id() throws Exception {
			return (String) data().get("_id");
		}
	}
}
