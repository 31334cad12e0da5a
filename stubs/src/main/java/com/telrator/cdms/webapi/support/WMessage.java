/*
 * Stand-in for the data server's web API client (see README): a server message.
 */
package com.telrator.cdms.webapi.support;

import java.io.Serializable;

public class WMessage implements Serializable
{
	public static final int ERROR = 1;
	public static final int INFORMATION = 3;

	private final int level;
	private final String message;

	public WMessage(int level, String message)
	{
		this.level = level;
		this.message = message;
	}

	/** 1 error, 2 warning, 3 information. */
	public int getLevel()
	{
		return level;
	}

	public String getMessage()
	{
		return message;
	}
}
