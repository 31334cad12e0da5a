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

	/**
	 * Returns the text between the first open and the next close; null when either is not there.
	 */
	public static String substringBetween(String s, String open, String close)
	{
		if (s == null)
			return null;
		int start = s.indexOf(open);
		if (start < 0)
			return null;
		// Close is searched only after open. For example, "(a)(b)" with "(" and ")" gives "a", and
		// open may equal close.
		int end = s.indexOf(close, start + open.length());
		return end < 0 ? null : s.substring(start + open.length(), end);
	}
}
