/*
 * Stand-in for the data server's web API client (see README): an export or import archive that
 * the server keeps until it is closed.
 */
package com.telrator.cdms.webapi;

import com.telrator.cdms.webapi.support.WMessage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

public class WArchive
{
	private final WSystem system;
	private final String id;

	WArchive(WSystem system, String id)
	{
		this.system = system;
		this.id = id;
	}

	public void downloadStream(OutputStream out) throws WebapiException, IOException
	{
		out.write((byte[]) system.call(id, "download"));
	}

	public void uploadStream(InputStream in) throws WebapiException, IOException
	{
		system.call(id, "upload", (Object) in.readAllBytes());
	}

	public void updateImportSettings(Map<?, ?> settings) throws WebapiException
	{
		system.call(id, "updateImportSettings", settings);
	}

	public Map<?, ?> fetchInfo() throws WebapiException
	{
		return (Map<?, ?>) system.call(id, "fetchInfo");
	}

	public void relocate(String oldPath, String newPath) throws WebapiException
	{
		system.call(id, "relocate", oldPath, newPath);
	}

	public void rebind(String oldPath, String newPath) throws WebapiException
	{
		system.call(id, "rebind", oldPath, newPath);
	}

	public void mapAttribute(String path, String type, String attribute, String value) throws WebapiException
	{
		system.call(id, "mapAttribute", path, type, attribute, value);
	}

	public WMetadataRef[] fetchRoots() throws WebapiException
	{
		return (WMetadataRef[]) system.call(id, "fetchRoots");
	}

	public WMetadataRef[] fetchContents() throws WebapiException
	{
		return (WMetadataRef[]) system.call(id, "fetchContents");
	}

	public WMetadataRef[] fetchReferencedResources() throws WebapiException
	{
		return (WMetadataRef[]) system.call(id, "fetchReferencedResources");
	}

	public WMetadataRef[] fetchUserAndGroupReferences() throws WebapiException
	{
		return (WMetadataRef[]) system.call(id, "fetchUserAndGroupReferences");
	}

	/** The messages that performImport would give; nothing is written. */
	public WMessage[] fetchMessagesIfImport() throws WebapiException
	{
		return (WMessage[]) system.call(id, "fetchMessagesIfImport");
	}

	public WMessage[] performImport() throws WebapiException
	{
		return (WMessage[]) system.call(id, "performImport");
	}

	public void close() throws WebapiException
	{
		system.call(id, "close");
	}
}
