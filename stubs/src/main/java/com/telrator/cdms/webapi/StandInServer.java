/*
 * Stand-in for the data server (see README): a small program that listens on loopback, plain HTTP
 * only, and does the work of the web API calls that WSystem, WSession and WArchive send it.
 *
 *   java -cp <classpath> com.telrator.cdms.webapi.StandInServer <port> <folder>
 *
 * <folder>/users.properties holds the accounts (user@domain=password); <folder>/resources/ is the
 * namespace: a folder is a container, a file is a resource whose text is its definition. The deploy
 * endpoints (DeployEndpoints) keep <folder>/packages/ and <folder>/security/.
 */
package com.telrator.cdms.webapi;

import com.telrator.cdms.webapi.support.WMessage;
import com.telrator.cdms.webapi.support.WResourceEntry;
import com.telrator.common.security.EncryptedString;
import com.telrator.common.security.PasswordUtil;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class StandInServer
{
	static final String WEBAPI_URI = "/webapi";
	public static final int DEFAULT_PORT = 9400;

	private static final String RESOURCES = "resources";
	private static final String USERS = "users.properties";
	private static final String INFO = "info";
	private static final String ROOTS = "roots";
	private static final String PASSWORD_HASH = "encryptionPasswordHash";

	private final File folder;
	/** Session id to user@domain. */
	private final Map<String, String> sessions = new ConcurrentHashMap<String, String>();
	private final Map<String, Archive> archives = new ConcurrentHashMap<String, Archive>();

	StandInServer(File folder)
	{
		this.folder = folder;
	}

	public static void main(String[] args) throws IOException
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		File folder = new File(args.length > 1 ? args[1] : ".");
		HttpServer server = start(port, folder);
		System.out.println("Stand-in server listening on http://127.0.0.1:" + server.getAddress().getPort()
		                   + ", folder " + folder.getAbsolutePath());
	}

	/** Starts the server on loopback; port 0 takes a free port. */
	public static HttpServer start(int port, File folder) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		StandInServer standIn = new StandInServer(folder);
		server.createContext(WEBAPI_URI, standIn::handleCall);
		new DeployEndpoints(standIn, folder).register(server);
		server.start();
		return server;
	}

	private void handleCall(HttpExchange exchange) throws IOException
	{
		Object result;
		try (ObjectInputStream in = new ObjectInputStream(exchange.getRequestBody())) {
			Object[] call = (Object[]) in.readObject();
			result = invoke((String) call[0], (String) call[1], (Object[]) call[2]);
		} catch (WebapiException e) {
			result = e;
		} catch (Exception e) {
			result = new WebapiException("Server error: " + e);
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(result);
		}
		exchange.sendResponseHeaders(200, bytes.size());
		try (OutputStream out = exchange.getResponseBody()) {
			bytes.writeTo(out);
		}
	}

	private Object invoke(String target, String method, Object[] a) throws Exception
	{
		switch (method) {
		case "login":
			return login((String) a[0], (String) a[1], (String) a[2]);
		case "negotiate":
			// Any token that is not null or empty is taken as valid, and the new session is bound
			// to the fixed account name kerberos, with no Kerberos check of the token as the
			// server that this stands in for makes.
			if (a[0] == null || ((String) a[0]).isEmpty())
				throw new WebapiException("Negotiation failed: no token");
			return new WNegotiateInfo(true, newSession("kerberos"));
		case "session":
			return account(target);
		case "logout":
			return sessions.remove(target);
		case "createExportArchive":
			account(target);
			return open(new Archive(export((Map<?, ?>) a[0], (WResourceEntry[]) a[1])));
		case "createImportArchive":
			account(target);
			return open(new Archive(null));
		default:
			break;
		}
		Archive archive = archives.get(target);
		if (archive == null)
			throw new WebapiException("No open archive: " + target);
		switch (method) {
		case "download":
			return archive.zip;
		case "upload":
			archive.read((byte[]) a[0]);
			return null;
		case "updateImportSettings":
			archive.updateSettings((Map<?, ?>) a[0]);
			return null;
		case "fetchInfo":
			HashMap<Object, Object> info = new HashMap<Object, Object>(archive.info);
			info.remove(PASSWORD_HASH);
			return info;
		case "relocate":
			archive.relocate((String) a[0], (String) a[1]);
			return null;
		case "rebind":
			archive.resources.replaceAll((path, definition) -> definition.replace((String) a[0], (String) a[1]));
			return null;
		case "mapAttribute":
			archive.mapAttribute((String) a[0], (String) a[2], (String) a[3]);
			return null;
		case "fetchRoots":
			return refs(archive.roots);
		case "fetchContents":
			return refs(archive.resources.keySet());
		case "fetchReferencedResources":
			List<String> paths = new ArrayList<String>();
			if (archive.info.get("rebindPaths") != null)
				for (Object entry : (List<?>) archive.info.get("rebindPaths"))
					paths.add((String) ((List<?>) entry).get(0));
			return refs(paths);
		case "fetchUserAndGroupReferences":
			return refs(archive.users.stringPropertyNames());
		case "fetchMessagesIfImport":
			return archive.performImport(false);
		case "performImport":
			return archive.performImport(true);
		case "close":
			archives.remove(target);
			return null;
		default:
			throw new WebapiException("Unknown call: " + method);
		}
	}

	private String login(String user, String password, String domain) throws IOException, WebapiException
	{
		String account = user + "@" + domain;
		if (!isAccount(account, password))
			throw new WebapiException("Login failed for " + account + ": wrong user name, domain or password");
		return newSession(account);
	}

	/** True when users.properties holds account with this password. */
	boolean isAccount(String account, String password) throws IOException
	{
		return password != null && password.equals(loadUsers().getProperty(account));
	}

	private String newSession(String account)
	{
		String id = UUID.randomUUID().toString();
		sessions.put(id, account);
		return id;
	}

	private String account(String sessionId) throws WebapiException
	{
		String account = sessionId == null ? null : sessions.get(sessionId);
		if (account == null)
			throw new WebapiException("No such session: " + sessionId);
		return account;
	}

	private String open(Archive archive)
	{
		String id = UUID.randomUUID().toString();
		archives.put(id, archive);
		return id;
	}

	private static WMetadataRef[] refs(Collection<String> paths)
	{
		return paths.stream().map(WMetadataRef::new).toArray(WMetadataRef[]::new);
	}

	private File resource(String path)
	{
		return new File(new File(folder, RESOURCES), path);
	}

	private Properties loadUsers() throws IOException
	{
		Properties users = new Properties();
		File file = new File(folder, USERS);
		if (file.exists())
			try (InputStream in = new FileInputStream(file)) {
				users.load(in);
			}
		return users;
	}

	/**
	 * A zip of every resource under each entry's path (all of them with wholeServer), the chosen
	 * users and an info entry: the settings less the encryption password, plus its salted hash.
	 */
	private byte[] export(Map<?, ?> settings, WResourceEntry[] entries) throws IOException, WebapiException
	{
		boolean wholeServer = Boolean.TRUE.equals(settings.get("wholeServer"));
		TreeMap<String, String> resources = new TreeMap<String, String>();
		ArrayList<String> roots = new ArrayList<String>();
		for (WResourceEntry entry : entries) {
			String path = wholeServer ? "/" : entry.getPath();
			File file = resource(path);
			if (!file.exists())
				throw new WebapiException("Resource not found: " + path);
			collect(file, path, resources);
			roots.add(path);
		}

		Properties all = loadUsers();
		Properties users = new Properties();
		Collection<?> domains = (Collection<?>) settings.get("includeDomain");
		List<?> pairs = (List<?>) settings.get("includeSpecificUser");
		for (String account : all.stringPropertyNames()) {
			String name = account.substring(0, account.lastIndexOf('@'));
			String domain = account.substring(account.lastIndexOf('@') + 1);
			boolean named = false;
			for (int i = 0; pairs != null && i + 1 < pairs.size(); i += 2)
				named |= domain.equals(pairs.get(i)) && name.equals(pairs.get(i + 1));
			if (named || Boolean.TRUE.equals(settings.get("includeUsers")) || (domains != null && domains.contains(domain)))
				users.setProperty(account, all.getProperty(account));
		}

		HashMap<Object, Object> info = new HashMap<Object, Object>(settings);
		Object password = info.remove("encryptionPassword");
		if (password != null)
			info.put(PASSWORD_HASH, saltedHash((String) password, PasswordUtil.convertToString(PasswordUtil.generateSalt())));
		info.put(ROOTS, roots);

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (Map.Entry<String, String> resource : resources.entrySet()) {
				zip.putNextEntry(new ZipEntry(RESOURCES + resource.getKey()));
				zip.write(resource.getValue().getBytes(StandardCharsets.UTF_8));
			}
			zip.putNextEntry(new ZipEntry(USERS));
			users.store(zip, null);
			zip.putNextEntry(new ZipEntry(INFO));
			ObjectOutputStream out = new ObjectOutputStream(zip);
			out.writeObject(info);
			out.flush();
		}
		return bytes.toByteArray();
	}

	private static void collect(File file, String path, Map<String, String> into) throws IOException
	{
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			Arrays.sort(children);
			for (File child : children)
				collect(child, (path.endsWith("/") ? path : path + "/") + child.getName(), into);
		} else {
			into.put(path, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		}
	}

	/** "salt:hash", the salt being Base64 text. */
	private static String saltedHash(String password, String salt)
	{
		byte[] hash = PasswordUtil.computeHash(EncryptedString.createFromClearText(password), salt);
		return salt + ":" + PasswordUtil.getPasswordHash(hash);
	}

	/** An export archive holds its zip; an import archive the package's contents once uploaded. */
	private class Archive
	{
		final byte[] zip;
		final TreeMap<String, String> resources = new TreeMap<String, String>();
		final Properties users = new Properties();
		HashMap<?, ?> info = new HashMap<Object, Object>();
		List<String> roots = new ArrayList<String>();
		Map<?, ?> settings = new HashMap<Object, Object>();

		Archive(byte[] zip)
		{
			this.zip = zip;
		}

		@SuppressWarnings("unchecked")
		void read(byte[] bytes) throws Exception
		{
			try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(bytes))) {
				for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
					byte[] data = in.readAllBytes();
					if (entry.getName().startsWith(RESOURCES + "/"))
						resources.put(entry.getName().substring(RESOURCES.length()), new String(data, StandardCharsets.UTF_8));
					else if (entry.getName().equals(USERS))
						users.load(new ByteArrayInputStream(data));
					else if (entry.getName().equals(INFO))
						info = (HashMap<?, ?>) new ObjectInputStream(new ByteArrayInputStream(data)).readObject();
				}
			}
			if (info.get(ROOTS) == null)
				throw new WebapiException("Not a package file");
			roots = new ArrayList<String>((List<String>) info.remove(ROOTS));
		}

		/** A package made with an encryption password needs the same password to be imported. */
		void updateSettings(Map<?, ?> settings) throws WebapiException
		{
			String stored = (String) info.get(PASSWORD_HASH);
			String given = (String) settings.get("encryptionPassword");
			if (stored != null && given == null)
				throw new WebapiException("The package is protected by an encryption password, and none was given");
			if (stored != null && !stored.equals(saltedHash(given, stored.substring(0, stored.indexOf(':')))))
				throw new WebapiException("The encryption password does not match the one of the package");
			this.settings = settings;
		}

		/** Moves everything under oldPath to newPath. */
		void relocate(String oldPath, String newPath)
		{
			TreeMap<String, String> moved = new TreeMap<String, String>();
			resources.forEach((path, definition) -> moved.put(moved(path, oldPath, newPath), definition));
			resources.clear();
			resources.putAll(moved);
			roots.replaceAll(path -> moved(path, oldPath, newPath));
		}

		private String moved(String path, String oldPath, String newPath)
		{
			if (path.equals(oldPath))
				return newPath;
			return path.startsWith(oldPath + "/") ? newPath + path.substring(oldPath.length()) : path;
		}

		/** Sets attribute=value in the definition at path. */
		void mapAttribute(String path, String attribute, String value) throws WebapiException
		{
			String definition = resources.get(path);
			if (definition == null)
				throw new WebapiException("No resource " + path + " in the package");
			StringBuilder sb = new StringBuilder();
			boolean found = false;
			for (String line : definition.split("\n")) {
				if (line.startsWith(attribute + "=")) {
					line = attribute + "=" + value;
					found = true;
				}
				if (!line.isEmpty())
					sb.append(line).append("\n");
			}
			if (!found)
				sb.append(attribute).append("=").append(value).append("\n");
			resources.put(path, sb.toString());
		}

		/**
		 * One message a resource: an error when it exists and resourceOverwrite is not set (it is
		 * left alone), else information. With write, the resources, and with includeUsers the
		 * users, are written.
		 */
		WMessage[] performImport(boolean write) throws IOException
		{
			boolean overwrite = Boolean.TRUE.equals(settings.get("resourceOverwrite"));
			List<WMessage> messages = new ArrayList<WMessage>();
			for (Map.Entry<String, String> resource : resources.entrySet()) {
				File file = resource(resource.getKey());
				if (file.exists() && !overwrite) {
					messages.add(new WMessage(WMessage.ERROR, "Resource " + resource.getKey() + " already exists"));
					continue;
				}
				if (write) {
					file.getParentFile().mkdirs();
					Files.write(file.toPath(), resource.getValue().getBytes(StandardCharsets.UTF_8));
				}
				messages.add(new WMessage(WMessage.INFORMATION, "Resource " + resource.getKey() + " imported"));
			}
			if (write && Boolean.TRUE.equals(settings.get("includeUsers"))) {
				Properties all = loadUsers();
				for (String account : users.stringPropertyNames())
					if (all.getProperty(account) == null || Boolean.TRUE.equals(settings.get("securityOverwrite")))
						all.setProperty(account, users.getProperty(account));
				folder.mkdirs();
				try (OutputStream out = new FileOutputStream(new File(folder, USERS))) {
					all.store(out, null);
				}
			}
			return messages.toArray(new WMessage[0]);
		}
	}
}
