/*
 * Stand-in for the data server's web API client (see README): a resource named for an export.
 */
package com.telrator.cdms.webapi.support;

import java.io.Serializable;

public class WResourceEntry implements Serializable
{
	private final String path;

	/** The stand-in finds every entry by its path alone; id and byPath are not kept. */
	public WResourceEntry(int id, String path, boolean byPath)
	{
		this.path = path;
	}

	public String getPath()
	{
		return path;
	}
}
