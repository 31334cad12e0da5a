/*
 * Keeps the KeyStore and TrustStore paths and encrypted passwords for two clients, the
 * command-line tools and Studio, in properties files under the configuration folder. The tools'
 * passwords use the system cipher from CipherServiceManager, and Studio's use a key of its own in
 * studio.key. Reads go through load, which fills in default store paths, and then inClear, which
 * decrypts the two passwords. Writes go through savePasswords. verify and changeStorePasswords
 * then act on the store files named by the clear settings.
 */
package com.telrator.common.security;

import com.telrator.common.Base64;
import com.telrator.common.ImmutablePair;
import com.telrator.common.config.NewConfig;
import com.telrator.common.security.encryption.StringCipher;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Collections;
import java.util.Properties;

/**
 * The KeyStore/TrustStore settings of the command-line tools (CONF/keystore_init.properties,
 * passwords encrypted with the system cipher) and of Studio (CONF/studio/studio.properties,
 * passwords encrypted with the Studio key, CONF/studio/studio.key), and the store files they name.
 */
public class KeyStorePasswordUtil
{
	/**
	 * These names serve both as keys in the two settings files and as the JSSE system property
	 * names set in verifyKSInitScriptAndLoadPasswords.
	 */
	private static final String KEYSTORE = "javax.net.ssl.keyStore";
	private static final String KEYSTORE_PASSWORD = "javax.net.ssl.keyStorePassword";
	private static final String TRUSTSTORE = "javax.net.ssl.trustStore";
	private static final String TRUSTSTORE_PASSWORD = "javax.net.ssl.trustStorePassword";

	// -------------------------------------------------------
	// command-line tools
	// -------------------------------------------------------

	/** Stores the passwords encrypted with the system cipher; null passwords are left out. */
	public static void saveToolsKeyStorePwd(String keyStorePassword, String trustStorePassword) throws Exception
	{
		// With both null nothing is written. With one null, that store's stored password stays as
		// it was, because savePasswords sets only non-null values.
		if (keyStorePassword != null || trustStorePassword != null)
			savePasswords(toolsFile(), toolsStoreDir(), CipherServiceManager.getMainCipher(), keyStorePassword, trustStorePassword);
	}

	/** The stored passwords in clear; a pair of nulls when none is stored. */
	public static ImmutablePair<String, String> decryptToolsKeyStorePasswords() throws Exception
	{
		// load is used instead of inClear, so this check needs no system cipher: when no password
		// is stored, the encryption settings may be absent without an error.
		Properties stored = load(toolsFile(), toolsStoreDir());
		if (stored.getProperty(KEYSTORE_PASSWORD) == null && stored.getProperty(TRUSTSTORE_PASSWORD) == null)
			return new ImmutablePair<String, String>(null, null);
		Properties clear = maintainKSPwdFromInit();
		return new ImmutablePair<String, String>(clear.getProperty(KEYSTORE_PASSWORD), clear.getProperty(TRUSTSTORE_PASSWORD));
	}

	/** The store paths and the current passwords in clear. */
	public static Properties maintainKSPwdFromInit() throws Exception
	{
		return inClear(toolsFile(), toolsStoreDir(), CipherServiceManager.getMainCipher());
	}

	/** Saves both store files named by props, and their key entries, under the new passwords. */
	public static void saveToolsKeyStoreFile(Properties props, String keyStorePassword, String trustStorePassword) throws Exception
	{
		// props must hold the current clear passwords, as maintainKSPwdFromInit returns them,
		// because they open the stores. Both new passwords must be given, since each store is
		// rewritten. The settings file itself is not updated here.
		changeStorePasswords(props, keyStorePassword, trustStorePassword);
	}

	/** True when both store files open with the stored passwords. */
	public static boolean verifyToolsKeyStore() throws Exception
	{
		return verify(maintainKSPwdFromInit());
	}

	/**
	 * Reads <baseDir>/conf/keystore_init.properties and sets the four javax.net.ssl.* system
	 * properties from it, the passwords decrypted with the system cipher.
	 */
	public static void verifyKSInitScriptAndLoadPasswords(String baseDir) throws Exception
	{
		// The settings file and the default store folder come from baseDir, but the key still
		// comes from NewConfig's configuration folder; if the two differ, decryption can fail.
		File file = new File(baseDir, "conf/keystore_init.properties");
		if (!file.exists())
			throw new FileNotFoundException("KeyStore/TrustStore settings not found: " + file
			                                + " (set them with encryption_util -toolsKeyStore)");
		Properties clear = inClear(file, new File(baseDir, "conf/security"), CipherServiceManager.getMainCipher());
		// Only names with a value are set, so a missing password leaves any existing system
		// property alone; both paths are always set, because load fills in defaults.
		for (String name : new String[] { KEYSTORE, KEYSTORE_PASSWORD, TRUSTSTORE, TRUSTSTORE_PASSWORD })
			if (clear.getProperty(name) != null)
				System.setProperty(name, clear.getProperty(name));
	}

	// -------------------------------------------------------
	// Studio
	// -------------------------------------------------------

	public static Properties readKeyStorePropertiesOrNewOne() throws IOException
	{
		// With no file, this gives just the default store paths in CONF/studio; stored passwords
		// stay encrypted.
		return load(studioFile(), studioDir());
	}

	public static void saveStudioKSPwdToProperties(String keyStorePassword, String trustStorePassword) throws Exception
	{
		// studioCipher creates studio.key when it is missing, so the first save also fixes the
		// Studio key.
		savePasswords(studioFile(), studioDir(), studioCipher(), keyStorePassword, trustStorePassword);
	}

	public static void saveStudioKeyStoreFile(String keyStorePassword, String trustStorePassword) throws Exception
	{
		// The current passwords are decrypted from studio.properties to open the stores; the new
		// ones are not written back there.
		changeStorePasswords(inClear(studioFile(), studioDir(), studioCipher()), keyStorePassword, trustStorePassword);
	}

	public static boolean verifyStudioKeyStore() throws Exception
	{
		return verify(inClear(studioFile(), studioDir(), studioCipher()));
	}

	/** Makes a new Studio key and stores the stored passwords again, encrypted under it. */
	public static void regenStudioEncryptionKey() throws IOException, CompositeSecurityException
	{
		// Decrypting has to come first, because newStudioCipher overwrites studio.key, and after
		// that the old values could no longer be read.
		Properties clear = inClear(studioFile(), studioDir(), studioCipher());
		StringCipher cipher = newStudioCipher();
		savePasswords(studioFile(), studioDir(), cipher, clear.getProperty(KEYSTORE_PASSWORD), clear.getProperty(TRUSTSTORE_PASSWORD));
	}

	/** Removes any KeyStore/TrustStore password option from Studio's start script. */
	public static void maintainNoKSPwdInStudioScript() throws IOException
	{
		File script = new File(studioDir(), "studio.sh");
		if (!script.exists())
			return;
		String text = new String(Files.readAllBytes(script.toPath()), StandardCharsets.UTF_8);
		// Removes the option together with any spaces or tabs before it, and its value in double
		// quotes, in single quotes or up to the next white space. For example, '
		// -Djavax.net.ssl.keyStorePassword="a b"' goes whole, and other options on the line stay.
		String cleaned = text.replaceAll("[ \\t]*-Djavax\\.net\\.ssl\\.(keyStore|trustStore)Password=(\"[^\"]*\"|'[^']*'|\\S*)", "");
		if (!cleaned.equals(text))
			Files.write(script.toPath(), cleaned.getBytes(StandardCharsets.UTF_8));
	}

	// -------------------------------------------------------
	// shared by both
	// -------------------------------------------------------

	private static File toolsFile()
	{
		return new File(NewConfig.getConfDir(), "keystore_init.properties");
	}

	private static File toolsStoreDir()
	{
		return new File(NewConfig.getConfDir(), "security");
	}

	private static File studioDir()
	{
		return new File(NewConfig.getConfDir(), "studio");
	}

	private static File studioFile()
	{
		return new File(studioDir(), "studio.properties");
	}

	private static StringCipher studioCipher() throws IOException
	{
		File keyFile = new File(studioDir(), "studio.key");
		// A missing key file is not an error: a fresh key is made and written, and later calls
		// read that one.
		if (!keyFile.exists())
			return newStudioCipher();
		// trim allows white space or a line break around the Base64 key.
		String key = new String(Files.readAllBytes(keyFile.toPath()), StandardCharsets.UTF_8).trim();
		return new StringCipher(java.util.Base64.getDecoder().decode(key));
	}

	private static StringCipher newStudioCipher() throws IOException
	{
		// 16 random bytes make an AES-128 key; it is written as Base64 text and replaces any
		// earlier key.
		byte[] key = PasswordUtil.generateSalt();
		File keyFile = new File(studioDir(), "studio.key");
		keyFile.getParentFile().mkdirs();
		Files.write(keyFile.toPath(), Base64.byteArrayToBase64(key).getBytes(StandardCharsets.UTF_8));
		return new StringCipher(key);
	}

	/** The file's settings, with the store paths defaulting to keystore.jks and truststore.jks in storeDir. */
	private static Properties load(File file, File storeDir) throws IOException
	{
		Properties properties = NewConfig.load(file);
		// Defaults are set only in the returned copy; they reach the file only when a caller
		// stores it, as savePasswords does.
		if (properties.getProperty(KEYSTORE) == null)
			properties.setProperty(KEYSTORE, new File(storeDir, "keystore.jks").getPath());
		if (properties.getProperty(TRUSTSTORE) == null)
			properties.setProperty(TRUSTSTORE, new File(storeDir, "truststore.jks").getPath());
		return properties;
	}

	private static void savePasswords(File file, File storeDir, StringCipher cipher, String keyStorePassword, String trustStorePassword)
		throws IOException, CompositeSecurityException
	{
		// Reading the whole file first keeps other properties, and an unchanged password, when the
		// file is written back.
		Properties properties = load(file, storeDir);
		if (keyStorePassword != null)
			properties.setProperty(KEYSTORE_PASSWORD, cipher.encrypt(keyStorePassword));
		if (trustStorePassword != null)
			properties.setProperty(TRUSTSTORE_PASSWORD, cipher.encrypt(trustStorePassword));
		NewConfig.store(properties, file);
	}

	private static Properties inClear(File file, File storeDir, StringCipher cipher) throws IOException, CompositeSecurityException
	{
		Properties properties = load(file, storeDir);
		for (String name : new String[] { KEYSTORE_PASSWORD, TRUSTSTORE_PASSWORD })
			if (properties.getProperty(name) != null)
				properties.setProperty(name, cipher.decrypt(properties.getProperty(name)));
		return properties;
	}

	private static boolean verify(Properties clear) throws Exception
	{
		return opens(clear.getProperty(KEYSTORE), clear.getProperty(KEYSTORE_PASSWORD))
		       && opens(clear.getProperty(TRUSTSTORE), clear.getProperty(TRUSTSTORE_PASSWORD));
	}

	/** False when the store file does not open with the password; an unreadable file throws. */
	private static boolean opens(String store, String password) throws Exception
	{
		if (password == null)
			return false;
		try {
			KeyStore.getInstance(new File(store), password.toCharArray());
			return true;
		} catch (IOException e) {
			// KeyStore.getInstance also reports a wrong password as an IOException, so a readable
			// file means a wrong password (false), while an unreadable or missing file rethrows.
			if (!new File(store).canRead())
				throw e;
			return false;
		}
	}

	private static void changeStorePasswords(Properties clear, String keyStorePassword, String trustStorePassword) throws Exception
	{
		changeStorePassword(clear.getProperty(KEYSTORE), clear.getProperty(KEYSTORE_PASSWORD), keyStorePassword);
		changeStorePassword(clear.getProperty(TRUSTSTORE), clear.getProperty(TRUSTSTORE_PASSWORD), trustStorePassword);
	}

	private static void changeStorePassword(String store, String oldPassword, String newPassword) throws Exception
	{
		char[] oldChars = oldPassword == null ? null : oldPassword.toCharArray();
		char[] newChars = newPassword.toCharArray();
		KeyStore keyStore = KeyStore.getInstance(new File(store), oldChars);
		// Each key entry is re-protected with the new password as well as the store, since key
		// entries carry their own passwords.
		for (String alias : Collections.list(keyStore.aliases()))
			if (keyStore.isKeyEntry(alias))
				keyStore.setKeyEntry(alias, keyStore.getKey(alias, oldChars), newChars, keyStore.getCertificateChain(alias));
		// The file is overwritten only after every key entry has been re-keyed in memory, so a
		// failure above leaves it unchanged.
		try (OutputStream out = new FileOutputStream(store)) {
			keyStore.store(out, newChars);
		}
	}
}
