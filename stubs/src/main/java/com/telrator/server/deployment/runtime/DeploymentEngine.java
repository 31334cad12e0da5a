/*
 * Stand-in for the server's deployment engine (see README): a deployment engine is a server that
 * commands other machines. This plain stand-in applies a plan package by importing it, with
 * overwrite on, into the site's server through the web API stand-in.
 */
package com.telrator.server.deployment.runtime;

import com.telrator.cdms.webapi.WArchive;
import com.telrator.cdms.webapi.StandInServer;
import com.telrator.cdms.webapi.WSession;
import com.telrator.cdms.webapi.WSystem;
import com.telrator.cdms.webapi.support.WMessage;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class DeploymentEngine
{
	private final boolean verbose;

	private DeploymentEngine(boolean verbose)
	{
		this.verbose = verbose;
	}

	public static DeploymentEngine createStandaloneDeploymentEngine(boolean verbose)
	{
		return new DeploymentEngine(verbose);
	}

	/**
	 * Logs in to the site's server (a null host means localhost, port 0 means 9400) and imports the
	 * package; a failed login or an error message ends in an exception.
	 */
	public void importPlanPackage(String packageFile, PhysicalSite site, String encryptionPassword) throws Exception
	{
		WSystem system = new WSystem(site.host == null ? "localhost" : site.host, site.port == 0 ? StandInServer.DEFAULT_PORT : site.port, false);
		WSession session = system.getSession(site.user, site.password.getClearText(), site.domain, 0);
		WMessage[] messages;
		try {
			WArchive archive = session.createImportArchive();
			try (InputStream in = new FileInputStream(packageFile)) {
				archive.uploadStream(in);
				Map<String, Object> settings = new HashMap<String, Object>();
				settings.put("resourceOverwrite", Boolean.TRUE);
				settings.put("encryptionPassword", encryptionPassword);
				archive.updateImportSettings(settings);
				messages = archive.performImport();
			} finally {
				archive.close();
			}
		} finally {
			system.endSession(session);
		}
		boolean errors = false;
		for (WMessage message : messages) {
			if (verbose)
				System.out.println(message.getMessage());
			errors |= message.getLevel() == WMessage.ERROR;
		}
		if (errors)
			throw new Exception("Plan package " + packageFile + " was not applied: the import reported errors");
	}
}
