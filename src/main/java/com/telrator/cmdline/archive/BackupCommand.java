/*
 * Runs a whole-server export: it reads options from the command line and then from any option
 * files into static fields, prompts for passwords that were not given, creates the package file,
 * logs in, asks the server for an export archive of the root path and streams it into that file.
 * The static fields are the only state shared between the steps, so parsing must finish before
 * anything else reads them. Every usage or login failure ends the process with status 1, and any
 * exception during the export is printed and also leads to exit status 1, after the session has
 * been closed.
 */
package com.telrator.cmdline.archive;

import com.telrator.cdms.webapi.WArchive;
import com.telrator.cdms.webapi.WSession;
import com.telrator.cdms.webapi.WebapiException;
import com.telrator.cdms.webapi.support.WResourceEntry;
import com.telrator.common.archive.ArchiveConstants;
import com.telrator.common.config.Cmd;
import com.telrator.common.primitives.StringPrimitives;
import com.telrator.common.security.EncryptionBuffer;
import com.telrator.common.security.authentication.kerberos.Kerberos;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Command line tool for performing exports of Composite resources.
 * Using -help from the command line will show available options.
**/
public class BackupCommand implements ArchiveConstants
{
	final static int DEFAULT_PORT = 9400;

	/**
	 * The fields below are filled by parseArgs; later assignments overwrite earlier ones, while
	 * flags such as verbose or sso can only be switched on.
	 */
	private static String server;
	private static int    port = DEFAULT_PORT;
	private static boolean encrypt = false;
	private static String username;
	private static String domain = "composite";
	private static String password;
	private static String pkgfile;
	private static boolean sso = false;
	private static boolean sspi = false;
	private static String spn;
	private static String krb5Conf;
	private static String pkgname = "";
	private static String description = "";
	private static boolean verbose;
	private static boolean debug;
	/**
	 * Holds option file names in the order they were seen, without duplicates.
	 */
	private static List <String> optfile = new ArrayList <String>();
	private static String outOptFile;
	private static String encryptionPassword;

	private static WSession session;
	private static WArchive archive;
	private static OutputStream outFile;
	private static boolean includeJars = true;
	private static boolean includeStatistics = false;

	/**
	 * Name of the option file being parsed, or null while the command line is parsed; used only to
	 * prefix error messages.
	 */
	private static String currentOptfile;

	public static void main(String[] args)
	{
		// The same install directory property is passed as both base and home directory.
		String dir = System.getProperty("apps.install.dir");
		startCommand(dir, dir, args);
	}

	/**
	 * Main entry point
	 * @param baseDir base directory
	 * @param homeDir home directory
	 * @param args command line arguments
	**/
	 public static void startCommand(String baseDir, String homeDir, String[] args)
    {
        boolean errorOnExit = false;

		try {
			// The command line is parsed first, so a value set in an option file replaces the same
			// option given on the command line.
			parseArgs(args) ;
			// For each option file argument parse it
			// optfile may grow while this loop runs if an optfile names another optfile, which the
			// loop then reads too.
			for (int i = 0; i < optfile.size(); i++) {
				currentOptfile = optfile.get(i);
				parseArgs(Cmd.readOptFile(currentOptfile));
			}

			// usage() exits the process, so nothing below runs without a server and a package
			// file.
			if (server == null || pkgfile == null)
				usage();

			// prompt for password if none supplied
			if (encryptionPassword == null) {
				char[] pd = Cmd.readPassword("Enter encryption password");
				if (pd == null) {
					System.out.println("Missing encryption password.\n");
					usage();
				}
				encryptionPassword = new String(pd);
				EncryptionBuffer.wipeArray(pd); 
			}
			
			if (debug)
				printState();

			// Only the original command-line args are passed here, not the contents of any option
			// files.
			if (!StringPrimitives.isNullOrEmpty(outOptFile))
				Cmd.generateOptFileWithCmdLineArgsAndExit(args, outOptFile);

			// The package file is created before login, so it already exists, possibly empty or
			// truncated, when login fails.
			openFile();
			if(sso){
				if(spn==null)
					usage();
				
				// A non-null result is an error text about the SPN; it is printed and the process
				// exits through usage().
				String message = Kerberos.validateSPNFormat(spn, sspi);
				if(message!=null){
					System.out.println(message);
					usage();
				}
				
				session = ArchiveUtil.connectToServerSSO(server, port, encrypt, domain, username, password, 
														  sspi, spn, krb5Conf, debug);
			}
			else{
		  		// A user name is required only on the password path; the SSO path may use the
		  		// ticket cache instead.
		  		if(username==null){
		  			usage();
		  		}
				
				// prompt for password if none supplied
				if (password == null) {
					char[] p = Cmd.readPassword("Enter password");
					if (p == null) {
						System.out.println("Missing required password.\n");
						usage();
					}
					password = new String(p);
					EncryptionBuffer.wipeArray(p);
				}
			
				session = ArchiveUtil.connectToServer(server, port, encrypt, domain, username, password);
			}
			// downloadArchive returns true when the server gave no archive, which becomes exit
			// status 1.
			errorOnExit = downloadArchive();
		} catch (Throwable ex) {
			ex.printStackTrace();
			// For a WebapiException only the first decoded message line is printed; any other
			// Throwable prints its own message.
			if (ex instanceof WebapiException) {
				WebapiException we = (WebapiException) ex;
				String[] st = we.decodeMessage();
				System.out.println(st[0]);
				errorOnExit = true;			
			} else {
				System.out.println(ex.getMessage());
				errorOnExit = true;
			}
		} finally {
			// Runs even when login never happened, which closeSession handles by ignoring a null
			// session.
			ArchiveUtil.closeSession(session);
		}
		
		// On success the method returns without calling System.exit.
		if(errorOnExit){
            //if error exit with 1
			System.exit(1);
		}
	}

    /**
     * Always ends the process with status 1, so every call site after a usage() call is
     * unreachable.
     */
    private static void usage() {
        System.out.println("Usage: backup_export -server <hostname> [ -port <port> ] [ -encrypt ] \n"+
                "                     -pkgfile <filename> \n" +
                "                     -encryptionPassword <encryptionPassword> \n" +
                "                     [ -user <username> ] [ -password <password> ] [ -domain <domain> ]\n" +
                "                     [ -sso ] [ -sspi ] [ -spn <spn> ] [ -krb5Conf <krb5Conf> ] \n" +
                "                     [ -pkgname <name> ] [ -description <text> ] \n"+
                "                     [ -optfile <filename>] ...\n" +
                "                     [ -excludejars ] \n" +
                "                     [ -includeStatistics]\n" +
                "                     [ -genopt <filename>]\n" +
                "                     [ -verbose ] \n");
        System.exit(1);

    }

	/************************************************************************/

	private static void parseArgs(String[] args)
	{
		// Options are matched case-insensitively, except the help check, which is case-sensitive
		// and matches any argument starting with "-h". Options that take a value advance i past
		// it.
		for (int i=0; i<args.length; i++) {
			if (args[i].startsWith("-h")) {
				usage();
			} else if (args[i].equalsIgnoreCase("-debug")) {
				debug = true;
			} else if (args[i].equalsIgnoreCase("-excludejars")) {
				includeJars = false;
			} else if (args[i].equalsIgnoreCase("-verbose")) {
				verbose = true;
			} else if (args[i].equalsIgnoreCase("-server")) {
				i++;
				// When the value is missing, i equals args.length and args[i-1] is the option
				// itself; for {"-server"} i becomes 1 and "-server" is reported.
				if (i == args.length) {
					missingArgumentError(args[i-1]);
					usage();
				}
				server = args[i];				
			} else if (args[i].equalsIgnoreCase("-port")) {
				i++;
				if (i == args.length) {
					missingArgumentError(args[i-1]);
					usage();
				}
				try {
					// A port that is not an integer calls usage() without any message naming the
					// bad value.
					port = Integer.parseInt(args[i]);
				} catch (Throwable e) {
					usage();
				}
			} else if (args[i].equalsIgnoreCase("-encrypt")) {
				encrypt = true;
			} else if (args[i].equalsIgnoreCase("-user")) {
				i++;
				if (i == args.length) {
					missingArgumentError(args[i-1]);
					usage();
				}
				username = args[i];				
			} else if (args[i].equalsIgnoreCase("-domain")) {
				i++;
				if (i == args.length) {
					missingArgumentError(args[i-1]);
					usage();
				}
				domain = args[i];				
			} else if (args[i].equalsIgnoreCase("-includeStatistics")) {
				includeStatistics = true;
			} else if (args[i].equalsIgnoreCase("-password")) {
				i++;
				if (i == args.length) {
					missingArgumentError(args[i-1]);
					usage();
				}
				password = Cmd.readObfuscatedPassword(args[i]);
			} else if (args[i].equalsIgnoreCase("-pkgfile")) {
				i++;
				if (i == args.length) {
					missingArgumentError(args[i-1]);
					usage();
				}
				pkgfile = args[i];
			} else if (args[i].equalsIgnoreCase("-pkgname")) {
				i++;
				if (i == args.length) {
					missingArgumentError(args[i-1]);
					usage();
				}
				pkgname = args[i];
			} else if (args[i].equalsIgnoreCase("-description")) {
				i++;
				if (i == args.length) {
					missingArgumentError(args[i-1]);
					usage();
				}
				description = args[i];
			} else if (args[i].equalsIgnoreCase("-encryptionPassword")) {
				i++;
				if (i == args.length) {
					missingArgumentError(args[i-1]);
					usage();
				}
				// A blank value leaves encryptionPassword null, so startCommand will prompt for it
				// later.
				encryptionPassword = StringPrimitives.trimAndNullify(args[i]) != null 
					? Cmd.readObfuscatedPassword(args[i]) : null;
					
			} else if (args[i].equalsIgnoreCase("-optfile")) {
				i++;
				if (i == args.length) {
					missingArgumentError(args[i-1]);
					usage();
				}
				// An option file already listed is not added again, so one that names itself is read once.
				if (!optfile.contains(args[i])) optfile.add(args[i]);
			// for SSO
			} else if (args[i].equalsIgnoreCase("-sso")) {
				sso = true;
			} else if (args[i].equalsIgnoreCase("-sspi")) {
				sspi = true;
			} else if (args[i].equalsIgnoreCase("-spn")) {
				i++;
				if (i == args.length) {
					missingArgumentError(args[i-1]);
					usage();
				}
				spn = args[i];
			} else if (args[i].equalsIgnoreCase("-krb5Conf")) {
				i++;
				if (i == args.length) {
					missingArgumentError(args[i-1]);
					usage();
				}
				krb5Conf = args[i];
			} else if (args[i].equalsIgnoreCase("-genopt")) {
				i++;
				if (i == args.length) {
					missingArgumentError(args[i-1]);
					usage();
				}
				outOptFile = args[i];
			} else if (!args[i].equals("")) {
			    //be tolerant of empty parameters
				unknownArgumentError(args[i]);
				usage();
			}
		}
	}

	private static void unknownArgumentError(String arg)
	{
		// Inside an option file the message names that file, since the offending argument is not
		// on the command line.
		String msg = currentOptfile == null ? "Unknown option: " + arg
		                                    : "Error in optfile: " + currentOptfile + ".  Unknown option: " + arg;
		System.out.println(msg);
	}

	private static void missingArgumentError(String arg)
	{
		String msg = currentOptfile == null ? "Missing argument to: " + arg
		                                    : "Error in optfile: " + currentOptfile + ".  Missing argument to: " + arg;
		System.out.println(msg);
	}

	// output state for debugging
	private static void printState()
	{
		System.out.println("Export Parameters:");
		System.out.println("  server   = " + server);
		System.out.println("  port     = " + port);
		System.out.println("  username = " + username);
		System.out.println("  domain   = " + domain);
		// Both passwords are shown only as masked text or null, never in clear.
		System.out.println("  password = " + (password == null ? null : "********"));
		System.out.println("  pkgfile  = " + pkgfile);
		System.out.println("  verbose  = " + verbose);
		System.out.println("  encryptionPassword  = " + (encryptionPassword == null ? null : "********"));

		Iterator <String> it = optfile.iterator();
		while (it.hasNext())
			System.out.println("  optfile  = " + it.next());
	}

	/************************************************************************/

	private static void openFile()
	    throws Exception
	{
		outFile = new BufferedOutputStream(new FileOutputStream(pkgfile));
	}

	/**
	 * Returns true when the server returns no archive and false after a full download; any
	 * exception propagates to startCommand after the finally block has closed the archive and the
	 * output file.
	 */
	private static boolean downloadArchive()
	    throws Exception
	{
		try {
			Map <String, Object> settings = new HashMap<String, Object>();
			// Everything except the package name, description, custom jars, statistics and
			// encryption password is requested unconditionally.
			settings.put("packageName", pkgname);
			settings.put("packageDescription", description);
            settings.put("includeSecurity", Boolean.TRUE);
			settings.put("noCaching", Boolean.TRUE);
			settings.put("includeCustomJars", new Boolean(includeJars));
			settings.put("includePhysicalSourceInfo", Boolean.TRUE);
			settings.put("includeUsers", Boolean.TRUE);
			settings.put("includeSettings", Boolean.TRUE);
			settings.put("wholeServer", Boolean.TRUE);
			settings.put("includeStatistics", includeStatistics);
			settings.put("includeResourceLocks", Boolean.TRUE);
			settings.put("encryptionPassword", encryptionPassword);

			WResourceEntry [] ents = new WResourceEntry[1];
			// A single entry for the root path "/" is requested, matching the wholeServer setting
			// above.
			ents[0] = new WResourceEntry(-1, "/", true);

			archive = session.createExportArchive(settings, ents);
			if (archive == null) {
				System.out.println("ERROR: Unable to create export session");
				return true;
			}
			archive.downloadStream(outFile);
		} finally {
			if (archive != null)
				archive.close();
			// Closing the buffered stream flushes the remaining bytes into the package file.
			outFile.close();
		}

		return false;
	}
}
