package com.telrator.common.security.authentication.kerberos;

import com.sun.security.auth.module.Krb5LoginModule;

import java.security.PrivilegedExceptionAction;
import java.util.Map;
import java.util.regex.Pattern;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginException;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * Gets a Kerberos service ticket, as a GSS-API token, for a service principal: through the JDK's
 * Krb5LoginModule, or with the option "native" set, through the platform's GSS and its default
 * credentials.
 */
public class Kerberos
{
	/**
	 * GSS-API OID of the Kerberos V5 mechanism; the next one is its principal name type.
	 */
	private static final String KRB5_MECHANISM = "1.2.840.113554.1.2.2";
	private static final String KRB5_PRINCIPAL_NAME = "1.2.840.113554.1.2.2.1";
	private static final Pattern SPN_FORMAT = Pattern.compile("[^/@\\s]+/[^/@\\s]+(@[^/@\\s]+)?");

	private final Subject subject;
	private final Map<String, ?> sharedState;
	private final Map<String, ?> options;

	public Kerberos(Subject subject, Map<String, ?> sharedState, Map<String, ?> options)
	{
		this.subject = subject;
		this.sharedState = sharedState;
		this.options = options;
	}

	/**
	 * Returns the first token of a security context with the service principal spn.
	 */
	public byte[] getToken(final String spn) throws Exception
	{
		// System properties are process-wide and stay set after this call, for all later Kerberos
		// use in the JVM.
		if (options.get("krb5.conf") != null)
			System.setProperty("java.security.krb5.conf", (String) options.get("krb5.conf"));
		if (Boolean.parseBoolean((String) options.get("debug"))) {
			System.setProperty("sun.security.krb5.debug", "true");
			System.setProperty("sun.security.jgss.debug", "true");
		}
		// Skips the login and the subject; the platform's default credentials are used.
		if (Boolean.parseBoolean((String) options.get("native"))) {
			System.setProperty("sun.security.jgss.native", "true");
			return initContext(spn);
		}

		login();
		// Runs as the subject so GSS finds the credentials that login put there.
		return Subject.doAs(subject, new PrivilegedExceptionAction<byte[]>() {
			public byte[] run() throws Exception {
				return initContext(spn);
			}
		});
	}

	private void login() throws LoginException
	{
		Krb5LoginModule module = new Krb5LoginModule();
		// No callback handler, so the module cannot prompt. Credentials must come from the options
		// or sharedState.
		module.initialize(subject, null, sharedState, options);
		module.login();
		// commit puts the principal and ticket into the subject. Without it doAs finds no
		// credentials.
		module.commit();
	}

	private static byte[] initContext(String spn) throws Exception
	{
		GSSManager manager = GSSManager.getInstance();
		GSSName serverName = manager.createName(spn, new Oid(KRB5_PRINCIPAL_NAME));
		GSSContext context = manager.createContext(serverName, new Oid(KRB5_MECHANISM), null,
		                                           GSSContext.DEFAULT_LIFETIME);
		try {
			// The initiator starts with an empty input token. Only the first token is made; no
			// later rounds follow.
			return context.initSecContext(new byte[0], 0, 0);
		} finally {
			// Releases the context even when initSecContext throws.
			context.dispose();
		}
	}

	/**
	 * Returns null when spn has the form service/host or service/host@REALM, else a message that
	 * names the expected form.
	 */
	public static String validateSPNFormat(String spn, boolean sspi)
	{
		if (spn != null && SPN_FORMAT.matcher(spn).matches())
			return null;
		return "Invalid " + (sspi ? "SSPI " : "") + "SPN \"" + spn
		       + "\": expected service/host or service/host@REALM, for example HTTP/server.example.com@EXAMPLE.COM";
	}
}
