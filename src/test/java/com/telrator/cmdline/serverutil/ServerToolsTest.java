/*
 * Tests the deployment utility command in a child JVM, and the package and PAM deploy clients
 * called in this JVM, against an HTTP server over a temporary folder with one admin user. The
 * clients print their results to System.out, which out captures, so the tests check that text
 * together with the files the server writes under packages/ and security/. The server is started
 * before each test and stopped after it.
 */
package com.telrator.cmdline.serverutil;

import static com.telrator.cmdline.Commands.read;
import static com.telrator.cmdline.Commands.resource;
import static com.telrator.cmdline.Commands.run;
import static com.telrator.cmdline.Commands.server;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrator.cmdline.Commands.Result;
import com.telrator.cmdline.archive.ExportCommand;
import com.telrator.cmdline.encryptionutil.EncryptionUtilCommand;
import com.telrator.common.security.UserInfo;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

class ServerToolsTest
{
	/**
	 * The arguments are name, domain and password, the same order the wrong-password user below
	 * follows.
	 */
	private static final UserInfo ADMIN = new UserInfo("admin", "composite", "secret1");

	@TempDir
	File dir;
	File folder;
	HttpServer server;
	int port;

	@BeforeEach
	void start() throws Exception
	{
		folder = new File(dir, "server");
		server = server(folder, "admin@composite=secret1\n");
		port = server.getAddress().getPort();
	}

	@AfterEach
	void stop()
	{
		server.stop(0);
	}

	private File file(String name, String text) throws Exception
	{
		File file = new File(dir, name);
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/** What the call prints on standard output. */
	private static String out(Executable call) throws Throwable
	{
		PrintStream stdout = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true, StandardCharsets.UTF_8));
		try {
			call.execute();
		} finally {
			System.setOut(stdout);
		}
		return bytes.toString(StandardCharsets.UTF_8);
	}

	@Test
	void dmApplyPlan() throws Exception
	{
		// The plan package is exported from a second server, and the install folder gets a system
		// key and tools store passwords before the apply runs.
		File source = new File(dir, "source");
		HttpServer sourceServer = server(source, "admin@composite=secret1\n");
		resource(source, "/shared/v1", "type=VIEW\n");
		run(dir, ExportCommand.class, "-pkgfile", "plan.car", "-server", "localhost", "-port", String.valueOf(sourceServer.getAddress().getPort()),
		    "-user", "admin", "-password", "secret1", "-encryptionPassword", "encpw1", "/shared");
		sourceServer.stop(0);
		run(dir, EncryptionUtilCommand.class, "-systemEncryption", "-password", "encpass1", "-uuid", "uuid-0001");
		run(dir, EncryptionUtilCommand.class, "-toolsKeyStore", "-keyStorePassword", "ks1234", "-trustStorePassword", "ts1234");

		String[] apply = { "-server", "localhost", "-port", String.valueOf(port), "-user", "admin", "-domain", "composite",
		                   "-password", "secret1", "-package", "plan.car", "-encryptionPassword", "encpw1", "-verbose" };
		Result applied = run(dir, DeploymentUtilCommand.class, apply);
		// -verbose prints one line per imported resource, then the total time.
		assertTrue(applied.output.startsWith("Resource /shared/v1 imported\nTotal Time: "), applied.output);
		assertEquals("type=VIEW\n", read(new File(folder, "resources/shared/v1")));

		server.stop(0);
		Result down = run(dir, DeploymentUtilCommand.class, apply);
		// With the server stopped, the utility prints a connection message instead of failing with
		// a trace.
		assertTrue(down.output.startsWith("Cannot connect to server, please check if it is running!\n"), down.output);

		// Without the connection options the utility exits 1 with its usage.
		Result usage = run(dir, DeploymentUtilCommand.class, "-password", "secret1");
		assertEquals(1, usage.exitCode);
		assertTrue(usage.output.startsWith("Usage: dm_apply_plan"), usage.output);
	}

	@Test
	void packageDeployClient() throws Throwable
	{
		File pkg = file("demo.car", "package");
		// The hash is the lowercase hex SHA-256 of the file's content; passing null deploys
		// without a hash check.
		String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest("package".getBytes()));
		assertEquals("Success\n", out(() -> PackageDeployClient.deployPackage("localhost", port, false, ADMIN, pkg.getPath(), hash)));
		assertEquals("package", read(new File(folder, "packages/demo/1/demo.car")));
		out(() -> PackageDeployClient.deployPackage("localhost", port, false, ADMIN, pkg.getPath(), null));
		// Deploying the same package name again creates the next version, 2, and keeps version 1.
		assertTrue(new File(folder, "packages/demo/2/demo.car").isFile());

		File properties = file("demo_en_US.properties", "greeting=hello\n");
		// demo_en_US.properties is stored as en_US.properties, and sales_report_en.properties as
		// en.properties, both under package demo version 1.
		assertEquals("Success\n", out(() -> PackageDeployClient.attachPropertiesFile("localhost", port, false, ADMIN, "demo", 1, properties.getPath())));
		assertEquals("greeting=hello\n", read(new File(folder, "packages/demo/1/en_US.properties")));
		File underscored = file("sales_report_en.properties", "greeting=hi\n");
		out(() -> PackageDeployClient.attachPropertiesFile("localhost", port, false, ADMIN, "demo", 1, underscored.getPath()));
		assertEquals("greeting=hi\n", read(new File(folder, "packages/demo/1/en.properties")));

		// Undeploying version 1 leaves version 2 in place.
		assertEquals("Success\n", out(() -> PackageDeployClient.undeployPackage("localhost", port, false, ADMIN, "demo", 1)));
		assertFalse(new File(folder, "packages/demo/1").exists());
		assertTrue(new File(folder, "packages/demo/2").exists());
	}

	@Test
	void packageDeployClientErrors() throws Throwable
	{
		File pkg = file("demo.car", "package");
		UserInfo wrong = new UserInfo("admin", "composite", "wrong1");
		assertEquals("Wrong user name, domain or password\n", out(() -> PackageDeployClient.deployPackage("localhost", port, false, wrong, pkg.getPath(), null)));
		// Both rejections print one line and write no packages folder.
		assertEquals("The packageHash does not match the package file\n", out(() -> PackageDeployClient.deployPackage("localhost", port, false, ADMIN, pkg.getPath(), "00ff")));
		assertFalse(new File(folder, "packages").exists());

		String undeploy = out(() -> PackageDeployClient.undeployPackage("localhost", port, false, ADMIN, "demo", 1));
		// Undeploying a version that is absent prints Not Found and the server's reason.
		assertTrue(undeploy.startsWith("Not Found ") && undeploy.contains("Package demo version 1 is not deployed"), undeploy);

		File noLocale = file("demo.properties", "a=b\n");
		// A file name with no locale part and a missing file both throw instead of printing a
		// result.
		assertThrows(IllegalStateException.class, () -> PackageDeployClient.attachPropertiesFile("localhost", port, false, ADMIN, "demo", 1, noLocale.getPath()));
		assertThrows(IOException.class, () -> PackageDeployClient.attachPropertiesFile("localhost", port, false, ADMIN, "demo", 1, new File(dir, "none_en.properties").getPath()));
	}

	@Test
	void pamDeployClient() throws Throwable
	{
		File project = file("project.jar", "project");
		// The project is stored under security/ by its file name, and undeploy takes that file
		// name; a second undeploy prints Not Found.
		assertEquals("Succeed to deploy it!\n", out(() -> PAMDeployClient.deployProject("localhost", port, false, ADMIN, project.getPath())));
		assertEquals("project", read(new File(folder, "security/project.jar")));
		assertEquals("Succeed to undeploy it!\n", out(() -> PAMDeployClient.undeployProject("localhost", port, false, ADMIN, "project.jar")));
		assertFalse(new File(folder, "security/project.jar").exists());
		String again = out(() -> PAMDeployClient.undeployProject("localhost", port, false, ADMIN, "project.jar"));
		assertTrue(again.startsWith("Not Found ") && again.contains("is not deployed"), again);
	}
}
