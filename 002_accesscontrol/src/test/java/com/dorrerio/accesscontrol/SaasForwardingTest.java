/*
 * Sets up a local JDK HttpServer as the SaaS server, which echoes each call's method, path, query
 * and body and records them in a list. Its address goes into SAAS_SERVER_URL before the service
 * starts. saas.conf is then written into the copied working directory before the first request.
 * The test checks that each route is forwarded under the same path, with the query flags added,
 * and that calls fail once the server is stopped.
 */
package com.dorrerio.accesscontrol;

import static com.dorrerio.accesscontrol.TestService.get;
import static com.dorrerio.accesscontrol.TestService.post;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * In SAAS NDE mode (SAAS_MODE=2) the routes send their calls to the SaaS server, here a recording
 * HTTP server that answers every call with its method, path, query and body.
 */
class SaasForwardingTest {

	/**
	 * Each call the SaaS server received, as JSON text, in order of arrival.
	 */
	private static final List<String> calls = new ArrayList<>();

	private static HttpServer saasServer;

	@BeforeAll
	@SuppressWarnings("unchecked")
	static void startService() throws Exception {
		// Port 0 takes any free port; a backlog of 0 leaves it to the system default.
		saasServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The root context catches every path, so any forwarded route is answered.
		saasServer.createContext("/", exchange -> {
			JSONObject answer = new JSONObject();
			answer.put("status", "success");
			answer.put("method", exchange.getRequestMethod());
			answer.put("path", exchange.getRequestURI().getPath());
			answer.put("query", exchange.getRequestURI().getQuery());
			// The body is read in full before the answer is written.
			answer.put("body", new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			calls.add(answer.toJSONString());
			byte[] bytes = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
			// The exact byte length is sent as the content length.
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		saasServer.start();
		// Set before TestService.start so the service sees it when it reads its settings.
		System.setProperty("SAAS_SERVER_URL", "http://127.0.0.1:" + saasServer.getAddress().getPort());
		Path workingDirectory = TestService.start();
		// Written after start but before any request.
		Files.writeString(workingDirectory.resolve("etc/saas.conf"), "SAAS_MODE=2\n");
	}

	@Test
	void routesForwardToTheSaasServerAndFailWhileItIsDown() throws Exception {
		TestService.Reply created = post("group/create?accountId=9", "{\"name\":\"tenant-ops\"}");
		assertEquals(200, created.status);
		assertEquals("POST", created.get("method"));
		assertEquals("/DashboardServer/v2/access-control/api/group/create", created.get("path"));
		// The parameter order is not fixed, so the parts are sorted before comparing.
		// SAASNDEMode=false is added when the request carried no flag.
		assertEquals(List.of("SAASNDEMode=false", "accountId=9"), List.of(((String) created.get("query")).split("&")).stream().sorted().toList());
		JSONObject body = (JSONObject) new JSONParser().parse((String) created.get("body"));
		assertEquals("tenant-ops", body.get("name"));
		// The query's accountId appears in the forwarded body as accId; json-simple reads the
		// number as a Long.
		assertEquals(9L, body.get("accId"));

		TestService.Reply groups = get("group/getAll?accountId=9&SAASNDEMode=true");
		assertEquals("GET", groups.get("method"));
		assertEquals("/DashboardServer/v2/access-control/api/group/getAll", groups.get("path"));
		// An explicit SAASNDEMode=true is passed on as given.
		assertEquals(List.of("SAASNDEMode=true", "accountId=9"), List.of(((String) groups.get("query")).split("&")).stream().sorted().toList());
		assertEquals("/DashboardServer/v2/access-control/api/user/getAll", get("user/getAll").get("path"));
		assertEquals("/DashboardServer/v2/access-control/api/role/getAll", get("role/getAll").get("path"));
		// Four forwards: the create, the two group listings and the user and role listings count
		// as create, group, user and role calls.
		assertEquals(4, calls.size());

		// Stops at once, so the next forward cannot connect.
		saasServer.stop(0);
		TestService.Reply failed = get("group/getAll");
		assertEquals(500, failed.status);
		assertEquals("SAAS API call failed", failed.get("message"));
	}
}
