/*
 * Stand-in for the data server's web API client (see README): a logged-in session.
 */
package com.telrator.cdms.webapi;

import com.telrator.cdms.webapi.support.WResourceEntry;

import java.util.Map;

public class WSession
{
	private final WSystem system;
	private final String id;

	WSession(WSystem system, String id)
	{
		this.system = system;
		this.id = id;
	}

	public WSystem getSystem()
	{
		return system;
	}

	String getId()
	{
		return id;
	}

	public WArchive createExportArchive(Map<?, ?> settings, WResourceEntry[] entries) throws WebapiException
	{
		return new WArchive(system, (String) system.call(id, "createExportArchive", settings, entries));
	}

	public WArchive createImportArchive() throws WebapiException
	{
		return new WArchive(system, (String) system.call(id, "createImportArchive"));
	}
}
