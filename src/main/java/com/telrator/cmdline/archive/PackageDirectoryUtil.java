package com.telrator.cmdline.archive;

import com.telrator.client.data.admin.resource.CaResourceType;
import com.telrator.common.namespace.NamespaceConstants;
import com.telrator.common.repository.Path;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

/**
 * Package directory utility functions.
 * 
 */
public class PackageDirectoryUtil
{
    /**
     * File action short codes.
     */
    static final String[] REPORT_FILE_STATUS_SHORT =
    {
        "A", "U", "D", "M", "?"
    };

    /**
     * Report the error message by throwing an exception.
     * 
     * @param msg
     * @param exitCode
     * @throws Exception
     */
    static void logError(String msg, int exitCode) throws Exception
    {
        throw new IllegalStateException(msg);
    }


    /**
     * Checks to see if the specified resource is read-only.
     * 
     * @param p
     * @param type
     */
    public static boolean isReadOnly(Path p, CaResourceType type)
    {
        // Paths with up to three parts under the users path cover the users folder itself and its
        // domain and home folders, which the server owns.
        if ((p.getNumParts() <= 3 && p.startsWith(NamespaceConstants.PATH_USERS)) || // ok for home dir. on server
            p.startsWith(NamespaceConstants.PATH_SYSTEM) || // any under /system
            p.equals(NamespaceConstants.PATH_SERVICES) || // /services
            p.equals(NamespaceConstants.PATH_SHARED) ||  // /shared
            p.equals(NamespaceConstants.PATH_WEBSERVICES) || // /webservices
            p.equals(NamespaceConstants.PATH_DATABASES) || //databases
            p.startsWith(NamespaceConstants.PATH_WEBSERVICES_SYSTEM) || // /webservices/system
            p.startsWith(NamespaceConstants.PATH_SYSTEM_DATASERVICE) || //system and dataservice folders
            p.startsWith(NamespaceConstants.PATH_DEFAULT_CACHE_DATASOURCE) || //_default and cache_datasource folders
            p.startsWith(NamespaceConstants.PATH_CACHE_DATASOURCE) //cache_datasource folders
            )

        {
            return true;

        }

        return false;
    }

    /**
     * Report a resource action.
     * 
     * @param report
     * @param action
     * @param path
     */
    private static void reportResourceAction(List<String> report, String action, String path)
    {
        // Each line ends with the platform line separator, "\n" where the file separator is "/"
        // and "\r\n" elsewhere.
        StringBuilder sb = new StringBuilder();
        sb.append(action);
        sb.append(" ");
        sb.append(path);
        sb.append("/".equals(File.separator) ? "\n" : "\r\n");

        // The same action and path are recorded once, however many times they are reported; the
        // check is a linear scan of the list.
        if (!report.contains(sb.toString()))
            report.add(sb.toString());
    }

    /**
     * Log a resource add.
     * 
     * @param report
     * @param path
     */
    static void reportResourceAdd(List<String> report, String path)
    {
        // Indexes into REPORT_FILE_STATUS_SHORT: 0 add, 1 update, 2 delete, 3 move, 4 ignore.
        reportResourceAction(report, REPORT_FILE_STATUS_SHORT[0], path);
    }

    /**
     * Log a resource delete.
     * 
     * @param report
     * @param path
     */
    static void reportResourceDelete(List<String> report, String path)
    {
        reportResourceAction(report, REPORT_FILE_STATUS_SHORT[2], path);
    }

    /**
     * Log a resource ignore.
     * 
     * @param report
     * @param path
     */
    static void reportResourceIgnore(List<String> report, String path)
    {
        reportResourceAction(report, REPORT_FILE_STATUS_SHORT[4], path);
    }

    /**
     * Log a resource move.
     * 
     * @param report
     * @param oldPath
     * @param newPath
     * @param message
     */
    static void reportResourceMove(List<String> report, String oldPath, String newPath, String message)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(REPORT_FILE_STATUS_SHORT[3]);
        // With an old path the line reads "M old ->  new"; the arrow is followed by two spaces
        // because a space is also appended before the new path.
        if (oldPath != null)
        {
            sb.append(" ");
            sb.append(oldPath);
            sb.append(" -> ");
        }
        sb.append(" ");
        sb.append(newPath);
        if (message != null)
        {
            sb.append(" ");
            sb.append(message);
        }
        sb.append("/".equals(File.separator) ? "\n" : "\r\n");

        if (!report.contains(sb.toString()))
            report.add(sb.toString());
    }

    /**
     * Log a resource update.
     * 
     * @param report
     * @param path
     */
    static void reportResourceUpdate(List<String> report, String path)
    {
        reportResourceAction(report, REPORT_FILE_STATUS_SHORT[1], path);
    }

    /**
     * Renders the full stack trace of t as a string for error messages.
     */
    static String toString(Throwable t)
    {
        StringWriter swr = new StringWriter();
        PrintWriter wr = new PrintWriter(swr);
        t.printStackTrace(wr);
        wr.flush();
        String s = swr.toString();
        wr.close();
        return s;
    }
    
}
