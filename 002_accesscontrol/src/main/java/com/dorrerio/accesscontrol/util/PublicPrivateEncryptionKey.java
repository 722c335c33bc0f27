package com.dorrerio.accesscontrol.util;

/**
 * The RSA key pair as Base64 text: the public key X.509-encoded, the private key PKCS#8-encoded.
 * Gson stores it under the field names.
 */
public class PublicPrivateEncryptionKey {
	private String publicKey;
	private String privateKey;

	public String getPublicKey() {
		return publicKey;
	}

	public void setPublicKey(String publicKey) {
		this.publicKey = publicKey;
	}

	public String getPrivateKey() {
		return privateKey;
	}

	public void setPrivateKey(String privateKey) {
		this.privateKey = privateKey;
	}
}
