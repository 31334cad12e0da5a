package com.telrator.common.security;

import com.telrator.common.Base64;
import com.telrator.common.config.NewConfig;
import com.telrator.common.security.encryption.EncryptionAlgorithm;
import com.telrator.common.security.encryption.StringCipher;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Properties;

/**
 * The system key, kept in CONF/server/encryption.properties (algorithm, keySize, key), and the
 * system cipher built from it.
 */
public class CipherServiceManager
{
	private static final String ENCRYPTION_PROPERTIES = "server/encryption.properties";

	/**
	 * Null or empty gives 128; 128, 192 and 256 pass; anything else is refused.
	 */
	public static int parseKeySize(String keySize)
	{
		if (keySize == null || keySize.isEmpty())
			return 128;
		// Exact string match, so " 128" or "0128" are refused.
		if (keySize.equals("128") || keySize.equals("192") || keySize.equals("256"))
			return Integer.parseInt(keySize);
		throw new IllegalArgumentException("Invalid key size: " + keySize + ". The key size must be 128, 192 or 256.");
	}

	/**
	 * Writes the system key, derived from password with uuid as salt. An existing file stays as it
	 * is when overwrite is false; a null algorithm means AES.
	 */
	public static void setMainEncryptionKey(String algorithm, String password, String uuid, int keySize, boolean overwrite)
		throws IOException
	{
		File file = new File(NewConfig.getConfDir(), ENCRYPTION_PROPERTIES);
		if (file.exists() && !overwrite)
			return;
		EncryptionAlgorithm chosen = null;
		// With null every value matches and the last one wins; AES is the only value.
		for (EncryptionAlgorithm a : EncryptionAlgorithm.values())
			if (algorithm == null || a.name().equalsIgnoreCase(algorithm))
				chosen = a;
		if (chosen == null)
			throw new IllegalArgumentException("Unknown encryption algorithm: " + algorithm + ". Known: " + Arrays.toString(EncryptionAlgorithm.values()));

		// The 32-byte hash is cut to keySize/8 bytes: 128 gives the first 16 and 256 all 32. The
		// same password and uuid always give the same key. keySize is not checked here, and
		// parseKeySize is the check.
		byte[] key = Arrays.copyOf(PasswordUtil.computeHash(EncryptedString.createFromClearText(password), uuid), keySize / 8);
		Properties properties = new Properties();
		properties.setProperty("algorithm", chosen.name());
		properties.setProperty("keySize", String.valueOf(keySize));
		properties.setProperty("key", Base64.byteArrayToBase64(key));
		NewConfig.store(properties, file);
	}

	public static StringCipher getMainCipher() throws IOException, CompositeSecurityException
	{
		File file = new File(NewConfig.getConfDir(), ENCRYPTION_PROPERTIES);
		if (!file.exists())
			throw new CompositeSecurityException("The system encryption settings are missing (" + file
			                                     + "): set them first with -systemEncryption.");
		// Only the key is read back; algorithm and keySize are written but not used here.
		return new StringCipher(java.util.Base64.getDecoder().decode(NewConfig.load(file).getProperty("key")));
	}

	public static boolean isEncryptionPropertyExists(String baseDir)
	{
		// Looks under baseDir/conf, not getConfDir, so conf.install.dir plays no part.
		return new File(baseDir, "conf/" + ENCRYPTION_PROPERTIES).exists();
	}
}
