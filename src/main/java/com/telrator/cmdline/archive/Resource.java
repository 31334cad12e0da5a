package com.telrator.cmdline.archive;

/**
 * Mutable record of one resource in the file system model; the defaults make a fresh instance a
 * namespace-only entry marked for file and server deletion until a scan or rule changes it.
 */
public class Resource
{
    // Server side resource metadata.
    String path;
    String type = "UNKNOWN";
    String subType = "UNKNOWN";
    String id;
    String cid = "0";
    String ownerName = "UNKNOWN";
    String ownerDomain = "UNKNOWN";
    boolean isNamespaceRoot;
    boolean isNewFile = true;
    // Disk side file info and resource metadata.
    String directory;
    String file;
    String metadataFileExtension;
    String sourceFileExtension;
    String privilegeFileExtension;
    String cacheCfgFileExtension;
    boolean deleteFile = true;
    boolean fetchPrivileges;
    boolean addedOnServer;
    boolean deletedOnServer = true;
    String XsNamespace;
    String XsNamespacePrefix;
    // Used for processing only (e.g. compare manifest with archive directory).
    boolean inManifest;
    boolean onFileSystem;

    /**
     * Determine if an instance of the specified resource is equal to the instance of
     * this resource. Two instances of resource are equal if they have the same path
     * and type.
     * @param o
     * @return
     */
    public boolean equals(Object o)
    {
        if (!(o instanceof Resource)) return false;

        Resource r = (Resource)o;

        if (!path.equals(r.path)) return false;
        if (!type.equals(r.type)) return false;

        return true;
    }

    /**
     * Return the hash code for an instance of a Resource, from the same path and type that equals
     * compares.
     */
    public int hashCode()
    {
        return (path.hashCode() ^ type.hashCode());
    }

    /**
     * Compare this instance of a Resource with another instance and return the order.
     * @param o
     * @return
     */
    public int compareTo(Object o)
    {
        Resource r = (Resource)o;

        int pathTest = path.compareTo(r.path);
        if (pathTest != 0) return pathTest;

        return type.compareTo(r.type);
    }

    /**
     * Debug function to display the resource.
     */
    public String toString()
    {
        StringBuilder sb = new StringBuilder();

        sb.append("resource:\n");
        sb.append("path \"" + path + "\"\n");
        sb.append("type \"" + type + "\"\n");
        sb.append("subtype \"" + subType + "\"\n");
        sb.append("id \"" + id + "\"\n");
        sb.append("cid \"" + cid + "\"\n");
        sb.append("owner.name \"" + ownerName + "\"\n");
        sb.append("owner.domain \"" + ownerDomain + "\"\n");
        sb.append("is.namespace.root \"" + isNamespaceRoot + "\"\n");
        sb.append("is.new.file \"" + isNewFile + "\"\n");
        sb.append("in.manifest \"" + inManifest + "\"\n");
        sb.append("on.filesystem \"" + onFileSystem + "\"\n");
        sb.append("xs.namespace \"" + XsNamespace + "\"\n");
        sb.append("xs.namespace.prefix \"" + XsNamespacePrefix + "\"\n");
        sb.append("directory \"" + directory + "\"\n");
        sb.append("file \"" + file + "\"\n");
        sb.append("metadata.file.extension \"" + metadataFileExtension + "\"\n");
        sb.append("source.file.extension \"" + sourceFileExtension + "\"\n");
        sb.append("privilege.file.extension \"" + privilegeFileExtension + "\"\n");
        sb.append("cache.config.file.extension \"" + cacheCfgFileExtension + "\"\n");
        sb.append("delete.file \"" + deleteFile + "\"\n");
        sb.append("fetchPrivileges \"" + fetchPrivileges + "\"\n");
        sb.append("added.on.server \"" + addedOnServer + "\"\n");
        sb.append("deleted.on.server \"" + deletedOnServer + "\"");

        return sb.toString();
    }

}
