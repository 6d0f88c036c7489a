/*
 * Hashes strings with a named MessageDigest algorithm and renders each digest as lower-case hex.
 */
package brinodex.security.sso.commons.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Computes checksums of strings, e.g. StringDigester.get("MD5").doChecksum("secret").
 */
public class StringDigester {

	private String algorithm;

	private StringDigester(String algorithm) {
		this.algorithm = algorithm;
	}

	public static StringDigester get(String algorithm) {
		return new StringDigester(algorithm);
	}

	/**
	 * @return the lower-case hex digest of the string's UTF-8 bytes
	 */
	public String doChecksum(String text) {
		try {
			// A fresh MessageDigest on every call leaves instances without shared state, and an
			// unknown algorithm is reported here rather than in get.
			byte[] digest = MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// %02x pads each byte to two digits and prints negative bytes unsigned: 10 gives
				// 0a, -1 gives ff.
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalArgumentException("Unknown digest algorithm " + algorithm, e);
		}
	}
}
