/*
 * Declares an HTTP client contract: overloads that post a request body and return the response as
 * a String, JSON fetch helpers, token storage as a raw String or inside a TokenDto, an SSL
 * handshake hook, a settable Logger, and accessors for credentials and file paths.
 */
package com.dorrerio.commons.http;

import com.dorrerio.commons.agent.api.Logger;
import com.dorrerio.utils.gcp.TokenDto;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.ParseException;

public interface HttpMonitor {
    /**
     * The overloads differ only in whether a URL or a GenericRestConfiguration is passed; this
     * form leaves the target to the implementation.
     */
    String sendRequestToServer(String requestBody);
    
    String sendRequestToServer(String url, String requestBody);

    String sendRequestToServer(GenericRestConfiguration genericRestConfiguration, String requestBody);

	String sendRequestToServer(GenericRestConfiguration genericRestConfiguration, String mainUrl, String requestBody);

	String getEventRespMsg(String status);

	boolean isEventPresent();

	JSONObject getJSONObject(String mainURL);

	/**
	 * This is the only JSON getter that declares the checked ParseException, so callers must
	 * handle it.
	 */
	JSONObject getJSONObjectFromURL(String requestURL) throws ParseException;
	
	JSONArray getJSONArray(String mainURL);
	
	public String getToken();
	
	public void setToken(String token);
	
	public TokenDto getTokenDTOObj();
	
	public void setTokenDTOObj(TokenDto tokenDTOObj);

	/**
	 * Unlike the void setToken, this returns a boolean result that callers can check.
	 */
	public boolean setTokenToDTO(String token);
	
	public String getTokenFromDTO();

	/**
	 * Does the ssl handshake.
	 */
	public void doSslHandshake();
	
	void setLogger(Logger logger);
	
	Logger getLogger();

	String getDecryptedPassword(String password);

	String getProxyPassword();
	
	String getPassword();
	
	String getTokenFilePath() ;

	void setTokenFilePath(String tokenFilePath) ;

	String getServiceAccPath();

    void setServiceAccPath(String serviceAccPath);
}
