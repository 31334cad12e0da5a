/*
 * Stand-in for the data server's web API client (see README): the server's error.
 */
package com.telrator.cdms.webapi;

public class WebapiException extends Exception
{
	public WebapiException(String message)
	{
		super(message);
	}

	public WebapiException(String message, Throwable cause)
	{
		super(message, cause);
	}

	/** The message first; nothing follows it in this stand-in. */
	public String[] decodeMessage()
	{
		return new String[] { getMessage() };
	}
}
