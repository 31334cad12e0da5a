package com.telrator.common.primitives;

/**
 * Small null-safe string helpers used by the command line tools.
 */
public class StringPrimitives
{
	public static boolean isNullOrEmpty(String s)
	{
		return s == null || s.isEmpty();
	}

	/**
	 * Returns null for null or blank text, else the trimmed text.
	 */
	public static String trimAndNullify(String s)
	{
		if (s == null)
			return null;
		String t = s.trim();
		return t.isEmpty() ? null : t;
	}
}
