/*
 * Tests the encryption utility command in child JVMs against a temporary install folder: setting
 * the system encryption key, storing the tools and studio key store and trust store passwords,
 * password hashes, option files, argument errors, the interactive menu driven through a
 * pseudo-terminal, and the reduced BD mode. Real JKS stores are made with the JDK's keytool, so a
 * password change can be checked by opening the stores with the new password. Most checks compare
 * the whole printed output or its first line.
 */
package com.telrator.cmdline.encryptionutil;

import static com.telrator.cmdline.Commands.converse;
import static com.telrator.cmdline.Commands.read;
import static com.telrator.cmdline.Commands.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrator.cmdline.Commands.Result;
import com.telrator.common.config.NewConfig;
import com.telrator.common.security.EncryptedString;
import com.telrator.common.security.PasswordUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EncryptionUtilTest
{
	/**
	 * The whole output a successful -systemEncryption run is expected to print.
	 */
	private static final String DONE = EncryptionUtilCommand.SETTING_SYSTEM_ENCRYPTION_DONE_MSG + "\n";
	private static final String VALID = "Current KeyStore/TrustStore password is valid.\n";

	@TempDir
	File dir;

	/** BD mode, as the program that offers it starts it. */
	public static class BdMode
	{
		public static void main(String[] args)
		{
			String dir = System.getProperty("apps.install.dir");
			EncryptionUtilCommand.startCommand(dir, dir, args, true);
		}
	}

	private Result util(String... args) throws Exception
	{
		return run(dir, EncryptionUtilCommand.class, args);
	}

	/**
	 * Paths under dir/conf, the folder Commands passes as conf.install.dir.
	 */
	private File conf(String path)
	{
		return new File(dir, "conf/" + path);
	}

	/** A JKS key store with a key pair, and a JKS trust store with its certificate, in folder. */
	private static void makeStores(File folder, String keyStorePassword, String trustStorePassword) throws Exception
	{
		folder.mkdirs();
		String keyStore = new File(folder, "keystore.jks").getPath();
		String cert = new File(folder, "tools.cer").getPath();
		// The key is given the store's own password, so opening the key store and its key needs
		// just one password.
		keytool("-genkeypair", "-alias", "tools", "-keyalg", "RSA", "-dname", "CN=localhost", "-storetype", "JKS",
		        "-keystore", keyStore, "-storepass", keyStorePassword, "-keypass", keyStorePassword);
		keytool("-exportcert", "-alias", "tools", "-keystore", keyStore, "-storepass", keyStorePassword, "-file", cert);
		// -noprompt trusts the certificate without asking, since nothing answers on standard
		// input.
		keytool("-importcert", "-noprompt", "-alias", "tools", "-file", cert, "-storetype", "JKS",
		        "-keystore", new File(folder, "truststore.jks").getPath(), "-storepass", trustStorePassword);
	}

	private static void keytool(String... args) throws Exception
	{
		List<String> cmd = new ArrayList<String>();
		cmd.add(new File(System.getProperty("java.home"), "bin/keytool").getPath());
		cmd.addAll(Arrays.asList(args));
		Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// A failing keytool fails the test and shows its output.
		assertEquals(0, process.waitFor(), output);
	}

	@Test
	void systemEncryptionAndToolsKeyStore() throws Exception
	{
		Result noKey = util("-toolsKeyStore", "-keyStorePassword", "oldks1", "-trustStorePassword", "oldts1");
		// Before a system key exists, -toolsKeyStore refuses and points to -systemEncryption.
		assertTrue(noKey.output.contains("set them first with -systemEncryption"), noKey.output);

		assertEquals(DONE, util("-systemEncryption", "-password", "encpass1", "-uuid", "uuid-0001").output);
		// The stores are made with the passwords just recorded, so the verify step finds them
		// valid.
		util("-toolsKeyStore", "-keyStorePassword", "oldks1", "-trustStorePassword", "oldts1");
		makeStores(conf("security"), "oldks1", "oldts1");
		assertEquals(VALID, util("-toolsKeyStoreVerify").output);

		// A new system key of 256 bits must still leave the stored tools passwords readable, which
		// the second verify confirms.
		assertEquals(DONE, util("-systemEncryption", "-password", "encpass2", "-uuid", "uuid-0002", "-keySize", "256").output);
		Properties key = NewConfig.load(conf("server/encryption.properties"));
		assertEquals("256", key.getProperty("keySize"));
		assertEquals(VALID, util("-toolsKeyStoreVerify").output);
		// With -no-overwrite the key file stays exactly as before, compared as loaded properties.
		util("-systemEncryption", "-password", "encpass3", "-uuid", "uuid-0003", "-no-overwrite");
		assertEquals(key, NewConfig.load(conf("server/encryption.properties")));

		// -keyStoreChange also re-protects the stores themselves: they open only with the new
		// passwords afterwards.
		Result change = util("-toolsKeyStore", "-keyStorePassword", "newks1", "-trustStorePassword", "newts1", "-keyStoreChange");
		assertEquals("Encrypted KeyStore/TrustStore password for Tools is stored successfully.\n", change.output);
		KeyStore keyStore = KeyStore.getInstance(conf("security/keystore.jks"), "newks1".toCharArray());
		assertNotNull(keyStore.getKey("tools", "newks1".toCharArray()));
		KeyStore.getInstance(conf("security/truststore.jks"), "newts1".toCharArray());
		String config = read(conf("server/configuration.properties"));
		assertTrue(config.contains("/server/communications/keystorePasswordOnServerRestart=")
		           && config.contains("/server/communications/truststorePasswordOnServerRestart="), config);
		// The new password is stored for server restart, but never in clear text in either file.
		assertFalse(config.contains("newks1") || read(conf("keystore_init.properties")).contains("newks1"));
		assertEquals(VALID, util("-toolsKeyStoreVerify").output);
	}

	@Test
	void userPasswordHashIsTheHashOfThePasswordWithThePrintedSalt() throws Exception
	{
		// The output is two lines, the hash then the salt; hashing the same password with that
		// salt must give the printed hash.
		String[] lines = util("-userPasswordHash", "-password", "secret12").output.split("\n");
		assertEquals(2, lines.length);
		byte[] hash = PasswordUtil.computeHash(EncryptedString.createFromClearText("secret12"), lines[1]);
		assertEquals(lines[0], PasswordUtil.getPasswordHash(hash));
	}

	@Test
	void studioKeyStore() throws Exception
	{
		File studio = conf("studio");
		studio.mkdirs();
		// The script passes both store passwords as -D options, the trust store one quoted with a
		// space inside.
		Files.write(new File(studio, "studio.sh").toPath(),
		            "java -Djavax.net.ssl.keyStorePassword=abc -Dfoo=1 -Djavax.net.ssl.trustStorePassword=\"x y\" -jar studio.jar\n".getBytes());
		util("-studioKeyStore", "-keyStorePassword", "sks111", "-trustStorePassword", "sts111");
		// Both password options are removed, including the quoted one, while -Dfoo=1 and the rest
		// of the line stay.
		assertEquals("java -Dfoo=1 -jar studio.jar\n", read(new File(studio, "studio.sh")));
		assertFalse(read(new File(studio, "studio.properties")).contains("sks111"));
		Result kept = util("-studioKeyStore", "-keyStorePassword", "sks222", "-trustStorePassword", "sts222", "-no-overwrite");
		// With -no-overwrite the stored studio passwords are kept and the command says so.
		assertTrue(kept.output.startsWith("Password did not changed"), kept.output);

		// The stores get the first studio passwords, which -no-overwrite left in place, so they
		// verify as valid.
		makeStores(studio, "sks111", "sts111");
		assertEquals(VALID, util("-studioKeyStoreVerify").output);
		util("-studioKeyStore", "-keyStorePassword", "sks333", "-trustStorePassword", "sts333", "-keyStoreChange");
		KeyStore.getInstance(new File(studio, "keystore.jks"), "sks333".toCharArray());
		assertEquals(VALID, util("-studioKeyStoreVerify").output);

		String key = read(new File(studio, "studio.key"));
		assertEquals("Encryption key for Studio has been regenerated.\n", util("-studioGenKey").output);
		// A regenerated key must differ from the old one and still leave the stored studio
		// passwords readable.
		assertNotEquals(key, read(new File(studio, "studio.key")));
		assertEquals(VALID, util("-studioKeyStoreVerify").output);
	}

	@Test
	void helpOptionFileAndArgumentErrors() throws Exception
	{
		assertTrue(util("-help").output.contains("  -toolsKeyStoreVerify Check validity"));
		// The option file's quoted password keeps its inner space as a single argument.
		Files.write(new File(dir, "opts.txt").toPath(), "-password \"enc pass1\" -uuid uuid-0001\n".getBytes());
		assertEquals(DONE, util("-systemEncryption", "-optfile", "opts.txt").output);
		assertTrue(conf("server/encryption.properties").exists());

		// Each argument error is followed by this usage text.
		String usage = "\nUsage: encryption_util.sh command [options]\n";
		assertTrue(util("-password", "abcdefg").output.startsWith("Error: missing command." + usage));
		assertTrue(util("-systemEncryption", "-userPasswordHash", "-password", "abcdefg").output
		               .startsWith("Error: more than one command was specified." + usage));
		assertTrue(util("-userPasswordHash", "-password").output.startsWith("Missing argument to: -password" + usage));
		assertTrue(util("-bogus").output.startsWith("Unknown option: -bogus" + usage));
		// A password under 6 characters gives only this line, with no usage.
		assertEquals("New password must be at least 6 characters\n", util("-userPasswordHash", "-password", "abc").output);
		assertTrue(util("-systemEncryption", "-password", "abcdefg", "-uuid", "abcdefg", "-keySize", "100").output
		               .startsWith("Invalid key size: 100."));
		assertTrue(util("-systemEncryption", "-password", "abcdefg", "-uuid", "abcdefg", "-algorithm", "DES").output
		               .startsWith("Unknown encryption algorithm: DES"));
	}

	@Test
	void menuResetsSystemEncryption() throws Exception
	{
		// Menu choice 2, an empty answer keeping the AES default, key size 192, then a too-short
		// password that makes the prompt appear again, the password twice, a UUID, and finally 9
		// to exit.
		Result menu = converse(dir, EncryptionUtilCommand.class,
		                       "9: Exit", "2",
		                       "[AES]: ", "",
		                       "[128]: ", "192",
		                       "Enter encryption password : ", "short",
		                       "Enter encryption password : ", "menupass1",
		                       "Enter encryption password again : ", "menupass1",
		                       "cancel):", "menu-uuid-1",
		                       "9: Exit", "9");
		assertEquals(0, menu.exitCode, menu.output);
		assertTrue(menu.output.contains("New password must be at least 6 characters"), menu.output);
		assertTrue(menu.output.contains(DONE), menu.output);
		// The key size picked in the menu reaches encryption.properties.
		assertEquals("192", NewConfig.load(conf("server/encryption.properties")).getProperty("keySize"));
	}

	@Test
	void bdModeOffersOnlySystemEncryptionAndPasswordHash() throws Exception
	{
		// BD mode still runs -systemEncryption and -userPasswordHash with the same output as the
		// full command.
		assertEquals(DONE, run(dir, BdMode.class, "-systemEncryption", "-password", "encpass1", "-uuid", "uuid-0001").output);
		Result tools = run(dir, BdMode.class, "-toolsKeyStore", "-keyStorePassword", "ks1234", "-trustStorePassword", "ts1234");
		assertTrue(tools.output.startsWith("Unknown option: -toolsKeyStore\nUsage: bd_encryption_util.sh"), tools.output);
		assertEquals(2, run(dir, BdMode.class, "-userPasswordHash", "-password", "secret12").output.split("\n").length);
	}
}
