/*
 * End-to-end tests of the export, import, backup and restore commands, each run in a child JVM
 * against two HTTP servers: a source holding a table that points at a data source, and an empty
 * target with only an admin user. The helpers put the connection and admin login options in front
 * of each test's own arguments, so resource paths can come last. Tests check exit codes, printed
 * messages, and the files the target server writes under its folder.
 */
package com.telrator.cmdline.archive;

import static com.telrator.cmdline.Commands.read;
import static com.telrator.cmdline.Commands.resource;
import static com.telrator.cmdline.Commands.run;
import static com.telrator.cmdline.Commands.server;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrator.cmdline.Commands.Result;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ArchiveCommandsTest
{
	/**
	 * A fresh folder per test holds both servers' folders and is the working folder of every run,
	 * so package and option files land there.
	 */
	@TempDir
	File dir;
	File source;
	File target;
	HttpServer sourceServer;
	HttpServer targetServer;

	@BeforeEach
	void servers() throws Exception
	{
		source = new File(dir, "source");
		target = new File(dir, "target");
		// bob of domain ldap and the user ldap of domain composite feed the user-inclusion test
		// and the backup's user check.
		sourceServer = server(source, "admin@composite=secret1\nbob@ldap=pw2\nldap@composite=pw3\n");
		targetServer = server(target, "admin@composite=secret1\n");
		// t1 names ds as its source, which makes ds the resource offered for rebinding in the
		// package test.
		resource(source, "/shared/a/t1", "type=TABLE\nsource=/shared/b/ds\n");
		resource(source, "/shared/b/ds", "type=DATA_SOURCE\n");
	}

	@AfterEach
	void stop()
	{
		sourceServer.stop(0);
		targetServer.stop(0);
	}

	/**
	 * The connection and login options come first; a caller's trailing paths stay at the end of
	 * the list.
	 */
	private String[] login(HttpServer server, String... args)
	{
		List<String> all = new ArrayList<String>(Arrays.asList("-server", "localhost", "-port",
		        String.valueOf(server.getAddress().getPort()), "-user", "admin", "-password", "secret1"));
		all.addAll(Arrays.asList(args));
		return all.toArray(new String[0]);
	}

	private Result export(String... args) throws Exception
	{
		return run(dir, ExportCommand.class, login(sourceServer, args));
	}

	private Result importPkg(String... args) throws Exception
	{
		return run(dir, ImportCommand.class, login(targetServer, args));
	}

	@Test
	void packageExportAndImport() throws Exception
	{
		// -rebindable takes a path and a description; import later repeats the description in its
		// message about the rebinding it did not do.
		Result export = export("-pkgfile", "p.car", "-encryptionPassword", "encpw1", "-pkgname", "demo",
		                       "-rebindable", "/shared/b/ds", "the source", "/shared/a", "/shared/b");
		assertEquals(0, export.exitCode, export.output);

		// -printinfo, -printcontents and -messagesonly only report: the target still has no
		// resources folder afterwards.
		Result inspect = importPkg("-pkgfile", "p.car", "-encryptionPassword", "encpw1", "-printinfo", "-printcontents");
		assertTrue(inspect.output.contains("packageName = demo") && inspect.output.contains("  /shared/a/t1"), inspect.output);
		Result messages = importPkg("-pkgfile", "p.car", "-encryptionPassword", "encpw1", "-messagesonly");
		assertTrue(messages.output.contains("Resource /shared/b/ds imported"), messages.output);
		assertFalse(new File(target, "resources").exists());

		Result first = importPkg("-pkgfile", "p.car", "-encryptionPassword", "encpw1");
		// A plain import writes both resources and says that the recommended rebinding of ds was
		// skipped.
		assertTrue(first.output.contains("Did not rebind recommended rebinding of:\n         /shared/b/ds (the source)"), first.output);
		assertEquals("type=TABLE\nsource=/shared/b/ds\n", read(new File(target, "resources/shared/a/t1")));

		// -relocate maps /shared/a to /moved, so t1 is written as resources/moved/t1.
		Result moved = importPkg("-pkgfile", "p.car", "-encryptionPassword", "encpw1", "-relocate", "/shared/a", "/moved");
		assertEquals(0, moved.exitCode, moved.output);
		assertTrue(new File(target, "resources/moved/t1").isFile());

		// With ds changed on the target, import without -overwrite still exits 0 but reports
		// errors and keeps the changed file; only -overwrite restores the packaged content.
		resource(target, "/shared/b/ds", "changed");
		Result again = importPkg("-pkgfile", "p.car", "-encryptionPassword", "encpw1");
		assertEquals(0, again.exitCode);
		assertTrue(again.output.contains("Errors detected during import for file \"p.car\""), again.output);
		assertEquals("changed", read(new File(target, "resources/shared/b/ds")));

		Result overwrite = importPkg("-pkgfile", "p.car", "-encryptionPassword", "encpw1", "-overwrite");
		assertFalse(overwrite.output.contains("Errors detected"), overwrite.output);
		assertEquals("type=DATA_SOURCE\n", read(new File(target, "resources/shared/b/ds")));
	}

	@Test
	void importRefusesAWrongEncryptionPassword() throws Exception
	{
		assertEquals(0, export("-pkgfile", "p.car", "-encryptionPassword", "encpw1", "/shared").exitCode);
		Result result = importPkg("-pkgfile", "p.car", "-encryptionPassword", "other1");
		// A wrong encryption password gives exit code 50 and writes nothing on the target.
		assertEquals(50, result.exitCode);
		assertTrue(result.output.contains("encryption password does not match"), result.output);
		assertFalse(new File(target, "resources").exists());
	}

	@Test
	void backupExportAndImport() throws Exception
	{
		// Backup takes no resource paths; restore also brings over the source's users, shown by
		// bob appearing in the target's users.properties.
		Result backup = run(dir, BackupCommand.class, login(sourceServer, "-pkgfile", "b.car", "-encryptionPassword", "encpw1"));
		assertEquals(0, backup.exitCode, backup.output);
		Result restore = run(dir, RestoreCommand.class, login(targetServer, "-pkgfile", "b.car", "-encryptionPassword", "encpw1"));
		assertEquals(0, restore.exitCode, restore.output);
		assertEquals("type=DATA_SOURCE\n", read(new File(target, "resources/shared/b/ds")));
		assertTrue(read(new File(target, "users.properties")).contains("bob@ldap=pw2"));
	}

	@Test
	void loginFailures() throws Exception
	{
		// The options are built by hand, since login always supplies the right password.
		Result wrong = run(dir, BackupCommand.class, "-server", "localhost", "-port", String.valueOf(sourceServer.getAddress().getPort()),
		                   "-user", "admin", "-password", "wrong1", "-pkgfile", "b.car", "-encryptionPassword", "encpw1");
		assertEquals(1, wrong.exitCode);
		assertTrue(wrong.output.startsWith("ERROR: Could not login"), wrong.output);
		assertTrue(wrong.output.contains("Reason: Login failed for admin@composite"), wrong.output);

		// With the source server stopped, the connection is refused and the command exits 1,
		// naming that as the reason.
		sourceServer.stop(0);
		Result stopped = export("-pkgfile", "p.car", "-encryptionPassword", "encpw1", "/shared");
		assertEquals(1, stopped.exitCode);
		assertTrue(stopped.output.contains("Reason: ") && stopped.output.contains("Connection refused"), stopped.output);
	}

	@Test
	void optionFileWrittenByGenoptRunsTheSameExport() throws Exception
	{
		// -genopt writes the option file instead of exporting: no package appears, and the file
		// leaves out both passwords and -genopt itself, yet running it alone still exports a
		// package that imports with the same encryption password.
		Result genopt = export("-pkgfile", "p.car", "-encryptionPassword", "encpw1", "/shared/a", "-genopt", "opts.txt");
		assertEquals(0, genopt.exitCode, genopt.output);
		String options = read(new File(dir, "opts.txt"));
		assertFalse(options.contains("secret1") || options.contains("encpw1") || options.contains("genopt"), options);
		assertFalse(new File(dir, "p.car").exists());

		Result export = run(dir, ExportCommand.class, "-optfile", "opts.txt");
		assertEquals(0, export.exitCode, export.output);
		assertEquals(0, importPkg("-pkgfile", "p.car", "-encryptionPassword", "encpw1").exitCode);
		assertTrue(new File(target, "resources/shared/a/t1").isFile());
		// Only /shared/a was named, so t1 arrives without the folder of the resource it points at.
		assertFalse(new File(target, "resources/shared/b").exists());
	}

	@Test
	void optionFilesNamingOtherOptionFiles() throws Exception
	{
		Files.writeString(new File(dir, "source.txt").toPath(), String.join(" ", login(sourceServer, "-encryptionPassword", "encpw1")));
		Files.writeString(new File(dir, "target.txt").toPath(), String.join(" ", login(targetServer, "-encryptionPassword", "encpw1")));
		// Each of these files names itself before the file with the login options, so the commands
		// must get past the self-reference and still read the options.
		Files.writeString(new File(dir, "fromSource.txt").toPath(), "-optfile fromSource.txt -optfile source.txt");
		Files.writeString(new File(dir, "toTarget.txt").toPath(), "-optfile toTarget.txt -optfile target.txt");

		Result export = run(dir, ExportCommand.class, "-optfile", "fromSource.txt", "-pkgfile", "p.car", "/shared/a");
		assertEquals(0, export.exitCode, export.output);
		Result importPkg = run(dir, ImportCommand.class, "-optfile", "toTarget.txt", "-pkgfile", "p.car");
		assertEquals(0, importPkg.exitCode, importPkg.output);
		assertTrue(new File(target, "resources/shared/a/t1").isFile());

		Result backup = run(dir, BackupCommand.class, "-optfile", "fromSource.txt", "-pkgfile", "b.car");
		assertEquals(0, backup.exitCode, backup.output);
		// -overwrite is given because the earlier import already put /shared/a/t1 on the target.
		Result restore = run(dir, RestoreCommand.class, "-optfile", "toTarget.txt", "-pkgfile", "b.car", "-overwrite");
		assertEquals(0, restore.exitCode, restore.output);
		assertTrue(new File(target, "resources/shared/b/ds").isFile());
	}

	@Test
	void includedUsersAndGroupsOutsideTheIncludedDomains() throws Exception
	{
		// The user and the group "ldap" of domain composite share their name with the included domain.
		Result export = export("-pkgfile", "u.car", "-encryptionPassword", "encpw1", "-includeDomain", "ldap",
		                       "-includeUser", "composite", "ldap", "-includeGroup", "composite", "ldap");
		assertEquals(0, export.exitCode, export.output);
		// The users reach the target only because import is given -includeUsers.
		assertEquals(0, importPkg("-pkgfile", "u.car", "-encryptionPassword", "encpw1", "-includeUsers").exitCode);
		String users = read(new File(target, "users.properties"));
		assertTrue(users.contains("ldap@composite=pw3") && users.contains("bob@ldap=pw2"), users);
	}

	@Test
	void usageErrors() throws Exception
	{
		Result noServer = run(dir, ExportCommand.class, "-pkgfile", "p.car", "-user", "admin", "-password", "secret1",
		                      "-encryptionPassword", "encpw1", "/shared");
		assertEquals(1, noServer.exitCode);
		// A missing required option is followed by a blank line and then pkg_export's usage.
		assertTrue(noServer.output.startsWith("Missing required server.\n\nUsage: pkg_export"), noServer.output);

		Result unknown = run(dir, RestoreCommand.class, "-bogus");
		assertEquals(1, unknown.exitCode);
		// An unknown option is followed directly by backup_import's usage, with no blank line
		// between.
		assertTrue(unknown.output.startsWith("Unknown option: -bogus\nUsage: backup_import"), unknown.output);
	}
}
