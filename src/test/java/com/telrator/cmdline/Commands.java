/*
 * Test helper that runs a command class's main in a separate JVM, using this JVM's java binary and
 * classpath plus install-folder system properties, and returns its exit code with stdout and
 * stderr merged. run gives the child a closed standard input, while converse drives an interactive
 * session through a pseudo-terminal and answers prompts as they appear. server and resource lay
 * out a folder (users, resources) and start the HTTP server from StandInServer over it, so tests
 * can check the files a command makes the server write.
 */
package com.telrator.cmdline;

import com.telrator.cdms.webapi.StandInServer;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs a command's main in a child JVM, as its bin/ script does, and starts stand-in servers.
 */
public final class Commands
{
	public static final class Result
	{
		public final int exitCode;
		public final String output;

		Result(int exitCode, String output)
		{
			this.exitCode = exitCode;
			this.output = output;
		}
	}

	/** Runs command's main with installDir as apps.install.dir, with standard input closed. */
	public static Result run(File installDir, Class<?> command, String... args) throws Exception
	{
		Process process = new ProcessBuilder(javaCommand(installDir, command, args)).directory(installDir)
		        .redirectErrorStream(true).start();
		// Closing stdin at once makes any prompt in the child read end-of-stream instead of
		// waiting until the 60-second limit.
		process.getOutputStream().close();
		// All output is drained before waiting, so a chatty child cannot stall on a full pipe.
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		return new Result(exitValue(process), output);
	}

	/**
	 * Runs command's main under a pseudo-terminal (util-linux script), answering each prompt in
	 * turn once it shows: prompt, answer, prompt, answer...
	 */
	public static Result converse(File installDir, Class<?> command, String... promptsAndAnswers) throws Exception
	{
		StringBuilder line = new StringBuilder();
		// Each part is single-quoted, with an embedded quote written as '\'' so the shell run by
		// script sees the exact argument: it's becomes 'it'\''s'.
		for (String part : javaCommand(installDir, command))
			line.append('\'').append(part.replace("'", "'\\''")).append("' ");
		// script -q -e -c runs the line on a pseudo-terminal, discards its typescript to /dev/null
		// and, with -e, exits with the child's exit code.
		Process process = new ProcessBuilder("script", "-qec", line.toString(), "/dev/null").directory(installDir)
		        .redirectErrorStream(true).start();
		// A StringBuffer because the reader thread appends while this thread searches it.
		StringBuffer output = new StringBuffer();
		Thread reader = new Thread(() -> {
			byte[] buf = new byte[4096];
			try (InputStream in = process.getInputStream()) {
				for (int n; (n = in.read(buf)) > 0; )
					output.append(new String(buf, 0, n, StandardCharsets.UTF_8));
			} catch (IOException e) {
				output.append(e);
			}
		});
		reader.start();
		try (OutputStream in = process.getOutputStream()) {
			// from moves past each matched prompt, so a repeated prompt such as the menu's "9:
			// Exit" must show up again in new output rather than matching its earlier copy.
			int from = 0;
			for (int i = 0; i < promptsAndAnswers.length; i += 2) {
				// Each prompt gets its own 30-second deadline, polled every 50 ms; on timeout the
				// error shows all output so far.
				long deadline = System.currentTimeMillis() + 30000;
				while (output.indexOf(promptsAndAnswers[i], from) < 0) {
					if (System.currentTimeMillis() > deadline)
						throw new AssertionError("No prompt \"" + promptsAndAnswers[i] + "\" in:\n" + output);
					Thread.sleep(50);
				}
				from = output.indexOf(promptsAndAnswers[i], from) + promptsAndAnswers[i].length();
				in.write((promptsAndAnswers[i + 1] + "\n").getBytes(StandardCharsets.UTF_8));
				in.flush();
			}
			// After the last answer the child must exit by itself; the reader is joined so output
			// written just before exit is kept, and the terminal's \r\n line ends are turned into
			// \n.
			int exitCode = exitValue(process);
			reader.join(5000);
			return new Result(exitCode, output.toString().replace("\r\n", "\n"));
		}
	}

	/**
	 * Sets apps.install.dir to installDir and conf.install.dir to installDir/conf, so every
	 * command resolves its files inside the test's folder.
	 */
	private static List<String> javaCommand(File installDir, Class<?> command, String... args)
	{
		List<String> cmd = new ArrayList<String>(Arrays.asList(
		        new File(System.getProperty("java.home"), "bin/java").getPath(),
		        "-cp", System.getProperty("java.class.path"),
		        "-Dapps.install.dir=" + installDir, "-Dconf.install.dir=" + installDir + "/conf",
		        command.getName()));
		cmd.addAll(Arrays.asList(args));
		return cmd;
	}

	private static int exitValue(Process process) throws InterruptedException
	{
		// A child still running after 60 seconds is killed and waited for, so exitValue never
		// throws for a live process.
		if (!process.waitFor(60, TimeUnit.SECONDS))
			process.destroyForcibly().waitFor();
		return process.exitValue();
	}

	/** Starts a stand-in server on a free port over folder, whose users.properties gets users. */
	public static HttpServer server(File folder, String users) throws Exception
	{
		folder.mkdirs();
		Files.write(new File(folder, "users.properties").toPath(), users.getBytes(StandardCharsets.UTF_8));
		// Port 0 lets the system pick a free port; callers read it back with
		// getAddress().getPort().
		return StandInServer.start(0, folder);
	}

	/** Writes a resource (a file under resources/) with the given definition. */
	public static File resource(File folder, String path, String definition) throws Exception
	{
		// path begins with a slash, so /shared/a/t1 becomes folder/resources/shared/a/t1.
		File file = new File(folder, "resources" + path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), definition.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	public static String read(File file) throws Exception
	{
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
}
