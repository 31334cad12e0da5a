package com.telrator.common.services.security;

/**
 * The security context that code runs in.
 */
public interface SecurityContext
{
}
