/*
 * Stand-in for the server's deployment engine (see README): the site that a plan is applied to.
 */
package com.telrator.server.deployment.runtime;

import com.telrator.common.security.EncryptedString;

public class PhysicalSite
{
	String host;
	int port;
	String user;
	String domain;
	EncryptedString password;

	public void setHost(String host)
	{
		this.host = host;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	public void setUser(String user)
	{
		this.user = user;
	}

	public void setDomain(String domain)
	{
		this.domain = domain;
	}

	public void setPassword(EncryptedString password)
	{
		this.password = password;
	}
}
