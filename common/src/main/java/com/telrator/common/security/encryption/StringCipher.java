/*
 * Encrypts text under a fixed AES key with GCM. Each call draws a fresh 12-byte IV, so the same
 * text encrypts differently each time. The Base64 result holds the IV followed by the cipher text
 * and its 16-byte tag. Decryption splits that same layout and fails on a wrong key or altered
 * text.
 */
package com.telrator.common.security.encryption;

import com.telrator.common.Base64;
import com.telrator.common.security.CompositeSecurityException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts text with an AES key into Base64 text (a random IV, then the AES/GCM cipher text), and
 * back.
 */
public class StringCipher
{
	private static final String TRANSFORMATION = "AES/GCM/NoPadding";
	private static final int IV_LENGTH = 12;
	private static final SecureRandom RANDOM = new SecureRandom();

	private final SecretKeySpec key;

	public StringCipher(byte[] key)
	{
		this.key = new SecretKeySpec(key, EncryptionAlgorithm.AES.name());
	}

	public String encrypt(String clear) throws CompositeSecurityException
	{
		try {
			byte[] iv = new byte[IV_LENGTH];
			RANDOM.nextBytes(iv);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			// The tag is 128 bits; decrypt must use the same length.
			cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
			byte[] sealed = cipher.doFinal(clear.getBytes(StandardCharsets.UTF_8));
			// Copying the IV into a longer array puts it at the front; the sealed bytes follow at
			// offset 12.
			byte[] all = Arrays.copyOf(iv, IV_LENGTH + sealed.length);
			System.arraycopy(sealed, 0, all, IV_LENGTH, sealed.length);
			return Base64.byteArrayToBase64(all);
		} catch (GeneralSecurityException e) {
			throw new CompositeSecurityException("Cannot encrypt: " + e.getMessage(), e);
		}
	}

	public String decrypt(String encrypted) throws CompositeSecurityException
	{
		try {
			byte[] all = java.util.Base64.getDecoder().decode(encrypted);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, all, 0, IV_LENGTH));
			return new String(cipher.doFinal(all, IV_LENGTH, all.length - IV_LENGTH), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			throw new CompositeSecurityException("Cannot decrypt a stored password with the current key", e);
		}
	}
}
