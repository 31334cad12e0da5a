/*
 * Logs a command-line client into the server and tears the session down again, either with a user
 * name and password or with a Kerberos token that is negotiated into a session. Both login methods
 * either return a live session or print the connection settings (password masked) and end the
 * process with status 1, so callers never get null back. A helper prints server messages filtered
 * by level and reports whether any was an error, and closeSession ends a session while swallowing
 * failures so it can sit in a finally block.
 */
package com.telrator.cmdline.archive;

import com.telrator.cdms.webapi.WNegotiateInfo;
import com.telrator.cdms.webapi.WSession;
import com.telrator.cdms.webapi.WSystem;
import com.telrator.cdms.webapi.support.WMessage;
import com.telrator.common.Base64;
import com.telrator.common.security.EncryptionBuffer;
import com.telrator.common.security.authentication.kerberos.Kerberos;

import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;

public class ArchiveUtil
{
	final static int OPT_BUF_SIZE = 1000;

	/**
	 * Any exception from getSession is caught so its message can be shown as the "Reason" line; a
	 * null session from either path leads to the same report and exit.
	 */
	public static WSession connectToServer(String host, int port, boolean encrypt,
	                                       String domain, String user, String password)
	{
		WSession session = null;
		WSystem system = new WSystem(host, port, encrypt);
		if (system == null)
			throw new IllegalStateException("ERROR: Could not create WSystem");

		String msg = null;
		try {
			session = system.getSession(user, password, domain, 0);
		} catch (Exception e) {
			msg = e.getMessage();
		}
		// System.exit(1) stops the JVM here, so the return below is reached only with a non-null
		// session.
		if (session == null) {
			System.out.println("ERROR: Could not login with the following info:");
			System.out.println("  Host:     " + host);
			System.out.println("  Port:     " + port);
			System.out.println("  Username: " + user);
			System.out.println("  Password: " + (password == null ? null : "********"));
			System.out.println("  Domain:   " + domain);
			System.out.println("  Encrypt:  " + encrypt);
			// Key and trust store locations are read from the standard JSSE system properties and
			// are only relevant when the connection is encrypted.
			if (encrypt) { 
				System.out.println("  KeyStore Location:   " + System.getProperty("javax.net.ssl.keyStore"));
				System.out.println("  TrustStore Location: " + System.getProperty("javax.net.ssl.trustStore"));
				System.out.println("  * KeyStore/TrustStore passwords are encrypted in scripts; you may execute encryption_util program to verify the stored the passwords with the files");
			}
			if (msg != null)
				System.out.println("Reason: " + msg);
			System.exit(1);
		}

		return session;
	}

	/**
	 * Kerberos login path; encrypt is passed to WSystem and reported as the Encrypt setting,
	 * exactly as in connectToServer.
	 */
	public static WSession connectToServerSSO(
		  String host,
		  int port,
		  boolean encrypt,
		  String domain,
		  String user,
		  String password,
		  boolean nativekrb, 
		  String spn, 
		  String krb5conf,
		  boolean debug)
	{
		WSystem system = new WSystem(host, port, encrypt);
		if (system == null)
			throw new IllegalStateException("ERROR: Could not create WSystem");

		WSession session = null;
		String msg = null;
		char[] pbuf = null;
		try {
			Subject subject = null;
			// These options are handed to the Kerberos helper; "spn" is also read back from this
			// map to request the token.
			Map<String, String> options = new HashMap<String, String>();
			options.put("native", String.valueOf(nativekrb));
			options.put("spn", spn);
			options.put("debug", String.valueOf(debug));
			
			if (krb5conf != null)
				options.put("krb5.conf", krb5conf);
			
			Map<String, Object> sharedState = new HashMap<String, Object>(); 
			// On the native path the subject stays null and no credentials are put in sharedState
			// or options.
			if (nativekrb) {
				System.out.println("SSO : Using the windows SSPI facilities.");
			}
			else {
				System.out.println("SSO : Using the JGSS/JAAS KERBEROS facilities.");
				
				// if provider is JGSS/JAAS 
				subject = new Subject();
				// With both user and password, the credentials go into sharedState under the
				// standard JAAS login name and password keys and useFirstPass is set; otherwise
				// the cached ticket is used and prompting is turned off.
				if (user != null && password != null) {
					sharedState.put("javax.security.auth.login.name", user);
					// The password is copied into a char array so that the copy can be wiped in
					// the finally block below.
					pbuf = password.toCharArray();
					sharedState.put("javax.security.auth.login.password", pbuf);
					// TODO convert to enum or string constant
					options.put("principal", user);
					options.put("useFirstPass", "true");
				}
				else {
					options.put("useTicketCache", "true");
					options.put("doNotPrompt", "true");
				}
			}

			Kerberos kerberos = new Kerberos(subject, sharedState, options);
			byte[] token = kerberos.getToken(options.get("spn"));

			if (system != null) {
				// The token is sent Base64-encoded; a session is fetched only when the reply
				// carries a session id, otherwise session stays null and the failure report
				// follows.
				WNegotiateInfo info = system.negotiate( Base64.byteArrayToBase64(token) );
				if ((info != null) && info.isSessionId()) {
					session = system.getCreatedSession( info.getValue() );
				}
			}
		} catch (Exception e) {
			msg = e.getMessage();
		} finally {
			// Runs whether or not login succeeded, so the char copy of the password does not
			// outlive this call.
			EncryptionBuffer.wipeArray(pbuf);
		}

		if (session == null) {
			System.out.println("ERROR: Could not login with the following info:");
			System.out.println("  Host:     " + host);
			System.out.println("  Port:     " + port);
			System.out.println("  Username: " + user);
			System.out.println("  Password: " + (password == null ? null : "********"));
			System.out.println("  Domain:   " + domain);
			System.out.println("  Encrypt:  " + encrypt);
			if (encrypt) { 
				System.out.println("  KeyStore Location:   " + System.getProperty("javax.net.ssl.keyStore"));
				System.out.println("  TrustStore Location: " + System.getProperty("javax.net.ssl.trustStore"));
				System.out.println("  * KeyStore/TrustStore passwords are encrypted in scripts; you may execute encryption_util program to verify the stored the passwords with the files.");
			}
			System.out.println("  Native: " + nativekrb);
			System.out.println("  Spn:   " + spn);
			System.out.println("  Krb5.Conf:   " + krb5conf);
			
			if (msg != null)
				System.out.println("Reason: " + msg);
			
			System.exit(1);
		}
		
		return session;
	}

	/**
	 * Prints each message whose level is 1, any level below 4 when verbose is set, or every
	 * message when debug is set; returns true if any message has level 1. For example with verbose
	 * on and debug off, levels 1 to 3 print and level 4 does not. A null array prints nothing and
	 * returns false.
	 */
	static boolean displayMessages(WMessage[] wms, boolean verbose, boolean debug)
	{
		if (wms == null)
			return false;
		boolean errs = false;
		for (int i=0; i<wms.length; i++) {
			int level = wms[i].getLevel();
			// level 1 is an error; levels below 4 are shown in verbose mode
			if (level == 1 || (verbose && level < 4) || debug)
				System.out.println(wms[i].getMessage());
			if (level == 1)
				errs = true;
		}

		return errs;
	}

	/**
	 * Ignores a null session; anything thrown while ending the session is printed and not
	 * rethrown.
	 */
	public static void closeSession(WSession session)
	{
		if (session != null) {
			try {
				session.getSystem().endSession(session);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

}
