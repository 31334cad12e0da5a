/*
 * Makes random 16-byte salts and derives 256-bit password hashes with PBKDF2 over HMAC-SHA256 at
 * 10000 iterations; the Base64 helpers turn salts and hashes into text.
 */
package com.telrator.common.security;

import com.telrator.common.Base64;
import com.telrator.common.CompositeRuntimeException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Salted password hashes (PBKDF2WithHmacSHA256).
 */
public class PasswordUtil
{
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final int ITERATIONS = 10000;
	private static final int HASH_BITS = 256;

	public static byte[] generateSalt()
	{
		// Sixteen bytes is also the size that EncryptedString and the Studio key use directly as
		// an AES-128 key.
		byte[] salt = new byte[16];
		RANDOM.nextBytes(salt);
		return salt;
	}

	public static String convertToString(byte[] bytes)
	{
		return Base64.byteArrayToBase64(bytes);
	}

	/**
	 * The 256-bit hash of the password, with the salt text's UTF-8 bytes as salt: the same password
	 * and salt always give the same hash.
	 */
	public static byte[] computeHash(EncryptedString password, String salt)
	{
		// The password is decrypted only for hashing; this char copy is wiped in the finally block
		// whether hashing succeeds or fails.
		char[] clear = password.getClearText().toCharArray();
		try {
			PBEKeySpec spec = new PBEKeySpec(clear, salt.getBytes(StandardCharsets.UTF_8), ITERATIONS, HASH_BITS);
			return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
		} catch (GeneralSecurityException e) {
			// A missing PBKDF2 algorithm becomes an unchecked error, so callers need not declare
			// it.
			throw new CompositeRuntimeException("Cannot hash the password: " + e.getMessage(), e);
		} finally {
			EncryptionBuffer.wipeArray(clear);
		}
	}

	public static String getPasswordHash(byte[] hash)
	{
		return Base64.byteArrayToBase64(hash);
	}
}
