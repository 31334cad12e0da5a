package com.telrator.common.services.security;

/**
 * A security context started for a user.
 */
public interface AutoSecurityContext extends SecurityContext
{
}
