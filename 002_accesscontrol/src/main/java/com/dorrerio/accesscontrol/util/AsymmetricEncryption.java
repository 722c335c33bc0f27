package com.dorrerio.accesscontrol.util;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.Cipher;

import net.iharder.Base64;

/**
 * Decrypts what clients encrypt with the public key of TokenKeyManager, using RSA/ECB/PKCS1Padding.
 */
public class AsymmetricEncryption {

	private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

	/**
	 * Builds the private key from its Base64 PKCS#8 text.
	 */
	public PrivateKey getPrivateKeyByStringKey(String base64Key) throws Exception {
		return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(base64Key)));
	}

	/**
	 * Decrypts Base64 ciphertext into UTF-8 text.
	 */
	public String decryptText(String base64CipherText, PrivateKey key) throws Exception {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, key);
		return new String(cipher.doFinal(Base64.decode(base64CipherText)), StandardCharsets.UTF_8);
	}
}
