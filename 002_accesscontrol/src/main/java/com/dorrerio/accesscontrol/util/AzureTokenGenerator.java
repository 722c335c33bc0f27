/*
 * Obtains an OAuth access token for Azure in one of two ways and records it, with its expiry in
 * epoch milliseconds, on a caller-supplied AzureTokenDto. getToken is the only entry point. When
 * the dto reports its token still valid, getToken returns that token. Otherwise it takes one of
 * two paths. The managed identity path calls the metadata endpoint through sendGetRequest and
 * derives the expiry in resolveExpiry. The client-credential path asks MSAL for the token. Both
 * paths default an empty resource to DEFAULT_RESOURCE and write the token and expiry back onto the
 * same dto, and getToken logs any failure and returns null.
 */
package com.dorrerio.accesscontrol.util;

import com.dorrerio.accesscontrol.dto.AzureTokenDto;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.microsoft.aad.msal4j.ClientCredentialFactory;
import com.microsoft.aad.msal4j.ClientCredentialParameters;
import com.microsoft.aad.msal4j.ConfidentialClientApplication;
import com.microsoft.aad.msal4j.IAuthenticationResult;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AzureTokenGenerator {

    private static final Logger logger = LogManager.getLogger(AzureTokenGenerator.class);

    private static final String AUTHORITY = "https://login.microsoftonline.com/";

    // Azure Managed Identity endpoint; the IMDS_URL system property or environment variable replaces it
    private static final String IMDS_URL = System.getProperty("IMDS_URL", System.getenv().getOrDefault("IMDS_URL",
            "http://169.254.169.254/metadata/identity/oauth2/token?api-version=2018-02-01"));

    /**
     * Used by both token paths whenever the caller passes a null or empty resource; its trailing
     * slash decides which scope form the client-credential path builds.
     */
    private static final String DEFAULT_RESOURCE = "https://management.azure.com/";

    /* ============================================================
       PUBLIC ENTRY POINT
       ============================================================ */

    public static String getToken(AzureTokenDto dto,
                                  String clientId,
                                  String clientSecret,
                                  String tenantId,
                                  String resource,
                                  int authType) {

        try {

            // Returns early only when a dto is given and its own isTokenValid check passes; this
            // class never compares the expiry itself.
            if (dto != null && dto.isTokenValid()) {
                logger.debug("Using cached Azure access token");
                return dto.getAccessToken();
            }

            // A dto created here is filled but never handed back, so a caller that passes null
            // gets the token string but nothing to reuse on the next call.
            if (dto == null) {
                dto = new AzureTokenDto();
            }

            // An authType of 0 selects managed identity and ignores clientId, clientSecret and
            // tenantId; every other value selects client credentials.
            return (authType == 0)
                    ? getManagedIdentityToken(dto, resource)
                    : getClientCredentialToken(dto, clientId, clientSecret, tenantId, resource);

        } catch (Exception e) {
            // Network, parsing, MSAL and missing-token failures all end here, so callers must
            // treat null as "no token" instead of expecting an exception.
            logger.error("Azure token generation failed", e);
            return null;
        }
    }

    /* ============================================================
       MANAGED IDENTITY (IMDS)
       ============================================================ */

    @SuppressWarnings("unchecked")
    private static String getManagedIdentityToken(AzureTokenDto dto,
                                                  String resource) throws Exception {

        logger.info("Fetching Azure token using Managed Identity");

        if (resource == null || resource.isEmpty()) {
            resource = DEFAULT_RESOURCE;
        }

        // The resource is joined with '&', so an IMDS_URL override must already carry a query
        // string, as the default does with its api-version.
        String url = IMDS_URL + "&resource=" + resource;

        Map<String, Object> response = sendGetRequest(url);

        if (response == null || response.isEmpty()) {
            throw new IllegalStateException("Empty response from Azure IMDS");
        }

        // The cast assumes access_token is a JSON string; any other type throws
        // ClassCastException, which getToken turns into null.
        String token = (String) response.get("access_token");

        if (token == null) {
            // sendGetRequest parses error bodies too, so a non-2xx reply without access_token
            // reaches this check and is echoed in the message.
            throw new IllegalStateException("IMDS response does not contain access_token: " + response);
        }

        long expiryMillis = resolveExpiry(response);

        dto.setAccessToken(token);
        dto.setExpirationTime(expiryMillis);

        logger.info("Managed Identity token acquired successfully");

        return token;
    }

    /* ============================================================
       CLIENT CREDENTIAL (MSAL)
       ============================================================ */

    private static String getClientCredentialToken(AzureTokenDto dto,
                                                   String clientId,
                                                   String clientSecret,
                                                   String tenantId,
                                                   String resource) throws Exception {

        logger.info("Fetching Azure token using MSAL Client Credentials");

        if (resource == null || resource.isEmpty()) {
            resource = DEFAULT_RESOURCE;
        }

        // A new MSAL application is built on every call, from the secret and an authority made of
        // the fixed login host plus the tenant id.
        ConfidentialClientApplication app =
                ConfidentialClientApplication.builder(
                                clientId,
                                ClientCredentialFactory.createFromSecret(clientSecret))
                        .authority(AUTHORITY + tenantId)
                        .build();

        // The default resource ends in a slash and gets ".default" appended directly, while a
        // resource without a trailing slash gets "/.default", so the scope never has a doubled or
        // missing slash.
        String scope = resource.endsWith("/") ? resource + ".default"
                : resource + "/.default";

        ClientCredentialParameters params =
                ClientCredentialParameters.builder(Collections.singleton(scope)).build();

        // get() blocks until MSAL finishes; a failed acquisition surfaces as an ExecutionException
        // caught in getToken.
        IAuthenticationResult result =
                app.acquireToken(params).get();

        dto.setAccessToken(result.accessToken());
        // Converted to epoch milliseconds, the same unit resolveExpiry returns, so the dto holds
        // one unit whichever path filled it.
        dto.setExpirationTime(result.expiresOnDate().getTime());

        logger.info("Client credential token acquired successfully");

        return result.accessToken();
    }

    /* ============================================================
       HELPERS
       ============================================================ */

    private static long resolveExpiry(Map<String, Object> response) {

        // Prefer expires_on (absolute epoch)
        Object expiresOn = response.get("expires_on");
        if (expiresOn != null) {
            // expires_on holds epoch seconds, as a string or a number; times 1000 gives
            // milliseconds, e.g. 5000 becomes 5000000. A non-numeric value throws
            // NumberFormatException up to getToken.
            return Long.parseLong(expiresOn.toString()) * 1000;
        }

        // Fallback expires_in (relative seconds)
        Object expiresIn = response.get("expires_in");
        if (expiresIn != null) {
            // expires_in is relative, so it is added to the current time: 3599 seconds becomes now
            // plus 3,599,000 ms.
            return System.currentTimeMillis() + (Long.parseLong(expiresIn.toString()) * 1000);
        }

        logger.warn("No expiry field found in IMDS response, defaulting to 1 hour");
        // 3600_000L is 3,600,000 ms, so the dto still gets a finite expiry one hour ahead.
        return System.currentTimeMillis() + 3600_000L;
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> sendGetRequest(String targetUrl) throws Exception {

        URL url = new URL(targetUrl);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        conn.setRequestProperty("Accept", "application/json");

        // Required by Azure IMDS
        conn.setRequestProperty("Metadata", "true");

        // Sends the request; the code then picks the body stream, reading the error stream for
        // anything outside 200 to 299 so error JSON is parsed as well.
        int responseCode = conn.getResponseCode();

        try (BufferedReader br = new BufferedReader(
                new InputStreamReader(
                        (responseCode >= 200 && responseCode < 300)
                                ? conn.getInputStream()
                                : conn.getErrorStream(),
                        StandardCharsets.UTF_8))) {

            StringBuilder response = new StringBuilder();
            String line;

            while ((line = br.readLine()) != null) {
                // Lines are trimmed and joined with no separator, which keeps the text valid JSON
                // as long as no string value spans a line break.
                response.append(line.trim());
            }

            ObjectMapper mapper = new ObjectMapper();
            // The raw Map parse leaves JSON numbers as Number objects, which is why resolveExpiry
            // goes through toString before parsing.
            return mapper.readValue(response.toString(), Map.class);
        }
    }

}
