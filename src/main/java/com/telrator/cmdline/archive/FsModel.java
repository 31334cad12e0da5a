/*
 * Builds an in-memory model of the resources named in an archive's manifest file and found under
 * its directory, and derives file-system names for them. scan reads the manifest into a map and
 * adds its root and listed resources. It then walks the files and directories under the given
 * directory and adds a Resource for most of them. Every add goes through addResource, which keys a
 * shared map by path and type and also files the resource in a root or a non-root sorted set.
 * mangleName encodes and shortens one name part. mangleFileName and mangleDirectoryName build on
 * it and on resources already in the model, so their results depend on what was added before them.
 */
package com.telrator.cmdline.archive;

import com.telrator.client.data.admin.resource.CaResource;
import com.telrator.client.data.admin.resource.CaResourceSubType;
import com.telrator.client.data.admin.resource.CaResourceType;
import com.telrator.common.archive.ArchiveConstants;
import com.telrator.common.repository.Path;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

public class FsModel
implements ArchiveConstants
{
  /**
   * Holds the attributes read from the manifest file by scan; the keys metadataRoots and
   * metadataList are read back as sets of Resource.
   */
  private Map<String, Object> manifestAttrMap;
  /**
   * Main index keyed by path and type, where a later put with the same key replaces the earlier
   * Resource; as a Hashtable it rejects null keys and values.
   */
  private Map<ResourceStruc, Resource> resourceCache;

  /**
   * Resources whose isNamespaceRoot is false, ordered by path and then type; rootCache holds the
   * others, and both are handed out live by their getters.
   */
  private SortedSet<Resource> nonRootCache;
  private SortedSet<Resource> rootCache;

  private static final int MAX_CIS_FILE_EXTENSION_LENGTH = 4;
  /**
   * Length mangleName cuts to, though a name with one dot keeps its whole extension and may run
   * past it.
   */
  private static final int MAX_NAME_LENGTH = 59;
  /**
   * Separator put between a name and the number that makes it unique within a directory.
   */
  private static final String MANGLE_CHAR = "~";


  public FsModel()
  {
    this.manifestAttrMap = new HashMap<String, Object>();
    this.resourceCache = new Hashtable<ResourceStruc,Resource>();
    // Path and type together decide equality, so adding a second Resource with the same pair
    // leaves the first one in this set, while resourceCache keeps the newer one.
    this.nonRootCache = new TreeSet<Resource>(new java.util.Comparator<Resource>(){
      public int compare(Resource o1, Resource o2) {
        int pathTest = o1.path.compareTo(o2.path);
        if( pathTest != 0 ) {
          return pathTest;
        }
        return o1.type.compareTo(o2.type);
      }
    });
    // Same ordering as nonRootCache; every added Resource needs a non-null path and type, or
    // compare throws.
    this.rootCache = new TreeSet<Resource>(new java.util.Comparator<Resource>(){
      public int compare(Resource o1, Resource o2) {
        int pathTest = o1.path.compareTo(o2.path);
        if( pathTest != 0 ) {
          return pathTest;
        }
        return o1.type.compareTo(o2.type);
      }
    });
  }


  private static final String MANGLE_NAME_ENCODING = "UTF-8";

  /**
   * Turns one name part into a file name: it URL-encodes the name, shortens it and, when num is
   * above zero, adds a ~num suffix before the extension. For example "report.xml" with num 0 stays
   * "report.xml", with num 2 it becomes "report~2.xml", and a space becomes %20.
   */
  private String mangleName(String name, int num)
  throws Exception
  {
    // Encode the special characters so that they are UNIX friendly.
    // Some examples: $FAKE = %24FAKE
    //                #BANG = %23BANG
    // contrarenewal = contrarenewal
    // contra%renewal = contra%25renewal
    // contra%2frenewal = contra%252frenewal
    String newName = URLEncoder.encode(name, MANGLE_NAME_ENCODING);

    // The URLEncoder leaves '*' unencoded, so encode it as %2A here.
    newName = newName.replaceAll("\\*", "%2A");

    // Additionally, the URLEncoder encodes a SPACE as a '+' but we would
    // prefer it to remain as a %20.
    newName = newName.replaceAll("\\+", "%20");

    // Only names longer than 59 characters after encoding are shortened; encoding turns a
    // character such as $ into three, so a shorter raw name with many special characters can still
    // reach this branch.
    if( newName.length()>MAX_NAME_LENGTH )
    {
      String[] nameArray = newName.split("\\.");
      if( nameArray.length==2 )
      {
        // Only a name with exactly one dot keeps its extension; only the part before the dot is
        // cut to at most 59 characters, so the result can still exceed MAX_NAME_LENGTH. A name with
        // no dot, or with more than one, is cut to the first 59 characters and loses its extension.
        newName = nameArray[0].substring(0,Math.min(nameArray[0].length(),MAX_NAME_LENGTH))+"."+nameArray[1];
      }
      else
      {
        newName = newName.substring(0,MAX_NAME_LENGTH);
      }
    }

    // A num of zero or below leaves the name as it is; mangleFileName starts at zero and counts
    // up.
    if( num>0 )
    {
      // mangleLen counts the "~" plus the digits of num, so the suffix fits within
      // MAX_NAME_LENGTH. For example num=5 gives 2, num=42 gives 3, num=300 gives 4.
      int mangleLen = 1 + String.valueOf(num).length();

      String[] nameArray = newName.split("\\.");
      if( nameArray.length==2 )
      {
        // Example: a 50-character base with ".xml" is 54 long, and with num 12 mangleLen is 3, so
        // 57 fits and the base is kept whole. A 58-character base with ".xml" is 62, so the base
        // is cut to 56 before ~12 and the extension are added.
        if( newName.length()+mangleLen > MAX_NAME_LENGTH )
        {
          // The part before the dot is cut to at most MAX_NAME_LENGTH-mangleLen characters.
          newName = nameArray[0].substring(0,Math.min(nameArray[0].length(),MAX_NAME_LENGTH-mangleLen))+MANGLE_CHAR+num+"."+nameArray[1];
        }
        else
        {
          newName = nameArray[0]+MANGLE_CHAR+num+"."+nameArray[1];
        }
      }
      else
      {
        // Without exactly one dot the suffix goes at the very end: a 59-character name with num 3
        // is cut to 57 characters, and adding "~3" gives exactly 59.
        if( newName.length()+mangleLen > MAX_NAME_LENGTH )
        {
          newName = newName.substring(0,MAX_NAME_LENGTH-mangleLen)+MANGLE_CHAR+num;
        }
        else
        {
          newName = newName+MANGLE_CHAR+num;
        }
      }
    }

    return newName;
  }


  /**
   * Returns a name, derived from name, that no cached resource in directory already uses as its
   * file, ignoring case. It tries mangleName with 0, 1, 2 and so on, so if "Orders" and "orders~1"
   * exist, the name "orders" yields "orders~2". Only resources added before the call count, and
   * the result is not recorded, so two calls before an add can return the same name.
   */
  public String mangleFileName(String name, String directory)
  throws Exception
  {
    // find all resources in the same directory
    SortedSet<Resource> resources = new TreeSet<Resource>(new java.util.Comparator<Resource>(){
      public int compare(Resource o1, Resource o2) {
        int dirTest = o1.directory.compareTo(o2.directory);
        if( dirTest != 0 ) {
          return dirTest;
        }
        int typeTest = o1.type.compareTo(o2.type);
        if( typeTest != 0 ) {
          return typeTest;
        }
        // Folder resources have no file, so nulls sort first instead of throwing; resources equal
        // in directory, type and file fold into one entry, which leaves the conflict check
        // unchanged.
        return java.util.Comparator.nullsFirst(java.util.Comparator.<String>naturalOrder()).compare(o1.file, o2.file);
      }
    });
    // Every cached resource in the target directory is collected. Its directory must be non-null,
    // or the equals call fails; a folder resource has no file name.
    Iterator<ResourceStruc> it = resourceCache.keySet().iterator();
    while( it.hasNext() )
    {
      ResourceStruc rs = it.next();
      Resource r = resourceCache.get(rs);

      if( r.directory.equals(directory) )
      {
        resources.add(r);
      }
    }

    // Starts at -1 so that the first pass tries the unsuffixed name.
    int i = -1;
    String newName;
    Resource r;
    boolean conflictDetected = false;
    do
    {
      conflictDetected = false;
      i++;
      newName = mangleName(name, i);
      Iterator<Resource> resourceIt = resources.iterator();
      while( resourceIt.hasNext() )
      {
        r = resourceIt.next();
        // equalsIgnoreCase returns false for a null file, so folder resources never cause a
        // conflict.
        if( r.directory.equals(directory) &&
            newName.equalsIgnoreCase(r.file) )
        {
          conflictDetected = true;
          break;
        }
      }
    }
    while( conflictDetected );

    return newName;
  }


  /**
   * Set r's path and type before this call and do not change them afterwards, since both the map
   * key and the sorted sets' order are taken from them at insertion.
   */
  public void addResource(Resource r)
  {
    resourceCache.put(new ResourceStruc(r.path,r.type), r);

    if( r.isNamespaceRoot )
    {
      rootCache.add(r);
    }
    else
    {
      nonRootCache.add(r);
    }
  }


  /**
   * Looks up only by path and type, so a different Resource object with the same pair counts as
   * contained.
   */
  public boolean containsResource(Resource r)
  {
    return resourceCache.containsKey(new ResourceStruc(r.path,r.type));
  }


  /**
   * Produces "namespace paths to process " followed by the list's own format, such as [type:path,
   * type:path], in rootCache order.
   */
  public String displayRootResourcesToProcess()
  {
    StringBuilder sb = new StringBuilder();
    List<String> pathList = new ArrayList<String>();
    sb.append("namespace paths to process ");
    Iterator<Resource> it = getRootResources().iterator();
    while( it.hasNext() )
    {
      Resource r = it.next();
      pathList.add( r.type +":"+ r.path );
    }
    sb.append(pathList);
    return sb.toString();
  }


  /**
   * Joins the toString of every resource in path and type order, with a blank line between entries
   * and none after the last.
   */
  public String dumpFsModel()
  {
    StringBuilder sb = new StringBuilder();
    Iterator<Resource> it = getAllResources().iterator();
    while( it.hasNext() )
    {
      Resource r = it.next();
      sb.append( r.toString() );
      if( it.hasNext() )
      {
        sb.append("\n\n");
      }
    }
    return sb.toString();
  }


  /**
   * Returns the directory, relative to the scan root, for the resource at path. If the model holds
   * the resource, its stored directory is returned. Otherwise the result is built from the
   * parent's cached directory, or, when the parent is cached as neither container nor data source,
   * from each part of the parent's path mangled and joined.
   */
  public String mangleDirectoryName(String path, String type)
  throws Exception
  {
    Resource r = getResource(path,type);
    if( r!=null )
    {
      return r.directory;
    }

    int i,k;
    String tmpPath;
    String directory = null;
    Path rootPath = new Path(Path.ROOT);
    Path pathObj = new Path(path);
    // Each pass overwrites directory, so only the last prefix, the parent of path, decides the
    // result; when getNumParts is 1 or less the loop does not run and directory stays null.
    for( k=0; k<pathObj.getNumParts()-1; k++ )
    {
      // Part k is appended to the ancestor before it, so tmpPath is the full prefix of path.
      rootPath = rootPath.append( pathObj.getPart(k) );
      tmpPath = rootPath.toString();
      r = getResource(tmpPath, CaResourceUtil.resourceTypeToString(CaResourceType.CONTAINER));
      if( r!=null )
      {
        directory = r.directory;
      }
      else
      {
        r = getResource(tmpPath, CaResourceUtil.resourceTypeToString(CaResourceType.DATA_SOURCE));
        if( r!=null )
        {
          directory = r.directory;
        }
        else
        {
          // Nothing is cached at this prefix, so each of its parts is mangled with num 0 and
          // preceded by the separator; on a system using / a prefix with parts "shared" and "a b"
          // gives /shared/a%20b.
          StringBuilder sb = new StringBuilder();
          Path tmpPathObj = new Path(tmpPath);
          for( i=0; i<tmpPathObj.getNumParts(); i++ )
          {
            sb.append(File.separator);
            sb.append(mangleName(tmpPathObj.getPart(i),0));
          }
          directory = sb.toString();
        }
      }
    }

    // A container gets a directory of its own, made of its parent's directory and its mangled
    // name; any other type lives in its parent's directory, which may be null.
    if( CaResourceUtil.isContainerType(type) )
    {
      // The root path is returned as it is, without mangling.
      if( path.equals("/") )
      {
        return "/";
      }
      else
      {
        String name = new Path(path).getName();
        if( directory != null )
        {
          return directory +File.separator+ mangleName(name,0);
        }
        else
        {
          // With no parent directory the result is the bare mangled name, with no leading
          // separator.
          return mangleName(name,0);
        }
      }
    }

    return directory;
  }


  /**
   * Loads the manifest and then the entries under directory into the model; debug only adds
   * console output. A missing directory returns before the manifest is read and leaves the model
   * unchanged. An IllegalStateException stops the scan part way, and the resources added up to
   * that point stay in the model.
   */
  public void scan(File directory, File manifestFile, String fileEncoding, boolean debug)
  throws Exception
  {
    if( !directory.exists() )
    {
      return;
    }

    if( debug )
    {
      System.out.println("\nBEGIN scan manifest file");
    }

    FileUtil.readManifestFile(manifestFile, manifestAttrMap);

    // -----------------------------------------------------
    // look in the manifest file for root container resources
    // -----------------------------------------------------
    SortedSet<Resource> rootResourceSet = (SortedSet<Resource>) manifestAttrMap.get("metadataRoots");
    // Roots are added first and without a check, so a later metadataList entry with the same path
    // and type is skipped below and the root entry stays.
    if( rootResourceSet!=null )
    {
      Iterator<Resource> it = rootResourceSet.iterator();
      Resource r;
      while( it.hasNext() )
      {
        r = it.next();
        r.inManifest = true;
        addResource(r);
        if( debug )
        {
          System.out.println("root resource \""+r.path+"\" with type \""+r.type+"\"");
        }
      }
    }

    // -----------------------------------------------------------
    // look in the manifest file for all non-root metadata resource
    // -----------------------------------------------------------
    SortedSet<Resource> nonRootResourceSet = (SortedSet<Resource>) manifestAttrMap.get("metadataList");
    if( nonRootResourceSet!=null )
    {
      Iterator<Resource> it = nonRootResourceSet.iterator();
      Resource r;
      while( it.hasNext() )
      {
        r = it.next();
        if( !containsResource(r) )
        {
          r.inManifest = true;
          addResource(r);
          if( debug )
          {
            System.out.println("non-root resource \""+r.path+"\" with type \""+r.type+"\"");
          }
        }
      }
    }

    if( debug )
    {
      System.out.println("END scan manifest file");
    }


    if( debug )
    {
      System.out.println("\nBEGIN scan resources on file system");
    }

    // Ordering by path string puts a directory before the entries beneath it, and it decides which
    // files are already in the model when later ones are matched.
    SortedSet<File> files = new TreeSet<File>(new java.util.Comparator<File>(){
      public int compare(File o1, File o2) {
        return o1.getPath().compareTo(o2.getPath());
      }
    });


    FileUtil.getFileList(files, directory);
    files.remove(directory);  // remove the starting directory node from the list so it does not participate

    if( debug )
    {
      System.out.println("files found under \""+directory.getAbsolutePath()+"\"\n"+files+"\n");
    }


    Iterator<File> it = files.iterator();
    File file, tmpFile;
    Resource r;
    boolean isNewFlag;
    fileLoop:
    while( it.hasNext() )
    {
      file = it.next();
      tmpFile = null;
      r = null;
      isNewFlag = true;

      if( file.isFile() )
      {
        // ----------------------------------
        // determine path, type, subType, ...
        // ----------------------------------
        if( FileUtil.isMetadataFile(file) )
        {
          CaResource cr = null;
          try
          {
            // A file that fails to parse is not skipped: cr stays null, and the resource is built
            // from the file name and extension instead.
            cr = CaResourceUtil.fileToResource(file, true, fileEncoding, debug);
            if( debug && it.hasNext() ) { System.out.println(""); }
          }
          catch( Exception e )
          {
            if( debug )
            {
              System.out.println("Invalid metadata file \""+file.getAbsolutePath()+"\"");
              System.out.println(PackageDirectoryUtil.toString(e));
              System.out.println("");
            }
          }


          String path = null;
          String type = null;
          if( cr==null )
          {
            // not a valid metadata file
            // ---------------------------------------
            // determine the path from the file name
            // ---------------------------------------
            path = FileUtil.generateCISPathFromFile(directory, file);

            // ----------------------
            // determine the type
            // ----------------------
            type = CaResourceUtil.resourceTypeToString( CaResourceUtil.metadataFileExtensionToResourceType( FileUtil.getFileExtension(file) ) );

            // ----------------------
            // load the resource
            // ----------------------
            r = new Resource();
          }
          else
          {
            // valid metadata file
            // ---------------------------------------
            // look in the manifest
            // ---------------------------------------
            path = cr.getPath();
            type = CaResourceUtil.resourceTypeToString( cr.getType() );
            // A parsed file takes over the manifest entry with the same path and type, if there is
            // one, so that entry is updated in place and keeps its manifest fields; otherwise a
            // fresh Resource is made and isNewFile stays true.
            r = getResource(path, type);
            if( r==null )
            {
              if( debug )
              {
                System.out.println("Missing resource \""+path+"\" with type \""+type+"\" in manifest file.");
              }
              r = new Resource();
            }
            else
            {
              // These checks throw, ending the scan, when the manifest entry's own path or type is
              // not equal to what the file declares.
              if( !path.equals(r.path) )
              {
                throw new IllegalStateException("Resource paths are different between the file system and the manifest file.\n"
                                              + "Manifest resource path \""+r.path+"\". File resource path \""+path+"\" from file \""+file.getAbsolutePath()+"\"");
              }

              if( !type.equals(r.type) )
              {
                throw new IllegalStateException("Resource types are different between the file system and the manifest file.\n"
                                              + "Manifest resource type \""+r.type+"\" for path \""+r.path+"\".\n"
                                              + "File resource type \""+type+"\" for path \""+path+"\" from file \""+file.getAbsolutePath()+"\"");
              }

              isNewFlag = false;
            }
          }

          r.path = path;
          r.type = type;
          if( cr!=null )
          {
            r.subType = CaResourceUtil.resourceSubTypeToString( cr.getSubtype() );
            r.id = cr.getId();
            r.cid = cr.getChangeId().toString();
            r.ownerName = cr.getOwnerName();
            r.ownerDomain = cr.getOwnerDomain();
          }

          r.isNewFile = isNewFlag;
          if( cr!=null )
          {
            r.XsNamespace = cr.getXsNamespace();
            r.XsNamespacePrefix = cr.getXsNamespacePrefix();
          }

          // The directory is the parent's path with the root's path removed from the front: for
          // root /tmp/arc and file /tmp/arc/shared/a.xml it is /shared, and for a file directly in
          // the root it is empty. This needs every listed path to start with the root's path.
          String dirPath = file.getParentFile().getPath();
          dirPath = dirPath.substring(directory.getPath().length(), dirPath.length());
          r.directory = dirPath;
          r.file = FileUtil.getFileName(file, false);
          r.metadataFileExtension = "."+ FileUtil.getFileExtension(file);

          // When the subtype has a source file, that file is parsed only to report problems under
          // debug; its result is discarded, and any exception from it is caught so the scan goes
          // on.
          r.sourceFileExtension = CaResourceUtil.resourceSubTypeToSourceFileExtension( CaResourceUtil.stringToResourceSubType(r.subType) );
          if( r.sourceFileExtension != null )
          {
            tmpFile = new File(new File(directory,r.directory), r.file+r.sourceFileExtension);
            try
            {
              CaResourceUtil.fileToResource(tmpFile, false, fileEncoding, debug);
              if( debug && it.hasNext() ) { System.out.println(""); }
            }
            catch( Exception e )
            {
              if( debug )
              {
                System.out.println("Invalid source file \""+tmpFile.getAbsolutePath()+"\"");
                System.out.println(PackageDirectoryUtil.toString(e));
                System.out.println("");
              }
            }
          }

          // ----------------------------------
          // add any special handling files info
          // ----------------------------------
          r.privilegeFileExtension = CaResourceUtil.resourceToPrivilegeFileExtension();
          r.cacheCfgFileExtension = CaResourceUtil.resourceToCacheCfgFileExtension();
        }
        else
        {
          // not a metadata file, determine type from file extension
          String path = FileUtil.generateCISPathFromFile(directory, file);

          String dirPath = file.getParentFile().getPath();
          dirPath = dirPath.substring(directory.getPath().length(), file.getParentFile().getPath().length());

          String fileName = FileUtil.getFileName(file, false);
          String fileExtension = FileUtil.getFileExtension(file);
          if( fileExtension!=null )
          {
            fileExtension = "."+fileExtension;
          }

          // skip cacheCfg and privilege files
          if( FileUtil.isCacheCfgFile(file) ||
              FileUtil.isPrivilegeFile(file) )
          {
            // This continue also skips it.remove, so skipped entries stay in the local set, which
            // is dropped when scan returns.
            continue;
          }

          // see if we can match the file with a source file of a resource already retrieved from the manifest
          if( FileUtil.isSourceFile(file) )
          {
            // A source file is skipped only if a resource already in the model has the same
            // directory, file name and source extension; otherwise it falls through and gets a
            // resource of its own.
            Iterator<Resource> it2 = getAllResources().iterator();
            while( it2.hasNext() )
            {
              Resource r2 = it2.next();
              if (r2.directory != null)
              {
                if (r2.directory.equals(dirPath))
                {
                  if (r2.file != null)
                  {
                    if (r2.file.equals(fileName))
                    {
                      if (r2.sourceFileExtension != null)
                      {
                        if (r2.sourceFileExtension.equals(fileExtension))
                        {
                          // skip to the next file
                          continue fileLoop;
                        }
                      }
                    }
                  }
                }
              }
            }
          }


          if( debug )
          {
            System.out.println("Ignoring non CIS file \""+file.getPath()+"\"");
          }

          // create a resource from file
          r = new Resource();
          r.path = path;
          // The extension here includes its leading dot, or is null for a file without one; a null
          // result from either lookup is stored as the string UNKNOWN.
          CaResourceType type = CaResourceUtil.metadataFileExtensionToResourceType(fileExtension);
          if( type==null )
          {
            r.type = "UNKNOWN";
          }
          else
          {
            r.type = CaResourceUtil.resourceTypeToString(type);
          }
          CaResourceSubType subType = CaResourceUtil.sourceFileExtensionToResourceSubType(fileExtension);
          if( subType==null )
          {
            r.subType = "UNKNOWN";
          }
          else
          {
            r.subType = CaResourceUtil.resourceSubTypeToString(subType);
          }
          r.directory = dirPath;
          r.file = fileName;
          r.metadataFileExtension = fileExtension;
        }


        r.onFileSystem = true;
        addResource(r);
      }
      else
      {
        // Source-control folders are passed over without a resource.
        if( FileUtil.isSourceCodeControlMetadataFile(file) )
        {
          continue;
        }

        // Directories that FileUtil recognizes as containers or data sources get no resource here;
        // all others become folder containers whose directory is their own path relative to the
        // root and whose file stays null.
        if( !FileUtil.isContainerOrDataSourceDirectory(file) )
        {
          if( debug )
          {
            System.out.println("Ignoring non CIS directory \""+file.getPath()+"\"");
          }

          String path = FileUtil.generateCISPathFromFile(directory,file);
          String type = CaResourceUtil.resourceTypeToString(CaResourceType.CONTAINER);
          String subType = CaResourceUtil.resourceSubTypeToString(CaResourceSubType.FOLDER_CONTAINER);
          r = new Resource();
          r.path = path;
          r.type = type;
          r.subType = subType;
          r.directory = file.getPath().substring(directory.getPath().length(), file.getPath().length());
          r.onFileSystem = true;
          addResource(r);
        }
      }


      // Drops the processed entry from the local set through the iterator, which TreeSet allows
      // during iteration.
      it.remove();
    } // while


    if( debug )
    {
      System.out.println("END scan resources on file system");
      System.out.println("");
    }
  }


  /**
   * Builds a fresh set from resourceCache on each call, so it holds the latest Resource for each
   * path and type, unlike rootCache and nonRootCache; changes to the returned set do not reach the
   * model.
   */
  public SortedSet<Resource> getAllResources()
  {
    SortedSet<Resource> resources = new TreeSet<Resource>(new java.util.Comparator<Resource>(){
      public int compare(Resource o1, Resource o2) {
        int pathTest = o1.path.compareTo(o2.path);
        if( pathTest != 0 ) {
          return pathTest;
        }
        return o1.type.compareTo(o2.type);
      }
    });

    Iterator<ResourceStruc> it = resourceCache.keySet().iterator();
    while( it.hasNext() )
    {
      ResourceStruc rs = it.next();
      resources.add( resourceCache.get(rs) );
    }
    return resources;
  }


  /**
   * Returns the live map that scan fills; it is empty until scan reads a manifest.
   */
  public Map<String, Object> getManifestFileInfo()
  {
    return manifestAttrMap;
  }


  /**
   * Returns the live set, not a copy, so adding to it bypasses resourceCache.
   */
  public SortedSet<Resource> getNonRootResources()
  {
    return nonRootCache;
  }


  /**
   * Returns null when no resource with exactly this path and type was added.
   */
  public Resource getResource(String path, String type)
  {
    return resourceCache.get(new ResourceStruc(path,type));
  }


  public SortedSet<Resource> getRootResources()
  {
    return rootCache;
  }


} // FsModel
