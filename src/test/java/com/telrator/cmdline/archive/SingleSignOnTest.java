/*
 * Runs backup_export with -sso against a Kerby KDC that listens on TCP only, pointing the command
 * at the krb5.conf in the KDC's work folder, and against an HTTP server holding one view and no
 * users. It covers a successful Kerberos login, a wrong password, a malformed service principal
 * name and -sso given without one. The KDC and server are started before each test and stopped
 * after it.
 */
package com.telrator.cmdline.archive;

import static com.telrator.cmdline.Commands.run;
import static com.telrator.cmdline.Commands.server;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrator.cmdline.Commands;
import com.telrator.cmdline.Commands.Result;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.ServerSocket;

import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** -sso of the archive commands against a real KDC (Apache Kerby) on a free loopback TCP port. */
class SingleSignOnTest
{
	private static final String REALM = "EXAMPLE.COM";
	private static final String SPN = "HTTP/localhost@" + REALM;

	@TempDir
	File dir;
	SimpleKdcServer kdc;
	HttpServer server;

	@BeforeEach
	void start() throws Exception
	{
		File kdcDir = new File(dir, "kdc");
		kdcDir.mkdirs();
		kdc = new SimpleKdcServer();
		kdc.setWorkDir(kdcDir);
		kdc.setKdcHost("localhost");
		kdc.setKdcRealm(REALM);
		kdc.setAllowUdp(false);
		// A throwaway socket on port 0 finds a free port; it is closed again before the KDC binds
		// that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			kdc.setKdcTcpPort(socket.getLocalPort());
		}
		kdc.init();
		kdc.start();
		kdc.createPrincipal("alice@" + REALM, "alicepw1");
		// The service principal the command is pointed at with -spn, in the form
		// service/host@REALM.
		kdc.createPrincipal(SPN, "servicepw1");

		File folder = new File(dir, "server");
		// The server's users file is empty, so the successful backup below cannot rest on a name
		// and password the server knows.
		server = server(folder, "");
		Commands.resource(folder, "/shared/v1", "type=VIEW\n");
	}

	@AfterEach
	void stop() throws Exception
	{
		server.stop(0);
		kdc.stop();
	}

	private Result backup(String... sso) throws Exception
	{
		// The eight fixed options come first and the caller's options follow: backup("-sso") gives
		// nine arguments.
		String[] args = new String[sso.length + 8];
		System.arraycopy(new String[] { "-server", "localhost", "-port", String.valueOf(server.getAddress().getPort()),
		                                "-pkgfile", "b.car", "-encryptionPassword", "encpw1" }, 0, args, 0, 8);
		System.arraycopy(sso, 0, args, 8, sso.length);
		return run(dir, BackupCommand.class, args);
	}

	@Test
	void singleSignOn() throws Exception
	{
		String krb5Conf = new File(dir, "kdc/krb5.conf").getPath();
		Result ok = backup("-sso", "-spn", SPN, "-user", "alice", "-password", "alicepw1", "-krb5Conf", krb5Conf);
		assertEquals(0, ok.exitCode, ok.output);
		// A non-empty package file shows the backup really ran after the Kerberos login.
		assertTrue(new File(dir, "b.car").length() > 0, ok.output);

		Result wrong = backup("-sso", "-spn", SPN, "-user", "alice", "-password", "wrongpw1", "-krb5Conf", krb5Conf);
		assertEquals(1, wrong.exitCode);
		assertTrue(wrong.output.contains("ERROR: Could not login") && wrong.output.contains("Reason: "), wrong.output);

		Result badSpn = backup("-sso", "-spn", "HTTP", "-krb5Conf", krb5Conf);
		assertEquals(1, badSpn.exitCode);
		// "HTTP" has no /host part, so the principal is rejected and the usage is printed.
		assertTrue(badSpn.output.contains("expected service/host or service/host@REALM") && badSpn.output.contains("Usage: backup_export"), badSpn.output);

		Result noSpn = backup("-sso");
		assertEquals(1, noSpn.exitCode);
		// -sso without -spn prints only the usage and exits 1.
		assertTrue(noSpn.output.startsWith("Usage: backup_export"), noSpn.output);
	}
}
