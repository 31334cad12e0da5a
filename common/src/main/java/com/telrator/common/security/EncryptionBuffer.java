package com.telrator.common.security;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A buffer of secret bytes, wiped when closed, and helpers that keep secrets out of memory once
 * they are no longer needed.
 */
public class EncryptionBuffer implements AutoCloseable
{
	/**
	 * getByteArray hands out this very array, so close also wipes what callers hold.
	 */
	private final byte[] bytes;

	private EncryptionBuffer(byte[] bytes)
	{
		this.bytes = bytes;
	}

	/** A buffer of the strings' UTF-8 bytes, one after the other. */
	public static EncryptionBuffer concatStringsToBytes(String[] strings)
	{
		byte[][] parts = new byte[strings.length][];
		int length = 0;
		for (int i = 0; i < strings.length; i++) {
			parts[i] = strings[i].getBytes(StandardCharsets.UTF_8);
			length += parts[i].length;
		}
		byte[] bytes = new byte[length];
		int at = 0;
		for (byte[] part : parts) {
			System.arraycopy(part, 0, bytes, at, part.length);
			at += part.length;
			// Each part is wiped once copied. The input Strings themselves cannot be overwritten.
			Arrays.fill(part, (byte) 0);
		}
		return new EncryptionBuffer(bytes);
	}

	public byte[] getByteArray()
	{
		return bytes;
	}

	/** Wipes the buffer. */
	public void close()
	{
		// After close the array reads as zeros.
		Arrays.fill(bytes, (byte) 0);
	}

	/**
	 * Overwrites the array; null is allowed and ignored.
	 */
	public static void wipeArray(char[] buf)
	{
		if (buf != null)
			Arrays.fill(buf, '\0');
	}
}
