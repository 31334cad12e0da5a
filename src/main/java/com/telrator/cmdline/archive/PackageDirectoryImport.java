/*
 * Imports a directory of exported resource files into a server. runImport scans the resources
 * directory and the manifest into an FsModel and opens a session pool. It then sets each
 * resource's create and delete flags by comparing manifest entries with file-system entries.
 * enforceImportResourceRules refines those flags using the root namespaces and file timestamps,
 * and doServerChanges applies them inside one explicit transaction. Every phase reads and writes
 * the shared ImportState, so the calls must run in that order: the model, pool and mode flags are
 * set before the later phases use them.
 */
package com.telrator.cmdline.archive;

import com.telrator.client.CaAbstractSessionTask;
import com.telrator.client.CaSession;
import com.telrator.client.CaSessionPool;
import com.telrator.client.data.admin.resource.CaCacheConfig;
import com.telrator.client.data.admin.resource.CaPrivilegeEntry;
import com.telrator.client.data.admin.resource.CaResource;
import com.telrator.client.data.admin.resource.CaResourceBundle;
import com.telrator.client.data.admin.resource.CaResourceType;
import com.telrator.common.archive.ArchiveConstants;
import com.telrator.common.repository.Path;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.SortedSet;

/**
 * Imports a directory into the server with all of the appropriate scanning and processing.
 * 
 */
public class PackageDirectoryImport implements ArchiveConstants, PackageCommandConstants
{
    /**
     * The import state info.
     */
    private ImportState state;

    /**
     * Do the server changes.
     * @throws Exception
     */
    private void doServerChanges() throws Exception
    {
        if (state.debug) System.out.println("\nBEGIN server changes phase");

        // The anonymous task reads every setting, the model and the report list through this final
        // local.
        final ImportState tmpState = this.state;
        CaAbstractSessionTask<Boolean> task = new CaAbstractSessionTask<Boolean>()
        {
            // Runs once inside the pool's explicit transaction. It visits every resource in the
            // model and applies the skip rules in order. It then destroys an existing resource and
            // recreates it from its metadata, source, privilege and cache-config files.
            public void run (CaSession session) throws Exception
            {
                // Holds data sources created in this run, so they are reintrospected only after
                // every resource has been created.
                List<Resource> dataSourceList = new ArrayList<Resource>();

                for (Iterator it = tmpState.fsModel.getAllResources().iterator(); it.hasNext();)
                {
                    Resource r = (Resource)it.next();

                    // Computed before the skip checks because it decides later whether the
                    // resource is updated in place rather than destroyed and recreated.
                    boolean isOperationsContainer = CaResourceUtil.isOperationsContainer(r.subType);

                    if (tmpState.debug) System.out.println("Importing resource \"" + r.path +
                                                           "\" with type \"" + r.type +
                                                           "\" and subtype \"" + r.subType + "\"");

                    // Skip import of namespace ancestor only resources.
                    if (r.isNewFile)
                    {
                        // These are the resources that enforceImportResourceRules reports with the
                        // "?" ignore code. The rule there keeps ancestors of a root resource from
                        // being deleted, but they are never sent to the server.
                        if (tmpState.debug)
                            System.out.println("Skipping import of namespace ancestor resource \"" + r.path +
                                               "\" with type \"" + r.type + "\"");
                        continue;
                    }

                    // An incremental import skips resources that are neither marked for creation
                    // nor for deletion.
                    if (!tmpState.full && !r.addedOnServer && !r.deletedOnServer)
                    {
                        if (tmpState.debug)
                            System.out.println("Skipping import of unchanged resource \"" + r.path +
                                               "\" with type \"" + r.type + "\"");
                        continue;
                    }

                    // Skip import of stuff owned by %system user.
                    if (CaResourceUtil.isResourceOwnedBySystemUser(r))
                    {
                        if (tmpState.debug)
                            System.out.println("Skipping import of system owned resource \"" + r.path +
                                               "\" with type \"" + r.type + "\"");
                        continue;
                    }

                    // One Path serves both the home-folder check and the read-only check that
                    // follow.
                    Path p = new Path(r.path);
                    // Composite web service definition sets, like operations containers, bypass
                    // the destroy step below and later only get their owner changed.
                    boolean isCompositeDefinitionSet = CaResourceUtil.isCompositeWebserviceDefinitionSet(p,
                                                           CaResourceType.valueOf(r.type));

                    // Skip import for user home folders.
                    if (p.isDescendentOf(new Path("/users")) && p.getNumParts() == 3)
                    {
                        // Only a path below /users with exactly three parts is skipped here;
                        // deeper paths inside a home folder go on to the later checks.
                        if (tmpState.debug)
                            System.out.println("Skipping import for user home folder resource \"" + r.path +
                                               "\" with type \"" + r.type + "\"");
                        continue;
                    }

                    // Skip import stuff that is read-only.
                    if (PackageDirectoryUtil.isReadOnly(p, CaResourceType.valueOf(r.type)))
                    {
                        // isReadOnly covers everything under /system and /webservices/system, the
                        // bare /services, /shared, /webservices and /databases folders, and short
                        // /users paths. Such resources are neither destroyed nor created.
                        if (tmpState.debug)
                            System.out.println("Skipping import of resource \"" + r.path + "\" with type \"" +
                                               r.type + "\"");
                        continue;
                    }

                    if (!isOperationsContainer && !isCompositeDefinitionSet)
                    {
                        // Check to see if the resource exists.
                        //   If it does, we destroy it prior to the import so that the metadata, sources and privs
                        //    can all be re-imported properly.
                        if (ClientApi.resourceExists(session, r))
                        {
                            // Do the server changes.
                            if (!tmpState.messagesOnly)
                            {
                                ClientApi.destroyResource(session, r, true);
                                if (tmpState.debug)
                                    System.out.println("Deleted resource \"" + r.path + "\" with type \"" +
                                                       r.type + "\" on server.");
                            }

                            // The delete is reported even in messages-only mode, so the report
                            // lists what the import would do without touching the server.
                            PackageDirectoryUtil.reportResourceDelete(tmpState.commandServerReport, r.path);
                        }
                    }

                    // A resource marked for deletion is only destroyed, never created again.
                    if (r.deletedOnServer)
                        continue;

                    // Do the server changes.
                    if (!tmpState.messagesOnly)
                    {
                        // All files of a resource are resolved relative to resourcesDirectory plus
                        // the resource's own directory.
                        File relativeDirectory = new File(tmpState.resourcesDirectory, r.directory);
                        String fileName = null;
                        // A container's metadata file is named by the extension alone, e.g.
                        // extension ".ext" reads ".ext" in the container directory. Any other
                        // resource with file "orders" reads "orders.ext".
                        // enforceImportResourceRules uses the same naming rule and must stay in
                        // step.
                        if (CaResourceUtil.isContainerType(r.type))
                        {
                            fileName = r.metadataFileExtension;
                        }
                        else
                        {
                            fileName = r.file + r.metadataFileExtension;
                        }
                        File file = new File(relativeDirectory, fileName);

                        // Continue on if the resource is split between metadata file and source file.
                        CaResource cr = CaResourceUtil.fileToResource(file, true, tmpState.fileEncoding, tmpState.debug);
                        // Only type/subtype pairs that keep their source in a separate file read a
                        // second file named file plus sourceFileExtension.
                        if (CaResourceUtil.resourceWithSource(r.type, r.subType))
                        {
                            file = new File(relativeDirectory, r.file + r.sourceFileExtension);
                            CaResource sourceResource = CaResourceUtil.fileToResource(file, false, tmpState.fileEncoding, tmpState.debug);
                            String sourceContent = CaResourceUtil.retrieveSourceContentFromResource(sourceResource);

                            // If there is source content, set the metadata source.  If no source content,
                            //  don't set source on metadata.
                            if (!"".equals(sourceContent))
                            {
                                // An empty source string leaves whatever source the metadata file
                                // already carried.
                                CaResourceUtil.setSourceInResource(cr, sourceContent);
                            }
                        }

                        // Continue on if we need to get the privileges from the xml.
                        if (CaResourceUtil.isContainerType(r.type) || CaResourceUtil.isDataSourceType(r.type))
                        {
                            // Containers and data sources name their privilege file by the
                            // extension alone; other resources prefix it with their file name.
                            fileName = r.privilegeFileExtension;
                        }
                        else
                        {
                            fileName = r.file + r.privilegeFileExtension;
                        }
                        file = new File(relativeDirectory, fileName);
                        List<CaPrivilegeEntry> entries = CaResourceUtil.fileToPrivilegeEntry(file, tmpState.fileEncoding, tmpState.debug);
                        for (ListIterator<CaPrivilegeEntry> listIt = entries.listIterator(); listIt.hasNext();)
                        {
                            CaPrivilegeEntry entry = listIt.next();

                            // Admin and system privileges are stripped from each entry in place,
                            // so the stripped list is what gets applied or bundled below.
                            CaResourceUtil.removeAdminAndSystemPrivs(entry);
                        }

                        // Operations containers were not destroyed above, so they are updated in
                        // place. Privileges and owner are applied by separate calls rather than
                        // through a bundle.
                        if (isOperationsContainer)
                        {
                            // Update the container, update privs and update owner.
                            ClientApi.updateResource(session, cr);
                            ClientApi.updateResourcePrivileges(session, entries, false);
                            ClientApi.changeResourceOwner(session, cr.getPath(), cr.getType(),
                                                          cr.getOwnerName(), cr.getOwnerDomain());
                        }
                        else if (isCompositeDefinitionSet)
                        {
                            // Only update owner of the composite definition set item.
                            ClientApi.changeResourceOwner(session, cr.getPath(), cr.getType(),
                                                          cr.getOwnerName(), cr.getOwnerDomain());
                        }
                        else
                        {
                            // Build resource bundle.
                            CaResourceBundle bundle = new CaResourceBundle();
                            // The bundle carries the resource and its privilege entries together,
                            // so one createResource call recreates both.
                            bundle.setPrivilegeEntries(entries);
                            bundle.setResource(cr);

                            if (CaResourceUtil.isDataSourceType(r.type))
                            {
                                // Data sources get no cache config; remember them for reintrospection.
                                ClientApi.createResource(session, bundle);
                                // Added only after createResource returns, so every entry is a
                                // data source created in this transaction.
                                dataSourceList.add(r);
                            }
                            else
                            {
                                // Check for a cache config file.
                                if (CaResourceUtil.isCachable(r.type))
                                {
                                    // The cache-config file is always named file plus
                                    // cacheCfgFileExtension, with no container special case.
                                    file = new File(relativeDirectory, r.file + r.cacheCfgFileExtension);
                                    CaCacheConfig config = CaResourceUtil.fileToCacheConfig(file, tmpState.fileEncoding, tmpState.debug);
                                    bundle.setCacheConfig(config);
                                }
                                ClientApi.createResource(session, bundle);
                            }
                        }
                    }

                    // Reached for every resource not skipped or only deleted, including updated
                    // operations containers, composite sets and messages-only runs.
                    PackageDirectoryUtil.reportResourceAdd(tmpState.commandServerReport, r.path);
                }

                // Runs after the loop, still inside the same task, so every data source created
                // above exists before it is reintrospected.
                if (tmpState.reintrospectAll)
                {
                    for (Iterator dataSourceIt = dataSourceList.iterator(); dataSourceIt.hasNext();)
                    {
                        Resource r = (Resource)dataSourceIt.next();
                        ClientApi.reintrospectDataSource(session, r, null);
                        // Removing each entry as it is handled leaves the list empty once the loop
                        // ends.
                        dataSourceIt.remove();
                    }
                }
            }
        };

        try
        {
            // The whole task runs with a session from the pool. Any exception thrown from it,
            // including from a single resource, ends the phase here.
            state.pool.invokeExplicitTransaction(task);
        }
        catch (Exception e)
        {
            // The new message is the error prefix, a newline and the full stack trace text of the
            // cause, which is not attached as the exception's cause.
            throw new Exception(state.errorMsgPrefix + "\n" + PackageDirectoryUtil.toString(e));
        }

        if (state.debug) System.out.println("END server changes phase");
    }

    /**
     * Enforce a number of rules when determining the resources to import.
     * @throws Exception
     */
    private void enforceImportResourceRules() throws Exception
    {
        // Fetched once and reused by both path checks for every resource.
        SortedSet<Resource> rootResources = state.fsModel.getRootResources();

        if (state.debug) System.out.println("\nBEGIN import resource rule checks");

        // For each resource the rules run in order: keep root ancestors, recreate source-only
        // files, delete metadata-only files, check root membership, then compare timestamps. A
        // continue skips every later rule for that resource.
        for (Iterator it = state.fsModel.getAllResources().iterator(); it.hasNext();)
        {
            Resource r = (Resource)it.next();
            File relativeDirectory = new File(state.resourcesDirectory, r.directory);

            // Logic to make sure that a namespace hierarchy is maintained when first imported.
            if (r.isNewFile && r.file == null)
            {
                // A new resource with no file that equals or contains a root path is kept. For
                // example, with root /shared/a/b, the resource /shared/a matches via isAncestorOf
                // and has its delete flags cleared. It still counts as a new file, so it is only
                // reported as ignored.
                Path p = new Path(r.path);
                boolean ancestorOfRootResource = false;
                for (Iterator rootIt = rootResources.iterator(); rootIt.hasNext();)
                {
                    Resource rootResource = (Resource)rootIt.next();
                    Path rootPath = new Path(rootResource.path);
                    if (p.equals(rootPath) || p.isAncestorOf(rootPath))
                    {
                        ancestorOfRootResource = true;
                        break;
                    }
                }

                if (ancestorOfRootResource)
                {
                    r.deleteFile = false;
                    r.deletedOnServer = false;
                    continue;
                }
            }

            // Logic to make sure that a source resource w/o a corresponding metdata file
            //  is added back in.
            if (!state.full && r.type.equals("UNKNOWN") &&
                !r.subType.equals("UNKNOWN") &&
                r.file != null && r.metadataFileExtension != null)
            {
                File sourceFile = new File(relativeDirectory, r.file + r.metadataFileExtension);
                // Applies only in incremental mode to a resource with an unknown type and a known
                // subtype. The file named file plus metadataFileExtension must exist and be
                // recognised by FileUtil.isSourceFile.
                if (sourceFile.exists() && FileUtil.isSourceFile(sourceFile))
                {
                    CaResourceUtil.fileToResource(sourceFile, false, state.fileEncoding, state.debug);

                    if (state.debug)
                    {
                        System.out.println("Resource \"" + r.path +
                                           "\" with type \"" + r.type +
                                           "\" has been marked for creation because it has no metadata file.");
                        // Prints a blank separator only when more resources follow.
                        if (it.hasNext()) System.out.println("");
                    }

                    // Marks the resource for creation and clears both delete flags, so the
                    // incremental skip in doServerChanges no longer applies.
                    r.addedOnServer = true;
                    r.deleteFile = false;
                    r.deletedOnServer = false;
                }
            }

            // Logic to delete a resource and its accompanying metadata file
            //  that is missing its resource source file.
            if (!state.full && !r.addedOnServer &&
                !r.type.equals("UNKNOWN") && r.subType.equals("UNKNOWN") &&
                r.file != null && r.metadataFileExtension != null)
            {
                File metadataFile = new File(relativeDirectory, r.file + r.metadataFileExtension);
                // With no source extension, the resource is marked for deletion without looking at
                // any files, and the remaining rules are skipped.
                if (r.sourceFileExtension == null) {
                	r.deleteFile = true;
                    r.deletedOnServer = true;
                	continue;
                }
                File sourceFile = new File(relativeDirectory, r.file + r.sourceFileExtension);
                // A metadata file whose source file is gone marks the resource for deletion. The
                // continue matters: without it, the root-membership check below would clear both
                // delete flags again.
                if (metadataFile.exists() && !sourceFile.exists())
                {
                    CaResourceUtil.fileToResource(metadataFile, true, state.fileEncoding, state.debug);

                    if (state.debug)
                    {
                        System.out.println("Resource \"" + r.path +
                                           "\" with type \"" + r.type +
                                           "\" has been marked for deletion because it is missing source" +
                                           " file \"" + sourceFile.getAbsolutePath() + "\"");
                        if (it.hasNext()) System.out.println("");
                    }

                    r.deleteFile = true;
                    r.deletedOnServer = true;
                    continue;
                }
            }

            // Logic to get rid of things that are not in any root resources.
            boolean validPath = false;
            // Keeps any resource equal to or below some root and marks the rest for deletion. With
            // root /shared/a, /shared/a/x stays while /shared/b is deleted. A match clears the
            // delete flags even if runImport set them from the manifest comparison.
            Path p = new Path(r.path);
            for (Iterator rootIt = rootResources.iterator(); rootIt.hasNext();)
            {
                Resource rootResource = (Resource)rootIt.next();
                Path rootPath = new Path(rootResource.path);
                if (p.equals(rootPath) || p.isDescendentOf(rootPath))
                {
                    validPath = true;
                    r.deleteFile = false;
                    r.deletedOnServer = false;
                    break;
                }
            }

            if (!validPath)
            {
                if (state.debug)
                    System.out.println("Resource \"" + r.path +
                                       "\" with type \"" + r.type +
                                       "\" has been marked for deletion because it does not belong to any valid namespace paths.");

                r.deleteFile = true;
                r.deletedOnServer = true;
            }

            // Compare local file timestamps with the manifest file.
            if (!state.full)
            {
                String fileName = null;
                if (CaResourceUtil.isContainerType(r.type))
                {
                    // Same container naming rule as the metadata lookup in doServerChanges.
                    fileName = r.metadataFileExtension;
                }
                else
                {
                    fileName = r.file + r.metadataFileExtension;
                }
                File metadataFile = new File(relativeDirectory, fileName);
                if (metadataFile.lastModified() > state.manifestFileLastModifiedTime)
                {
                    if (state.debug)
                    {
                        System.out.println("Resource \"" + r.path +
                                           "\" with type \"" + r.type +
                                           "\" has last modified timestamp > manifest file. Resource has been marked for creation.");
                        System.out.println("Metadata file \"" + metadataFile.getAbsolutePath()+
                                           "\"  last modified timestamp \"" +
                                           metadataFile.lastModified() + "\"");
                        System.out.println("Manifest file \"" + state.manifestFile.getAbsolutePath()+
                                           "\"  last modified timestamp \"" +
                                           state.manifestFileLastModifiedTime + "\"");
                    }

                    r.addedOnServer = true;
                }

                if (r.sourceFileExtension != null)
                {
                    fileName = r.file + r.sourceFileExtension;
                    File sourceFile = new File(relativeDirectory, fileName);
                    if (sourceFile.lastModified() > state.manifestFileLastModifiedTime)
                    {
                        if (state.debug)
                        {
                            System.out.println("Resource \"" + r.path +
                                               "\" with type \"" + r.type +
                                               "\" has last modified timestamp > manifest file. Resource has been marked for creation.");
                            System.out.println("Source file \"" + sourceFile.getAbsolutePath()+
                                               "\"  last modified timestamp \"" +
                                               sourceFile.lastModified() + "\"");
                            System.out.println("Manifest file \"" + state.manifestFile.getAbsolutePath()+
                                               "\"  last modified timestamp \"" +
                                               state.manifestFileLastModifiedTime + "\"");
                        }
    
                        r.addedOnServer = true;
                    }
                }

                // Same privilege-file naming rule as doServerChanges: the extension alone for
                // containers and data sources.
                if (CaResourceUtil.isContainerType(r.type) || CaResourceUtil.isDataSourceType(r.type))
                {
                    fileName = r.privilegeFileExtension;
                }
                else
                {
                    fileName = r.file + r.privilegeFileExtension;
                }
                File privilegeFile = new File(relativeDirectory, fileName);
                if (privilegeFile.lastModified() > state.manifestFileLastModifiedTime)
                {
                    if (state.debug)
                    {
                        System.out.println("Resource \"" + r.path +
                                           "\" with type \"" + r.type +
                                           "\" has last modified timestamp > manifest file. Resource has been marked for creation.");
                        System.out.println("Privilege file \"" + privilegeFile.getAbsolutePath()+
                                           "\"  last modified timestamp \"" +
                                           privilegeFile.lastModified() + "\"");
                        System.out.println("Manifest file \"" + state.manifestFile.getAbsolutePath()+
                                           "\"  last modified timestamp \"" +
                                           state.manifestFileLastModifiedTime + "\"");
                    }

                    r.addedOnServer = true;
                }

                // Only cacheable types have a cache-config file to compare.
                if (CaResourceUtil.isCachable(r.type))
                {
                    fileName = r.file + r.cacheCfgFileExtension;
                    File cacheCfgFile = new File(relativeDirectory, fileName);
                    if (cacheCfgFile.lastModified() > state.manifestFileLastModifiedTime)
                    {
                        if (state.debug)
                        {
                            System.out.println("Resource \"" + r.path +
                                               "\" with type \"" + r.type +
                                               "\" has last modified timestamp > manifest file. Resource has been marked for creation.");
                            System.out.println("Cache config file \"" + cacheCfgFile.getAbsolutePath()+
                                               "\"  last modified timestamp \"" +
                                               cacheCfgFile.lastModified() + "\"");
                            System.out.println("Manifest file \"" + state.manifestFile.getAbsolutePath()+
                                               "\"  last modified timestamp \"" +
                                               state.manifestFileLastModifiedTime + "\"");
                        }
    
                        r.addedOnServer = true;
                    }
                }
            }
        }

        // Report new files as ignored.
        for (Iterator it = state.fsModel.getAllResources().iterator(); it.hasNext();)
        {
            Resource r = (Resource)it.next();
            if (r.isNewFile)
            {
                PackageDirectoryUtil.reportResourceIgnore(state.commandServerReport, r.path);
            }
        }

        if (state.debug)
        {
            System.out.println("END import resource rule checks");
            System.out.println("");
        }
    }

    /**
     * Constructor for the PackageDirectoryImport class that takes the parsed state.
     * @param state  The state.
     */
    public PackageDirectoryImport(ImportState state)
    {
        // The state is shared and changed in place: runImport sets fsModel, pool, full and
        // manifestFileLastModifiedTime on it before the later phases read them.
        this.state = state;
    }


    /**
     * Do the import.
     * @throws Exception
     */
    public void runImport() throws Exception
    {
        // Create the file system model by scanning the relevant files and directories.
        state.fsModel = new FsModel();
        // The timestamp is captured before scanning. With no manifest it is not set, and full mode
        // below makes the timestamp rules unused.
        if (state.manifestFile.exists())
            state.manifestFileLastModifiedTime = state.manifestFile.lastModified();

        try
        {
            // Scan failures are rethrown with the error prefix and the stack trace text, before
            // any session pool is created.
            state.fsModel.scan(state.resourcesDirectory, state.manifestFile,
                               state.fileEncoding, state.debug);
        }
        catch (Exception e)
        {
            throw new Exception(state.errorMsgPrefix + "\n" + PackageDirectoryUtil.toString(e));
        }

        // Build the session pool.
        state.pool = new CaSessionPool("PackageDirectoryImportCommand",
                                       state.server, state.port,
                                       state.username, state.domain, state.password,
                                       new Integer(SESSION_TIMEOUT), null, false, state.encrypt);

        // Default to full import mode if there is no manifest file.
        if (!state.manifestFile.exists())
        {
            // Full mode turns off both the incremental skip and the timestamp rules, so every
            // eligible resource is destroyed and recreated.
            state.full = true;
            if (state.debug || state.verbose)
            {
                System.out.println("Warning: Defaulting to full import mode since manifest" +
                                   " file \"" + state.manifestFile.getAbsolutePath() +
                                   "\" does not exist.");
                System.out.println("");
            }
        }
        else
        {
            // Compare manifest file resources with file system entries.
            for (Iterator it = state.fsModel.getAllResources().iterator(); it.hasNext();)
            {
                Resource r = (Resource)it.next();
                // A manifest entry missing on disk is marked for deletion, and a disk entry
                // missing from the manifest is marked for creation. A resource present in both, or
                // in neither, keeps the flags the scan left.
                if (r.inManifest && !r.onFileSystem)
                {
                    r.addedOnServer = false;
                    r.deleteFile = true;
                    r.deletedOnServer = true;
                }
                else if (!r.inManifest && r.onFileSystem)
                {
                    r.addedOnServer = true;
                    r.deleteFile = false;
                    r.deletedOnServer = false;
                }
            }
        }

        if (state.debug || state.verbose)
        {
            // Shown before the rules run, so the list reflects the root resources the scan found.
            System.out.println(state.fsModel.displayRootResourcesToProcess());
        }

        // Apply a number of rules to adjust the set of resources to be imported.
        enforceImportResourceRules();

        if (state.debug)
        {
            // Dumped after the rules, so it shows the final flags that doServerChanges acts on.
            System.out.println("\nBEGIN file system model resource dump (phase 1)");
            System.out.println(state.fsModel.dumpFsModel());
            System.out.println("END file system model resource dump (phase 1)");
        }

        // Perform the server changes phase.
        doServerChanges();

    }

}
