/*
 * Stand-in for the data server's web API client (see README): a reference to a resource.
 */
package com.telrator.cdms.webapi;

import java.io.Serializable;

public class WMetadataRef implements Serializable
{
	private final String path;

	public WMetadataRef(String path)
	{
		this.path = path;
	}

	public String getPath()
	{
		return path;
	}
}
