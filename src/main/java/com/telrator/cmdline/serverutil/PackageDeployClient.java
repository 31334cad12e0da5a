package com.telrator.cmdline.serverutil;

import com.telrator.common.Base64;
import com.telrator.common.primitives.StringPrimitives;
import com.telrator.common.security.EncryptionBuffer;
import com.telrator.common.security.UserInfo;
import com.google.common.io.CharStreams;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

/**
 * Client for the server's deploy endpoint. Each call sends one multipart POST and prints "Success"
 * on HTTP 200, or a server-provided message otherwise.
 */
public class PackageDeployClient {

    private static final String DEPLOY_URI = "/cis/deploy";
    private static final String REQ_TYPE = "requestType";
    private static final String PKG_FILE = "packageFile";
    private static final String PROPERTIES_FILE = "propertiesFile";
    private static final String PKG_NAME = "packageName";
    private static final String PKG_VERSION = "packageVersion";
    private static final String PKG_CHECKSUM = "packageHash";
    private static final String VERB_DEPLOY = "deploy";
    private static final String VERB_UNDEPLOY = "undeploy";
    private static final String VERB_ATTACH_PROPERTIES_FILE = "attachPropertiesFile";
    private static final String LOCALE_STRING = "locale";
    private static final int SSL_SOCKET_OFFSET = 2;

    /**
     * Deploy BI resources packages to a BI server.
     *
     * @param host      server hostname
     * @param port      server port
     * @param encrypt   use SSL
     * @param userInfo  user login credentials
     * @param packageFile  package file
     * @param checksum  checksum
     * @throws IOException
     */
    public static void deployPackage(final String host, final int port, boolean encrypt,
            final UserInfo userInfo, final String packageFile, final String checksum) throws IOException {

        // A fresh HTTP client per call, closed in the finally block together with the response and
        // connection.
        final String uri = getDeployURI(host,port, encrypt);
        final CloseableHttpClient client = HttpClientBuilder.create().build();
        final HttpPost method = new HttpPost(uri);
        CloseableHttpResponse response =  null;

        try {
            setAuthorizationHeaders(method, userInfo);
            final MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            final HttpEntity entity;

            // Both branches send requestType and the file. A non-null checksum adds a packageHash
            // part between them.
            if (checksum == null) {
                builder.addTextBody(REQ_TYPE, VERB_DEPLOY, ContentType.TEXT_PLAIN);
                builder.addBinaryBody(PKG_FILE, new File(packageFile));
            } else {
                builder.addTextBody(REQ_TYPE, VERB_DEPLOY, ContentType.TEXT_PLAIN);
                builder.addTextBody(PKG_CHECKSUM, checksum, ContentType.TEXT_PLAIN);
                builder.addBinaryBody(PKG_FILE, new File(packageFile));
            }

            entity = builder.build();
            method.setEntity(entity);

            response = client.execute(method);

            final HttpEntity responseEntity = response.getEntity();

            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                System.out.println("Success");
            } else {
                String reply = null;
                if (responseEntity != null) {
                    try (InputStream in = responseEntity.getContent();
                            Reader reader = new InputStreamReader(in)) {
                        reply = CharStreams.toString(reader);
                    }
                    String target = "<b>Description: </b>";
                    // Text after the "Description: " marker up to the last closing div, or to the
                    // end when no closing div follows it, is shown. The marker must not be at
                    // index 0. A reply without the marker prints nothing.
                    if (reply != null && reply.indexOf(target) > 0) {
                        int end = reply.lastIndexOf("</div>");
                        reply = reply.substring(
                                reply.indexOf(target) + target.length(),
                                end > reply.indexOf(target) ? end : reply.length());
                        if (reply != null && reply.length() > 0) {
                            System.out.println(reply);
                        }
                    }
                }
            }
        } finally {
            if (response != null) {
                response.close();
            }
            method.releaseConnection();
            client.close();
        }
    }

    /**
     * Undeploy BI resources package from a BI server.
     *
     * @param host              server hostname
     * @param port              server port
     * @param encrypt           use SSL
     * @param userInfo          user login credentials
     * @param pkgName           package name
     * @param pkgVersion        package version
     * @throws IOException
     */
    public static void undeployPackage(final String host, final int port, boolean encrypt,
            final UserInfo userInfo, final String pkgName, Integer pkgVersion) throws IOException {

        final String uri = getDeployURI(host, port, encrypt);
        final CloseableHttpClient client = HttpClientBuilder.create().build();
        final HttpPost method = new HttpPost(uri);
        CloseableHttpResponse response =  null;

        try {
            setAuthorizationHeaders(method, userInfo);
            final MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            final HttpEntity entity;

            builder.addTextBody(REQ_TYPE, VERB_UNDEPLOY, ContentType.TEXT_PLAIN);
            builder.addTextBody(PKG_NAME, pkgName, ContentType.TEXT_PLAIN);
            // pkgVersion must be non-null or toString throws.
            builder.addTextBody(PKG_VERSION, pkgVersion.toString(), ContentType.TEXT_PLAIN);

            entity = builder.build();
            method.setEntity(entity);

            response = client.execute(method);

            final HttpEntity responseEntity = response.getEntity();

            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                System.out.println("Success");
            } else {
                String reply = null;
                // Unlike deployPackage, the entity is not null-checked here, and the reason phrase
                // plus the raw reply body is printed.
                try (InputStream in = responseEntity.getContent();
                        Reader reader = new InputStreamReader(in)) {
                    reply = CharStreams.toString(reader);
                }
                System.out.println(response.getStatusLine().getReasonPhrase()
                        + " " + (reply != null ? reply : ""));
            }
        } finally {
            if (response != null) {
                response.close();
            }
            method.releaseConnection();
            client.close();
        }
    }

    /**
     * Attach properties file to a deployed BI resources package on a BI server.
     *
     * @param host              server hostname
     * @param port              server port
     * @param encrypt           use SSL
     * @param userInfo          user login credentials
     * @param pkgName           package name
     * @param pkgVersion        package version
     * @param propertiesFilePath path to the properties file
     * @throws IOException
     */
    public static void attachPropertiesFile(final String host, final int port, boolean encrypt,
            final UserInfo userInfo, final String pkgName, Integer pkgVersion,
            final String propertiesFilePath) throws IOException {

        final String uri = getDeployURI(host, port, encrypt);
        CloseableHttpResponse response =  null;
        final HttpPost method = new HttpPost(uri);
        final File propertiesFile = new File(propertiesFilePath);

        // The file and locale checks run before the client is built, so a failed check leaves
        // nothing open.
        if (!Files.exists(propertiesFile.toPath())) {
            throw new IOException("Properties file: " + propertiesFile + " doesn't exist");
        }

        final String locale = extractLocaleString(propertiesFile);
        if (StringPrimitives.isNullOrEmpty(locale)) {
            throw new IllegalStateException("Invalid resource properties file name: "
                    + propertiesFilePath);
        }

        final CloseableHttpClient client = HttpClientBuilder.create().build();
        try {
            setAuthorizationHeaders(method, userInfo);
            final MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            final HttpEntity entity;

            builder.addTextBody(REQ_TYPE, VERB_ATTACH_PROPERTIES_FILE, ContentType.TEXT_PLAIN);
            builder.addTextBody(PKG_NAME, pkgName, ContentType.TEXT_PLAIN);
            builder.addTextBody(PKG_VERSION, pkgVersion.toString(), ContentType.TEXT_PLAIN);
            builder.addTextBody(LOCALE_STRING, locale, ContentType.TEXT_PLAIN);

            builder.addBinaryBody(PROPERTIES_FILE, propertiesFile);
            entity = builder.build();
            method.setEntity(entity);

            response = client.execute(method);

            final HttpEntity responseEntity = response.getEntity();

            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                System.out.println("Success");
            } else {
                // Any failure while reading or trimming the error body is reduced to printing its
                // message.
                try {
                    String reply = null;
                    try (InputStream in = responseEntity.getContent();
                            Reader reader = new InputStreamReader(in)) {

                        reply = CharStreams.toString(reader);
                    }

                    String target = "<b>Description: </b>";
                    if (reply != null && reply.indexOf(target) > 0) {
                        int end = reply.lastIndexOf("</div>");
                        reply = reply.substring(reply.indexOf(target) + target.length(),
                                end > reply.indexOf(target) ? end : reply.length());
                        if (reply != null && reply.length() > 0) {
                            System.out.println(reply);
                        }
                    }
                } catch (Exception e) {
                    System.out.println(e.getMessage());
                }
            }
        } finally {
            if (response != null) {
                response.close();
            }
            method.releaseConnection();
            client.close();
        }
    }

    /**
     * Extract locale string from properties file name part
     *
     * @param propertiesFile properties file
     * @return String locale string part of the file name
     */
    private static String extractLocaleString(final File propertiesFile) {
        final String fileName = propertiesFile.getName();
        String locale = "";

        // search for locale string, properties file name should be of the form:
        // fileName_languageCode_country.properties
        String pattern = "((_([a-zA-Z]{2,8})_"
                + "(([a-zA-Z]{2}|[0-9]{3}))"
                + "_(SUBTAG (('_'|'-') SUBTAG)*"
                + " where SUBTAG = [0-9][0-9a-zA-Z]{3}|[0-9a-zA-Z]{5,8}))"
                + "|(_([a-zA-Z]{2,8})_(([A-Z]{2}|[0-9]{3})))"
                + "|(_([a-zA-Z]{2,8})))\\.properties$";
        // The first alternative holds literal text ("SUBTAG", "where", quotes and spaces), so in
        // practice only the language_country and language-only forms match ordinary names. The
        // country is upper case, as Locale writes it, so in "sales_report_en" the locale is "en",
        // not "report_en".
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(fileName);

        if (m.find()) {
            locale = m.group(0);
        }
        return StringPrimitives.substringBetween(locale, "_", ".properties");
    }

    /**
     * Set authorization header.
     *
     * @param method       post method object
     * @param userInfo     user login credentials
     */
    private static void setAuthorizationHeaders(final HttpPost method,
            final UserInfo userInfo) {
        String password = userInfo.getPassword();
        if (password != null) {
            password = "Encrypted:" + password;
        }
        String encValue = null;
        try (EncryptionBuffer buf = EncryptionBuffer.concatStringsToBytes(new String[] {
                userInfo.getUserName(), "@",
                userInfo.getDomainName(),
                ":",
                password})) {
            // Failures are swallowed, leaving encValue null, so the header then carries the text
            // "null".
            encValue = Base64.byteArrayToBase64(buf.getByteArray());
        } catch (Exception e) {
        }
        // An extra "=" is always appended after the Base64 text.
        method.setHeader("Authorization", "Basic " + encValue + "=");
    }

    /**
     * Construct service endpoint URI
     *
     * @param host    server host name
     * @param port    server port number
     * @param encrypt use SSL
     * @return endpoint URI
     */
    private static String getDeployURI(final String host,
            final int port, boolean encrypt) {
        // Plain HTTP uses the given port. SSL uses port + 2; for example, 9400 becomes https on
        // 9402.
        if (!encrypt) {
            return "http://"+ host + ":" + port + DEPLOY_URI;
        } else {
            return "https://"+ host + ":" + (port + SSL_SOCKET_OFFSET) + DEPLOY_URI;
        }
    }
}
