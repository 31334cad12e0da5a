package com.telrator.cmdline;

import com.telrator.cdms.webapi.StandInServer;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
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
		List<String> cmd = new ArrayList<String>(Arrays.asList(
		        new File(System.getProperty("java.home"), "bin/java").getPath(),
		        "-cp", System.getProperty("java.class.path"),
		        "-Dapps.install.dir=" + installDir, "-Dconf.install.dir=" + installDir + "/conf",
		        command.getName()));
		cmd.addAll(Arrays.asList(args));
		Process process = new ProcessBuilder(cmd).directory(installDir).redirectErrorStream(true).start();
		process.getOutputStream().close();
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (!process.waitFor(60, TimeUnit.SECONDS))
			process.destroyForcibly();
		return new Result(process.exitValue(), output);
	}

	/** Starts a stand-in server on a free port over folder, whose users.properties gets users. */
	public static HttpServer server(File folder, String users) throws Exception
	{
		folder.mkdirs();
		Files.write(new File(folder, "users.properties").toPath(), users.getBytes(StandardCharsets.UTF_8));
		return StandInServer.start(0, folder);
	}

	/** Writes a resource (a file under resources/) with the given definition. */
	public static File resource(File folder, String path, String definition) throws Exception
	{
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
