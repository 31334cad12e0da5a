/*
 * Exports a package from the command line. Arguments are parsed into ExportState, a server session
 * is opened (SSO or plain login), the export options are put into a settings map, and the
 * namespace paths are sent as resource entries. The session then builds an export archive, which
 * is streamed into the package file. Any Throwable during this work sets the exit code to
 * PKGFILE_EXCEPTION and is printed only in debug or verbose mode, and the finally block releases
 * what was opened before System.exit. Without a package file, only the usage text is printed.
 */
package com.telrator.cmdline.archive;

import com.telrator.cdms.webapi.WArchive;
import com.telrator.cdms.webapi.WSession;
import com.telrator.cdms.webapi.WebapiException;
import com.telrator.cdms.webapi.support.WResourceEntry;
import com.telrator.common.archive.ArchiveConstants;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.Map;

public class ExportCommand implements ArchiveConstants, PackageCommandConstants {

    /**
     * The apps.install.dir system property serves as both the base and the home directory.
     */
    public static void main(String[] args) throws Exception {
        String dir = System.getProperty("apps.install.dir");
        startCommand(dir, dir, args);
    }

    /**
     * Starts export command.
     * <p>
     * @param baseDir - base directory.
     * @param homeDir - home directory.
     * @param args - command arguments
     * @throws Exception
     */
    public static void startCommand(String baseDir, String homeDir, String args[]) throws Exception {
    	
		ExportState state = new ExportState(args);
		int exitCode = 0;

		if (state.pkgfile != null) {
    		OutputStream outFile = null;
    		WSession session = null;
    		WArchive archive = null;
			try {
				
	    		// The output file is opened before connecting, so an unwritable path fails before
	    		// any session exists.
	    		outFile = new BufferedOutputStream(new FileOutputStream(state.pkgfile));
    			
    			if( state.sso )
    				session = ArchiveUtil.connectToServerSSO(state.server, state.port, 
    						state.encrypt, state.domain, state.username, state.password, 
    						state.sspi, state.spn, state.krb5Conf, state.debug);
    			else
    				session = ArchiveUtil.connectToServer(state.server, state.port, state.encrypt, 
    						state.domain, state.username, state.password);

				Map<Object,Object> settings = new HashMap<Object,Object>();

				settings.put("packageName", state.pkgname);
				settings.put("packageDescription", state.description);
				settings.put("includeSecurity", new Boolean(state.includeaccess));
				settings.put("noCaching", new Boolean(state.includecaching));
				settings.put("includePhysicalSourceInfo", new Boolean(!state.nosourceinfo));
				settings.put("includeCustomJars", new Boolean(state.includejars));
				settings.put("license", state.license);
				settings.put("licenseVersion", state.licenseVersion);
				settings.put("licenseLock", state.licenseLock);
				settings.put("licenseLockVersion", state.licenseLockVersion);
				settings.put("includeDependencies", state.includeDependencies);
				settings.put("includeStatistics", state.includeStatistics);
				// Choosing all users overrides the narrower filters: the domain, group and user
				// lists and the required-users flag are cleared, so only includeUsers is sent.
				if(state.includeAllUsers) {
					settings.put("includeUsers", Boolean.TRUE);
					state.includeDomain = null;
					state.includeGroup = null;
					state.includeUser = null;
					state.includeRequiredUsers = false;
				}
				if(state.rebindables != null) settings.put("rebindPaths", state.rebindables);
				
				if(state.includeDomain != null) {
					settings.put("includeDomain", state.includeDomain);
					// remove domain accounts that match any of the domains specified.
					if(state.includeUser != null && !state.includeUser.isEmpty()) {
						// Entries at even positions are compared with includeDomain, and each
						// match is removed together with the following entry; the extra j++ keeps
						// the parity. Example: [d1,u1,d2,u2] with d1 listed becomes [d2,u2]: d1
						// and u1 are removed, j becomes 2, d2 is kept and u2 is skipped.
						int j = 0;
						for(ListIterator<String> it = state.includeUser.listIterator(); it.hasNext(); j++) {
							if(j % 2 == 1) { it.next(); continue; }
							String s = it.next();
							if(state.includeDomain.contains(s)) {
								it.remove();
								it.next();
								it.remove();
								j++;
							}
						}
					}
					// The group list is pruned with the same pairwise rule as the user list.
					if(state.includeGroup != null && !state.includeGroup.isEmpty()) {
						int j = 0;
						for(ListIterator<String> it = state.includeGroup.listIterator(); it.hasNext(); j++) {
							if(j % 2 == 1) { it.next(); continue; }
							String s = it.next();
							if(state.includeDomain.contains(s)) {
								it.remove();
								it.next();
								it.remove();
								j++;
							}
						}
					}
				}
				// A list emptied by the domain pruning is left out of the settings.
				if(state.includeGroup != null && !state.includeGroup.isEmpty()) settings.put("includeGroup", state.includeGroup);
				if(state.includeUser != null && !state.includeUser.isEmpty()) settings.put("includeSpecificUser", state.includeUser);
				if(state.includeRequiredUsers) settings.put("includeRequiredUsers", Boolean.TRUE);

				settings.put("encryptionPassword", state.encryptionPassword);

				// One entry is built per namespace path, in the same order.
				WResourceEntry[] entries = new WResourceEntry[state.namespacePaths.size()];

				for(int i=0; i < state.namespacePaths.size(); i++) {
					String r = state.namespacePaths.get(i);
					entries[i] = new WResourceEntry(-1, r, true);
				}

				archive = session.createExportArchive(settings, entries);

				if(archive == null)
					throw new IllegalStateException("Error during package file export. Export archive is null.");

				archive.downloadStream(outFile);

				// The references are nulled after a successful close so the finally block does not
				// close them again.
				outFile.flush();
				outFile.close();
				outFile = null;

				archive.close();
				archive = null;

			} catch (Throwable ex) {
				exitCode = PKGFILE_EXCEPTION;
				if(state.debug || state.verbose) ex.printStackTrace();
				if( ex instanceof WebapiException ) {
					// Only the first decoded message string is printed.
					String[] st = ((WebapiException)ex).decodeMessage();
					if(state.debug || state.verbose) System.out.println(st[0]);
				} else {
					if(state.debug || state.verbose) System.out.println(ex.getMessage());
				}
			} finally {
				// Cleanup runs in this order: file, archive, session. Close errors on the file and the
				// archive are ignored so the session is still released.
				if(outFile != null) { try {outFile.close();} catch(Exception x) {}; outFile = null; }
				if(archive != null) { try {archive.close();} catch(Exception x) {}; archive = null; }
				if(session != null) { ArchiveUtil.closeSession(session); session = null; }
			}
			// The exit code is 0 unless the catch block set it.
			System.exit(exitCode);
		} else {
			state.usage();
		}
	}

}
