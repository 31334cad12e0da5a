package com.telrator.common.security;

import com.telrator.common.CompositeRuntimeException;
import com.telrator.common.security.encryption.StringCipher;

/**
 * A secret held in memory encrypted, under a key of this process only.
 */
public class EncryptedString
{
	/** 16 random bytes: an AES-128 key. */
	private static final StringCipher MEMORY_CIPHER = new StringCipher(PasswordUtil.generateSalt());

	/**
	 * Encrypted under a key that lives only in this process. Never store it; after a restart it
	 * cannot be decrypted.
	 */
	private final String encrypted;

	private EncryptedString(String encrypted)
	{
		this.encrypted = encrypted;
	}

	public static EncryptedString createFromClearText(String text)
	{
		try {
			return new EncryptedString(MEMORY_CIPHER.encrypt(text));
		} catch (CompositeSecurityException e) {
			// Rethrown unchecked so callers need not declare it.
			throw new CompositeRuntimeException(e.getMessage(), e);
		}
	}

	public String getClearText()
	{
		try {
			return MEMORY_CIPHER.decrypt(encrypted);
		} catch (CompositeSecurityException e) {
			throw new CompositeRuntimeException(e.getMessage(), e);
		}
	}
}
