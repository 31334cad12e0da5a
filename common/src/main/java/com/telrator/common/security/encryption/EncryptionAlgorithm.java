package com.telrator.common.security.encryption;

/**
 * The encryption algorithms that the system key may use.
 */
public enum EncryptionAlgorithm
{
	/**
	 * setMainEncryptionKey matches names without case and stores name().
	 */
	AES
}
