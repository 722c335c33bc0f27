/*
 * Starts a local token endpoint on a free port and points IMDS_URL at it before the service
 * starts. It then checks that the token route succeeds while the endpoint is up and reports failed
 * once the endpoint is stopped.
 */
package com.dorrerio.accesscontrol;

import static com.dorrerio.accesscontrol.TestService.get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.ImdsStandIn;

class EntraTokenTest {

	private static HttpServer imds;

	@BeforeAll
	static void startService() throws Exception {
		// Port 0 lets the system choose a free port, which is then read back from the server's
		// address.
		imds = ImdsStandIn.start(0);
		System.setProperty("IMDS_URL", "http://127.0.0.1:" + imds.getAddress().getPort()
				+ "/metadata/identity/oauth2/token?api-version=2018-02-01");
		TestService.start();
	}

	@Test
	void tokenComesFromTheMetadataServiceAndFailsWhileItIsDown() throws Exception {
		TestService.Reply reply = get("user/getEntraToken");
		assertEquals("success", reply.get("status"));
		assertNotNull(reply.get("entraToken"));

		imds.stop(0);
		assertEquals("failed", get("user/getEntraToken").get("status"));
	}
}
