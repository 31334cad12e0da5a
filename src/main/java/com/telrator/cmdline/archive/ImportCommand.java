/*
 * Imports one or more package archive files into a server from the command line. startCommand
 * parses the arguments into an ImportState, checks the listed files and drops duplicates with
 * checkFiles, opens one session and then streams each file through uploadArchive. uploadArchive
 * creates an import archive, sends the import settings, applies relocations, rebinds and attribute
 * mappings, prints details on request, and then imports or only previews. The file's position in
 * the loop is passed on to setEncryptionPassword to pick a per-file password. When files are
 * given, the process ends through System.exit; otherwise usage is printed.
 */
package com.telrator.cmdline.archive;

import com.telrator.cdms.webapi.WArchive;
import com.telrator.cdms.webapi.WMetadataRef;
import com.telrator.cdms.webapi.WSession;
import com.telrator.cdms.webapi.WebapiException;
import com.telrator.cdms.webapi.support.WMessage;
import com.telrator.common.archive.ArchiveConstants;
import com.telrator.common.primitives.StringPrimitives;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implements the two constant interfaces so that codes such as PKGFILE_EXCEPTION and
 * ERROR_INVALID_ARGS_ON_CMD_LINE can be used without qualification.
 */
public class ImportCommand implements ArchiveConstants, PackageCommandConstants {

    /**
     * Passes the apps.install.dir system property as both baseDir and homeDir.
     */
    public static void main(String[] args) throws Exception {
        final String dir = System.getProperty("apps.install.dir");
        startCommand(dir, dir, args);
    }

    /**
     * <p>
     * Entry point of the import command.
     * </p>
     *
     * @param args Arguments for the import command.
     */
    public static void startCommand(final String baseDir, final String homeDir, final String[] args) throws Exception {
        final ImportState state = new ImportState(args);
        int exitCode = 0;

        // With no package files, only the usage text is printed and System.exit is not called.
        if ( ! state.pkgfiles.isEmpty() ) {
            WSession session = null;
            try {

                // checkFiles also removes duplicates from state.pkgfiles in place, and a bad file
                // ends the process before any connection is made.
                if ( ! checkFiles(state) ) {
                    // Error messages have already been written.
                    System.exit(PKGFILE_EXCEPTION);
                }

                // Connect to the server...
                if ( state.sso ) {
                    session = ArchiveUtil.connectToServerSSO(state.server, state.port, state.encrypt,
                            state.domain, state.username, state.password, state.sspi, state.spn, state.krb5Conf, state.debug);
                } else {
                    session = ArchiveUtil.connectToServer(state.server, state.port, state.encrypt, state.domain,
                            state.username, state.password);
                }
                // process each package file...
                int idx=0;
                // The session is opened once and shared by every file, so files are imported one
                // after another over the same connection.
                for ( Iterator it = state.pkgfiles.iterator(); it.hasNext(); ) {
                    final String pkgfile = (String)it.next();
                    if ( state.debug || state.verbose ) {
                        System.out.println("Importing file \"" + pkgfile + "\".");
                    }
                    InputStream inFile = null;
                    try {
                        // Open the package file as an input stream...
                        inFile = new BufferedInputStream(new FileInputStream(pkgfile));
                        // idx counts the files that remain after duplicates are stripped, not
                        // their positions on the command line: for arguments a, a, b, file b gets
                        // index 1 and so the password at position 1.
                        final WMessage[] messages = uploadArchive(state, session, inFile, idx++);
                        // Show the messages from the import...
                        if ( ArchiveUtil.displayMessages(messages, state.verbose, state.debug) ) {
                            System.out.println("Errors detected during import for file \"" + pkgfile + "\"");
                        } else {
                            if ( state.debug || state.verbose ) {
                                System.out.println("Done importing file \"" + pkgfile + "\".");
                            }
                        }
                    } finally {
                        // A failure while closing is swallowed so that it cannot replace an
                        // earlier exception or stop the next file.
                        try {
                            if ( inFile != null ) {
                                inFile.close();
                                inFile = null;
                            }
                        } catch (final Throwable ignored) {
                        }
                    }
                }
            } catch (final Throwable ex) {
                // The catch sits outside the file loop, so an exception from any file skips all
                // the files after it.
                exitCode = PKGFILE_EXCEPTION;
                ex.printStackTrace();
                if (ex instanceof WebapiException) {
                    final WebapiException exception = (WebapiException)ex;
                    // The stack trace is always printed, but the first decoded message line
                    // appears only in debug or verbose mode.
                    final String[] st = exception.decodeMessage();
                    if ( state.debug || state.verbose ) {
                        System.out.println(st[0]);
                    }
                } else {
                    System.out.println(ex.getMessage());
                }
            } finally {
                // The session is closed before System.exit below, on both success and failure.
                if ( session != null ) {
                    ArchiveUtil.closeSession(session);
                    session = null;
                }
            }
            System.exit(exitCode);

        } else {
            state.usage();
        }
    }

    /**
     * Returns false at the first missing, directory or unreadable entry, after printing why.
     * Entries that resolve to a canonical path already seen are removed from state.pkgfiles
     * through the iterator, so "./x.car" and "x.car" are imported once.
     */
    private static boolean checkFiles(final ImportState state) throws Exception {
        final Set set = new HashSet();
        for ( Iterator it = state.pkgfiles.iterator(); it.hasNext(); ) {
            final String fileName = (String)it.next();
            final File f = new File(fileName);

            if (! f.exists() ) {
                System.out.println("File \"" + f.getPath() + "\" does not exist.");
                return false;
            }
            if (f.isDirectory() ) {
                System.out.println("Directory \"" + f.getPath() + "\" is not an archive file.");
                return false;
            }
            if (! f.canRead() ) {
                System.out.println("Insufficient READ permission to access file \"" + f.getPath() + "\"");
                return false;
            }
            // strip duplicate files
            final int size = set.size();
            set.add(f.getCanonicalPath());
            // An unchanged set size means the canonical path was already present.
            if ( size == set.size() ) {
                it.remove();
                if ( state.debug || state.verbose ) {
                    System.out.println("Warning:  Not importing duplicate pkgfile " + f.getCanonicalPath());
                }
            }
        }
        return true;
    }

    private static WMessage[] uploadArchive(final ImportState state, final WSession session, final InputStream inFile, final int pkgfileIdx)
            throws Exception {
        // The conflicting-option check runs per file after the connection is made, and it exits
        // before any archive is created.
        if ( state.reintrospectAll && state.reintrospectNone ) {
            final String msg = "Option -reintrospect cannot be used with " +
                    "option -reintrospectNone.";
            System.out.println(msg);
            System.exit(ERROR_INVALID_ARGS_ON_CMD_LINE);
        }
        WArchive archive = null;
        try {
            archive = session.createImportArchive();
            if ( archive == null ) {
                // Thrown inside the try, so the finally block has nothing to close and the
                // caller's catch reports the error.
                throw new IllegalStateException("Error: Unable to create import session");
            }
            archive.uploadStream( inFile );

            // Get any settings that are used for finishing the import...
            final Map settings = new HashMap();
            settings.put("includeSecurity", new Boolean(state.includeAccess));
            settings.put("noCaching", new Boolean(state.includeCaching));
            settings.put("noPolicy", new Boolean(state.includePolicy));
            // These two entries are the negations of the exclude-style options; the other boolean
            // flags are passed as they are.
            settings.put("includeCustomJars", new Boolean(!state.excludeJars));
            settings.put("includePhysicalSourceInfo", new Boolean(!state.noSourceInfo));
            settings.put("reintrospectAll", new Boolean(state.reintrospectAll));
            settings.put("reintrospectNone", new Boolean(state.reintrospectNone));
            settings.put("createCacheTables", new Boolean(state.createCacheTables));
            settings.put("updateCacheTables", new Boolean(state.updateCacheTables));
            settings.put("includeUsers", new Boolean(state.includeUsers));
            settings.put("mergeUsers", new Boolean(state.mergeUsers));
            // The same overwrite value is sent for both resources and security.
            settings.put("resourceOverwrite", state.overwrite);
            settings.put("securityOverwrite", state.overwrite);
            settings.put("overrideResourceLocks", state.overrideLocks);
            setEncryptionPassword(state, settings, pkgfileIdx);

            // Settings are sent before fetchInfo and before any relocate, rebind or mapAttribute
            // call.
            archive.updateImportSettings(settings);

            // Show contents...
            //
            final Map info = archive.fetchInfo();
            // Warn about recommended rebindings that were not requested.
            if ( info.get("rebindPaths") != null ) {
                // Each rebindPaths entry is read as a list whose element 0 is the path that is
                // compared and whose element 1 is printed beside it.
                final List rebindables = (List)info.get("rebindPaths");
                for ( int i = 0; i < rebindables.size(); ++ i ) {
                    final List entry = (List)rebindables.get(i);
                    final String path = (String)entry.get(0);
                    boolean found = false;
                    // When no rebinds were given, every recommended path gets a warning.
                    if ( state.rebinds != null ) {
                        for ( int j = 0; j < state.rebinds.size(); ++ j ) {
                            final String[] r = state.rebinds.get(j);
                            if ( r[0].equals(path) ) {
                                found = true;
                                break;
                            }
                        }
                        if ( found ) continue;
                    }
                    if ( state.debug || state.verbose ) {
                        System.out.println("WARNING: Did not rebind recommended rebinding of:");
                        System.out.println("         " + path + " (" + entry.get(1) + ")");
                    }
                }
            }
            // Relocations, rebinds and attribute mappings are applied in this order, each in the
            // order of its list.
            if ( state.relocates != null ) {
                for ( int i = 0; i < state.relocates.size(); ++ i ) {
                    final String[] r = state.relocates.get(i);
                    archive.relocate(r[0], r[1]);
                }
            }
            if ( state.rebinds != null ) {
                for ( int i = 0; i < state.rebinds.size(); ++ i ) {
                    final String[] r = state.rebinds.get(i);
                    archive.rebind(r[0], r[1]);
                }
            }
            if ( state.changes != null ) {
                for ( int i = 0; i < state.changes.size(); ++ i ) {
                    final String[] r = state.changes.get(i);
                    archive.mapAttribute(r[0], r[1], r[2], r[3]);
                }
            }
            // Each print flag takes effect only together with debug or verbose.
            if ( state.printInfo && (state.debug || state.verbose)) {
                System.out.println("Info:");
                printMap(info);
            }
            if ( state.printRoots && (state.debug || state.verbose)) {
                System.out.println("Roots:");
                printRefs(archive.fetchRoots());
            }
            if ( state.printContents && (state.debug || state.verbose)) {
                System.out.println("Contents:");
                printRefs(archive.fetchContents());
            }
            if ( state.printReferences && (state.debug || state.verbose)) {
                System.out.println("Referenced (external):");
                printRefs(archive.fetchReferencedResources());
            }
            if ( state.printUsers && (state.debug || state.verbose)) {
                System.out.println("Referenced Users & Groups:");
                printRefs(archive.fetchUserAndGroupReferences());
            }

            // Returns null without importing, after the settings and changes above have been
            // applied to the archive.
            if ( state.noImport ) {
                return null;
            }

            // Actually import...
            //
            if ( state.messagesOnly ) {
                // Returns the messages an import would produce, without calling performImport.
                return archive.fetchMessagesIfImport();
            } else {
                return archive.performImport();
            }

        } finally {
            // Runs on every path, including the early returns and exceptions, so each file's
            // import archive is closed before the next file starts.
            if ( archive != null ) {
                archive.close();
                archive = null;
            }
        }
    }

    /**
     * Add the encryptionPassword to the import settings if available.  If a password exists at the
     * same index position as the current package file, use it for decryption.
     * Otherwise use the first password in the list.
     */
    private static void setEncryptionPassword(final ImportState iState, final Map settings, final int pkgfileIdx) {
        // Example: with passwords [p1, p2] and a third file at index 2, size 2 is below 3, so p1
        // is used.
        String encPass = null;
        final List<String> pwdList = iState.encryptionPasswords;
        if (!pwdList.isEmpty()) {
            // True when pkgfileIdx is a valid index into the list.
            if (pwdList.size() >= pkgfileIdx+1) {
                // use password specified at the corresponding position
                encPass = (StringPrimitives.trimAndNullify(pwdList.get(pkgfileIdx)) != null ? pwdList.get(pkgfileIdx) : null);
            } else {
                // use first password in the list
                encPass = (StringPrimitives.trimAndNullify(pwdList.get(0)) != null ? pwdList.get(0) : null);
            }
        }
        // When no usable password is found, the key is left out of settings entirely.
        if (encPass != null) {
            settings.put("encryptionPassword", encPass);
        }
    }

    /**
     * Prints the archive info one entry per line. rebindPaths is expanded into one "rebindable"
     * line per path and second-element pair.
     */
    private static void printMap(final Map map) {
        for( Iterator ii = map.entrySet().iterator(); ii.hasNext(); ) {
            final Map.Entry entry = (Map.Entry) ii.next();
            if ( "rebindPaths".equals(entry.getKey()) ) {
                final List l = (List)entry.getValue();
                for ( int j = 0; j < l.size(); ++ j ) {
                    final List subentry = (List)l.get(j);
                    System.out.println("  rebindable \"" + subentry.get(0) + "\" \"" + subentry.get(1) + "\"");
                }
            } else {
                System.out.println("  " + entry.getKey() + " = " + entry.getValue());
            }
        }
    }

    /**
     * Prints only the path of each reference, indented by two spaces.
     */
    private static void printRefs(final WMetadataRef[] refs) {
        for ( int i = 0; i < refs.length; ++ i ) {
            final WMetadataRef ref = refs[i];
            System.out.println("  " + ref.getPath());
        }
    }

}
