/*
 * Returns a bearer token for Azure management calls, reusing the one cached in the given TokenDto
 * until its expiry minus a buffer period. With proxy 0 it asks the instance metadata identity
 * endpoint for a token for cspResourceId. Otherwise it uses the ADAL client-credential flow for
 * the tenant with clientId and clientSecret. Either way, the new token and its expiry in epoch
 * milliseconds are stored back in the dto, and null is returned on failure.
 */
package com.microsoft.azure;

import com.dorrerio.commons.google.gson.Gson;
import com.dorrerio.commons.http.GenericRestConfiguration;
import com.dorrerio.commons.http.cm_http_monitor;
import com.dorrerio.utils.gcp.TokenDto;
import com.microsoft.aad.adal4j.AuthenticationContext;
import com.microsoft.aad.adal4j.AuthenticationResult;
import com.microsoft.aad.adal4j.ClientCredential;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import monitor.common.CmonLog;

import org.json.simple.JSONObject;

public class MicrosoftAzureTokenGenerator {
  private static String authority = "https://login.microsoftonline.com/";
  private static String resourceId = "https://management.core.windows.net/";
  private static String oauth2URL = "http://169.254.169.254/metadata/identity/oauth2/token?api-version=";
  public static String getToken(TokenDto dto, String clientId, String clientSecret, String tenantId, String metadataUrl, String accessToken, String cspResourceId, int proxy, CmonLog logger)
  {
    ExecutorService service = null;
    try
    {
      // Example: expiry 1,000,000 ms and buffer 60,000 ms reuse the cached token until the clock
      // reaches 940,000 ms.
      if(dto.getGcpToken() != null && System.currentTimeMillis() < (dto.getExpiration_Time() - dto.getBufferPeriod()))
      {
        return dto.getGcpToken();
      }
  
      if (proxy == 0) {
        GenericRestConfiguration config = new GenericRestConfiguration();
        cm_http_monitor httpMonitor = new cm_http_monitor(10L, config);
        httpMonitor.setLogger(logger);

        if (metadataUrl == null || metadataUrl.isEmpty()) {
          // The default URL ends in "api-version=", so the version and resource are appended
          // below.
          metadataUrl = oauth2URL;
        }
        List<String> headerList = new ArrayList<String>();
        headerList.add("Metadata:true");
        config.setURLHeadersList(headerList);
        // The request carries the Metadata:true header and api-version 2018-02-01; a missing or
        // empty body returns null and leaves the dto unchanged.
        String responseBody = httpMonitor.sendRequestToServer(config, metadataUrl + "2018-02-01&resource=" + cspResourceId, null);
        if (responseBody == null || responseBody.isEmpty()) {
          return null;
        }
        Gson gson = new Gson();
        JSONObject jsonObject = gson.fromJson(responseBody, JSONObject.class);
        accessToken = (String) jsonObject.get("access_token");
        // expires_on is read as epoch seconds and scaled to milliseconds, so 2000 becomes
        // 2,000,000.
        long expiresInMilliSeconds = Long.parseLong(jsonObject.get("expires_on").toString()) * 1000;

        dto.setGcpToken(accessToken);
        dto.setExpiration_Time(expiresInMilliSeconds);
      } else {
        // A one-thread pool runs the ADAL request; future.get blocks until the result arrives, and
        // the pool is shut down after success or in the catch.
        service = Executors.newFixedThreadPool(1);
        AuthenticationContext context = new AuthenticationContext(authority + tenantId, true, service);
        ClientCredential cred = new ClientCredential(clientId, clientSecret);
        Future<AuthenticationResult> future = context.acquireToken(resourceId, cred, null);
        AuthenticationResult result = future.get();
        dto.setGcpToken(result.getAccessToken());
        // Here the value is added to the current time as seconds from now, unlike the absolute
        // expires_on of the metadata branch.
        dto.setExpiration_Time(System.currentTimeMillis() + (result.getExpiresOn() * 1000));
      }

      if (service != null && !service.isShutdown()) {
        service.shutdownNow();
        service = null;
      }
      return dto.getGcpToken();
    }
    catch(Exception e)
    {
      // The dto keeps whatever token and expiry it held before the failure; the pool is released.
      e.printStackTrace();
      if (service != null) {
        service.shutdownNow();
      }
      return null;
    }
  }
  
}
