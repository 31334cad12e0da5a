package com.telrator.common.security;

import java.util.Arrays;

/**
 * Helpers that keep secrets out of memory once they are no longer needed.
 */
public class EncryptionBuffer
{
	/**
	 * Overwrites the array; null is allowed and ignored.
	 */
	public static void wipeArray(char[] buf)
	{
		if (buf != null)
			Arrays.fill(buf, '\0');
	}
}
