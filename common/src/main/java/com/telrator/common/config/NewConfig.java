package com.telrator.common.config;

import com.telrator.common.security.CipherServiceManager;
import com.telrator.common.security.EncryptedString;
import com.telrator.common.services.security.SecurityContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * A component's configuration, CONF/<component>/configuration.properties, and the configuration
 * folder CONF: the conf.install.dir property, else <apps.install.dir>/conf.
 */
public class NewConfig
{
	/**
	 * Set only by init. The static setters use it, so init must run before them.
	 */
	private static NewConfig current;

	private final String component;
	private File file;
	private Properties properties;
	private boolean saveOnChange;

	protected NewConfig(String component)
	{
		this.component = component;
	}

	/**
	 * Loads config's file and makes it the current configuration; with saveOnChange each change is
	 * saved at once.
	 */
	public static void init(NewConfig config, boolean saveOnChange, String confDir, String appsDir) throws IOException
	{
		// For example, component "server", no confDir and appsDir /opt/app give
		// /opt/app/conf/server/configuration.properties.
		config.file = new File(getConfDir(confDir, appsDir), config.component + "/configuration.properties");
		config.properties = load(config.file);
		config.saveOnChange = saveOnChange;
		current = config;
	}

	/**
	 * Stores value under path, encrypted with the system cipher. The context (null: the current one)
	 * is not recorded.
	 */
	public static void setPasswordString(String path, EncryptedString value, SecurityContext context) throws Exception
	{
		// Each call stores different cipher text, because StringCipher draws a random IV. It fails
		// when the system key file is missing.
		current.properties.setProperty(path, CipherServiceManager.getMainCipher().encrypt(value.getClearText()));
		// Without saveOnChange the change lives only in memory.
		if (current.saveOnChange)
			store(current.properties, current.file);
	}

	public static File getConfDir()
	{
		return getConfDir(System.getProperty("conf.install.dir"), System.getProperty("apps.install.dir"));
	}

	private static File getConfDir(String confDir, String appsDir)
	{
		// conf.install.dir wins. When both are null, the result is "conf" relative to the working
		// folder.
		return confDir != null ? new File(confDir) : new File(appsDir, "conf");
	}

	/** The file's properties; none when it does not exist. */
	public static Properties load(File file) throws IOException
	{
		Properties properties = new Properties();
		// A missing file gives empty properties, not an error.
		if (file.exists())
			try (InputStream in = new FileInputStream(file)) {
				properties.load(in);
			}
		return properties;
	}

	public static void store(Properties properties, File file) throws IOException
	{
		// Creates missing parent folders. The file is then rewritten whole.
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			properties.store(out, null);
		}
	}
}
