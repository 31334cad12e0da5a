package com.telrator.common.config;

import java.io.BufferedReader;
import java.io.Console;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Command line helpers: option files, password prompts and password obfuscation.
 */
public class Cmd
{
	/** Marks an obfuscated password value in an option file. */
	private static final String OBFUSCATED_MARKER = "OBF:";

	/**
	 * Created on first use and then reused, so a second prompt reads the next line and no input is
	 * lost to a new reader.
	 */
	private static BufferedReader stdin;

	/**
	 * Returns the arguments held in an option file: split at white space, with double quotes
	 * keeping a value whole.
	 */
	public static String[] readOptFile(String fileName) throws IOException
	{
		String text;
		try {
			text = new String(Files.readAllBytes(Paths.get(fileName)), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new IOException("Cannot read option file: " + fileName, e);
		}
		List<String> args = new ArrayList<String>();
		StringBuilder token = new StringBuilder();
		boolean inQuotes = false;
		boolean inToken = false;
		for (char c : text.toCharArray()) {
			// The quote character is dropped and only toggles quoting; it still marks a token, so
			// "" gives an empty argument. For example, a "b c" "" gives [a, b c, ""].
			if (c == '"') {
				inQuotes = !inQuotes;
				inToken = true;
			} else if (Character.isWhitespace(c) && !inQuotes) {
				if (inToken)
					args.add(token.toString());
				token.setLength(0);
				inToken = false;
			} else {
				token.append(c);
				inToken = true;
			}
		}
		// Keeps the last token when the file does not end in white space.
		if (inToken)
			args.add(token.toString());
		return args.toArray(new String[0]);
	}

	/**
	 * Asks for a password on the console without echo, or reads one line of standard input when
	 * there is no console. Returns null when nothing was read.
	 */
	public static char[] readPassword(String prompt)
	{
		char[] pwd = null;
		Console console = System.console();
		if (console != null) {
			// Returns null at end of input.
			pwd = console.readPassword("%s: ", prompt);
		} else {
			System.out.print(prompt + ": ");
			System.out.flush();
			try {
				if (stdin == null)
					stdin = new BufferedReader(new InputStreamReader(System.in));
				String line = stdin.readLine();
				if (line != null)
					pwd = line.toCharArray();
			} catch (IOException e) {
				pwd = null;
			}
		}
		// An empty entry counts as nothing read.
		return (pwd == null || pwd.length == 0) ? null : pwd;
	}

	/**
	 * Writes the arguments, less the -genopt pair, to an option file that readOptFile reads, with
	 * the password values obfuscated, then ends the process.
	 */
	public static void generateOptFileWithCmdLineArgsAndExit(String[] args, String fileName) throws IOException
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < args.length; i++) {
			String arg = args[i];
			if (arg.equalsIgnoreCase("-genopt")) {
				// Also skips the value after -genopt, which is the option file's name.
				i++;
				continue;
			}
			// The option names are compared without case, so -PASSWORD counts too.
			boolean isPassword = i > 0 && (args[i - 1].equalsIgnoreCase("-password")
			                               || args[i - 1].equalsIgnoreCase("-encryptionPassword"));
			// A value that already carries the marker is kept as it is, so it is never encoded
			// twice.
			if (isPassword && !arg.startsWith(OBFUSCATED_MARKER))
				arg = OBFUSCATED_MARKER + java.util.Base64.getEncoder().encodeToString(arg.getBytes(StandardCharsets.UTF_8));
			if (sb.length() > 0)
				sb.append(arg.startsWith("-") ? "\n" : " ");
			// Quotes keep empty or spaced values whole when readOptFile reads them back.
			boolean quote = arg.isEmpty() || arg.chars().anyMatch(Character::isWhitespace);
			sb.append(quote ? "\"" + arg + "\"" : arg);
		}
		sb.append("\n");
		Files.write(Paths.get(fileName), sb.toString().getBytes(StandardCharsets.UTF_8));
		System.out.println("Option file written to: " + fileName);
		// Never returns to the caller.
		System.exit(0);
	}

	/**
	 * Returns the lines of text, each at most width characters, broken at spaces. A line break in
	 * the text ends a line and stays at that line's end.
	 */
	public static String[] wordWrap(String text, int width)
	{
		List<String> lines = new ArrayList<String>();
		// The limit -1 keeps trailing empty pieces, so "a\n" gives ["a\n", ""].
		String[] paragraphs = text.split("\n", -1);
		for (int p = 0; p < paragraphs.length; p++) {
			String rest = paragraphs[p];
			while (rest.length() > width) {
				// Finds the last space at or before width. With no usable space, the word is cut
				// at width. For example, width 5 and "hello world" give "hello", then "world".
				int cut = rest.lastIndexOf(' ', width);
				if (cut <= 0)
					cut = width;
				lines.add(rest.substring(0, cut));
				rest = rest.substring(cut).replaceFirst("^ +", "");
			}
			// The kept line break makes that line one longer than width.
			lines.add(p < paragraphs.length - 1 ? rest + "\n" : rest);
		}
		return lines.toArray(new String[0]);
	}

	/**
	 * Returns the text padded with spaces to width.
	 */
	public static String wordPad(String text, int width)
	{
		StringBuilder sb = new StringBuilder(text);
		// Text already at width or longer comes back unchanged.
		while (sb.length() < width)
			sb.append(' ');
		return sb.toString();
	}

	/**
	 * Returns the clear password of a value that generateOptFileWithCmdLineArgsAndExit
	 * obfuscated; any other value is returned as it is.
	 */
	public static String readObfuscatedPassword(String value)
	{
		if (value == null || !value.startsWith(OBFUSCATED_MARKER))
			return value;
		// Malformed Base64 after the marker throws IllegalArgumentException.
		byte[] clear = java.util.Base64.getDecoder().decode(value.substring(OBFUSCATED_MARKER.length()));
		return new String(clear, StandardCharsets.UTF_8);
	}
}
