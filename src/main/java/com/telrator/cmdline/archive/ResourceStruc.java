package com.telrator.cmdline.archive;

/**
 * A structure that contains a resource's path and type.
 * 
 */
public class ResourceStruc
{
    String path;
    String type;

    /**
     * Creates a new instance of the ResourceStruc class.
     */
    public ResourceStruc()
    {
        super();
    }

    /**
     * Creates a new instance of the ResourceStruc class and sets the path and type.
     * @param path
     * @param type
     */
    public ResourceStruc(String path, String type)
    {
        this.path = path;
        this.type = type;
    }

    /**
     * Determine if an instance of the specified resource is equal to the instance of
     * this resource. Two instances of resource are equal if they have the same path
     * and type.
     * @param o
     * @return
     */
    public boolean equals(Object o)
    {
        if (!(o instanceof ResourceStruc)) return false;

        ResourceStruc rs = (ResourceStruc)o;

        if (!path.equals(rs.path)) return false;
        if (!type.equals(rs.type)) return false;

        return true;
    }

    /**
     * Return the hash code for an instance of a ResourceStruc.
     */
    public int hashCode()
    {
        // The XOR is zero whenever path and type are equal strings, which is still valid for
        // hashing.
        return (path.hashCode() ^ type.hashCode());
    }

    /**
     * Compare this instance of a ResourceStruc with another instance and return the order.
     * @param o
     * @return
     */
    public int compareTo(Object o)
    {
        ResourceStruc rs = (ResourceStruc)o;

        int pathTest = path.compareTo(rs.path);
        if (pathTest != 0) return pathTest;

        return type.compareTo(rs.type);
    }

    /**
     * Debug function to display the resource.
     */
    public String toString()
    {
        return type + ":" + path;
    }

}
