package com.telrator.common;

/**
 * An unchecked failure of the product's own code.
 */
public class CompositeRuntimeException extends RuntimeException
{
	/**
	 * Keeps the cause, so the wrapped checked failure stays in the stack trace.
	 */
	public CompositeRuntimeException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
