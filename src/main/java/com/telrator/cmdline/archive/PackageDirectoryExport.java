package com.telrator.cmdline.archive;

import com.telrator.client.CaSessionPool;
import com.telrator.client.data.admin.resource.CaCacheConfig;
import com.telrator.client.data.admin.resource.CaResource;
import com.telrator.client.data.admin.resource.CaResourceUpdates;
import com.telrator.client.data.util.common.CaDetailLevel;
import com.telrator.client.request.admin.resource.CaGetResourcePrivilegesResponse;
import com.telrator.common.archive.ArchiveConstants;
import com.telrator.common.repository.Path;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * <p>This class orchestrates all export activities</p>
 */
public class PackageDirectoryExport implements ArchiveConstants, PackageCommandConstants
{

    /** a shared object containing all the global state */
    private ExportState state;

    /**
     * <p>Method that deletes the resource's metadata file, source
     *    file (if file exists), privilege file (if file exists),
     *    cache config file (if file exists), and if the resource for
     *    this metadata file is a container, then we recursively delete
     *    the directory also (if directory exists)</p>
     * 
     * @param r the resource to delete
     * @throws Exception
     */
    private void deleteResource(Resource r) throws Exception {

        if (state.debug) {
            System.out.println("Deleting resource \"" + r.path + "\" with type \"" + r.type + "\"");
        }

        File relativeDirectory = new File(state.resourcesDirectory, r.directory);
        File f                 = null;
        // A container's metadata lives inside its own directory, so the target is the directory
        // itself; any other resource's metadata file is the mangled file name plus the metadata
        // extension, or the bare name when that extension is null.
        if (CaResourceUtil.isContainerType(r.type)) { f = new File(relativeDirectory, ""); } else {
            String fileName = r.file;
            if (r.metadataFileExtension != null) { fileName += r.metadataFileExtension; }
            f = new File(relativeDirectory, fileName);
        }

        // When nothing exists at the computed location, no file is touched, but the deletion is
        // still reported at the end of the method.
        if (f.exists()) {
            // A path that exists but is not a plain file is taken to be a container directory, and
            // the whole subtree goes with it.
            if (!f.isFile()) {
                // 1. recursively delete the resource's directory

                // create non-default sorted set which sorts on fullname from smallest to largest
                SortedSet<File> filesToDelete = new TreeSet<File>(new Comparator<File>() {
                    // Ordering on the full path string puts a parent directory ahead of its
                    // descendants, because a prefix sorts before any longer string that starts
                    // with it, so the report lists the tree from the top down. The set also
                    // collapses files whose paths compare equal.
                    @Override
                    public int compare(File o1, File o2) {
                        // force sort direction to be ascending on full pathname
                        return o1.getPath().compareTo(o2.getPath());
                    }
                });

                // populate sorted set
                FileUtil.getFileList(filesToDelete, relativeDirectory);

                // process sorted set
                Iterator fileIt = filesToDelete.iterator();
                // Every listed file is reported before the directory is removed. Each entry is
                // dropped from the set as it is visited, so the set is empty when the loop ends.
                while (fileIt.hasNext()) {
                    File listedFile = (File) fileIt.next();

                    if (listedFile != null) {
                        PackageDirectoryUtil.reportResourceDelete(state.commandReport,
                                FileUtil.generateCISPathFromFile(state.resourcesDirectory, listedFile));
                    }

                    // clean up
                    fileIt.remove();
                }

                // delete the directory
                if (!state.messagesOnly && !FileUtil.deleteDirectory(relativeDirectory)) {
                    // With messagesOnly set, this branch only reports and leaves the directory on
                    // disk. A failed delete is logged with code 17 rather than thrown, so the
                    // export keeps going.
                    PackageDirectoryUtil.logError(state.errorMsgPrefix + " Could not delete directory \""
                            + relativeDirectory.getAbsolutePath() + "\".", ERROR_DELETING_DIRECTORY);
                }

                filesToDelete = null;
                // Returning here skips the closing report of r.path; the directory's own entries
                // have already been reported inside the loop.
                return;

            } else {
                // 1. delete metadata file
                if (!state.messagesOnly && !f.delete()) {
                    // Each failed delete in this branch is logged with code 16 and the later steps
                    // still run, so a metadata file that will not delete does not stop the removal
                    // of the source, privilege or cache files.
                    PackageDirectoryUtil.logError(state.errorMsgPrefix + " Could not delete metadata file \""
                            + f.getAbsolutePath() + "\".", ERROR_DELETING_FILE);
                }

                // 2. delete non-metadata source file if exists
                if (r.sourceFileExtension != null) {
                    // f is reused for each companion file. The exists() check comes before
                    // delete(), so a missing companion file is skipped quietly instead of being
                    // logged as a failure.
                    f = new File(relativeDirectory, r.file + r.sourceFileExtension);
                    if (!state.messagesOnly && f.exists() && !f.delete()) {
                        PackageDirectoryUtil.logError(state.errorMsgPrefix + " Could not delete source file \""
                                + f.getAbsolutePath() + "\".", ERROR_DELETING_FILE);
                    }
                }

                // 3. delete privilege file if exists
                f = new File(relativeDirectory, r.file + r.privilegeFileExtension);
                // Unlike the source and cache steps, this one is not guarded by the resource type,
                // so every non-container resource gets a privilege-file check.
                if (!state.messagesOnly && f.exists() && !f.delete()) {
                    PackageDirectoryUtil.logError(state.errorMsgPrefix + " Could not delete privilege file \""
                            + f.getAbsolutePath() + "\".", ERROR_DELETING_FILE);
                }

                // 4. delete cache config file if exists
                if (CaResourceUtil.isCachable(r.type)) {
                    // The cache config file is looked for only when the resource type is cachable;
                    // for other types any file with that name is left alone.
                    f = new File(relativeDirectory, r.file + r.cacheCfgFileExtension);
                    if (!state.messagesOnly && f.exists() && !f.delete()) {
                        PackageDirectoryUtil.logError(state.errorMsgPrefix + " Could not delete cache config file \""
                                + f.getAbsolutePath() + "\".", ERROR_DELETING_FILE);
                    }
                }
            }
        }

        // report deletion
        PackageDirectoryUtil.reportResourceDelete(state.commandReport, r.path);
    }

    /**
     * <p>Method that determines the delete flag for each resource
     *    on the local file system.</p>
     *    
     * @throws Exception
     */
    private void enforceExportResourceRules() throws Exception {

        // get list of root resources
        SortedSet<Resource> rootResources = state.fsModel.getRootResources();
        // Root resources decide the scope. An existing entry survives only if it is a root or lies
        // beneath one; a new local entry is kept only if it is a root or lies above one.
        if (state.debug) {
            System.out.println("\nBEGIN export resource rule checks");
        }

        Iterator it = state.fsModel.getAllResources().iterator();
        while (it.hasNext()) {
            Resource r = (Resource) it.next();

            // isNewFile separates entries that the scan tied to the previous export from entries
            // that appeared locally since. The two groups use opposite path tests.
            if (!r.isNewFile) {
                // case 1: not new file

                boolean validPath = false;
                Path p            = new Path(r.path);

                Iterator rootIt = rootResources.iterator();
                while (rootIt.hasNext()) {
                    Resource rootR = (Resource) rootIt.next();
                    Path rootPath  = new Path(rootR.path);

                    // Once a match is found the loop breaks, so one covering root is enough. When
                    // rootResources is empty, every existing entry falls to the deletion case
                    // below.
                    if (p.equals(rootPath) || p.isDescendentOf(rootPath)) {
                        // case 1.a: resource is a managed root resource or one of its descendents
                        validPath      = true;
                        r.deleteFile   = false;
                        break;
                    }
                }

                if (!validPath) {
                    // case 1.b: resource is out of scope
                    if (state.debug) {
                        System.out.println("Resource \"" + r.path + "\" with type \"" + r.type +
                                "\" has been marked for deletion because it does not belong to any valid namespace paths.");
                    }
                    r.deleteFile = true;
                }

            } else {
                // case 2: new file

                Path p = new Path(r.path);

                Iterator rootIt = rootResources.iterator();
                while (rootIt.hasNext()) {
                    Resource rootR = (Resource) rootIt.next();
                    Path rootPath  = new Path(rootR.path);

                    // This uses isAncestorOf, not isDescendentOf: a new local entry that is a
                    // parent of a root has to stay, because the root's files sit beneath it.
                    if (p.equals(rootPath) || p.isAncestorOf(rootPath)) {
                        // case 2.a: this new file is the exact same or ancestor of a managed root resource
                        r.deleteFile   = false;
                        // A new entry with no matching root keeps whatever deleteFile value it
                        // already had. Such entries are later reported as ignored only when
                        // deleteFile is false.
                        break;
                    }
                }
            }
        }

        if (state.debug) {
            System.out.println("END export resource rule checks");
            System.out.println("");
        }
    }

    /**
     * <p>Export cache config file if resource type is cachable.</p>
     *
     * @param cr the Composite server resource
     * @param r  the resource found on local file system
     * @throws Exception
     */
    private void exportCacheConfig(CaResource cr, Resource r) throws Exception
    {
        // skip over all resource types that are not cachable
        if (!CaResourceUtil.isCachable(cr.getType())) { return; }


        // The cache config is fetched from the server every time; no copy on disk is compared
        // first. The file is always named from r.file plus the cache extension.
        CaCacheConfig cacheConfig = ClientApi.getResourceCacheConfig(state.pool, cr.getPath(), cr.getType());
        File relativeDirectory    = new File(state.resourcesDirectory, r.directory);
        String tmpFileName        = r.file + CaResourceUtil.resourceToCacheCfgFileExtension();
        File cacheFile            = new File(relativeDirectory, tmpFileName);
        CaResourceUtil.exportCacheConfig(cacheFile, cacheConfig, cr, r.XsNamespace, r.XsNamespacePrefix,
                state.fileEncoding, state.messagesOnly, state.debug);
    }


    /**
     * <p>Export privileges for every resource flagged to have its privileges fetched.</p>
     * 
     * @throws Exception
     */
    private void exportPrivileges() throws Exception {
        if (state.debug) {
            System.out.println("");
        }

        // for each resource that needs their privileges fetched, do so and write this info to disk for later phases
        try {
            CaGetResourcePrivilegesResponse.CaPrivilegeEntryList privilegeList = null;

            Iterator it = state.fsModel.getAllResources().iterator();
            while (it.hasNext()) {
                Resource r = (Resource) it.next();
                if (r.fetchPrivileges) {
                    // Only explicitly granted privileges are requested ("ALL_EXPLICIT"). Each
                    // resource still flagged fetchPrivileges is fetched again every time this
                    // method runs, because the flag is never cleared here.
                    privilegeList = ClientApi.getResourcePrivileges(state.pool, r.path, r.type, "ALL_EXPLICIT");

                    File relativeDirectory = new File(state.resourcesDirectory, r.directory);
                    String tmpFileName     = null;
                    // A container's privilege file sits inside its own directory and is named by
                    // the extension alone, matching how its metadata file is named.
                    if (CaResourceUtil.isContainerType(r.type)) { tmpFileName = r.privilegeFileExtension; } else {
                        tmpFileName = r.file + r.privilegeFileExtension;
                    }

                    File privilegeFile = new File(relativeDirectory, tmpFileName);
                    CaResourceUtil.exportResourcePrivileges(privilegeFile, privilegeList, r.XsNamespace, r.XsNamespacePrefix,
                            state.fileEncoding, state.messagesOnly, state.debug);
                }
            }
        } catch (Exception e) { throw new Exception(state.errorMsgPrefix + "\n" + PackageDirectoryUtil.toString(e)); }
    }

    /**
     * <p>Separate algorithm to process <b>added</b> resources on the Composite server.</p>
     * 
     * @param resources list of Composite server resources
     * @throws Exception
     */
    private void processAddedResources(List<CaResource> resources) throws Exception {
        if (state.debug) {
            System.out.println("\nBEGIN process added resources");
        }

        // This list of added resources has not yet been registered as a resource
        // in the file system model. Each one is tracked as a Resource object
        // (containers and non-containers alike) and exported to disk.

        if (resources != null) {
            Iterator it = resources.iterator();
            while (it.hasNext()) {
                CaResource cr = (CaResource) it.next();

                Resource r             = new Resource();
                r.path                 = cr.getPath();
                r.type                 = CaResourceUtil.resourceTypeToString(cr.getType());
                r.subType              = CaResourceUtil.resourceSubTypeToString(cr.getSubtype());
                r.id                   = cr.getId();
                // getChangeId() is dereferenced without a check, so a server resource with no
                // change id ends the export with an exception.
                r.cid                  = cr.getChangeId().toString();
                r.ownerName            = cr.getOwnerName();
                r.ownerDomain          = cr.getOwnerDomain();
                r.isNamespaceRoot      = false;
                r.isNewFile            = false;
                r.directory            = state.fsModel.mangleDirectoryName(cr.getPath(), r.type);
                // The file name is mangled against the already-mangled directory, so r.directory
                // has to be set before this line.
                r.file                 = state.fsModel.mangleFileName(new Path(cr.getPath()).getName(), r.directory);
                r.metadataFileExtension = CaResourceUtil.resourceTypeToMetadataFileExtension(CaResourceUtil.stringToResourceType(r.type));
                r.sourceFileExtension  = CaResourceUtil.resourceSubTypeToSourceFileExtension(cr.getSubtype());
                r.privilegeFileExtension = CaResourceUtil.resourceToPrivilegeFileExtension();
                r.cacheCfgFileExtension = CaResourceUtil.resourceToCacheCfgFileExtension();
                r.deleteFile           = false;
                r.fetchPrivileges      = true;
                r.deletedOnServer      = false;
                r.XsNamespace          = cr.getXsNamespace();
                r.XsNamespacePrefix    = cr.getXsNamespacePrefix();

                // add resource to file system model
                state.fsModel.addResource(r);

                // export to file system
                try {
                    CaResourceUtil.exportResource(new File(state.resourcesDirectory, r.directory), r.file, new String[] {r.metadataFileExtension, r.sourceFileExtension}, cr, state.commandReport, state.fileEncoding, state.messagesOnly, state.debug, false);

                    // export cache config file if it exists and the resource type is cachable
                    exportCacheConfig(cr, r);
                } catch (Exception e) {
                    throw new Exception(state.errorMsgPrefix + "\n" + PackageDirectoryUtil.toString(e));
                }

                // remove this added resource from list
                it.remove();
            }
        }

        // export privileges
        exportPrivileges();

        if (state.debug) {
            System.out.println("END process added resources");
        }
    }

    /**
     * <p>Separate algorithm to process <b>existing</b> resources on the Composite server.</p>
     * 
     * @param resources list of Composite server resources
     * @throws Exception
     */
    private void processAllResources(List<CaResource> resources) throws Exception {
        if (state.debug) {
            System.out.println("\nBEGIN process resources");
        }

        // Each server resource is matched against the file system model: unknown
        // resources are added and exported, known ones are compared with their
        // metadata on disk and re-exported when they differ.

        if (resources != null) {
            Iterator it = resources.iterator();
            while (it.hasNext()) {
                CaResource cr = (CaResource) it.next();

                boolean exportFlag         = false;
                boolean exportIsUpdateFlag = false;

                // The lookup key is the path together with the type string, so a server resource
                // whose type differs from the local entry with the same path counts as unknown and
                // gets a new entry.
                Resource r = state.fsModel.getResource(cr.getPath(), CaResourceUtil.resourceTypeToString(cr.getType()));
                if (r == null) {
                    r             = new Resource();
                    r.path        = cr.getPath();
                    r.type        = CaResourceUtil.resourceTypeToString(cr.getType());
                    r.subType     = CaResourceUtil.resourceSubTypeToString(cr.getSubtype());
                    r.id          = cr.getId();
                    r.cid         = cr.getChangeId().toString();
                    r.ownerName   = cr.getOwnerName();
                    r.ownerDomain = cr.getOwnerDomain();

                    r.isNamespaceRoot = false;
                    r.isNewFile       = false;

                    r.directory            = state.fsModel.mangleDirectoryName(r.path, r.type);
                    r.file                 = state.fsModel.mangleFileName(new Path(r.path).getName(), r.directory);
                    r.metadataFileExtension = CaResourceUtil.resourceTypeToMetadataFileExtension(CaResourceUtil.stringToResourceType(r.type));
                    r.sourceFileExtension  = CaResourceUtil.resourceSubTypeToSourceFileExtension(CaResourceUtil.stringToResourceSubType(r.subType));

                    r.privilegeFileExtension = CaResourceUtil.resourceToPrivilegeFileExtension();
                    r.cacheCfgFileExtension = CaResourceUtil.resourceToCacheCfgFileExtension();
                    r.deleteFile           = false;
                    r.fetchPrivileges      = true;
                    r.deletedOnServer      = false;
                    r.XsNamespace          = cr.getXsNamespace();
                    r.XsNamespacePrefix    = cr.getXsNamespacePrefix();

                    // add this new resource to the file system model
                    state.fsModel.addResource(r);

                    // we always write added resource
                    exportFlag = true;
                } else {
                    // If it wasn't recently added on server (and thus it is a resource
                    // that already existed on file system when command was executed),
                    // compare it with the metadata on disk
                    if (!r.addedOnServer) {

                        CaResource fileResource = null;
                        File relativeDirectory  = new File(state.resourcesDirectory, r.directory);
                        try {
                            String fileName = null;
                            // A container's metadata file is named by the extension alone inside
                            // its directory; any other resource's is the mangled file name plus
                            // the extension.
                            if (CaResourceUtil.isContainerType(r.type)) { fileName = r.metadataFileExtension; } else {
                                fileName = r.file + r.metadataFileExtension;
                            }

                            fileResource = CaResourceUtil.fileToResource(new File(relativeDirectory, fileName), true, state.fileEncoding, state.debug);
                            if (state.debug && it.hasNext()) { System.out.println(""); }
                        } catch (Exception e) {
                            throw new Exception(state.errorMsgPrefix + "\n" + PackageDirectoryUtil.toString(e));
                        }

                        // When cr is null or the metadata file yields nothing, deletedOnServer
                        // keeps its previous value, which lets the delete phase remove the entry.
                        if (cr != null && fileResource != null) {
                            // check 1: does metadata differ?
                            if (!CaResourceUtil.equals(cr, fileResource)) {
                                r.id                   = cr.getId();
                                r.cid                  = cr.getChangeId().toString();
                                r.ownerName            = cr.getOwnerName();
                                r.ownerDomain          = cr.getOwnerDomain();

                                r.fetchPrivileges      = true;

                                // check 1.b: do we have a non-metadata source file?
                                // If so, compare the source file on disk with the source
                                // obtained from the server, and rewrite the source file
                                // from the server definition when they differ.
                                if (r.sourceFileExtension != null) {
                                    // 1. process on server resource
                                    String sourceFromServer = CaResourceUtil.retrieveSourceContentFromResource(cr);

                                    // 2. process file system resource
                                    CaResource sourceCaResource = CaResourceUtil.fileToResource(new File(relativeDirectory, r.file + r.sourceFileExtension), false, state.fileEncoding, state.debug);
                                    if (state.debug && it.hasNext()) { System.out.println(""); }

                                    String sourceOnFileSystem = CaResourceUtil.retrieveSourceContentFromResource(sourceCaResource);

                                    // 3. compare
                                    if (!sourceFromServer.equals(sourceOnFileSystem)) {
                                        CaResourceUtil.exportResourceToSourceFile(new File(relativeDirectory, r.file + r.sourceFileExtension), cr,
                                                state.fileEncoding, state.messagesOnly, state.debug);
                                    }
                                }

                                r.XsNamespace       = cr.getXsNamespace();
                                r.XsNamespacePrefix = cr.getXsNamespacePrefix();
                                exportFlag          = true;
                                exportIsUpdateFlag  = true;
                            }
                            // Any resource that was found on the server and read from disk is
                            // cleared for deletion, whether or not it changed.
                            r.deletedOnServer = false;
                        }
                        fileResource = null;
                    } else {
                        r.deletedOnServer = false;
                        exportFlag        = true;
                    }
                }

                // export resource
                // exportFlag can be true because of two reasons:
                // 1. server resource is new
                // 2. metadata in check #1 is different
                if (exportFlag) {
                    try {
                        CaResourceUtil.exportResource(new File(state.resourcesDirectory, r.directory), r.file, new String[] {r.metadataFileExtension, r.sourceFileExtension}, cr, state.commandReport, state.fileEncoding,
                                state.messagesOnly, state.debug, exportIsUpdateFlag);

                        // export cache config file if it exists and the resource type is cachable
                        exportCacheConfig(cr, r);
                    } catch (Exception e) {
                        throw new Exception(state.errorMsgPrefix + "\n" + PackageDirectoryUtil.toString(e));
                    }
                }

                // remove from list
                it.remove();
            }

            // export privileges
            exportPrivileges();
        }

        if (state.debug) {
            System.out.println("END process resources");
        }
    }

    /**
     * <p>Separate method for processing <b>deleted</b> resources.</p>
     * 
     * @param resources list of resource ids
     * @throws Exception
     */
    private void processDeletedResources(List<Integer> resources) throws Exception {
        // This method, and the updated and moved handlers below, only empty their lists; they make
        // no change to the model or the disk.
        if (state.debug) {
            System.out.println("\nBEGIN process deleted resources");
        }

        if (resources != null) {
            Iterator it = resources.iterator();
            while (it.hasNext()) {
                Integer resourceId = (Integer) it.next();

                // remove from list
                it.remove();
            }
        }

        if (state.debug) {
            System.out.println("END process deleted resources");
        }
    }

    /**
     * <p>Separate method for processing <b>updated</b> resources.</p>
     * 
     * @param resources list of Composite server resources
     * @throws Exception
     */
    private void processUpdatedResources(List<CaResource> resources) throws Exception {
        if (state.debug) {
            System.out.println("\nBEGIN process updated resources");
        }

        if (resources != null) {
            Iterator it = resources.iterator();
            while (it.hasNext()) {
                CaResource cr = (CaResource) it.next();

                // remove from list
                it.remove();
            }
        }

        if (state.debug) {
            System.out.println("END process updated resources");
        }
    }

    /**
     * <p>Separate method for processing <b>moved</b> resources.</p>
     * 
     * @param resources list of Composite server resources
     * @throws Exception
     */
    private void processMovedResources(List<CaResource> resources) throws Exception {
        if (state.debug) {
            System.out.println("\nBEGIN process moved resources");
        }

        if (resources != null) {
            Iterator it = resources.iterator();
            while (it.hasNext()) {
                CaResource cr = (CaResource) it.next();

                // remove from list
                it.remove();
            }
        }

        if (state.debug) {
            System.out.println("END process moved resources");
        }
    }

    /**
     * <p>Method that triggers a full export over and upon detecting
     *    specific server attributes that are different from the
     *    attributes in the manifest file.</p>
     * 
     * @throws Exception
     */
    private void triggerFullExport() throws Exception {

        // This check runs only for incremental exports. A mismatch switches the run to full mode,
        // which then governs every step that follows.
        if (!state.full) {
            // retrieve manifest file attributes
            Map<String, Object> manifestAttrMap = state.fsModel.getManifestFileInfo();


            // retrieve server properties
            Map<String, String> attrMap = null;
            try {
                attrMap = ClientApi.getServerInfo(state.pool);
            } catch (Exception e) {
                throw new Exception(state.errorMsgPrefix + "\n" + PackageDirectoryUtil.toString(e));
            }


            // compare server host name with manifest host name
            String serverHostname = attrMap.get("/server/config/info/hostName");
            // The manifest's sourceServer entry must read "host:port". With no colon,
            // manifestHostAndPort[1] throws ArrayIndexOutOfBoundsException. For example
            // "dbhost:9400" splits into "dbhost" and "9400".
            String[] manifestHostAndPort = ((String) manifestAttrMap.get("sourceServer")).split(":");
            String manifestHostname      = manifestHostAndPort[0];
            // A server attribute missing from attrMap gives null, and calling equals on it throws
            // NullPointerException. A missing manifest value just counts as a mismatch.
            if (!serverHostname.equals(manifestHostname)) {
                if (state.debug || state.verbose) { System.out.println("Warning: server host name \"" + serverHostname + "\" and manifest server host name \"" + manifestHostname + "\" do not match"); }
            }


            // compare server port with manifest port
            String serverPort       = attrMap.get("/server/webservices/communications/http/port");
            String manifestPort     = manifestHostAndPort[1];
            if (!serverPort.equals(manifestPort)) {
                if (state.debug || state.verbose) { System.out.println("Warning: server port \"" + serverPort + "\" and manifest server port \"" + manifestPort + "\" do not match"); }
            }


            // compare server protocol version with manifest protocol version
            String serverProtocolVersion     = attrMap.get("/server/api/protocol/protocolVersion");
            String manifestProtocolVersion   = (String) manifestAttrMap.get("protocolVersion");
            if (!serverProtocolVersion.equals(manifestProtocolVersion)) {
                if (state.debug || state.verbose) { System.out.println("Warning: server protocol version \"" + serverProtocolVersion + "\" and manifest server protocol version \"" + manifestProtocolVersion + "\" do not match"); }
            }


            // compare server version with manifest server version
            String serverVersion     = attrMap.get("/server/config/info/version");
            String manifestVersion   = (String) manifestAttrMap.get("serverVersion");
            if (!serverVersion.equals(manifestVersion)) {
                if (state.debug || state.verbose) { System.out.println("Warning: server version \"" + serverVersion + "\" and manifest server version \"" + manifestVersion + "\" do not match"); }
            }


            // compare user name passed in command line with user name from manifest file
            String serverUsername     = state.username;
            String manifestUsername   = (String) manifestAttrMap.get("userName");
            if (!serverUsername.equals(manifestUsername)) {
                if (state.debug || state.verbose) { System.out.println("Warning: command line user name \"" + serverUsername + "\" and manifest user name \"" + manifestUsername + "\" do not match"); }
            }


            // compare domain name passed in command line with domain name from manifest file
            String serverUserDomain     = state.domain;
            String manifestUserDomain   = (String) manifestAttrMap.get("userDomain");
            if (!serverUserDomain.equals(manifestUserDomain)) {
                if (state.debug || state.verbose) { System.out.println("Warning: command line domain name \"" + serverUserDomain + "\" and manifest domain name \"" + manifestUserDomain + "\" do not match"); }
            }


            // if any of these server attributes does not match the manifest attributes,
            // then a full export should occur
            if (!serverHostname.equals(manifestHostname)
                    || !serverPort.equals(manifestPort)
                    || !serverVersion.equals(manifestVersion)
                    || !serverProtocolVersion.equals(manifestProtocolVersion)
                    || !serverUsername.equals(manifestUsername)
                    || !serverUserDomain.equals(manifestUserDomain)) {
                state.full = true;
                if (state.debug || state.verbose) {
                    System.out.println("Warning: Defaulting to a full export as a result of previous warnings."); }


                // when running full, reset the cid's of the root resources in the file system model
                Iterator it = state.fsModel.getRootResources().iterator();
                while (it.hasNext()) {
                    Resource r = (Resource) it.next();
                    // A change id of "0" makes the later getResourceUpdates call request
                    // everything since change 0, so every descendant of each root is returned as
                    // added.
                    r.cid = "0";
                }
            }

            attrMap = null;
        }
    }


    /**
     * <p>Constructor. Initialize the class.</p>
     * 
     * @param state - common state class for the command
     */
    public PackageDirectoryExport(ExportState state) {
        this.state = state;
    }

    /**
     * <p>Export the specified package directory.</p>
     * 
     * @throws Exception
     */
    public void runExport() throws Exception {
        // create the file system model object
        state.fsModel = new FsModel();


        // The scan also loads the manifest, and triggerFullExport reads that later, so the scan
        // has to finish before any comparison is made.
        try {
            // scan export directory for any resource entries. This will also read the manifest
            // file and populate the file system model with this data
            state.fsModel.scan(state.resourcesDirectory, state.manifestFile, state.fileEncoding, state.debug);
        } catch (Exception e) { throw new Exception(state.errorMsgPrefix + "\n" + PackageDirectoryUtil.toString(e)); }

        // create the session pool
        state.pool = new CaSessionPool("PackageDirectoryExportCommand", state.server, state.port, state.username, state.domain, state.password, new Integer(300), null, false, state.encrypt);

        // track the root resources as represented by the server's CaResource object version
        List<CaResource> rootResources = new ArrayList<CaResource>();


        // The package is built from the given namespace paths only when the export is full and at
        // least one path is supplied. Any other case goes to the rule-checking branch, even a full
        // export with no paths.
        if (state.full && !state.namespacePaths.isEmpty()) {
            // if its a new package, namespace path(s) will exist, and
            // the file system model is populated from the command's namespace paths only

            // add namespace path(s) to file system model and set flags for each
            Iterator it = state.namespacePaths.iterator();
            while (it.hasNext()) {
                String path = (String) it.next();

                // retrieve the server's resource's at this namespace path (and descendents)
                List<CaResource> resources = ClientApi.getAllResourcesByPath(state.pool, path, CaDetailLevel.FULL);

                Iterator crIt = resources.iterator();
                while (crIt.hasNext()) {
                    // Every resource returned for a namespace path, descendants included, is
                    // marked isNamespaceRoot and added to rootResources.
                    CaResource cr = (CaResource) crIt.next();

                    Resource r             = new Resource();
                    r.path                 = cr.getPath();
                    r.type                 = CaResourceUtil.resourceTypeToString(cr.getType());
                    r.subType              = CaResourceUtil.resourceSubTypeToString(cr.getSubtype());
                    r.id                   = cr.getId();
                    r.cid                  = cr.getChangeId().toString();
                    r.ownerName            = cr.getOwnerName();
                    r.ownerDomain          = cr.getOwnerDomain();
                    r.isNamespaceRoot      = true;
                    r.isNewFile            = false;
                    r.directory            = state.fsModel.mangleDirectoryName(r.path, r.type);
                    String name            = null;
                    // The root path "/" has no last segment, so the path itself is used as the
                    // name before mangling.
                    if (r.path.equals("/")) { name = r.path; } else { name = new Path(r.path).getName(); }
                    r.file                   = state.fsModel.mangleFileName(name, r.directory);
                    r.metadataFileExtension  = CaResourceUtil.resourceTypeToMetadataFileExtension(CaResourceUtil.stringToResourceType(r.type));
                    r.sourceFileExtension    = CaResourceUtil.resourceSubTypeToSourceFileExtension(CaResourceUtil.stringToResourceSubType(r.subType));
                    r.privilegeFileExtension = CaResourceUtil.resourceToPrivilegeFileExtension();
                    r.cacheCfgFileExtension  = CaResourceUtil.resourceToCacheCfgFileExtension();
                    r.deleteFile           = false;
                    r.fetchPrivileges      = true;
                    r.deletedOnServer      = false;
                    r.XsNamespace          = cr.getXsNamespace();
                    r.XsNamespacePrefix    = cr.getXsNamespacePrefix();

                    // add resource to file system model
                    state.fsModel.addResource(r);

                    // remove the resource from list
                    crIt.remove();

                    // add each of the namespace root CaResource types to list of root resources
                    rootResources.add(cr);
                }
            }

            if (state.debug || state.verbose) {
                System.out.println(state.fsModel.displayRootResourcesToProcess());
            }

            if (state.debug) {
                System.out.println("\nBEGIN file system model resource dump (phase 1)");
                System.out.println(state.fsModel.dumpFsModel());
                System.out.println("END file system model resource dump (phase 1)");
            }


            // create the resources directory to hold package contents
            if (!state.messagesOnly && !state.resourcesDirectory.isDirectory() && !state.resourcesDirectory.mkdirs()) {
                PackageDirectoryUtil.logError(state.errorMsgPrefix + " Error creating \"" + state.resourcesDirectory.getAbsolutePath() + "\"",
                        ERROR_CREATING_DIRECTORY);
            }
        } else {
            if (state.debug || state.verbose) {
                System.out.println(state.fsModel.displayRootResourcesToProcess());
            }

            // enforce the following rules on current file system model state:
            //
            // 1. for each existing resource
            //    a) delete metadata file if does not belong to any valid namespace paths
            // 2. for each new resource on local file system that is the same as or
            //    an ancestor of a namespace root:
            //    a) DO NOT delete metadata file
            enforceExportResourceRules();

            if (state.debug) {
                System.out.println("\nBEGIN file system model resource dump (phase 1)");
                System.out.println(state.fsModel.dumpFsModel());
                System.out.println("END file system model resource dump (phase 1)");
            }


            // step 1: first decide whether we need to enforce a full export

            triggerFullExport();


            // step 2: refresh the root resources and their descendents with their most recent information from the server

            Iterator it = state.fsModel.getRootResources().iterator();
            while (it.hasNext()) {
                Resource r = (Resource) it.next();
                List<CaResource> resources = null;
                try {
                    // A root that the server cannot return throws here. When the server confirms
                    // that the root no longer exists, its deletedOnServer flag is left as it was,
                    // so the delete phase can remove it; any other failure ends the export.
                    resources = ClientApi.getAllResourcesByPath(state.pool, r.path, CaDetailLevel.FULL);

                    Iterator crIt = resources.iterator();
                    while (crIt.hasNext()) {
                        CaResource cr = (CaResource) crIt.next();

                        // Resources from the server that the model does not yet hold are marked
                        // addedOnServer, so the export loop below writes them without comparing
                        // against disk.
                        Resource r2 = state.fsModel.getResource(cr.getPath(), CaResourceUtil.resourceTypeToString(cr.getType()));
                        if (r2 == null) {
                            r2             = new Resource();
                            r2.path        = cr.getPath();
                            r2.type        = CaResourceUtil.resourceTypeToString(cr.getType());
                            r2.subType     = CaResourceUtil.resourceSubTypeToString(cr.getSubtype());
                            r2.id          = cr.getId();
                            r2.cid         = cr.getChangeId().toString();
                            r2.ownerName   = cr.getOwnerName();
                            r2.ownerDomain = cr.getOwnerDomain();
                            r2.isNamespaceRoot      = true;
                            r2.isNewFile            = false;
                            r2.directory            = state.fsModel.mangleDirectoryName(r2.path, r2.type);
                            r2.file                 = state.fsModel.mangleFileName(new Path(r2.path).getName(), r2.directory);
                            r2.metadataFileExtension = CaResourceUtil.resourceTypeToMetadataFileExtension(CaResourceUtil.stringToResourceType(r2.type));
                            r2.sourceFileExtension  = CaResourceUtil.resourceSubTypeToSourceFileExtension(CaResourceUtil.stringToResourceSubType(r2.subType));
                            r2.privilegeFileExtension = CaResourceUtil.resourceToPrivilegeFileExtension();
                            r2.cacheCfgFileExtension   = CaResourceUtil.resourceToCacheCfgFileExtension();
                            r2.deleteFile           = false;
                            r2.fetchPrivileges      = true;
                            r2.addedOnServer        = true;
                            r2.deletedOnServer      = false;
                            r2.XsNamespace          = cr.getXsNamespace();
                            r2.XsNamespacePrefix    = cr.getXsNamespacePrefix();

                            // add resource to file system model
                            state.fsModel.addResource(r2);
                        } else {
                            // deletedOnServer is cleared only when this entry's type equals the
                            // type of the root being refreshed; a descendant of another type keeps
                            // its earlier flag.
                            if (r2.type.equals(r.type)) {
                                // resource exists on local file system
                                r2.deletedOnServer = false;
                            }
                        }

                        // remove the resource from list
                        crIt.remove();

                        // add each of the root CaResource types to list of root resources (only if not already added)
                        if (!rootResources.contains(cr)) { rootResources.add(cr); }
                    }
                } catch (Exception e) {
                    if (state.pool.getResourcePort().resourceExists(r.path, CaResourceUtil.stringToResourceType(r.type), null).isExists()) {
                        throw new Exception(state.errorMsgPrefix + "\n" + PackageDirectoryUtil.toString(e));
                    }
                    // resource doesn't exist on the server
                    if (state.debug) { System.out.println("Resource \"" + r.path + "\" with type \"" + r.type + "\" does not exist. Resource marked for deletion."); }
                }
            }

            if (state.debug) {
                System.out.println("\nBEGIN file system model resource dump (phase 2)");
                System.out.println(state.fsModel.dumpFsModel());
                System.out.println("END file system model resource dump (phase 2)");
            }
        }



        // process all resources and their descendent resources associated to the root resources

        Iterator it = state.fsModel.getRootResources().iterator();
        while (it.hasNext()) {
            Resource r = (Resource) it.next();

            if (state.debug) {
                System.out.println("\nBEGIN export for root resource \"" + r.path + "\" with type \"" + r.type + "\"");
            }

            // 1. find the CaResource equivalent to this Resource
            CaResource cr = CaResourceUtil.findCaResource(r, rootResources);

            // 2. export resource
            if (state.full) {
                // full export
                try {
                    CaResourceUtil.exportResource(new File(state.resourcesDirectory, r.directory), r.file,
                            new String[] {r.metadataFileExtension, r.sourceFileExtension}, cr, state.commandReport,
                            state.fileEncoding, state.messagesOnly, state.debug, false);

                    // export cache config file if it exists and the resource type is cachable

                    exportCacheConfig(cr, r);
                } catch (Exception e) {
                    throw new Exception(state.errorMsgPrefix + "\n" + PackageDirectoryUtil.toString(e));
                }
            } else {
                // read the Resource from file system, and its equivalent Composite CaResource,
                // and check if we have metadata that has different signatures
                boolean exportFlag         = false;
                boolean exportIsUpdateFlag = false;
                if (!r.addedOnServer) {
                    CaResource fileResource = null;
                    File relativeDirectory  = new File(state.resourcesDirectory, r.directory);
                    try {
                        String fileName = null;
                        if (CaResourceUtil.isContainerType(r.type)) { fileName = r.metadataFileExtension; } else {
                            fileName = r.file + r.metadataFileExtension;
                        }

                        fileResource = CaResourceUtil.fileToResource(new File(relativeDirectory, fileName), true, state.fileEncoding, state.debug);
                        if (state.debug && it.hasNext()) { System.out.println(""); }
                    } catch (Exception e) {
                        throw new Exception(state.errorMsgPrefix + "\n" + PackageDirectoryUtil.toString(e));
                    }

                    if (cr != null && fileResource != null) {
                        // check 1: does metadata differ?
                        if (!CaResourceUtil.equals(cr, fileResource)) {
                            r.id                   = cr.getId();
                            r.cid                  = cr.getChangeId().toString();
                            r.ownerName            = cr.getOwnerName();
                            r.ownerDomain          = cr.getOwnerDomain();

                            r.fetchPrivileges      = true;

                            // check 1.b: do we have a non-metadata source file?
                            // If so, compare the source file on disk with the source
                            // obtained from the server, and rewrite the source file
                            // from the server definition when they differ.
                            if (r.sourceFileExtension != null) {
                                // 1. process on server resource
                                String sourceFromServer = CaResourceUtil.retrieveSourceContentFromResource(cr);

                                // 2. process file system resource
                                CaResource sourceCaResource = CaResourceUtil.fileToResource(new File(relativeDirectory, r.file + r.sourceFileExtension), false, state.fileEncoding, state.debug);
                                if (state.debug && it.hasNext()) { System.out.println(""); }

                                String sourceOnFileSystem = CaResourceUtil.retrieveSourceContentFromResource(sourceCaResource);

                                // 3. compare
                                if (!sourceFromServer.equals(sourceOnFileSystem)) {
                                    CaResourceUtil.exportResourceToSourceFile(new File(relativeDirectory, r.file + r.sourceFileExtension), cr,
                                            state.fileEncoding, state.messagesOnly, state.debug);
                                }
                            }

                            r.XsNamespace       = cr.getXsNamespace();
                            r.XsNamespacePrefix = cr.getXsNamespacePrefix();
                            exportFlag          = true;
                            exportIsUpdateFlag  = true;
                        }
                        r.deletedOnServer = false;
                    }
                    fileResource = null;
                } else {
                    r.deletedOnServer = false;
                    exportFlag        = true;
                }

                // export resource
                // exportFlag can be true because of two reasons:
                // 1. server resource is new
                // 2. metadata in check #1 is different

                if (exportFlag) {
                    try {
                        CaResourceUtil.exportResource(new File(state.resourcesDirectory, r.directory), r.file,
                                new String[] {r.metadataFileExtension, r.sourceFileExtension}, cr, state.commandReport,
                                state.fileEncoding, state.messagesOnly, state.debug, exportIsUpdateFlag);

                        // export cache config file if it exists and the resource type is cachable
                        exportCacheConfig(cr, r);
                    } catch (Exception e) {
                        throw new Exception(state.errorMsgPrefix + "\n" + PackageDirectoryUtil.toString(e));
                    }
                }
            }

            cr = null;

            if (state.debug) {
                System.out.println("\nBEGIN file system model resource dump (phase 3)");
                System.out.println(state.fsModel.dumpFsModel());
                System.out.println("END file system model resource dump (phase 3)");
            }


            // 4. if root resource is a container, perform an
            //    update request from the resource's cid to pickup descendent resources
            if (!CaResourceUtil.isContainerType(r.type)) {
                // export privileges (if resource set to do so)
                exportPrivileges();
                continue;
            } else {
                // Updates are requested from the root's recorded change id, so only changes after
                // the last export come back, or everything when the id was reset to "0". new
                // Integer(r.cid) throws if cid is not a number.
                CaResourceUpdates updates = ClientApi.getResourceUpdates(state.pool, r, true, true, new Integer(r.cid));

                if (state.full) {
                    processAddedResources(updates.getAddedResources());
                } else {
                    processAllResources(updates.getAddedResources());
                }
            }

            if (state.debug) {
                System.out.println("END export for root resource \"" + r.path + "\" with type \"" + r.type + "\"");
            }
        }


        // Clean up from disk any resources which have been marked for deletion,
        // including resources that no longer exist on the server.

        if (state.debug) {
            System.out.println("\nBEGIN delete resources phase");
        }

        it = state.fsModel.getAllResources().iterator();
        while (it.hasNext()) {
            Resource r = (Resource) it.next();

            // case 1: resources that exist on local file system that no longer exist on server
            if (!r.isNewFile && !r.deleteFile && r.deletedOnServer) {
                // set the delete resource flag
                r.deleteFile = true;
            }

            // case 2: ... it has been marked for deletion
            if (r.deleteFile) {
                deleteResource(r);
            }
        }

        if (state.debug) {
            System.out.println("END delete resources phase");
        }


        // now, let's ignore any new resources that were out of scope
        it = state.fsModel.getAllResources().iterator();
        while (it.hasNext()) {
            Resource r = (Resource) it.next();
            // New local entries that were kept are reported as ignored: they remain on disk but
            // are not exported.
            if (r.isNewFile && !r.deleteFile) { PackageDirectoryUtil.reportResourceIgnore(state.commandReport, r.path); }
        }


        // write the manifest file
        if (state.debug) {
            System.out.println("\nBEGIN write manifest file phase");
        }
        // The manifest is written last, after the deletions, so it records the model's final set
        // of roots and non-roots. Server info is fetched again at this point, so it reflects the
        // current state of the server.
        if (!state.messagesOnly) {
            try {
                FileUtil.writeManifestFile(state.fsModel.getRootResources(), state.fsModel.getNonRootResources(),
                        state.manifestFile, state.fileEncoding, ClientApi.getServerInfo(state.pool),
                        state.pkgname, state.description, state.username, state.domain);
            } catch (Exception e) {
                throw new Exception(state.errorMsgPrefix + "\n" + PackageDirectoryUtil.toString(e));
            }
        }
        if (state.debug) {
            System.out.println("END write manifest file phase");
        }
    }

}
