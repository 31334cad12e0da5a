package com.telrator.common.security;

/**
 * A failure to encrypt, decrypt or find the keys to do so.
 */
public class CompositeSecurityException extends Exception
{
	/**
	 * Checked, so callers must handle or declare a failed encrypt or decrypt.
	 */
	public CompositeSecurityException(String message)
	{
		super(message);
	}

	public CompositeSecurityException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
