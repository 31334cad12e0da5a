/*
 * Runs a command-line import of a plan package to a deployment server. parseArgs fills the static
 * fields, and startCommand then reads them, so parsing must come first. Once the password and
 * package are known, key store passwords are loaded from the base directory, and a standalone
 * engine imports the package into a PhysicalSite built from the parsed host, port, user, domain
 * and encrypted password. A connection failure found in the cause chain prints a short message;
 * any other failure prints its stack trace. Elapsed time is printed in either case.
 */
package com.telrator.cmdline.serverutil;

import com.telrator.common.primitives.StringPrimitives;
import com.telrator.common.security.EncryptedString;
import com.telrator.common.security.KeyStorePasswordUtil;
import com.telrator.server.deployment.runtime.DeploymentEngine;
import com.telrator.server.deployment.runtime.PhysicalSite;

import java.net.ConnectException;

public class DeploymentUtilCommand {

    /**
     * Shared by parseArgs and startCommand. Flags that are not given keep their defaults (null, 0
     * or false), and those defaults go into the site unchanged.
     */
    private static String  server;
    private static int     port;
    private static String  username;
    private static String  domain;
    private static String  password;
    private static String  pkgfile;
    private static boolean verbose;
    private static String  encryptionPassword;

    public static void main(String[] args) {
        String dir = System.getProperty("apps.install.dir");
        startCommand(dir, dir, args);
    }

    public static void startCommand(String baseDir, String homeDir, String[] args) {
        long startTime = System.currentTimeMillis();
        try {
            parseArgs(args);
            // usage exits the JVM with status 1, so the engine is never reached without both
            // values.
            if (pkgfile == null || password == null) {
                usage();
            }

            // verify key store init script and load key store passwords
            KeyStorePasswordUtil.verifyKSInitScriptAndLoadPasswords(baseDir);

            DeploymentEngine engine = DeploymentEngine.createStandaloneDeploymentEngine(verbose);
            PhysicalSite site = new PhysicalSite();
            site.setHost(server);
            site.setPort(port);
            site.setUser(username);
            site.setDomain(domain);
            site.setPassword(EncryptedString.createFromClearText(password));

            engine.importPlanPackage(pkgfile, site, encryptionPassword);
        } catch (Exception e) {
            // The search starts at the cause, not at e. A ConnectException thrown directly is
            // therefore not found and gets a stack trace. The loop also stops on a
            // self-referencing cause. Example: an IOException wrapping a RuntimeException wrapping
            // a ConnectException ends with root set to the ConnectException.
            Throwable root = e.getCause();
            while (root != null && root != e && ! (root instanceof ConnectException)) {
                root = root.getCause();
            }

            if ((root == null) || ! (root instanceof ConnectException)) {
                e.printStackTrace();
            } else {
                System.out.println("Cannot connect to server, please check if it is running!");
            }
        }
        // Runs after failures too, because the catch swallows every Exception.
        long duration = System.currentTimeMillis() - startTime;
        System.out.println("Total Time: " + duration + "ms");
    }

    private static void usage() {
        System.out.println("Usage: dm_apply_plan -password <password> -package <plan package> " +
                               "[-server <hostname>] [-port <port>] [-user <username>] " +
                               "[-domain <domain>] [-encryptionPassword <encryptionPassword>] " +
                               "[-verbose]");
        System.exit(1);
    }

    private static void parseArgs(String[] args) {
        // Most flags match case-insensitively, but -package and -verbose must match exactly.
        // Anything starting with "-h", such as "-help", shows usage. Unknown arguments are skipped
        // silently.
        for (int i = 0; i < args.length; ++i) {
            if (args[i].startsWith("-h")) {
                usage();
            } else if (args[i].equalsIgnoreCase("-password")) {
                // A flag that takes a value consumes the next argument. When none is left, usage
                // exits before args[i] can go out of bounds.
                i++;
                if (i == args.length) {
                    System.out.println("Missing argument to: " + args[i - 1]);
                    usage();
                }
                password = args[i];
            } else if ("-package".equals(args[i])) {
                i++;
                if (i == args.length) {
                    missingArgumentError(args[i - 1]);
                    usage();
                }
                pkgfile = args[i];
            } else if (args[i].equals("-verbose")) {
                verbose = true;
            } else if (args[i].equalsIgnoreCase("-server")) {
                i++;
                if (i == args.length) {
                    missingArgumentError(args[i - 1]);
                    usage();
                }
                server = args[i];
            } else if (args[i].equalsIgnoreCase("-port")) {
                i++;
                if (i == args.length) {
                    missingArgumentError(args[i - 1]);
                    usage();
                }
                // A value that is not a number, such as "80a", exits through usage instead of
                // leaving port at 0.
                try {
                    port = Integer.parseInt(args[i]);
                } catch (Throwable e) {
                    usage();
                }
            } else if (args[i].equalsIgnoreCase("-user")) {
                i++;
                if (i == args.length) {
                    missingArgumentError(args[i - 1]);
                    usage();
                }
                username = args[i];
            } else if (args[i].equalsIgnoreCase("-domain")) {
                i++;
                if (i == args.length) {
                    missingArgumentError(args[i - 1]);
                    usage();
                }
                domain = args[i];
            } else if (args[i].equalsIgnoreCase("-encryptionPassword")) {
                i++;
                if (i == args.length) {
                    missingArgumentError(args[i - 1]);
                    usage();
                }
                // The value is kept untrimmed when trimAndNullify returns non-null. Otherwise
                // encryptionPassword is set to null.
                encryptionPassword = StringPrimitives.trimAndNullify(args[i]) != null ? args[i] : null;
            }
        }
    }

    /**
     * Only prints. Each caller follows it with usage, which does the exiting.
     */
    private static void missingArgumentError(final String arg) {
        String msg = ("Missing argument to: " + arg);
        System.out.println(msg);
    }
}
