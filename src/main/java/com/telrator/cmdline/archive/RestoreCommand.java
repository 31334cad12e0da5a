/*
 * Restores an archive package file onto a server from the command line. startCommand parses the
 * flags into static fields and then reads each option file they name. It checks that a server and
 * package file were given, opens the file, and connects either by Kerberos single sign-on or by
 * user name and password. uploadArchive then streams the file into a new import archive and
 * applies the import settings, attribute mappings and path relocations. Finally it either prints
 * the archive info or performs the import. All state lives in static fields shared by these
 * methods, so the steps must run in this order, and any failure ends with exit status 1.
 */
package com.telrator.cmdline.archive;

import com.telrator.cdms.webapi.WArchive;
import com.telrator.cdms.webapi.WMetadataRef;
import com.telrator.cdms.webapi.WSession;
import com.telrator.cdms.webapi.WebapiException;
import com.telrator.cdms.webapi.support.WMessage;
import com.telrator.common.archive.ArchiveConstants;
import com.telrator.common.config.Cmd;
import com.telrator.common.primitives.StringPrimitives;
import com.telrator.common.security.EncryptionBuffer;
import com.telrator.common.security.authentication.kerberos.Kerberos;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** RestoreCommand is used to restore an archive to a server. */
public class RestoreCommand implements ArchiveConstants {

	/**
	 * Port used when no -port flag is given.
	 */
	static final int DEFAULT_PORT = 9400;

	private static String  server;
	private static int     port = DEFAULT_PORT;
	private static boolean encrypt = false;
	private static String  username;
	private static String  domain = "composite";
	private static String  password;
	private static String  pkgfile;
	private static String  encryptionPassword;
	private static boolean printInfo;
	private static boolean verbose;
	private static boolean debug;
	/**
	 * Option file names in the order first seen; startCommand reads them by index, so names added
	 * while an option file is being parsed are read later in the same loop.
	 */
	private static List    optfile = new ArrayList();
	private static String  outOptFile;
	/**
	 * Each entry is a four-string array from -set (path, type, attribute, value); stays null until
	 * the first -set.
	 */
	private static List    changes;
	/**
	 * Each entry is an old and new path pair from -relocate; stays null until the first -relocate.
	 */
	private static List    relocates;
	private static boolean reintrospectAll = false;
	private static boolean reintrospectNone = false;
	private static boolean overwrite;
	private static boolean createCacheTables = false;
	private static boolean updateCacheTables = false;
	private static boolean excludeKeystore;

	private static boolean sso      = false;
	private static boolean sspi     = false;
	private static String  spn;
	private static String  krb5Conf;

	private static WSession session;
	private static WArchive archive;
	/**
	 * Result of performImport; stays null when -printinfo stops the run before the import.
	 */
	private static WMessage[] messages;
	private static InputStream inFile;
	/**
	 * Name of the option file now being parsed, or null while parsing the command line, so error
	 * messages can say where a bad option came from.
	 */
	private static String currentOptfile;

	/**
	 * Uses the apps.install.dir system property as both the base and the home directory.
	 */
	public static void main(final String[] args) {
		final String dir = System.getProperty("apps.install.dir");
		startCommand(dir, dir, args);
	}

	public static void startCommand(final String baseDir, final String homeDir, final String[] args) {

		// Becomes true when uploadArchive reports failure, when displayMessages reports an error,
		// or when anything is thrown; the process exits with status 1 only after the session is
		// closed.
		boolean errorOnExit = false;
		try {
			parseArgs(args);
			// size() is checked on every pass, so option files named inside option files are also
			// read. Later values overwrite earlier ones: -server a on the command line and -server
			// b in an option file leave server as b.
			for (int i = 0; i < optfile.size(); i++) {
				currentOptfile = (String)optfile.get(i);
				parseArgs(Cmd.readOptFile(currentOptfile));
			}

			// usage exits the process, so the code below runs only with both a server and a
			// package file.
			if (server == null || pkgfile == null) usage();
			if (debug) printState();

			// Only the original command-line args are passed here, not the values read from option
			// files.
			if (!StringPrimitives.isNullOrEmpty(outOptFile)) {
				Cmd.generateOptFileWithCmdLineArgsAndExit(args, outOptFile);
			}

			// The package file is opened before connecting, so a missing or unreadable file ends
			// the run before any connection is made.
			openFile();

			if (sso) {
				if (spn == null) usage();

				// A non-null result is an error text about the SPN; it is printed before usage
				// ends the run.
				String message = Kerberos.validateSPNFormat(spn, sspi);
				if (message != null) {
					System.out.println(message);
					usage();
				}
				session = ArchiveUtil.connectToServerSSO(server, port, encrypt, domain, username, password, sspi, spn, krb5Conf, debug);
			} else {
				if (username == null) usage();

				if (password == null) {
					// Prompts only when no -password was given; the char array is wiped once its
					// contents are copied into the String.
					final char[] pwd = Cmd.readPassword("Enter password");
					if (pwd == null) {
						System.out.println("Missing required password.\n");
						usage();
					}
					password = new String(pwd);
					EncryptionBuffer.wipeArray(pwd);
				}

				session = ArchiveUtil.connectToServer(server, port, encrypt, domain, username, password);
			}

			errorOnExit = uploadArchive();

			if (ArchiveUtil.displayMessages(messages, verbose, debug)) {
				errorOnExit = true;
			}

		} catch (Throwable ex) {
			ex.printStackTrace();
			if (ex instanceof WebapiException) {
				String[] st = ((WebapiException)ex).decodeMessage();
				System.out.println(st[0]);
				errorOnExit = true;
			} else {
				System.out.println(ex.getMessage());
				errorOnExit = true;
			}

		} finally {
			// Runs on success and failure alike; session is still null if the failure came before
			// connecting.
			ArchiveUtil.closeSession(session);
		}

		if (errorOnExit) System.exit(1);
	}

	private static void usage() {
		System.out.println(
				"Usage: backup_import -server <hostname> [ -port <port> ] [ -encrypt ] \n" +
				"                     -pkgfile <filename> \n" +
				"                     [ -user <username> ] [ -password <password> ] [ -domain <domain> ]\n" +
				"                     [ -sso ] [ -sspi ] [ -spn <spn> ] [ -krb5Conf <krb5Conf> ] \n" +
				"                     [ -relocate <oldPath> <newPath> ] ...\n" +
				"                     [ -optfile <filename>] ...\n" +
				"                     [ -set <path> <type> <attribute> <value>] ... \n" +
				"                     [ -encryptionPassword <encryptionPassword>] \n" +
				"                     [ -reintrospect OR -reintrospectNone ] \n" +
				"                     [ -createCacheTables ] \n" +
				"                     [ -updateCacheTables ] \n" +
				"                     [ -printinfo ] \n" +
				"                     [ -overwrite ] \n" +
				"                     [ -genopt <filename>]\n" +
				"                     [ -verbose ] \n"
		);
		System.exit(1);
	}

	/**
	 * Flags are matched case-insensitively, except that any token starting with lowercase "-h"
	 * shows usage. A flag that takes values reads them from the following tokens, and a missing
	 * value prints an error and usage. Empty tokens are skipped.
	 */
	private static void parseArgs(final String[] args) {
		for (int i = 0; i < args.length; i++) {
			if (args[i].startsWith("-h")) {
				usage();
			} else if (args[i].equalsIgnoreCase("-debug")) {
				debug = true;
			} else if (args[i].equalsIgnoreCase("-verbose")) {
				verbose = true;
			} else if (args[i].equalsIgnoreCase("-overwrite")) {
				overwrite = true;
			} else if (args[i].equalsIgnoreCase("-printinfo")) {
				printInfo = true;
			} else if (args[i].equalsIgnoreCase("-createcachetables")) {
				createCacheTables = true;
			} else if (args[i].equalsIgnoreCase("-updatecachetables")) {
				updateCacheTables = true;
			} else if (args[i].equalsIgnoreCase("-reintrospect")) {
				reintrospectAll = true;
			} else if ("-noKeystore".equalsIgnoreCase(args[i])) {
				excludeKeystore = true;
			} else if (args[i].equalsIgnoreCase("-reintrospectnone")) {
				reintrospectNone = true;
			} else if (args[i].equalsIgnoreCase("-server")) {
				// A missing -server value shows usage without a missing-argument message.
				if (++i == args.length) {
					usage();
				}
				server = args[i];
			} else if (args[i].equalsIgnoreCase("-relocate")) {
				// i jumps to the second value before the bounds check: for {"-relocate", "/a"}, i
				// becomes 2, which is not below length 2, so the error names args[0].
				if ((i += 2) >= args.length) {
					missingArgumentError(args[i-2]);
					usage();
				}
				if (relocates == null) relocates = new ArrayList();
				relocates.add(new String[] {args[i-1], args[i]});
			} else if (args[i].equalsIgnoreCase("-port")) {
				if (++i == args.length) {
					missingArgumentError(args[i-1]);
					usage();
				}
				try {
					// A port that is not an integer shows usage.
					port = Integer.parseInt(args[i]);
				} catch (Throwable e) {
					usage();
				}
			} else if (args[i].equalsIgnoreCase("-encrypt")) {
				encrypt = true;
			} else if (args[i].equalsIgnoreCase("-user")) {
				if (++i == args.length) {
					missingArgumentError(args[i-1]);
					usage();
				}
				username = args[i];
			} else if (args[i].equalsIgnoreCase("-domain")) {
				if (++i == args.length) {
					missingArgumentError(args[i-1]);
					usage();
				}
				domain = args[i];
			} else if (args[i].equalsIgnoreCase("-password")) {
				if (++i == args.length) {
					missingArgumentError(args[i-1]);
					usage();
				}
				password = Cmd.readObfuscatedPassword(args[i]);
			} else if (args[i].equalsIgnoreCase("-pkgfile")) {
				if (++i == args.length) {
					missingArgumentError(args[i-1]);
					usage();
				}
				pkgfile = args[i];
			} else if (args[i].equalsIgnoreCase("-encryptionPassword")) {
				if (++i == args.length) {
					missingArgumentError(args[i-1]);
					usage();
				}
				// A blank or whitespace-only value leaves encryptionPassword null, so no
				// encryptionPassword setting is sent.
				encryptionPassword = StringPrimitives.trimAndNullify(args[i]) != null ?
						                 Cmd.readObfuscatedPassword(args[i]) : null;
			} else if (args[i].equalsIgnoreCase("-optfile")) {
				if (++i == args.length) {
					missingArgumentError(args[i-1]);
					usage();
				}
				// An option file already listed is not added again, so one that names itself is read once.
				if (!optfile.contains(args[i])) optfile.add(args[i]);
			} else if (args[i].equalsIgnoreCase("-set")) {
				// -set takes four values; for {"-set", "p", "t", "a"}, i becomes 4, not below
				// length 4, so the error names "-set".
				if ((i += 4) >= args.length) {
					missingArgumentError(args[i-4]);
					usage();
				}
				if (changes == null) changes = new ArrayList();
				changes.add(new String[] {args[i-3], args[i-2], args[i-1], args[i]});
			} else if (args[i].equalsIgnoreCase("-sso")) {
				sso = true;
			} else if (args[i].equalsIgnoreCase("-sspi")) {
				sspi = true;
			} else if (args[i].equalsIgnoreCase("-spn")) {
				if (++i == args.length) {
					missingArgumentError(args[i-1]);
					usage();
				}
				spn = args[i];
			} else if (args[i].equalsIgnoreCase("-krb5Conf")) {
				if (++i == args.length) {
					missingArgumentError(args[i-1]);
					usage();
				}
				krb5Conf = args[i];
			} else if (args[i].equalsIgnoreCase("-genopt")) {
				if (++i == args.length) {
					missingArgumentError(args[i-1]);
					usage();
				}
				outOptFile = args[i];
			} else if (!args[i].equals("")) {
				unknownArgumentError(args[i]);
				usage();
			}
		}
	}

	private static void unknownArgumentError(final String arg) {
		final String msg = currentOptfile == null ?
				               "Unknown option: " + arg :
				               "Error in optfile: " + currentOptfile + ".  Unknown option: " + arg;
		System.out.println(msg);
	}

	private static void missingArgumentError(final String arg) {
		final String msg = currentOptfile == null ?
				               "Missing argument to: " + arg :
				               "Error in optfile: " + currentOptfile + ".  Missing argument to: " + arg;
		System.out.println(msg);
	}

	/**
	 * Passwords are shown only as masked text or null; port, server and the lists are printed as
	 * parsed.
	 */
	private static void printState() {
	   System.out.println("Import Parameters:");
	   System.out.println("  server   = " + server);
	   System.out.println("  port     = " + port);
	   System.out.println("  username = " + username);
	   System.out.println("  domain   = " + domain);
	   System.out.println("  password = " + (password == null ? null : "********"));
	   System.out.println("  pkgfile  = " + pkgfile);
	   System.out.println("  encryptionPassword  = " + (encryptionPassword == null ? null : "********"));
	   System.out.println("  verbose  = " + verbose);
	   System.out.println("  reintrospect  = " + reintrospectAll);
	   System.out.println("  reintrospectNone  = " + reintrospectNone);
	   for (Iterator it = optfile.iterator(); it.hasNext(); ) {
	      System.out.println("  optfile  = " + it.next());
	   }
	   if (relocates != null) {
	      for (int i = 0; i < relocates.size(); i++) {
	         String[] r = (String[])relocates.get(i);
	         System.out.println("  relocate = " + r[0] + " to " + r[1]);
	      }
	   }
	   if (changes != null) {
	      for (int i = 0; i < changes.size(); i++) {
	         String[] r = (String[])changes.get(i);
	         System.out.println("  setAttr  = " + r[0] + " " + r[1] + " " + r[2] + " " + r[3]);
	      }
	   }
	}

	private static void openFile() throws Exception {
		inFile = new BufferedInputStream(new FileInputStream(pkgfile));
	}

	private static boolean uploadArchive() throws Exception {
		// The conflicting reintrospect flags are checked only here, after the session is open, and
		// the process exits directly.
		if (reintrospectAll && reintrospectNone) {
			final String msg = "Option -reintrospect cannot be used with option -reintrospectNone.";
			System.out.println(msg);
			System.exit(1);
		}
		try {
			// A null archive makes this method return true, so startCommand exits with status 1.
			archive = session.createImportArchive();
			if (archive == null) {
				System.out.println("ERROR: Unable to create import session");
				return true;
			}
			archive.uploadStream(inFile);

			// Most keys are fixed to true. The -overwrite flag drives resourceOverwrite,
			// securityOverwrite and includeResourceLocks, while overrideResourceLocks is sent as
			// true either way.
			final Map<String, Object> settings = new HashMap<String, Object>();
			settings.put("includeSecurity",           Boolean.TRUE);
			settings.put("noCaching",                 Boolean.TRUE);
			settings.put("noPolicy",                  Boolean.TRUE);
			settings.put("createCacheTables",         createCacheTables);
			settings.put("updateCacheTables",         updateCacheTables);
			settings.put("includeCustomJars",         Boolean.TRUE);
			settings.put("includePhysicalSourceInfo", Boolean.TRUE);
			settings.put("includeUsers",              Boolean.TRUE);
			settings.put("includeSettings",           Boolean.TRUE);
			settings.put("wholeServer",               Boolean.TRUE);
			settings.put("reintrospectAll",           Boolean.valueOf(reintrospectAll));
			settings.put("reintrospectNone",          Boolean.valueOf(reintrospectNone));
			settings.put("resourceOverwrite",         overwrite ? Boolean.TRUE : Boolean.FALSE);
			settings.put("securityOverwrite",         overwrite ? Boolean.TRUE : Boolean.FALSE);
			settings.put("includeResourceLocks",      overwrite ? Boolean.TRUE : Boolean.FALSE);
			settings.put("overrideResourceLocks",     Boolean.TRUE);
			settings.put("excludeKeystore",           Boolean.valueOf(excludeKeystore));
			// The encryption password is sent only when it is non-blank.
			if (StringPrimitives.trimAndNullify(encryptionPassword) != null)
				settings.put("encryptionPassword",    encryptionPassword);

			archive.updateImportSettings( settings );

			// Attribute mappings are applied in the order the -set flags were read, then the
			// relocations in their own order.
			if (changes != null) {
				for (int i = 0; i < changes.size(); i++) {
					String[] r = (String[])changes.get(i);
					archive.mapAttribute(r[0], r[1], r[2], r[3]);
				}
			}
			if (relocates != null) {
				for (int i = 0; i < relocates.size(); i++) {
					String[] r = (String[])relocates.get(i);
					archive.relocate(r[0], r[1]);
				}
			}

			// The non-short-circuit OR gives the same result here as ||. Info is printed with
			// -debug or -printinfo, but only -printinfo skips the import.
			if (debug | printInfo) {
				System.out.println("Info:");
				printMap(archive.fetchInfo());
			}
			if (printInfo) {
				// Returning false here reports success, with messages left null.
				return false;
			}

			messages = archive.performImport();

		} finally {
			// The archive and the input stream are closed whether the import succeeds or throws;
			// inFile is set because openFile ran before connecting.
			if (archive != null) {
				archive.close();
			}
			inFile.close();
		}
		return false;
	}

	/**
	 * Prints each reference's path on its own indented line.
	 */
	private static void printRefs(final WMetadataRef[] refs) {
		for (int i = 0; i < refs.length; i++) {
			System.out.println("  " + refs[i].getPath());
		}
	}

	/**
	 * Prints each entry as "key = value" in the map's iteration order.
	 */
	private static void printMap(final Map map) {
		for (Iterator ii = map.entrySet().iterator(); ii.hasNext(); ) {
			Map.Entry entry = (Map.Entry)ii.next();
			System.out.println("  " + entry.getKey() + " = " + entry.getValue());
		}
	}
}
