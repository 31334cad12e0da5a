/*
 * Carries a user's name, domain and password exactly as given at construction; values are stored
 * and returned unchanged, nulls included.
 */
package com.telrator.common.security;

/**
 * A user's login: name, domain and password.
 */
public class UserInfo
{
	private final String userName;
	private final String domainName;
	private final String password;

	public UserInfo(String userName, String domainName, String password)
	{
		this.userName = userName;
		this.domainName = domainName;
		this.password = password;
	}

	public String getUserName()
	{
		return userName;
	}

	public String getDomainName()
	{
		return domainName;
	}

	public String getPassword()
	{
		return password;
	}
}
