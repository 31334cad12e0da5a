/*
 * Declares how code binds a security context to the current thread and reads it back: set a given
 * context, begin one from a Subject or a user id, start an AutoSecurityContext for a user id, read
 * or clear the current one, or read its user id; each method declares CompositeRuntimeException.
 */
package com.telrator.common.services.security;

import com.telrator.common.CompositeRuntimeException;

import javax.security.auth.Subject;

/**
 * Sets and reads the security context of the current thread.
 */
public interface IdentityService
{
	SecurityContext setContext(SecurityContext sc) throws CompositeRuntimeException;

	SecurityContext beginContext(Subject subject) throws CompositeRuntimeException;

	SecurityContext beginContext(int userId) throws CompositeRuntimeException;

	AutoSecurityContext startContext(int userId) throws CompositeRuntimeException;

	SecurityContext getCurrentContext() throws CompositeRuntimeException;

	void clearCurrentContext() throws CompositeRuntimeException;

	int getUserIdInContext() throws CompositeRuntimeException;
}
