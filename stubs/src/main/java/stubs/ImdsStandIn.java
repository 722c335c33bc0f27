/*
 * Plain stand-in for the token endpoint of Azure's instance metadata service (IMDS), which exists
 * only on Azure machines. GET /metadata/identity/oauth2/token with the header "Metadata: true" and
 * a resource answers a new random access token for that resource, valid for an hour; anything
 * else answers 400. It listens on 127.0.0.1 at the port given as first argument, default 8090.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.simple.JSONObject;

public class ImdsStandIn {

    @SuppressWarnings("unchecked")
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/metadata/identity/oauth2/token", exchange -> {
            String resource = null;
            String query = exchange.getRequestURI().getRawQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                if (pair.startsWith("resource=")) {
                    resource = URLDecoder.decode(pair.substring("resource=".length()), StandardCharsets.UTF_8);
                }
            }
            JSONObject answer = new JSONObject();
            boolean valid = "true".equals(exchange.getRequestHeaders().getFirst("Metadata")) && resource != null;
            if (valid) {
                answer.put("access_token", UUID.randomUUID().toString().replace("-", ""));
                answer.put("expires_on", String.valueOf(System.currentTimeMillis() / 1000 + 3600));
                answer.put("resource", resource);
            } else {
                answer.put("error", "invalid_request");
            }
            byte[] body = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(valid ? 200 : 400, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
    }
}
