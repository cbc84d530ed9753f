package org.knime.core.util;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for KNIME's KnimeEncryption: passwords kept in settings are AES encrypted (random IV, Base64 text) with
 * the host's own key, so that they are not stored as plain text. Like KNIME's default key, the key is the host's
 * and not a secret; an empty text stands for an empty password.
 */
public final class KnimeEncryption {

	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

	private KnimeEncryption() {
	}

	private static SecretKeySpec key() throws GeneralSecurityException {
		byte[] k = MessageDigest.getInstance("SHA-256").digest("knime-stub host settings".getBytes(
				StandardCharsets.UTF_8));
		return new SecretKeySpec(Arrays.copyOf(k, 16), "AES");
	}

	public static String encrypt(final char[] password) throws GeneralSecurityException {
		byte[] iv = new byte[16];
		new SecureRandom().nextBytes(iv);
		Cipher c = Cipher.getInstance(TRANSFORMATION);
		c.init(Cipher.ENCRYPT_MODE, key(), new IvParameterSpec(iv));
		ByteBuffer plain = StandardCharsets.UTF_8.encode(CharBuffer.wrap(password));
		byte[] enc = c.doFinal(Arrays.copyOf(plain.array(), plain.limit()));
		byte[] out = Arrays.copyOf(iv, iv.length + enc.length);
		System.arraycopy(enc, 0, out, iv.length, enc.length);
		return Base64.getEncoder().encodeToString(out);
	}

	/**
	 * @param encrypted a text from {@link #encrypt(char[])}, "" or null
	 * @return the password ("" and null are returned as they are)
	 * @throws GeneralSecurityException if the text was not encrypted with this key
	 */
	public static String decrypt(final String encrypted) throws GeneralSecurityException {
		if (encrypted == null || encrypted.isEmpty()) {
			return encrypted;
		}
		byte[] in;
		try {
			in = Base64.getDecoder().decode(encrypted);
		} catch (IllegalArgumentException e) {
			throw new GeneralSecurityException("Not an encrypted password");
		}
		if (in.length <= 16) {
			throw new GeneralSecurityException("Not an encrypted password");
		}
		Cipher c = Cipher.getInstance(TRANSFORMATION);
		c.init(Cipher.DECRYPT_MODE, key(), new IvParameterSpec(in, 0, 16));
		return new String(c.doFinal(in, 16, in.length - 16), StandardCharsets.UTF_8);
	}
}
