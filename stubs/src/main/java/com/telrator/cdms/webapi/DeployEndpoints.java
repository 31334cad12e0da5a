/*
 * Stand-in for the data server (see README): the deploy endpoints of the stand-in server program,
 * /cis/deploy (packages, kept in <folder>/packages/) and /eclipse/deploy (projects, kept in
 * <folder>/security/), answering multipart POSTs.
 */
package com.telrator.cdms.webapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import jakarta.mail.BodyPart;
import jakarta.mail.internet.ContentDisposition;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.stream.Stream;

class DeployEndpoints
{
	private static final String ENCRYPTED_PREFIX = "Encrypted:";

	private final StandInServer server;
	private final File folder;

	/** A request that is refused with an HTTP status. */
	private static class Refusal extends Exception
	{
		final int status;

		Refusal(int status, String message)
		{
			super(message);
			this.status = status;
		}
	}

	private interface Request
	{
		void run(Map<String, BodyPart> parts) throws Exception;
	}

	DeployEndpoints(StandInServer server, File folder)
	{
		this.server = server;
		this.folder = folder;
	}

	void register(HttpServer http)
	{
		http.createContext("/cis/deploy", exchange -> handle(exchange, this::packageRequest));
		http.createContext("/eclipse/deploy", exchange -> handle(exchange, this::projectRequest));
	}

	/**
	 * 200 when the request is done; else an HTML page whose text after "<b>Description: </b>" and
	 * before its last "</div>" says what went wrong.
	 */
	private void handle(HttpExchange exchange, Request request) throws IOException
	{
		int status = 200;
		String message = "Done";
		try {
			Map<String, BodyPart> parts = parts(exchange);
			if (!authorized(exchange.getRequestHeaders().getFirst("Authorization")))
				throw new Refusal(401, "Wrong user name, domain or password");
			request.run(parts);
		} catch (Refusal e) {
			status = e.status;
			message = e.getMessage();
		} catch (Exception e) {
			status = 500;
			message = String.valueOf(e);
		}
		String page = "<html><body><h1>HTTP Status " + status + "</h1><div><b>Description: </b>" + message + "</div></body></html>";
		byte[] body = page.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static Map<String, BodyPart> parts(HttpExchange exchange) throws Exception
	{
		MimeMultipart multipart = new MimeMultipart(new ByteArrayDataSource(exchange.getRequestBody().readAllBytes(),
		                                                                    exchange.getRequestHeaders().getFirst("Content-Type")));
		Map<String, BodyPart> parts = new HashMap<String, BodyPart>();
		for (int i = 0; i < multipart.getCount(); i++) {
			BodyPart part = multipart.getBodyPart(i);
			parts.put(new ContentDisposition(part.getHeader("Content-Disposition")[0]).getParameter("name"), part);
		}
		return parts;
	}

	/** Basic user@domain:password, with an extra "=" after the Base64 and "Encrypted:" before the password. */
	private boolean authorized(String header) throws IOException
	{
		if (header == null || !header.startsWith("Basic "))
			return false;
		String credentials = new String(Base64.getDecoder().decode(header.substring(6).replaceAll("=+$", "")), StandardCharsets.UTF_8);
		int colon = credentials.indexOf(':');
		if (colon < 0)
			return false;
		String password = credentials.substring(colon + 1);
		if (password.startsWith(ENCRYPTED_PREFIX))
			password = password.substring(ENCRYPTED_PREFIX.length());
		return server.isAccount(credentials.substring(0, colon), password);
	}

	private void packageRequest(Map<String, BodyPart> parts) throws Exception
	{
		String requestType = text(parts, "requestType");
		if ("deploy".equals(requestType)) {
			BodyPart file = part(parts, "packageFile");
			byte[] data = file.getInputStream().readAllBytes();
			String hash = text(parts, "packageHash");
			if (hash != null && !hash.equalsIgnoreCase(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data))))
				throw new Refusal(400, "The packageHash does not match the package file");
			String fileName = new File(file.getFileName()).getName();
			String name = fileName.contains(".") ? fileName.substring(0, fileName.lastIndexOf('.')) : fileName;
			File versions = new File(folder, "packages/" + name);
			int version = 1;
			for (String kept : versions.isDirectory() ? versions.list() : new String[0])
				if (kept.matches("\\d+"))
					version = Math.max(version, Integer.parseInt(kept) + 1);
			write(new File(versions, version + "/" + fileName), data);
		} else if ("undeploy".equals(requestType)) {
			delete(version(parts));
		} else if ("attachPropertiesFile".equals(requestType)) {
			write(new File(version(parts), text(parts, "locale") + ".properties"),
			      part(parts, "propertiesFile").getInputStream().readAllBytes());
		} else {
			throw new Refusal(400, "Unknown requestType: " + requestType);
		}
	}

	private void projectRequest(Map<String, BodyPart> parts) throws Exception
	{
		String requestType = text(parts, "requestType");
		if ("deployProject".equals(requestType)) {
			BodyPart project = part(parts, "project");
			write(new File(folder, "security/" + new File(project.getFileName()).getName()), project.getInputStream().readAllBytes());
		} else if ("undeployProject".equals(requestType)) {
			File project = new File(folder, text(parts, "projectPath"));
			if (!project.exists())
				throw new Refusal(404, "Project " + text(parts, "projectPath") + " is not deployed");
			delete(project);
		} else {
			throw new Refusal(400, "Unknown requestType: " + requestType);
		}
	}

	/** The folder of a kept package version. */
	private File version(Map<String, BodyPart> parts) throws Exception
	{
		String name = text(parts, "packageName");
		String version = text(parts, "packageVersion");
		File dir = new File(folder, "packages/" + name + "/" + version);
		if (!dir.isDirectory())
			throw new Refusal(404, "Package " + name + " version " + version + " is not deployed");
		return dir;
	}

	private static BodyPart part(Map<String, BodyPart> parts, String name) throws Refusal
	{
		BodyPart part = parts.get(name);
		if (part == null)
			throw new Refusal(400, "Missing part: " + name);
		return part;
	}

	private static String text(Map<String, BodyPart> parts, String name) throws Exception
	{
		BodyPart part = parts.get(name);
		return part == null ? null : new String(part.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	private static void write(File file, byte[] data) throws IOException
	{
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), data);
	}

	private static void delete(File file) throws IOException
	{
		try (Stream<java.nio.file.Path> paths = Files.walk(file.toPath())) {
			for (java.nio.file.Path path : (Iterable<java.nio.file.Path>) paths.sorted(Comparator.reverseOrder())::iterator)
				Files.delete(path);
		}
	}
}
