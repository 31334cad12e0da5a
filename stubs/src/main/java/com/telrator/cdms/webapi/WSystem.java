/*
 * Stand-in for the data server's web API client (see README): a thin client that sends each call,
 * Java-serialized, to the stand-in server program (StandInServer) over plain HTTP.
 */
package com.telrator.cdms.webapi;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class WSystem
{
	private final String host;
	private final int port;
	private final boolean encrypt;

	public WSystem(String host, int port, boolean encrypt)
	{
		this.host = host;
		this.port = port;
		this.encrypt = encrypt;
	}

	public WSession getSession(String user, String password, String domain, int timeout) throws WebapiException
	{
		return new WSession(this, (String) call(null, "login", user, password, domain));
	}

	/** Stands in for the server's Kerberos check: any non-empty token gives a new session. */
	public WNegotiateInfo negotiate(String base64Token) throws WebapiException
	{
		return (WNegotiateInfo) call(null, "negotiate", base64Token);
	}

	public WSession getCreatedSession(String sessionId) throws WebapiException
	{
		call(sessionId, "session");
		return new WSession(this, sessionId);
	}

	public void endSession(WSession session) throws WebapiException
	{
		call(session.getId(), "logout");
	}

	/**
	 * Sends one call, {target, method, args}, and returns its result; a WebapiException that the
	 * server returns is thrown here.
	 */
	Object call(String target, String method, Object... args) throws WebapiException
	{
		if (encrypt)
			throw new WebapiException("The stand-in server serves no TLS: encrypted connections are not available");
		Object result;
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL("http", host, port, StandInServer.WEBAPI_URI).openConnection();
			connection.setDoOutput(true);
			try (ObjectOutputStream out = new ObjectOutputStream(connection.getOutputStream())) {
				out.writeObject(new Object[] { target, method, args });
			}
			try (ObjectInputStream in = new ObjectInputStream(connection.getInputStream())) {
				result = in.readObject();
			}
		} catch (IOException | ClassNotFoundException e) {
			throw new WebapiException("Cannot reach the server at " + host + ":" + port + ": " + e, e);
		}
		if (result instanceof WebapiException)
			throw (WebapiException) result;
		return result;
	}
}
