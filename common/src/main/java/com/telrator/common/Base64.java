package com.telrator.common;

/**
 * Base64 text of binary data (standard alphabet, with padding).
 */
public class Base64
{
	/**
	 * Uses the JDK's standard encoder, so the output is padded and has no line breaks.
	 */
	public static String byteArrayToBase64(byte[] data)
	{
		return java.util.Base64.getEncoder().encodeToString(data);
	}
}
