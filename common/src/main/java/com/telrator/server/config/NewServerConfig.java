package com.telrator.server.config;

import com.telrator.common.config.NewConfig;

/**
 * A configuration of the server: null names the server's own (CONF/server/configuration.properties).
 */
public class NewServerConfig extends NewConfig
{
	public NewServerConfig(String component)
	{
		// A null component becomes "server", so null and "server" select the same configuration.
		super(component == null ? "server" : component);
	}
}
