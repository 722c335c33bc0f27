package com.dorrerio.accesscontrol.util;

import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Salted PBKDF2 hash of one password, written as "$PBKDF2WithHmacSHA256$saltHex$hashHex", so that a
 * split on "$" gives the salt at index 2.
 */
public class PasswordEncryption {

	private static final String ALGORITHM = "PBKDF2WithHmacSHA256";
	private static final int ITERATIONS = 65536;
	private static final int KEY_LENGTH = 256;
	private static final int SALT_LENGTH = 16;

	private final String password;

	public PasswordEncryption(String password) {
		this.password = password;
	}

	/**
	 * Hashes the password with the given salt, or with a new random salt when it is null.
	 */
	public String getHashedPassword(byte[] salt) {
		try {
			if (salt == null) {
				salt = new byte[SALT_LENGTH];
				new SecureRandom().nextBytes(salt);
			}
			PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, ITERATIONS, KEY_LENGTH);
			byte[] hash = SecretKeyFactory.getInstance(ALGORITHM).generateSecret(spec).getEncoded();
			return "$" + ALGORITHM + "$" + toHex(salt) + "$" + toHex(hash);
		} catch (Exception e) {
			throw new IllegalStateException("Password hashing failed", e);
		}
	}

	public static byte[] hexStringToByteArray(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	private static String toHex(byte[] bytes) {
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}
}
