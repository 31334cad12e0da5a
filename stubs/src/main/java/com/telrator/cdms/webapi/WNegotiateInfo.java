/*
 * Stand-in for the data server's web API client (see README): the result of a negotiation.
 */
package com.telrator.cdms.webapi;

import java.io.Serializable;

public class WNegotiateInfo implements Serializable
{
	private final boolean sessionId;
	private final String value;

	public WNegotiateInfo(boolean sessionId, String value)
	{
		this.sessionId = sessionId;
		this.value = value;
	}

	/** True when getValue() is the id of a created session. */
	public boolean isSessionId()
	{
		return sessionId;
	}

	public String getValue()
	{
		return value;
	}
}
