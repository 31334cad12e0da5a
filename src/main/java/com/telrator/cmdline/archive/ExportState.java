/*
 * Collects and checks the options of a package export command, which runs in one of two modes:
 * writing a package file (-pkgfile) or a package directory (-pkgdir). The constructor first parses
 * the command-line arguments and then each option file named by -optfile, all into the same
 * fields. Later sources overwrite single values and add to list values. validateArgs then enforces
 * the required options and which options fit which mode, prompting on the console for missing
 * passwords, and updateDefaultValues fills in mode-dependent defaults. Every rejected input ends
 * in usage(), which prints the syntax and exits the process, so no check hands a failure back to
 * its caller.
 */
package com.telrator.cmdline.archive;

import com.telrator.common.config.Cmd;
import com.telrator.common.primitives.StringPrimitives;
import com.telrator.common.security.EncryptionBuffer;
import com.telrator.common.security.authentication.kerberos.Kerberos;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * DEFAULT_PORT, DEFAULT_DOMAIN, DEFAULT_FILE_ENCODING and ERROR_INVALID_ARGS_ON_CMD_LINE come from
 * PackageCommandConstants. The constructor does all parsing, validation and defaulting, so a built
 * instance already holds the final option values.
 */
public class ExportState implements PackageCommandConstants {
 
    /**
     * Set by -debug; after validation and defaults the constructor then prints the resolved
     * parameters through printState.
     */
    boolean debug = false;

    //LICENSE Arguments
    String license;
    /**
     * license and licenseVersion are filled by -licenseResources and -licenseResourcesVersion,
     * while licenseLock and licenseLockVersion are filled by -license and -licenseVersion. A
     * version given without its matching value is rejected at the end of each parseArgs call.
     */
    String licenseVersion;
    String licenseLock;
    String licenseLockVersion;
    //OTHER OPTIONS
    boolean time = false;

    // SERVER and DATASOURCE OPTIONS...
    String currentOptfile;  // For error message
    /**
     * Required in both modes; validateArgs exits when it is still null after all option files are
     * read.
     */
    String server;
    /**
     * Replaced only by a -port value that Integer.parseInt accepts; any parse failure exits
     * through usage, and no range check is made.
     */
    int port = DEFAULT_PORT;
    boolean encrypt = false;
    String username;
    /**
     * Null until -password is given or validateArgs prompts for it, which happens only when -sso
     * is not set.
     */
    String password;
    /**
     * printState writes -domain only while this is non-null, so the default line appears unless
     * something clears it.
     */
    String domain = DEFAULT_DOMAIN;
    /**
     * pkgname and description start as empty strings rather than null, so printState always writes
     * their line, even when neither option was given.
     */
    String pkgname = "";
    String description = "";

    /**
     * Option files in the order first named, with no repeats; the constructor walks this list by
     * index while it can still grow.
     */
    List<String> optfile = new ArrayList<String>();

    // OPTION VALUES...
    static String outOptFile;
    /**
     * The final value is decided in updateDefaultValues as the opposite of quiet, so -quiet wins
     * over -verbose.
     */
    boolean verbose = false;
    boolean quiet = false;

    // CALLER SUPPLIED ARGUMENTS...
    // positional arguments
    List<String> namespacePaths = new ArrayList<String>();

    // Supply sso indicator
    boolean sso = false;

    // Supply sspi indicator
    boolean sspi = false;

    // Alternate service principal name
    String spn;

    // Location of Kerberos configuration file on client
    String krb5Conf;

    // package options...
    String pkgfile;
    /**
     * Required; when still null after parsing, validateArgs prompts for it and exits if the prompt
     * yields nothing.
     */
    String encryptionPassword;

    // options...
    List<List> rebindables = new ArrayList<List>(); //List of "rebindable" args.  Each item is a List of path and description
    boolean includeaccess = false;
    boolean includecaching = false;
    boolean nosourceinfo = false;
    boolean includejars = false;
    boolean includeAllUsers = false;
    /**
     * Flat list that gets two entries per -includeUser, so its length is always even and
     * printState reads it two items at a time; includeGroup below follows the same layout.
     */
    List<String>  includeUser = new ArrayList<String>(); //List of userName, domainName
    List<String>  includeGroup = new ArrayList<String>(); //List of groupName, domainName
    /**
     * A set, so a domain named twice is stored once, and printState writes domains in the set's
     * iteration order rather than in command-line order.
     */
    Set<String> includeDomain = new HashSet<String>();
    boolean includeRequiredUsers = false;
    boolean includeDependencies = false;
    boolean includeStatistics = false;

    // export options...
    String pkgdir;
    /**
     * Accepted only with -pkgdir; updateDefaultValues also forces it on when -pkgdir is combined
     * with namespace paths.
     */
    boolean full = false;

    // INTERNAL OPTIONS
    boolean messagesOnly = false;
    /**
     * Must name a charset known to the running JVM; it stays null for -pkgfile and falls back to
     * DEFAULT_FILE_ENCODING for -pkgdir.
     */
    String fileEncoding;
    boolean listIgnored = false;




    File packageDirectory;
    File resourcesDirectory;
    File manifestFile;
    long manifestFileLastModifiedTime;
    List<String> commandReport = new ArrayList<String>();
    String errorMsgPrefix;

    /**
     * Only prints the message, naming the option file when one is being parsed. Every caller
     * follows it with usage(), which is what stops processing.
     */
    private void missingArgumentError(String arg) {
        String msg = currentOptfile == null
                ? "Missing argument to: " + arg
                : "Error in optfile: " + currentOptfile +
                ".  Missing argument to: " + arg;
        System.out.println(msg);
    }

    /**
     * Rebuilds the effective options as command-line text, one related group per line, with a
     * space only between items that are both present. For example, includeaccess true and
     * includecaching false gives "-includeaccess\n" with no trailing space.
     */
    private void printState() {
        StringBuilder sb = new StringBuilder();

        boolean isPkgFile = pkgfile != null;

        // The two modes exclude each other, so exactly one of them is written.
        sb.append(isPkgFile ? "-pkgfile " + pkgfile : "-pkgdir " + pkgdir);
        sb.append("\n");

        sb.append("-server \"" + this.server + "\" -port \"" + this.port + "\"");
        if (this.encrypt) { sb.append(" -encrypt"); }

        sb.append("\n");

        // the password itself is never printed
        sb.append("-user \"" +this.username + "\" -password \"" + (this.password == null ? null : "********") + "\"");
        if (this.domain != null) { sb.append(" -domain \"" + this.domain + "\""); }

        sb.append("\n");

        if (this.pkgname != null) {
            sb.append("-pkgname \"" + this.pkgname + "\"");
        }

        // The separating space is written only when both of the neighbouring items will be
        // written.
        if (this.pkgname != null && this.description != null) { sb.append(" "); }
        if (this.description != null) {
            sb.append("-description \"" + this.description + "\"");
        }

        if (this.pkgname != null || this.description != null) {
            sb.append("\n");
        }

        // Writes the space between entries and the newline after the last one, so an empty list
        // adds nothing, not even a blank line.
        for (Iterator it = this.optfile.iterator(); it.hasNext(); ) {
            sb.append("-optfile \"" + it.next() + "\"");
            if (it.hasNext()) {
                sb.append(" ");
            } else {
                sb.append("\n");
            }
        }

        // A null entry writes no text but still gets its separator, and each entry holds the path
        // at index 0 and the description at index 1, as parseArgs builds them.
        for (Iterator it = this.rebindables.iterator(); it.hasNext(); ) {
            List entry = (List) it.next();
            if (entry != null) {
                sb.append("-rebindable \"" + entry.get(0) + "\" (" + entry.get(1) + ")");
            }
            if (it.hasNext()) {
                sb.append(" ");
            } else {
                sb.append("\n");
            }
        }

        if (this.includeaccess) { sb.append("-includeaccess"); }
        if (this.includeaccess && this.includecaching) { sb.append(" "); }
        if (this.includecaching) {
            sb.append("-includecaching");
        }
        if (this.includeaccess || this.includecaching) {
            sb.append("\n");
        }
        if (this.nosourceinfo) {
            sb.append("-nosourceinfo");
        }
        if (this.nosourceinfo && this.includejars) { sb.append(" "); }
        if (this.includejars) {
            sb.append("-includejars");
        }
        if (this.nosourceinfo || this.includejars) {
            sb.append("\n");
        }
        if (this.includeAllUsers) {
            sb.append("-includeAllUsers");
        }
        if (this.includeAllUsers && !this.includeUser.isEmpty()) { sb.append(" "); }
        if (!this.includeUser.isEmpty()) {
            // Two next() calls per pass rely on the even length that parseArgs guarantees; the
            // first item is printed as the user name and the second as the domain.
            for (Iterator it = this.includeUser.iterator(); it.hasNext(); ) {
                String userName = (String) it.next();
                String domainName = (String) it.next();
                sb.append("-includeUser \"" + userName + "\" \"" +
                        domainName + "\"");
                if (it.hasNext()) {
                    sb.append(" ");
                }
            }
        }
        if (this.includeAllUsers || !this.includeUser.isEmpty()) {
            sb.append("\n");
        }
        if (!this.includeGroup.isEmpty()) {
            for (Iterator it = this.includeGroup.iterator(); it.hasNext(); ) {
                String groupName = (String) it.next();
                String domainName = (String) it.next();
                sb.append("-includeGroup \"" + groupName + "\" \"" + domainName + "\"");
                if (it.hasNext()) {
                    sb.append(" ");
                }
            }
        }
        // Groups and domains share one output line, so a space joins them only when both lists
        // have entries.
        if (!this.includeGroup.isEmpty() && !this.includeDomain.isEmpty()) { sb.append(" "); }
        if (!this.includeDomain.isEmpty()) {
            for (Iterator it = this.includeDomain.iterator(); it.hasNext(); ) {
                String domainName = (String) it.next();
                sb.append("-includeDomain \"" + domainName + "\"");
                if (it.hasNext()) {
                    sb.append(" ");
                }
            }
        }
        if (!this.includeGroup.isEmpty() || !this.includeDomain.isEmpty()) {
            sb.append("\n");
        }
        if (this.includeRequiredUsers) {
            sb.append("-includeRequiredUsers");
        }
        if (this.includeRequiredUsers && this.includeDependencies) { sb.append(" "); }
        if (this.includeDependencies) {
            sb.append("-includeDependencies");
        }
        if (this.includeRequiredUsers || this.includeDependencies) {
            sb.append("\n");
        }
        if (this.includeStatistics) {
            sb.append("-includeStatistics\n");
        }
        if (this.full) {
            sb.append("-full\n");
        }
        if (this.messagesOnly) {
            sb.append("-messagesOnly\n");
        }
        if (this.fileEncoding != null) {
            sb.append("-fileEncoding \"" + this.fileEncoding + "\"\n");
        }
        if (this.listIgnored) {
            sb.append("-listIgnored\n");
        }
        if (this.verbose) { sb.append("-verbose"); }
        if (this.verbose && this.quiet) { sb.append(" "); }
        if (this.quiet) {
            sb.append("-quiet");
        }
        if (this.verbose || this.quiet) {
            sb.append("\n");
        }
        // Positional namespace paths come last, each quoted, on a line of their own.
        for (Iterator it = this.namespacePaths.iterator(); it.hasNext(); ) {
            sb.append("\"" + it.next() + "\"");
            if (it.hasNext()) {
                sb.append(" ");
            } else {
                sb.append("\n");
            }
        }

        System.out.println("Export Parameters:\n" + sb.toString());
    }

    /**
     * Runs after the command line and all option files are parsed, so a value may come from any
     * source. Each failed check prints a reason where one exists and then calls usage, which exits
     * the process.
     */
    private void validateArgs() {
        if (this.pkgfile == null && this.pkgdir == null) {
            System.out.println("Command not specified.\n");
            usage();
        }

        // parseArgs already exits when the second mode flag arrives; this also covers a mode set
        // on the command line and the other one set in an option file parsed earlier.
        if (this.pkgfile != null && this.pkgdir != null) {
            System.out.println("Only one command can be specified.\n");
            usage();
        }

        // Prompting happens here, not during parsing, so an option file can still supply the
        // value. The char array is wiped once its contents have been copied into the String.
        if (this.encryptionPassword == null) {
            char[] pwd = Cmd.readPassword( "Enter encryption password");
            if (pwd != null) {
                encryptionPassword = new String(pwd);
                EncryptionBuffer.wipeArray(pwd);
            } else {
                System.out.println("Missing encryption password.\n");
                usage();
            }
        }
        if (this.server == null) {
            System.out.println("Missing required server.\n");
            usage();
        }

        // With -sso no user name or password is asked for; instead an spn is required, and
        // Kerberos.validateSPNFormat returns a non-null message when the spn is rejected.
        if (this.sso) {
            if (this.spn == null) {
                System.out.println("Missing required spn.\n");
                usage();
            } else {
                String message = Kerberos.validateSPNFormat(this.spn, this.sspi);
                if (message != null) {
                    System.out.println(message);
                    usage();
                }
            }
        } else {
            if (this.username == null) {
                System.out.println("Missing required username.\n");
                usage();
            }

            if (this.password == null) {
                char[] pwd = Cmd.readPassword("Enter password");
                if (pwd != null) {
                    this.password = new String(pwd);
                    EncryptionBuffer.wipeArray(pwd);
                } else {
                    System.out.println("Missing required password.\n");
                    usage();
                }
            }
        }

        // A package file needs something to export: at least one namespace path or one include
        // selection. Otherwise usage is shown without an extra message.
        if (this.pkgfile != null && this.namespacePaths.isEmpty()
                && this.includeDomain.isEmpty() && this.includeUser.isEmpty()
                && this.includeGroup.isEmpty() && !this.includeAllUsers) {
            usage();
        }

        // Directory-only options are rejected with a file target; the block below does the reverse
        // for options that apply only to a package file.
        if (this.pkgfile != null) {
            if (this.full) {
                System.out.println("-full is only valid with -pkgdir option.\n");
                usage();
            }
            if (this.messagesOnly) {
                System.out.println("-messagesOnly is only valid with -pkgdir option.\n");
                usage();
            }
            if (this.fileEncoding != null) {
                System.out.println("-fileEncoding is only valid with -pkgdir option.\n");
                usage();
            }
            if (this.listIgnored) {
                System.out.println("-listIgnored is only valid with -pkgdir option.\n");
                usage();
            }
        }

        if (this.pkgdir != null) {
            if (!this.rebindables.isEmpty()) {
                System.out.println("-rebindable is only valid with -pkgfile option.\n");
                usage();
            }
            if (this.includeaccess) {
                System.out.println("-includeaccess is only valid with -pkgfile option.\n");
                usage();
            }
            if (this.includecaching) {
                System.out.println("-includecaching is only valid with -pkgfile option.\n");
                usage();
            }
            if (this.nosourceinfo) {
                System.out.println("-nosourceinfo is only valid with -pkgfile option.\n");
                usage();
            }
            if (this.includejars) {
                System.out.println("-includejars is only valid with -pkgfile option.\n");
                usage();
            }
            if (this.includeAllUsers) {
                System.out.println("-includeAllUsers is only valid with -pkgfile option.\n");
                usage();
            }
            if (!this.includeUser.isEmpty()) {
                System.out.println("-includeUser is only valid with -pkgfile option.\n");
                usage();
            }
            if (!this.includeGroup.isEmpty()) {
                System.out.println("-includeGroup is only valid with -pkgfile option.\n");
                usage();
            }
            if (!this.includeDomain.isEmpty()) {
                System.out.println("-includeDomain is only valid with -pkgfile option.\n");
                usage();
            }
            if (this.includeRequiredUsers) {
                System.out.println("-includeRequiredUsers is only valid with -pkgfile option.\n");
                usage();
            }
            if (this.includeDependencies) {
                System.out.println("-includeDependencies is only valid with -pkgfile option.\n");
                usage();
            }
            if (this.includeStatistics) {
                System.out.println("-includeStatistics is only valid with -pkgfile option.\n");
                usage();
            }
            // Any of the four license values with -pkgdir ends in usage without a specific
            // message.
            if (this.license != null || this.licenseVersion != null || this.licenseLock != null
                            || this.licenseLockVersion != null) {
                usage();
            }
        }
    }

    /**
     * Like missingArgumentError, it only prints; the caller calls usage to exit.
     */
    private void unknownArgumentError(String arg) {
        String msg = currentOptfile == null
                ? "Unknown option: " + arg
                : "Error in optfile: " + currentOptfile +
                ".  Unknown option: " + arg;
        System.out.println(msg);
    }

    /**
     * Runs after validateArgs, so defaults added here never trip the mode checks, which see only
     * what the user supplied.
     */
    private void updateDefaultValues () {
        if (this.pkgdir != null) {
            this.verbose = true;
            if (this.fileEncoding == null) {
                this.fileEncoding = DEFAULT_FILE_ENCODING;
            }
            // For a directory export, naming any namespace path turns on full, whether or not
            // -full was given.
            if (!this.namespacePaths.isEmpty()) {
                this.full = true;
            }
        }
        // Applies in both modes and replaces whatever verbose held before, so the result depends
        // only on whether -quiet was given.
        this.verbose = !this.quiet;
    }

     /**
      * Order matters: the command line is parsed first, then each option file, then validation,
      * which may prompt, then defaults, then the debug dump, and only then option-file generation.
      */
     public ExportState(String[] args) throws Exception {
        parseArgs(args);
        // optfile can grow while this loop runs if an optfile itself lists -optfile; the loop then
        // reads that one too. Values parsed from an optfile overwrite earlier single-value options,
        // and list options add to what is already there.
        for (int i = 0; i < this.optfile.size(); i++) {
            // Set before parsing each file, so error messages from parseArgs name the file being
            // read; it remains set to the last file afterwards.
            this.currentOptfile = this.optfile.get(i);
            parseArgs(Cmd.readOptFile(this.currentOptfile));
        }
        // Validation waits until all sources are read, so a required value supplied only in an
        // option file is still found.
        validateArgs();
        updateDefaultValues();
        if (this.debug) {
            printState();
        }
        // outOptFile is static, so a -genopt from any parse, including one inside an option file,
        // triggers this. Only the original command-line args are passed to the generator, and the
        // process then exits.
        if (!StringPrimitives.isNullOrEmpty(outOptFile)) {
            Cmd.generateOptFileWithCmdLineArgsAndExit(args, outOptFile);
        }
    }

    /**
     *
     * @param args contains the arguments passed in from the command line.
     */
    public void parseArgs(String[] args) {
        // Options are matched case-insensitively, and an option that takes values advances i past
        // them, so values are never read as options.
        for (int i = 0; i < args.length; i++) {
            // Checked first and matched by prefix, so any argument starting with "-h" shows usage
            // and exits, even an unknown option like "-hostname".
            if (args[i].startsWith("-h")) {
                usage();
            } else if (args[i].equalsIgnoreCase("-debug")) {
                this.debug = true;
            } else if (args[i].equalsIgnoreCase("-license")) {
                // Pattern used by every one-value option: step to the value and, when the option
                // is last, print an error naming args[i - 1] (the option itself) and exit before
                // args[i] would go out of range.
                ++i;
                if (i == args.length) {
                    missingArgumentError(args[i - 1]);
                    usage();
                }
                this.licenseLock = args[i];
            } else if (args[i].equalsIgnoreCase("-licenseVersion")) {
                ++i;
                if (i == args.length) {
                    missingArgumentError(args[i - 1]);
                    usage();
                }
                this.licenseLockVersion = args[i];
            } else if (args[i].equalsIgnoreCase("-licenseResources")) {
                ++i;
                if (i == args.length) {
                    missingArgumentError(args[i - 1]);
                    usage();
                }
                this.license = args[i];
            } else if (args[i].equalsIgnoreCase("-licenseResourcesVersion")) {
                ++i;
                if (i == args.length) {
                    missingArgumentError(args[i - 1]);
                    usage();
                }
                this.licenseVersion = args[i];
            } else if (args[i].equalsIgnoreCase("-time")) {
                this.time = true;
            } else if (args[i].equalsIgnoreCase("-server")) {
                ++i;
                if (i == args.length) {
                    missingArgumentError(args[i - 1]);
                    usage();
                }
                this.server = args[i];
            } else if (args[i].equalsIgnoreCase("-port")) {
                ++i;
                if (i == args.length) {
                    missingArgumentError(args[i - 1]);
                    usage();
                }
                try {
                    this.port = Integer.parseInt(args[i]);
                } catch (Throwable e) {
                    usage();
                }
            } else if (args[i].equalsIgnoreCase("-encrypt")) {
                this.encrypt = true;
            } else if (args[i].equalsIgnoreCase("-user")) {
                ++i;
                if (i == args.length) {
                    missingArgumentError(args[i - 1]);
                    usage();
                }
                this.username = args[i];
            } else if (args[i].equalsIgnoreCase("-password")) {
                ++i;
                if (i == args.length) {
                    missingArgumentError(args[i - 1]);
                    usage();
                }
                this.password = Cmd.readObfuscatedPassword(args[i]);
            } else if (args[i].equalsIgnoreCase("-domain")) {
                ++i;
                if (i == args.length) {
                    missingArgumentError(args[i - 1]);
                    usage();
                }
                this.domain = args[i];
            } else if (args[i].equalsIgnoreCase("-pkgname")) {
                ++i;
                if (i == args.length) {
                    missingArgumentError(args[i - 1]);
                    usage();
                }
                this.pkgname = args[i];
            } else if (args[i].equalsIgnoreCase("-encryptionPassword")) {
                ++i;
                if (i == args.length) {
                    missingArgumentError(args[i - 1]);
                    usage();
                }
                // When StringPrimitives.trimAndNullify returns null for the value, the field is
                // set to null, which later makes validateArgs prompt for the password.
                this.encryptionPassword = StringPrimitives.trimAndNullify(args[i]) != null ?
                		Cmd.readObfuscatedPassword(args[i]) : null;
            } else if (args[i].equalsIgnoreCase("-description")) {
                ++i;
                if (i == args.length) {
                    missingArgumentError(args[i - 1]);
                    usage();
                }
                this.description = args[i];
            } else if (args[i].equalsIgnoreCase("-optfile")) {
                ++i;
                if (i == args.length) {
                    missingArgumentError(args[i - 1]);
                    usage();
                }
                // An option file already listed is not added again, so one that names itself is read once.
                if (!this.optfile.contains(args[i])) this.optfile.add(args[i]);
            } else if (args[i].equalsIgnoreCase("-verbose")) {
                this.verbose = true;
            } else if (args[i].equalsIgnoreCase("-quiet")) {
                this.quiet = true;
            } else if (args[i].equalsIgnoreCase("-pkgfile")) {
                ++i;
                if (i == args.length) {
                    missingArgumentError(args[i - 1]);
                    usage();
                }
                // The second of -pkgdir and -pkgfile seen in the same or an earlier parse exits at
                // once; -pkgdir checks the reverse below.
                if (this.pkgdir != null) {
                    usage();
                }
                this.pkgfile = args[i];
            } else if (args[i].equalsIgnoreCase("-rebindable")) {
                List<String> entry = new ArrayList<String>(2);
                // Takes two values at once. With the option at the last index L-1, i becomes L+1
                // and args[i - 2] is the option name; with one value present, i becomes L and
                // args[i - 2] is again the option, so the message always names -rebindable.
                i += 2;
                if (i >= args.length) {
                    missingArgumentError(args[i - 2]);
                    usage();
                }
                entry.add(args[i - 1]);
                entry.add(args[i]);
                this.rebindables.add(entry);
            } else if (args[i].equalsIgnoreCase("-includeaccess")) {
                this.includeaccess = true;
            } else if (args[i].equalsIgnoreCase("-includecaching")) {
                this.includecaching = true;
            } else if (args[i].equalsIgnoreCase("-nosourceinfo")) {
                this.nosourceinfo = true;
            } else if (args[i].equalsIgnoreCase("-includejars")) {
                this.includejars = true;
            } else if (args[i].equalsIgnoreCase("-includeAllUsers")) {
                this.includeAllUsers = true;
            } else if (args[i].equalsIgnoreCase("-includeUser")) {
                ++i;
                if (i == args.length) {
                    missingArgumentError(args[i - 1]);
                    usage();
                }
                this.includeUser.add(args[i]);
                ++i;
                if (i == args.length) {
                    // After the second step i is two past the option, so args[i - 2] names
                    // -includeUser in the message rather than its first value.
                    missingArgumentError(args[i - 2]);
                    usage();
                }
                this.includeUser.add(args[i]);
            } else if (args[i].equalsIgnoreCase("-includeGroup")) {
                ++i;
                if (i == args.length) {
                    missingArgumentError(args[i - 1]);
                    usage();
                }
                this.includeGroup.add(args[i]);
                ++i;
                if (i == args.length) {
                    missingArgumentError(args[i - 2]);
                    usage();
                }
                this.includeGroup.add(args[i]);
            } else if (args[i].equalsIgnoreCase("-includeDomain")) {
                ++i;
                if (i == args.length) {
                    missingArgumentError(args[i - 1]);
                    usage();
                }
                this.includeDomain.add(args[i]);
            } else if (args[i].equalsIgnoreCase("-includeRequiredUsers")) {
                this.includeRequiredUsers = true;
            } else if (args[i].equalsIgnoreCase("-includeDependencies")) {
                this.includeDependencies = true;
            } else if (args[i].equalsIgnoreCase("-includeStatistics")) {
                this.includeStatistics = true;
            } else if (args[i].equalsIgnoreCase("-pkgdir")) {
                ++i;
                if (i == args.length) {
                    missingArgumentError(args[i - 1]);
                    usage();
                }
                if (this.pkgfile != null) {
                    usage();
                }
                this.pkgdir = args[i];
            } else if (args[i].equalsIgnoreCase("-full")) {
                this.full = true;
            } else if (args[i].equalsIgnoreCase("-messagesOnly")) {
                this.messagesOnly = true;
            } else if (args[i].equalsIgnoreCase("-fileEncoding")) {
                ++i;
                if (i == args.length) {
                    missingArgumentError(args[i - 1]);
                    usage();
                }
                // The value is accepted only when it matches, ignoring case, a key of
                // Charset.availableCharsets(), whose keys are canonical charset names, so an alias
                // that is not also a canonical name is rejected.
                boolean found = false;
                Map map = Charset.availableCharsets();
                for (Iterator it = map.keySet().iterator(); it.hasNext(); ) {
                    String charsetName = (String) it.next();
                    if (charsetName != null) {
                        if (charsetName.equalsIgnoreCase(args[i])) {
                            found = true;
                            break;
                        }
                    }
                }
                if (!found) {
                    String defaultSystemEncoding = System.getProperty("file.encoding");
                    System.out.println("Invalid file encoding value \"" + args[i] + "\" specified.\n");
                    System.out.println("Default system file encoding is " + defaultSystemEncoding);
                    System.out.println("Default file encoding for this command is " + this.fileEncoding);
                    System.out.println("Valid file encodings are " + map.keySet());
                    System.out.println("\n");
                    // Exits directly with the same code usage uses, after listing the valid names,
                    // instead of printing the general usage text.
                    System.exit(ERROR_INVALID_ARGS_ON_CMD_LINE);
                }
                this.fileEncoding = args[i];
            } else if (args[i].equalsIgnoreCase("-listIgnored")) {
                this.listIgnored = true;
            } else if (args[i].equalsIgnoreCase("-sso")) {
                this.sso = true;
            } else if (args[i].equalsIgnoreCase("-sspi")) {
                this.sspi = true;
            } else if (args[i].equalsIgnoreCase("-spn")) {
                ++i;
                if (i == args.length) {
                    missingArgumentError(args[i - 1]);
                    usage();
                }
                this.spn = args[i];
            } else if (args[i].equalsIgnoreCase("-krb5Conf")) {
                ++i;
                if (i == args.length) {
                    missingArgumentError(args[i - 1]);
                    usage();
                }
                this.krb5Conf = args[i];
            } else if (args[i].equalsIgnoreCase("-genopt")) {
                ++i;
                if (i == args.length) {
                    missingArgumentError(args[i - 1]);
                    usage();
                }
                ExportState.outOptFile = args[i];
            } else if (args[i].equals("")) {
                // ignore empty arguments
            } else if (args[i].startsWith("-")) {
                // Only arguments starting with "-" that match no known option end here; empty
                // strings were skipped just above.
                unknownArgumentError(args[i]);
                usage();
            } else {
                // Anything else is positional and kept in order as a namespace path; these decide
                // whether a package file has content to export.
                this.namespacePaths.add(args[i]);
            }
        }
        // Runs at the end of every parseArgs call, the command line included, so a version given
        // on the command line with its matching value only in an option file still fails here.
        if (this.licenseVersion != null && this.license == null) {
            String msg = currentOptfile == null
                         ? "Missing argument to: licenseResources"
                         : "Error in optfile: " + currentOptfile +
                           ".  Missing argument to: licenseResources";
            System.out.println(msg);
             usage();
            }
            if (this.licenseLockVersion != null && this.licenseLock == null) {
                String msg = currentOptfile == null
                             ? "Missing argument to: license"
                             : "Error in optfile: " + currentOptfile +
                                 ".  Missing argument to: license";
                System.out.println(msg);
                   usage();
            }

    }

    /**
     * Every error path depends on this never returning: it prints the syntax and then ends the
     * process.
     */
    public void usage() {
        System.out.println("Usage: pkg_export -pkgfile <filename>\n" +
                           "                  -encryptionPassword <encryptionPassword>\n" +
                           "                  -server <hostname> [ -port <port> ] [ -encrypt ]\n" +
                           "                  [ -user <username> ] [ -password <password> ] [ -domain <domain> ]\n" +
                           "                     [ -sso ] [ -sspi ] [ -spn <spn> ] [ -krb5Conf <krb5Conf> ] \n" +
                           "                     [ -pkgname <name> ] [ -description <text> ]\n" +
                           "                  [ -optfile <filename> ] ...\n" +
                           "                  [ -rebindable <path> <description> ] ...\n" +
                           "                  [ -includeaccess ] [ -includecaching ]\n" +
                           "                  [ -nosourceinfo ] [ -includejars ]\n" +
                           "                  [ -includeAllUsers] [ -includeUser <domain> <user> ] ...\n" +
                           "                  [ -includeGroup <domain> <group>] ... [ -includeDomain <domain> ] ...\n" +
                           "                  [ -includeRequiredUsers ] [ -includeDependencies ]\n" +
                           "                  [ -includeStatistics ]\n" +
                           "                  [ -genopt <filename> ]\n" +
                           "                  [ -verbose ] [ -quiet ]\n" +
                           "                  <namespacePath> ...");

        // Ends the whole JVM with the invalid-arguments code, so callers after a failed check
        // never run.
        System.exit(ERROR_INVALID_ARGS_ON_CMD_LINE);
    }
}
