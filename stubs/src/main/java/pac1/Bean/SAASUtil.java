/*
 * Stand-in for the host's pac1.Bean.SAASUtil, which ReflectionLoader loads by name and which is not
 * to be had here: sends a call to the SaaS access-control server, another instance of this web app
 * at SAAS_SERVER_URL (system property or environment variable, default http://127.0.0.1:8081),
 * with the params as query string and the body as JSON, and answers its JSON as a HashMap.
 */
package pac1.Bean;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.StringJoiner;

public class SAASUtil {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    @SuppressWarnings("rawtypes")
    public HashMap saasCall(String path, String httpMethod, HashMap params, Object body, Class type)
            throws IOException {
        String baseUrl = System.getProperty("SAAS_SERVER_URL",
                System.getenv().getOrDefault("SAAS_SERVER_URL", "http://127.0.0.1:8081"));
        StringJoiner query = new StringJoiner("&", "?", "").setEmptyValue("");
        if (params != null) {
            params.forEach((key, value) -> query.add(encode(key) + "=" + encode(value)));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path + query).openConnection();
        connection.setRequestMethod(httpMethod.toUpperCase());
        connection.setRequestProperty("Accept", "application/json");
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                MAPPER.writeValue(out, body);
            }
        }
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream()
                : connection.getErrorStream()) {
            return MAPPER.readValue(in, HashMap.class);
        }
    }

    private static String encode(Object value) {
        return URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8);
    }
}
