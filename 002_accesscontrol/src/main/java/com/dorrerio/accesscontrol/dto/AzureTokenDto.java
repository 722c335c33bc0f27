package com.dorrerio.accesscontrol.dto;

/**
 * An Azure access token with its expiry in epoch milliseconds.
 */
public class AzureTokenDto {
	private String accessToken;
	private long expirationTime;

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public long getExpirationTime() {
		return expirationTime;
	}

	public void setExpirationTime(long expirationTime) {
		this.expirationTime = expirationTime;
	}

	/**
	 * True while a token is set and has not yet expired.
	 */
	public boolean isTokenValid() {
		return accessToken != null && System.currentTimeMillis() < expirationTime;
	}
}
