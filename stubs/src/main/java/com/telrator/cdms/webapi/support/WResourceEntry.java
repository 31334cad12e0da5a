/*
 * Stand-in for the data server's web API client (see README): a resource named for an export.
 */
package com.telrator.cdms.webapi.support;

import java.io.Serializable;

public class WResourceEntry implements Serializable
{
	private final int id;
	private final String path;
	private final boolean byPath;

	/** id -1 with byPath true: the resource is found by its path alone. */
	public WResourceEntry(int id, String path, boolean byPath)
	{
		this.id = id;
		this.path = path;
		this.byPath = byPath;
	}

	public String getPath()
	{
		return path;
	}
}
