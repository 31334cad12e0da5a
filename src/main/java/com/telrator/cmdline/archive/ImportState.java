/*
 * Parses and checks the command-line options of the package import tool into package-visible
 * fields that later steps read. The constructor parses the given arguments, then each listed
 * option file in turn, validates the combination, applies defaults, optionally prints the settings
 * and may write an option file. Every error path prints a message and goes through usage, which
 * ends the process with ERROR_INVALID_ARGS_ON_CMD_LINE, so a constructed object has passed
 * validation. Options may repeat: later scalar values replace earlier ones, while list options
 * accumulate in the order given.
 */
package com.telrator.cmdline.archive;

import com.telrator.common.config.Cmd;
import com.telrator.common.primitives.StringPrimitives;
import com.telrator.common.security.EncryptionBuffer;
import com.telrator.common.security.authentication.kerberos.Kerberos;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Implements PackageCommandConstants so DEFAULT_PORT, DEFAULT_DOMAIN, DEFAULT_FILE_ENCODING and
 * the exit codes can be used unqualified.
 */
public class ImportState implements PackageCommandConstants
{
  /**
   * Set by -debug; makes the constructor print the parsed settings after validation.
   */
  boolean debug = false;
  boolean reintrospectAll = false;
  boolean reintrospectNone = false;
  boolean time = false;

  /**
   * Name of the option file being parsed, or null while parsing the real command line; the error
   * printers use it to say where a bad option came from.
   */
  String currentOptfile;

  String server;
  int port = DEFAULT_PORT;
  boolean encrypt = false;
  String username;
  String password;
  /**
   * Starts as DEFAULT_DOMAIN and only -domain changes it, so printState skips the domain only if
   * -domain was given a null value.
   */
  String domain = DEFAULT_DOMAIN;

  String pkgname = "";
  String description = "";

  List<String> optfile = new ArrayList<>();
  /**
   * Static, so a -genopt target set through any instance is shared by every ImportState in the
   * process.
   */
  static String outOptFile;

  boolean sso = false;
  boolean sspi = false;
  String spn;
  String krb5Conf;

  boolean verbose = false;
  boolean quiet = false;
  boolean overrideLocks = false;
  boolean messagesOnly = false;

  List<String> pkgfiles = new ArrayList<>();

  /**
   * One entry per -encryptionPassword in the order given; a blank value is stored as null, so the
   * count still matches the number of options.
   */
  List<String> encryptionPasswords = new ArrayList<>();
  
  /**
   * Each entry is {oldPath, newPath} taken from one -relocate.
   */
  List<String[]> relocates = new ArrayList<>();
  /**
   * Each entry is {oldPath, newPath} taken from one -rebind.
   */
  List<String[]> rebinds = new ArrayList<>();
  /**
   * Each entry is {path, type, attribute, value} taken from one -set.
   */
  List<String[]> changes = new ArrayList<>();
  
  boolean printInfo = false;
  boolean printRoots = false;
  boolean printContents = false;
  boolean printReferences = false;
  boolean printUsers = false;
  boolean includeUsers = false;
  boolean mergeUsers = false;
  /**
   * Set by each of the five -print options; -debug turns print flags on without setting it.
   */
  boolean noImport = false;
  boolean includeAccess = false;
  /**
   * This and includePolicy start true, and only -nocaching and -nopolicy clear them.
   */
  boolean includeCaching = true;
  boolean includePolicy = true;
  boolean createCacheTables = false;
  boolean updateCacheTables = false;
  boolean excludeJars = false;
  boolean noSourceInfo = false;
  
  boolean overwrite = false;

  String pkgdir;
  boolean full = true;
  String fileEncoding;
  boolean listIgnored = false;
  boolean includeOwnership = false;

  File packageDirectory;
  File resourcesDirectory;

  File manifestFile;
  long manifestFileLastModifiedTime;

  List<String> commandServerReport = new ArrayList<>();
  List<String> commandReport = new ArrayList<>();

  String errorMsgPrefix;

  /**
   * Prints an missing argument error message.
   *
   * @param  arg  argument name
   */
  private void missingArgumentError(String arg)
  {
    // The prefix is added only while an option file is being parsed, since currentOptfile is null
    // before that.
    String msg = currentOptfile == null
       ? "Missing argument to: " + arg
       : "Error in optfile: " + currentOptfile + ".  Missing argument to: " + arg;
    System.out.println(msg);
  }

  /**
   * Prints the command parameters.
   */
  private void printState()
  {
    StringBuilder sb = new StringBuilder();

    // Shows either the -pkgfile list or the -pkgdir value; a null entry in the list is skipped.
    boolean isPkgFile = ! pkgfiles.isEmpty();

    if (isPkgFile) {
      for (Iterator it=pkgfiles.iterator(); it.hasNext();) {
        String pkgFile = (String) it.next();
        if (pkgFile != null) {
          sb.append( "-pkgfile " ).append( pkgFile );
          if (it.hasNext()) // separate with a space IF there is something after me
            sb.append( " " );
        }
      }
    }
    else {
      sb.append( "-pkgdir " ).append( pkgdir );
    }
    sb.append( "\n" );
    
    sb.append( "-server \""+server+"\" -port \""+port+"\"" );
    if (encrypt) sb.append( " -encrypt" );
    sb.append( "\n" );

    // The password is never printed; a fixed mask stands in its place.
    sb.append( "-user \""+username+"\" -password \"********\"" );
    if (domain != null) sb.append( " -domain \""+domain+"\"" );
    sb.append( "\n" );

    for (Iterator it=optfile.iterator(); it.hasNext();) {
      sb.append( "-optfile \""+it.next()+"\"" );
      if (it.hasNext())
        sb.append( " " );
      else
        sb.append( "\n" );
    }

    if (overrideLocks) {
      sb.append( "-overrideLocks" );  
    }
    // Each flag pair follows one pattern: a space only when both are set and a newline when either
    // is set; for example overrideLocks alone gives "-overrideLocks\n".
    if (overrideLocks && messagesOnly) {
      sb.append( " " );
    }
    if (messagesOnly) {
      sb.append( "-messagesOnly" );
    }
    if (overrideLocks || messagesOnly)
      sb.append( "\n" );

    // All -relocate entries share one line, separated by spaces with a newline after the last; an
    // empty list adds nothing, and the -rebind and -set loops below work the same way.
    for (Iterator it1=relocates.iterator(); it1.hasNext();) {
      String[] strArray = (String[]) it1.next();
      if (strArray != null) {
        sb.append( "-relocate \""+strArray[0]+"\" \""+strArray[1]+"\"" );
      }
      if (it1.hasNext())
        sb.append( " " );
      else
        sb.append( "\n" );
    }
    for (Iterator it2=rebinds.iterator(); it2.hasNext();) {
      String[] strArray = (String[]) it2.next();
      if (strArray != null) {
        sb.append( "-rebind \""+strArray[0]+"\" \""+strArray[1]+"\"" );
      }
      if (it2.hasNext())
        sb.append( " " );
      else
        sb.append( "\n" );
    }
    for (Iterator it3=changes.iterator(); it3.hasNext();) {
      String[] strArray = (String[]) it3.next();
      if (strArray != null) {
        sb.append( "-set \""+strArray[0]+"\" \""+strArray[1]+"\" \""+strArray[2]+"\" \""+strArray[3]+"\"" );
      }
      if (it3.hasNext())
        sb.append( " " );
      else
        sb.append( "\n" );
    }

    if (printInfo) {
      sb.append( "-printinfo" );
    }
    if (printInfo && printRoots) {
      sb.append( " " );
    }
    if (printRoots) {
      sb.append( "-printroots" );
    }
    if (printInfo || printRoots)
      sb.append( "\n" );

    if (printContents) {
      sb.append( "-printcontents" );
    }
    if (printContents && printReferences) {
      sb.append( " " );
    }
    if (printReferences) {
      sb.append( "-printreferences" );
    }
    if (printContents || printReferences)
      sb.append( "\n" );

    if (printUsers) {
      sb.append( "-printusers" );
    }
    if (printUsers && includeUsers) {
      sb.append( " " );
    }
    if (includeUsers) {
      sb.append( "-includeUsers" );
    }
    if (printUsers || includeUsers)
      sb.append( "\n" );
    if (printUsers) {
      sb.append( "-printusers" );
    }
    if (printUsers && mergeUsers) {
      sb.append( " " );
    }
    if (mergeUsers) {
      sb.append("-mergeUsers");
    }
    if (printUsers || mergeUsers)
      sb.append( "\n" );

    if (includeAccess) {
      sb.append( "-includeaccess" );
    }
    if (includeAccess && !includeCaching) {
      sb.append( " " );
    }
    if (!includeCaching) {
      sb.append( "-nocaching" );
    }
    // Separators in this line depend on which earlier options already printed, so that, for
    // example, -nocaching with -nopolicy gives "-nocaching -nopolicy".
    if ((includeAccess || !includeCaching) && !includePolicy) {
      sb.append( " " );
    }
    if (!includePolicy) {
      sb.append( "-nopolicy" );
    }
    if ((includeAccess || !includeCaching || !includePolicy) && createCacheTables) {
      sb.append( " " );
    }
    if (includeCaching && createCacheTables) {
      sb.append( "-createcachetables" );
    }
    if (includeCaching && updateCacheTables) {
      sb.append( " -updatecachetables" );
    }
    // This newline closes the access and caching line whenever that line printed anything.
    if (includeAccess || !includeCaching || !includePolicy || createCacheTables || updateCacheTables)
      sb.append( "\n" );

    if (excludeJars) {
      sb.append( "-excludejars" );
    }
    if (excludeJars && noSourceInfo) {
      sb.append( " " );
    }
    if (noSourceInfo) {
      sb.append( "-nosourceinfo" );
    }
    if (excludeJars || noSourceInfo)
      sb.append( "\n" );

    if (fileEncoding != null) {
      sb.append( "-fileEncoding \""+fileEncoding+"\"\n" );
    }
    if (listIgnored) {
      sb.append( "-listIgnored\n" );
    }
    if (includeOwnership) {
      sb.append( "-includeOwnership\n" );
    }

    if (reintrospectAll) {
      sb.append( "-reintrospectAll" );
    }
    if (reintrospectAll && reintrospectNone) {
      sb.append( " " );
    }
    if (reintrospectNone) {
      sb.append( "-reintrospectNone" );
    }
    if (reintrospectAll || reintrospectNone)
      sb.append( "\n" );
    
    if (verbose) {
      sb.append( "-verbose" );
    }
    if (verbose && quiet) {
      sb.append( " " );
    }
    if (quiet) {
      sb.append( "-quiet" );
    }
    if (verbose || quiet)
      sb.append( "\n" );

    System.out.println( "Import Parameters:\n" + sb.toString() );
  }

  /**
   * Validates command line arguments.
   */
  private void validateArgs()
  {
    // Checks run in this order and usage exits on the first failure, so a run reports only one
    // problem.
    if (pkgfiles.isEmpty() && pkgdir == null){
      System.out.println( "Command not specified.\n" );
      usage();
    }
    if (! pkgfiles.isEmpty() && pkgdir != null){
      System.out.println( "Only one command can be specified.\n" );
      usage();
    }
    if (server == null) {
      System.out.println( "Missing required server.\n" );
      usage();
    }
    // With -sso no username or password is needed; the SPN must be present and
    // Kerberos.validateSPNFormat must return null, any other return being the error text.
    if (sso) {
      if (spn == null) {
        System.out.println( "Missing required spn.\n" );
        usage();
      }
      
      String message = Kerberos.validateSPNFormat(spn, sspi);
      if (message != null) {
        System.out.println( message );
        usage();
      }
    }
    else if (username == null) {
      System.out.println( "Missing required username.\n" );
      usage();
    }
    else if (password == null) {
      // Without -password the user is prompted; a null result ends the run through usage, so the
      // conversion below never sees null.
      char[] pwd = Cmd.readPassword("Enter password");
      if (pwd == null) {
        System.out.println( "Missing required password.\n" );          
        usage();          
      }
      password = new String(pwd);
      // The char array is wiped as soon as its contents are copied into the String.
      EncryptionBuffer.wipeArray(pwd);
    }

    // Importing from package files rejects the options that need -pkgdir, and rejects cache-table
    // options combined with -nocaching.
    if (pkgdir == null) {
      if (fileEncoding != null) {
        System.out.println( "-fileEencoding is only valid with -pkgdir option.\n" );
        usage();
      }
      if (listIgnored) {
        System.out.println( "-listIgnored is only valid with -pkgdir option.\n" );
        usage();
      }
      if (includeOwnership) {
        System.out.println( "-includeOwnership is only valid with -pkgdir option.\n" );
        usage();
      }

      if (!includeCaching && createCacheTables) {
        System.out.println( "-createcachetables is not valid with -nocaching option.\n" );
        usage();
      }
      if (!includeCaching && updateCacheTables) {
        System.out.println( "-updatecachetables is not valid with -nocaching option.\n" );
        usage();
      }
    }
    // Directory mode rejects each option that applies only to package files, including a
    // -nocaching or -nopolicy that cleared the default flags.
    if (pkgdir != null) {
      if (! relocates.isEmpty()) {
        System.out.println( "-relocate is only valid with -pkgfile option.\n" );
        usage();
      }
      if (! rebinds.isEmpty()) {
        System.out.println( "-rebind is only valid with -pkgfile option.\n" );
        usage();
      }
      if (! changes.isEmpty()) {
        System.out.println( "-set is only valid with -pkgfile option.\n" );
        usage();
      }
      if (printInfo) {
        System.out.println( "-printinfo is only valid with -pkgfile option.\n" );
        usage();
      }
      if (printRoots) {
        System.out.println( "-printroots is only valid with -pkgfile option.\n" );
        usage();
      }
      if (printContents) {
        System.out.println( "-printcontents is only valid with -pkgfile option.\n" );
        usage();
      }
      if (printReferences) {
        System.out.println( "-printreferences is only valid with -pkgfile option.\n" );
        usage();
      }
      if (printUsers) {
        System.out.println( "-printusers is only valid with -pkgfile option.\n" );
        usage();
      }
      if (includeUsers) {
        System.out.println( "-includeusers is only valid with -pkgfile option.\n" );
        usage();
      }
      if (mergeUsers) {
        System.out.println( "-mergeusers is only valid with -pkgfile option.\n" );
        usage();
      }
      if (includeAccess) {
        System.out.println( "-includeaccess is only valid with -pkgfile option.\n" );
        usage();
      }
      if (! includeCaching) {
        System.out.println( "-nocaching is only valid with -pkgfile option.\n" );
        usage();
      }
      if (! includePolicy) {
        System.out.println( "-nopolicy is only valid with -pkgfile option.\n" );
        usage();
      }
      if (excludeJars) {
        System.out.println( "-excludejars is only valid with -pkgfile option.\n" );
        usage();
      }
      if (noSourceInfo) {
        System.out.println( "-nosourceinfo is only valid with -pkgfile option.\n" );
        usage();
      }
      if (overwrite) {
        System.out.println( "-overwrite is only valid with -pkgfile option.\n" );
        usage();
      }
      if (overrideLocks) {
        System.out.println( "-overridelocks is only valid with -pkgfile option.\n" );
        usage();
      }
    }
  }

  /**
   * Prints an unknow argument error message.
   *
   * @param  arg  unknown argument
   */
  private void unknownArgumentError(String arg)
  {
    String msg = currentOptfile == null
       ? "Unknown option: " + arg
       : "Error in optfile: " + currentOptfile + ".  Unknown option: " + arg;
    System.out.println(msg);
  }

  /**
   * Processes default parameters values.
   */
  private void updateDefaultValues()
  {
    // With -pkgdir, a missing -fileEncoding falls back to DEFAULT_FILE_ENCODING.
    if (pkgdir != null) {
      verbose = true;
      if (fileEncoding == null) {
        fileEncoding = DEFAULT_FILE_ENCODING;
      }
    }
    // Whatever was set before, verbose ends as the negation of quiet.
    verbose = !quiet;
  }

  /**
   * Constructor to process command line arguments.
   *
   * @param  args  command line arguments
   */
  public
  ImportState(String[] args) throws Exception
  {
    // parse command line
    parseArgs(args);

    // parse optfile
    for (int i = 0; i < optfile.size(); i++) {
      // Set before parsing so that any error message names the option file being read.
      currentOptfile = optfile.get(i);
      // Optfile parsing can add more -optfile entries to the list, which this loop then reads too.
      parseArgs(Cmd.readOptFile(currentOptfile));
    }

    // validate parameter
    validateArgs();

    // update default values
    updateDefaultValues();

    // print parameters
    if (debug)
      printState();
    
    // A non-empty -genopt target passes the original command-line arguments, not option-file
    // contents, to Cmd.
    if (! StringPrimitives.isNullOrEmpty(outOptFile)) {
      Cmd.generateOptFileWithCmdLineArgsAndExit(args, outOptFile);
    }
  }

  /**
   * Parse command line arguments.
   *
   * @param  args  command line arguments
   */
  public void
  parseArgs(String[] args)
  {
    // Options match case-insensitively, except that any argument starting with "-h" shows usage.
    for (int i=0; i<args.length; i++) {
      if (args[i].startsWith("-h")) {
        usage();
      }
      else if (args[i].equalsIgnoreCase("-debug")) {
        // Only -pkgfile options parsed before -debug turn on these print flags, so their order
        // matters.
        debug = true;
        if (! pkgfiles.isEmpty()) {
          printInfo = true;
          printRoots = true;
          printUsers = true;
          printReferences = true;
        }
      }
      else if (args[i].equalsIgnoreCase("-reintrospect")) {
        // -reintrospect and -reintrospectnone cancel each other, so the last one given wins.
        reintrospectAll = true;
        reintrospectNone = false;
      }
      else if (args[i].equalsIgnoreCase("-reintrospectnone")) {
        reintrospectNone = true;
        reintrospectAll = false;
      }
      else if (args[i].equalsIgnoreCase("-time")) {
        time = true;
      }
      else if (args[i].equalsIgnoreCase("-server")) {
        // usage exits the process, so args[i] is never read past the end when the value is
        // missing; the error names the option at args[i-1].
        i++; if (i == args.length) { missingArgumentError(args[i-1]); usage(); }
        server = args[i];
      }
      else if (args[i].equalsIgnoreCase("-port")) {
        i++; if (i == args.length) { missingArgumentError(args[i-1]); usage(); }
        // A non-numeric port goes straight to usage without a message of its own.
        try {port = Integer.parseInt(args[i]);} catch (Throwable e) {usage();}
      }
      else if (args[i].equalsIgnoreCase("-encrypt")) {
        encrypt = true;
      }
      else if (args[i].equalsIgnoreCase("-user")) {
        i++; if (i == args.length) { missingArgumentError(args[i-1]); usage(); }
        username = args[i];
      }
      else if (args[i].equalsIgnoreCase("-password")) {
        i++; if (i == args.length) { missingArgumentError(args[i-1]); usage(); }
        password = Cmd.readObfuscatedPassword( args[i] );
      }
      else if (args[i].equalsIgnoreCase("-domain")) {
        i++; if (i == args.length) { missingArgumentError(args[i-1]); usage(); }
        domain = args[i];
      }
      else if (args[i].equalsIgnoreCase("-optfile")) {
        i++; if (i == args.length) { missingArgumentError(args[i-1]); usage(); }
        // An option file already listed is not added again, so one that names itself is read once.
        if (!optfile.contains(args[i])) optfile.add(args[i]);
      }
      else if (args[i].equalsIgnoreCase("-printinfo")) {
        printInfo = true;
        noImport = true;
      }
      else if (args[i].equalsIgnoreCase("-printroots")) {
        printRoots = true;
        noImport = true;
      }
      else if (args[i].equalsIgnoreCase("-printcontents")) {
        printContents = true;
        noImport = true;
      }
      else if (args[i].equalsIgnoreCase("-printreferences")) {
        printReferences = true;
        noImport = true;
      }
      else if (args[i].equalsIgnoreCase("-overrideLocks")) {
        overrideLocks = true;
      }
      else if (args[i].equalsIgnoreCase("-messagesonly")) {
        messagesOnly = true;
      }
      else if (args[i].equalsIgnoreCase("-verbose")) {
        verbose = true;
      }
      else if (args[i].equalsIgnoreCase("-quiet")) {
        quiet = true;
      }
      else if (args[i].equalsIgnoreCase("-pkgfile")) {
        i++; if (i == args.length) { missingArgumentError(args[i-1]); usage(); }
        pkgfiles.add( args[i] );
      }
      else if (args[i].equalsIgnoreCase("-encryptionPassword")) {
        i++; if (i == args.length) { missingArgumentError(args[i-1]); usage(); }
        // When StringPrimitives.trimAndNullify gives null, the entry is null and the reader is not
        // called.
        encryptionPasswords.add( (StringPrimitives.trimAndNullify(args[i]) != null)? Cmd.readObfuscatedPassword(args[i]) : null );
      }
      else if (args[i].equalsIgnoreCase("-relocate")) {
        // Two values are consumed by advancing i twice; for args {"-relocate","a"}, i goes from 0
        // to 2, 2 >= 2, so args[0] "-relocate" is named as missing its argument.
        i++; i++; if (i >= args.length) { missingArgumentError(args[i-2]); usage(); }
        relocates.add(new String[]{args[i-1],args[i]});
      }
      else if (args[i].equalsIgnoreCase("-rebind")) {
        i++; i++; if (i >= args.length) { missingArgumentError(args[i-2]); usage(); }
        rebinds.add(new String[]{args[i-1],args[i]});
      }
      else if (args[i].equalsIgnoreCase("-set")) {
        // -set consumes four values; args[i-4] is the -set token itself and the stored entry is
        // the four tokens after it.
        i++; i++; i++; i++; if (i >= args.length) { missingArgumentError(args[i-4]); usage(); }
        changes.add(new String[]{args[i-3],args[i-2],args[i-1],args[i]});
      }
      else if (args[i].equalsIgnoreCase("-printusers")) {
        printUsers = true;
        noImport = true;
      }
      else if (args[i].equalsIgnoreCase("-includeusers")) {
        includeUsers = true;
      }
      else if (args[i].equalsIgnoreCase("-mergeusers")) {
        mergeUsers = true;
      }
      else if (args[i].equalsIgnoreCase("-includeaccess")) {
        includeAccess = true;
      }
      else if (args[i].equalsIgnoreCase("-nocaching")) {
        includeCaching = false;
      }
      else if (args[i].equalsIgnoreCase("-nopolicy")) {
        includePolicy = false;
      }
      else if (args[i].equalsIgnoreCase("-createcachetables")) {
        createCacheTables = true;
      }
      else if (args[i].equalsIgnoreCase("-updatecachetables")) {
        updateCacheTables = true;
      }
      else if (args[i].equalsIgnoreCase("-excludejars")) {
        excludeJars = true;
      }
      else if (args[i].equalsIgnoreCase("-nosourceinfo")) {
        noSourceInfo = true;
      }
      else if (args[i].equalsIgnoreCase("-overwrite")) {
        overwrite = true;
      }
      else if (args[i].equalsIgnoreCase("-pkgdir")) {
        i++; if (i == args.length) { missingArgumentError(args[i-1]); usage(); }
        // A -pkgdir after any -pkgfile ends the run here; the reverse order is caught by
        // validateArgs.
        if (! pkgfiles.isEmpty())
          usage();
        pkgdir = args[i];
      }
      else if (args[i].equalsIgnoreCase("-fileEncoding")) {
        i++; if (i == args.length) { missingArgumentError(args[i-1]); usage(); }

        boolean found = false;
        // The value is compared case-insensitively with the JVM's available charset names, and the
        // user's spelling is kept.
        Map map = Charset.availableCharsets();
        for (Iterator it=map.keySet().iterator(); it.hasNext();) {
          String charsetName = (String)it.next();
          if (charsetName != null) {
            if (charsetName.equalsIgnoreCase(args[i])) {
              found = true;
              break;
            }
          }
        }
        if (!found) {
          String defaultSystemEncoding = System.getProperty( "file.encoding" );
          System.out.println( "Invalid file encoding value \"" + args[i] + "\" specified.\n" );
          System.out.println( "Default system file encoding is " + defaultSystemEncoding );
          System.out.println( "Default file encoding for this command is " + fileEncoding );
          System.out.println( "Valid file encodings are " + map.keySet() );
          System.out.println( "\n" );
          // An unknown encoding exits directly, not through usage, after listing every valid name.
          System.exit(ERROR_INVALID_ARGS_ON_CMD_LINE);
        }
          
        fileEncoding = args[i];
      }
      else if (args[i].equalsIgnoreCase("-listIgnored")) {
        listIgnored = true;
      }
      else if (args[i].equalsIgnoreCase("-includeOwnership")) {
        includeOwnership = true;
      }

      // Kerberos parameters
      else if (args[i].equalsIgnoreCase("-sso")) {
        sso = true;
      }
      else if (args[i].equalsIgnoreCase("-sspi")) {
        sspi = true;
      }
      else if (args[i].equalsIgnoreCase("-spn")) {
        i++; if (i == args.length) { missingArgumentError(args[i-1]); usage(); }
        spn = args[i];
      }
      else if (args[i].equalsIgnoreCase("-krb5Conf")) {
        i++; if (i == args.length) { missingArgumentError(args[i-1]); usage(); }
        krb5Conf = args[i];
      }
      else if (args[i].equalsIgnoreCase("-genopt")) {
        i++; if (i == args.length) { missingArgumentError(args[i-1]); usage(); }
        outOptFile = args[i];
      }
      else {  
        // Empty arguments are skipped silently; any other unrecognized token prints an error and
        // exits.
        if (! args[i].equals(""))  {
          unknownArgumentError(args[i]);
          usage();
        }
      }
    }
  }

  /**
   * Print the syntax of the pkg_import command line tool.
   */
  public void
  usage()
  {
    System.out.println(
"Usage: pkg_import -pkgfile <filename> [ -pkgfile <filename> ] ...\n"+
"                  -server <hostname> [ -port <port> ] [ -encrypt ]\n"+
"                  [ -user <username> ] [ -password <password> ] [ -domain <domain> ]\n"+
"                     [ -sso ] [ -sspi ] [ -spn <spn> ] [ -krb5Conf <krb5Conf> ] \n"+
"                     [ -optfile <filename> ] ...\n"+
"                  [ -relocate <oldPath> <newPath> ] ...\n"+
"                  [ -rebind <oldPath> <newPath> ] ...\n"+
"                  [ -set <path> <type> <attribute> <value> ] ...\n"+
"                  [ -encryptionPassword <encryptionPassword> ] ...\n"+
"                  [ -printinfo ] [ -printroots ]\n"+
"                  [ -printusers ] [ -includeusers ] [ -mergeusers ]\n"+
"                  [ -printcontents ] [ -printreferences ]\n"+
"                  [ -includeaccess ] [ -nocaching ] [ -nopolicy ] [ -createcachetables ]\n"+
"                  [ -updatecachetables ] [ -excludejars ] [ -nosourceinfo ]\n"+
"                  [ -overwrite ] [ -overrideLocks ] [ -messagesonly ]\n"+
"                  [ -genopt <filename> ]\n"+
"                  [ -verbose ] [ -quiet ]\n"+
"                  ");
    // Exiting here is what makes every error path in this class end the process.
    System.exit(ERROR_INVALID_ARGS_ON_CMD_LINE);
  }
}
