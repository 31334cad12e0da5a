/*
 * Static helpers for a package directory on disk that mirrors server resources. They classify
 * files by name against case-insensitive extension patterns, detect container and data-source
 * folders by a hidden marker file, walk and delete directory trees, map a file path to a
 * slash-separated resource path, and read or write text, manifest, privilege and
 * cache-configuration files. findIgnoredFiles combines the tree walk with the classifiers to
 * report entries that none of them accepts. The manifest reader and writer share one XML layout:
 * an archive root with scalar elements plus metadataRoots and metadataList sections of typed
 * paths, which the reader loads into sorted Resource sets. Every writer goes through
 * getFileWriter, which creates parent folders and uses the caller's encoding, and no state is
 * shared beyond the immutable compiled patterns.
 */
package com.telrator.cmdline.archive;

import com.telrator.client.data.admin.resource.CaCacheConfig;
import com.telrator.client.data.admin.resource.CaPrivilegeEntry;
import com.telrator.client.data.admin.resource.CaResource;
import com.telrator.client.request.admin.resource.CaGetResourcePrivilegesResponse;
import com.telrator.common.archive.ArchiveConstants;
import com.telrator.xml.XmlReader;
import com.telrator.xml.XmlWriter;
import com.telrator.xml.stream.StreamReader;
import com.telrator.xml.stream.StreamWriter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Pattern;

/**
 * Holds only static members and keeps no instance state.
 */
public class FileUtil implements ArchiveConstants, PackageCommandConstants {


   /**
    * Length that generateAllCharCombosOfExtension requires; its case table handles exactly three
    * characters, giving 2^3 = 8 spellings.
    */
   private static final int    FILE_EXTENSION_LENGTH                  = 3;

   /**
    * Names of the hidden marker files ".csc" and ".csd" that mark a folder; the patterns and
    * probes below read these by index, so their order matters.
    */
   private static final String[] CONTAINER_METADATA_FILE_EXTENSIONS   = {
                                                                           "csc",
                                                                           "csd",
                                                                        };
   /**
    * Used with matches(), so the whole file name must be exactly ".csc" or ".csd" in any case;
    * "orders.csc" does not match here, but it does match metadataFilePatterns.
    */
   private static final Pattern metadataFileContainerPatterns         = Pattern.compile("(?i)\\." + CONTAINER_METADATA_FILE_EXTENSIONS[0] + "|\\." + CONTAINER_METADATA_FILE_EXTENSIONS[1]);

   /**
    * Every extension recognised as a metadata file; the first two entries are the container
    * markers.
    */
   static final String[]       METADATA_FILE_EXTENSIONS               = {
                                                                           CONTAINER_METADATA_FILE_EXTENSIONS[0],
                                                                           CONTAINER_METADATA_FILE_EXTENSIONS[1],
                                                                           "csf",
                                                                           "csl",
                                                                           "csp",
                                                                           "cst",
                                                                           "csr",
                                                                           "csg",
                                                                        };
   /**
    * Built from the eight array entries by index, so adding or removing an extension means editing
    * this expression too. The ".+" needs at least one character before the dot, so a bare ".csl"
    * does not match while "orders.CSL" does.
    */
   private static final Pattern metadataFilePatterns                  = Pattern.compile("(?i).+\\.(" + METADATA_FILE_EXTENSIONS[0] + "|" + METADATA_FILE_EXTENSIONS[1] + "|" + METADATA_FILE_EXTENSIONS[2] + "|" + METADATA_FILE_EXTENSIONS[3] + "|" + METADATA_FILE_EXTENSIONS[4] + "|" + METADATA_FILE_EXTENSIONS[5] + "|" + METADATA_FILE_EXTENSIONS[6] + "|" + METADATA_FILE_EXTENSIONS[7] + ")");
   static final String[]       PRIVILEGE_FILE_EXTENSIONS              = {
                                                                           "priv",
                                                                        };
   /**
    * Accepts either a bare ".priv" name or any name ending in ".priv", in any case.
    */
   private static final Pattern privilegeFilePatterns                 = Pattern.compile("(?i)\\." + PRIVILEGE_FILE_EXTENSIONS[0] + "|.+\\.(" + PRIVILEGE_FILE_EXTENSIONS[0] + ")");
   static final String[]       CACHE_CFG_FILE_EXTENSIONS              = {
                                                                           "ccfg",
                                                                        };
   /**
    * Same shape as the privilege pattern: ".ccfg" alone or after a base name, in any case.
    */
   private static final Pattern cacheCfgFilePatterns                  = Pattern.compile("(?i)\\." + CACHE_CFG_FILE_EXTENSIONS[0] + "|.+\\.(" + CACHE_CFG_FILE_EXTENSIONS[0] + ")");
   static final String[]       SOURCE_FILE_EXTENSIONS                 = {
                                                                           "sql",
                                                                           "psql",
                                                                           "csql",
                                                                           "xslt",
                                                                           "xquery",
                                                                           "xsd",
                                                                           "wsdl",
                                                                        };
   /**
    * Needs a non-empty base name, so ".sql" alone is not a source file while "load.sql" and
    * "Load.SQL" are; built from the seven entries by index.
    */
   private static final Pattern sourceFilePatterns                    = Pattern.compile("(?i).+\\.(" + SOURCE_FILE_EXTENSIONS[0] + "|" + SOURCE_FILE_EXTENSIONS[1] + "|" + SOURCE_FILE_EXTENSIONS[2] + "|" + SOURCE_FILE_EXTENSIONS[3] + "|" + SOURCE_FILE_EXTENSIONS[4] + "|" + SOURCE_FILE_EXTENSIONS[5] + "|" + SOURCE_FILE_EXTENSIONS[6] + ")");



   /**
    * True when the directory holds a marker named "." plus some case spelling of "csd"; each of
    * the eight spellings is probed so the marker is found on case-sensitive file systems, and the
    * first hit returns. A null, missing or plain-file argument gives false.
    */
   static boolean isDataSourceDirectory(File directory) {
      if (directory == null || !directory.exists() || directory.isFile()) {
         return false;
      }
      List<String> fileExtensionList = new ArrayList<String>();
      fileExtensionList.addAll(generateAllCharCombosOfExtension(CONTAINER_METADATA_FILE_EXTENSIONS[1]));
      for (Iterator iter = fileExtensionList.iterator(); iter.hasNext();) {
         File file = new File(directory, "." + iter.next());
         if (file.exists()) {
            return true;
         }
      }
      return false;
   }



   /**
    * Same probe as isDataSourceDirectory but for the "csc" marker, so a folder containing ".CSC"
    * or ".cSc" counts.
    */
   static boolean isContainerDirectory(File directory) {
      if (directory == null || !directory.exists() || directory.isFile()) {
         return false;
      }
      List<String> fileExtensionList = new ArrayList<String>();
      fileExtensionList.addAll(generateAllCharCombosOfExtension(CONTAINER_METADATA_FILE_EXTENSIONS[0]));
      for (Iterator iter = fileExtensionList.iterator(); iter.hasNext();) {
         File file = new File(directory, "." + iter.next());
         if (file.exists()) {
            return true;
         }
      }
      return false;
   }



   static boolean isContainerOrDataSourceDirectory(File directory) {
      // Unlike the two probes it calls, this dereferences directory with no null check, so callers
      // must pass a non-null File; a missing path fails isDirectory and yields false.
      return directory.isDirectory() && (isContainerDirectory(directory) || isDataSourceDirectory(directory));
   }



   /**
    * Plain substring search on the full path, so any file at any depth beneath a CVS or .svn
    * folder counts, as does any path segment that begins with those letters.
    */
   static boolean isSourceCodeControlMetadataFile(File f) {
      int idx = f.getPath().indexOf(File.separator + "CVS");
      int idx2 = f.getPath().indexOf(File.separator + ".svn");
      if (idx != -1) {
         return true;
      }
      if (idx2 != -1) {
         return true;
      }
      return false;
   }



   static boolean isContainerMetadataFile(File file) {
      // isFile() runs first, so a directory named ".csc" is rejected before the pattern is
      // consulted.
      return file.isFile() && metadataFileContainerPatterns.matcher(file.getName()).matches();
   }



   static boolean isMetadataFile(File file) {
      // A bare marker name matches through isContainerMetadataFile, a named file such as
      // "orders.csl" through metadataFilePatterns.
      return file.isFile() && (isContainerMetadataFile(file) || metadataFilePatterns.matcher(file.getName()).matches());
   }



   static boolean isPrivilegeFile(File file) {
      return file.isFile() && privilegeFilePatterns.matcher(file.getName()).matches();
   }



   static boolean isCacheCfgFile(File file) {
      return file.isFile() && cacheCfgFilePatterns.matcher(file.getName()).matches();
   }



   static boolean isSourceFile(File file) {
      return file.isFile() && sourceFilePatterns.matcher(file.getName()).matches();
   }



   /**
    * Deletes children depth-first before the directory itself, because File.delete fails on a
    * non-empty directory. The first failure returns false at once, leaving what was already
    * removed gone and the rest in place. A plain file is simply deleted.
    */
   static boolean deleteDirectory(File dir) {
      if (dir.isDirectory()) {
         String[] children = dir.list();
         for (int i = 0; i < children.length; i++) {
            boolean success = deleteDirectory(new File(dir, children[i]));
            if (!success) {
               return false;
            }
         }
      }
      return dir.delete();
   }



   /**
    * Returns every entry under directory that is not a known metadata, privilege, cache-config or
    * source file, not a container or data-source directory and not source control metadata. The
    * root directory itself is never reported.
    */
   static List<File> findIgnoredFiles(boolean debug, File directory) {
      List<File> ignoreList = new ArrayList<File>();
      // TreeSet orders entries by File.compareTo, that is by path, so the result and the debug
      // output come out in path order.
      SortedSet<File> files = new TreeSet<File>();
      getFileList(files, directory);
      // getFileList adds the starting directory too; removing it keeps the root out of the result.
      files.remove(directory);
      if (debug) {
         System.out.println("ignored files list " + files + "\n");
      }
      // Checks run in a fixed order and the first match skips the entry; only an entry failing all
      // six checks is added. Directories fail every isFile-based check, so a plain folder is
      // reported unless it is a container or data-source folder or lies under CVS or .svn, and the
      // files inside a reported folder are still judged one by one.
      for (Iterator iter = files.iterator(); iter.hasNext();) {
         File file = (File) iter.next();
         if (file != null) {
            // Check if file is one of the right types.
            boolean test = isMetadataFile(file);
            if (debug) {
               System.out.println("metadata file type check \"" + file.getName() + "\" matches=" + test);
            }
            if (test) {
               if (debug) {
                  System.out.println("");
               }
               continue;
            }
            test = isPrivilegeFile(file);
            if (debug) {
               System.out.println("privilege file type check \"" + file.getName() + "\" matches=" + test);
            }
            if (test) {
               if (debug) {
                  System.out.println("");
               }
               continue;
            }
            test = isCacheCfgFile(file);
            if (debug) {
               System.out.println("cache config file type check \"" + file.getName() + "\" matches=" + test);
            }
            if (test) {
               if (debug) {
                  System.out.println("");
               }
               continue;
            }
            test = isSourceFile(file);
            if (debug) {
               System.out.println("source file type check \"" + file.getName() + "\" matches=" + test);
            }
            if (test) {
               if (debug) {
                  System.out.println("");
               }
               continue;
            }
            // Container and data-source folders are kept; apart from the source control check this
            // is the only test a directory can pass.
            test = isContainerOrDataSourceDirectory(file);
            if (test) {
               if (debug) {
                  System.out.println("");
               }
               continue;
            }
            // Check if file is a source control metadata file.
            test = isSourceCodeControlMetadataFile(file);
            if (test) {
               if (debug) {
                  System.out.println("");
               }
               continue;
            }
            if (debug) {
               System.out.println("ignoring file \"" + file.getPath() + "\"\n");
            }
            ignoreList.add(file);
         }
         // Each visited entry is removed from the set once handled, so the set is empty when the
         // loop ends.
         iter.remove();
      }
      files = null;
      if (debug) {
         System.out.println("\n");
      }
      return ignoreList;
   }



   /**
    * Returns all eight upper/lower-case spellings of a three-character extension, all lower case
    * first; any other length throws IllegalStateException. One char array is edited step by step
    * and copied after each step, so each case changes only what differs from the previous
    * spelling.
    */
   static List<String> generateAllCharCombosOfExtension(String fileExtension) {
      List<String> fileExtensionList = new ArrayList<String>();
      char charArray[] = fileExtension.toLowerCase().toCharArray();
      int length = charArray.length;
      if (length != FILE_EXTENSION_LENGTH) {
         throw new IllegalStateException("File extension '" + fileExtension + "' must have a length of " + FILE_EXTENSION_LENGTH);
      }
      // 2^3 = 8 iterations, one per spelling.
      int numOfCombos = (int) Math.pow(2, length);
      for (int i = 0; i < numOfCombos; i++) {
         // Trace for "csd": i=0 "csd", 1 "csD", 2 "cSd", 3 "cSD", 4 "Csd", 5 "CsD", 6 "CSd", and
         // i=7 falls to default, then the block below gives "CSD".
         switch (i) {
            // 0 = "abc"
            case 1:
               // "abC"
               charArray[2] = Character.toUpperCase(charArray[2]);
               break;
            case 2:
               // "aBc"
               charArray[1] = Character.toUpperCase(charArray[1]);
               charArray[2] = Character.toLowerCase(charArray[2]);
               break;
            case 3:
               // "aBC"
               charArray[2] = Character.toUpperCase(charArray[2]);
               break;
            case 4:
               // "Abc"
               charArray[0] = Character.toUpperCase(charArray[0]);
               charArray[1] = Character.toLowerCase(charArray[1]);
               charArray[2] = Character.toLowerCase(charArray[2]);
               break;
            case 5:
               // "AbC"
               charArray[2] = Character.toUpperCase(charArray[2]);
               break;
            case 6:
               // "ABc"
               charArray[1] = Character.toUpperCase(charArray[1]);
               charArray[2] = Character.toLowerCase(charArray[2]);
               break;
            default:
            // leave as is
         }
         // The last spelling only needs the third character raised, since case 6 left the first
         // two upper.
         if (i == (numOfCombos - 1)) {
            // "ABC"
            charArray[2] = Character.toUpperCase(charArray[2]);
         }
         fileExtensionList.add(new String(charArray));
      }
      return fileExtensionList;
   }



   /**
    * Cuts the length of relativeDirectory's path off the front of f's path, so f is assumed to lie
    * under it; then a file loses its extension and separators become "/". Example:
    * relativeDirectory "/pkg" and file "/pkg/shared/orders.csl" give "/shared/orders.csl", then
    * "/shared/orders".
    */
   static String generateCISPathFromFile(File relativeDirectory, File f) throws Exception {
      String path = f.getPath().substring(relativeDirectory.getPath().length(), f.getPath().length());
      // The directory itself maps to the root path "/".
      if ("".equals(path)) {
         return "/";
      }
      if (f.isFile()) {
         int idx = path.lastIndexOf(".");
         if (idx != -1) {
            // A marker such as "/shared/.csc" has a separator just before its dot; stepping back
            // one drops that separator too, so the marker maps to its folder "/shared".
            if (path.charAt(idx - 1) == File.separatorChar) {
               idx--;
            }
            path = path.substring(0, idx);
         }
      }
      // Where the separator is a backslash, every backslash becomes "/", so "\shared\orders" turns
      // into "/shared/orders".
      if (!"/".equals(File.separator)) {
         path = path.replaceAll("\\\\", "/");
      }
      return path;
   }



   /**
    * Text after the last dot of the name: "orders.csl" gives "csl", ".csc" gives "csc", "a." gives
    * ""; a directory or a dotless name gives null.
    */
   static String getFileExtension(File f) {
      if (f.isDirectory()) {
         return null;
      }
      int idx = f.getName().lastIndexOf(".");
      if (idx == -1) {
         return null;
      }
      return f.getName().substring(idx + 1, f.getName().length());
   }



   /**
    * Pre-order walk that adds dir and every descendant, files and folders alike, to the caller's
    * set; the set's ordering decides the final order, and the set is never cleared here.
    */
   static void getFileList(SortedSet<File> files, File dir) {
      files.add(dir);
      if (dir.isDirectory()) {
         String[] children = dir.list();
         for (int i = 0; i < children.length; i++) {
            getFileList(files, new File(dir, children[i]));
         }
      }
   }



   /**
    * Base name of a file: "orders.csl" gives "orders", "a.b.sql" gives "a.b" since only the last
    * dot is cut, a dotless name comes back whole, and a marker such as ".csc" gives the empty
    * string. Directories give null.
    */
   static String getFileName(File f, boolean includeFileExtension) {
      if (f.isDirectory()) {
         return null;
      }
      if (includeFileExtension) {
         return f.getName();
      }
      int idx = f.getName().lastIndexOf(".");
      if (idx == -1) {
         return f.getName();
      }
      if (idx == 0) {
         return "";
      }
      return f.getName().substring(0, idx);
   }



   /**
    * Reads the whole file into a String in 1024-char chunks using the named charset; the reader is
    * closed in finally whether reading succeeds or throws.
    */
   static String readFile(File file, String fileEncoding) throws Exception {
      BufferedReader in = null;
      StringBuilder sb = new StringBuilder(1000);
      try {
         in = new BufferedReader(new InputStreamReader(new FileInputStream(file), fileEncoding));
         char[] buf = new char[1024];
         int numRead = 0;
         while ((numRead = in.read(buf)) != -1) {
            sb.append(buf, 0, numRead);
         }
      }
      finally {
         if (in != null) {
            in.close();
         }
      }
      return sb.toString();
   }



   /**
    * Parses the manifest that writeManifestFile produces into the caller's map: each scalar
    * element becomes a String under its own element name, and metadataRoots and metadataList
    * become SortedSet<Resource> values. A first element other than archive, or any child outside
    * the known names, throws IllegalStateException. Entries overwrite earlier ones with the same
    * key.
    */
   static void readManifestFile(File manifestFile, Map<String, Object> manifestAttrMap) throws Exception {
      XmlReader reader = null;
      try {
         reader = new StreamReader(null,null,new FileInputStream(manifestFile));
         // This should be the "archive" element.
         boolean next = reader.firstChildElement();
         if(!next || !"archive".equals(reader.getName())) {
            throw new IllegalStateException("Invalid manifest file found under \"" + manifestFile.getPath() + "\"");
         }
         // Start processing all the direct children of "archive".
         for(next = reader.firstChildElement(); next; next = reader.nextSiblingElement()){
            final String name = reader.getName();
            if ("packageFormatVersion".equals(name)) {
               manifestAttrMap.put("packageFormatVersion", reader.getAllCharacters());
            }
            else if ("protocolVersion".equals(name)) {
               manifestAttrMap.put("protocolVersion", reader.getAllCharacters());
            }
            else if ("archiveType".equals(name)) {
               manifestAttrMap.put("archiveType", reader.getAllCharacters());
            }
            else if ("packageName".equals(name)) {
               manifestAttrMap.put("packageName", reader.getAllCharacters());
            }
            else if ("packageDescription".equals(name)) {
               // A missing description is stored as the empty string, so this key maps to a String
               // rather than null.
               String value = reader.getAllCharacters();
               if (value == null) {
                  value = "";
               }
               manifestAttrMap.put("packageDescription", value);
            }
            else if ("creationDate".equals(name)) {
               manifestAttrMap.put("creationDate", reader.getAllCharacters());
            }
            else if ("modifyDate".equals(name)) {
               manifestAttrMap.put("modifyDate", reader.getAllCharacters());
            }
            else if ("sourceServer".equals(name)) {
               manifestAttrMap.put("sourceServer", reader.getAllCharacters());
            }
            else if ("sourceOpSystem".equals(name)) {
               manifestAttrMap.put("sourceOpSystem", reader.getAllCharacters());
            }
            else if ("sourceJavaVersion".equals(name)) {
               manifestAttrMap.put("sourceJavaVersion", reader.getAllCharacters());
            }
            else if ("userDomain".equals(name)) {
               manifestAttrMap.put("userDomain", reader.getAllCharacters());
            }
            else if ("userName".equals(name)) {
               manifestAttrMap.put("userName", reader.getAllCharacters());
            }
            else if ("serverVersion".equals(name)) {
               manifestAttrMap.put("serverVersion", reader.getAllCharacters());
            }
            else if ("fileEncoding".equals(name)) {
               manifestAttrMap.put("fileEncoding", reader.getAllCharacters());
            }
            else if ("protocolVersion".equals(name)) {
               manifestAttrMap.put("protocolVersion", reader.getAllCharacters());
            }
            else if ("metadataRoots".equals(name)) {
               // Ordered by path, then type; the comparator also decides duplicates, so a second
               // root with the same path and type is dropped from the set. Entries from this
               // section are flagged isNamespaceRoot.
               SortedSet<Resource> metadataRoots = new TreeSet<Resource>(
                     new Comparator<Resource>() {
                        public int compare(Resource first, Resource second) {
                           int pathTest = first.path.compareTo(second.path);
                           if (pathTest != 0) {
                              return pathTest;
                           }
                           else {
                              return first.type.compareTo(second.type);
                           }
                        }
                     }
                     );
               for( boolean next2 = reader.firstChildElement(); next2; next2 = reader.nextSiblingElement()) {
                  String elemName = reader.getName();
                  if ("root".equals(elemName)) {
                     String type = reader.getAttributeValue("type");
                     String path = reader.getAllCharacters();
                     Resource r = new Resource();
                     r.path = path;
                     r.type = type;
                     r.isNamespaceRoot = true;
                     metadataRoots.add(r);
                  }
                  else {
                     // A nested element named metadataRoots is skipped; any other name aborts the
                     // whole read.
                     if ("metadataRoots".equals(elemName)) {
                        // This is an empty element, continue.
                     }
                     else {
                        throw new IllegalStateException("Unexpected element \"" + reader.getName() + "\" in manifest file \"" + manifestFile.getPath() + "\"");
                     }
                  }
               }
               manifestAttrMap.put("metadataRoots", metadataRoots);
            }
            else if ("metadataList".equals(name)) {
               // Same ordering and duplicate rule as metadataRoots, but these entries are not
               // marked as namespace roots.
               SortedSet<Resource> metadataList = new TreeSet<Resource>(
                     new Comparator<Resource>() {
                        public int compare(Resource first, Resource second) {
                           int pathTest = first.path.compareTo(second.path);
                           if (pathTest != 0) {
                              return pathTest;
                           }
                           else {
                              return first.type.compareTo(second.type);
                           }
                        }
                     }
                     );
               for( boolean next2 = reader.firstChildElement(); next2; next2 = reader.nextSiblingElement()) {
                  String elemName = reader.getName();
                  if ("resource".equals(elemName)) {
                     String type = reader.getAttributeValue("type");
                     String path = reader.getAllCharacters();
                     Resource r = new Resource();
                     r.path = path;
                     r.type = type;
                     metadataList.add(r);
                  }
                  else {
                     if ("metadataList".equals(elemName)) {
                        // This is an empty element, continue.
                     }
                     else {
                        throw new IllegalStateException("Unexpected element \"" + reader.getName() + "\" in manifest file \"" + manifestFile.getPath() + "\"");
                     }
                  }
               }
               manifestAttrMap.put("metadataList", metadataList);
            }
            else if ("archive".equals(name)) {
               // Root element.
            }
            else {
               throw new IllegalStateException("Unexpected element \"" + reader.getName() + "\" in manifest file \"" + manifestFile.getPath() + "\"");

            }
         }
      }
      catch (Exception e) {
         throw e;
      }
      finally {
         // The reader is closed on success and on failure alike.
         if(reader != null){
            reader.close();
            reader = null;
         }
      }
   }



   /**
    * Creates any missing parent folders first so callers can target new nested paths; file must
    * have a parent path. FileOutputStream truncates an existing file, and the writer is buffered,
    * so callers must close it for the content to reach disk.
    */
   static Writer getFileWriter(File file, String fileEncoding) throws UnsupportedEncodingException, FileNotFoundException {
      file.getParentFile().mkdirs();
      return new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), fileEncoding));
   }



   /**
    * Writes the resource's source text as one String from CaResourceUtil. The writer is closed
    * inside the try so a failure while flushing on close reaches the caller; nulling it stops
    * finally from closing twice, while finally still closes it if the write throws.
    */
   static void writeResourceSourceToFile(File file, String fileEncoding, CaResource resource) throws Exception {
      Writer out = null;
      try {
         out = getFileWriter(file, fileEncoding);
         out.write(CaResourceUtil.retrieveSourceContentFromResource(resource));
         out.close();
         out = null;
      }
      finally {
         if (out != null) {
            out.close();
            out = null;
         }
      }
   }



   /**
    * Same close handling as writeResourceSourceToFile, but CaResourceUtil streams the content into
    * the writer using the same encoding instead of returning one String.
    */
   static void writeResourceToFile(File file, String fileEncoding, CaResource resource) throws Exception {
      Writer out = null;
      try {
         out = getFileWriter(file, fileEncoding);
         CaResourceUtil.retrieveFileContentFromResource(resource, fileEncoding, out);
         out.close();
         out = null;
      }
      finally {
         if (out != null) {
            out.close();
            out = null;
         }
      }
   }



   /**
    * Writes the manifest that readManifestFile parses. Resources flagged isNewFile or deleteFile
    * are left out of both lists; a list section is omitted only when its input set is empty, so a
    * set whose entries are all filtered still yields an empty section. Server details are looked
    * up in serverInfoMap by path-like keys.
    */
   static void writeManifestFile(SortedSet<Resource> rootResources, SortedSet<Resource> nonRootResources, File file, String fileEncoding, Map<String, String> serverInfoMap, String pkgname, String description, String username, String domain) throws Exception {
      // One timestamp feeds both creationDate and modifyDate, so a fresh manifest shows equal
      // dates.
      Date date = new Date();
      String st = null;
      Writer sw = getFileWriter(file, fileEncoding);
      XmlWriter writer = new StreamWriter(sw,fileEncoding,true,"1.1");
      writer.writeXmlDeclaration();
      writer.writeComment("Warning: This file is automatically generated by the Composite Information Server import/export tools. This file should NOT be directly edited, doing so can cause unpredictable behavior. This file should NOT be 'touched'. The time stamp of this file file is used to help detect user edits else where. If this file is inadvertently 'touched', then a full import or export should be performed to ensure that the package directory and server are fully in sync.");
      writer.writeStartElement("archive", null);
      writer.writeElement("packageFormatVersion", "1");
      writer.writeElement("protocolVersion", serverInfoMap.get("/server/api/protocol/protocolVersion"));
      writer.writeAttribute("archiveType", "FRAGMENT");
      writer.writeEmptyElement("archiveType", null);
      st = pkgname;
      // An empty package name is replaced by a fixed default title.
      if ("".equals(st)) {
         st = "Composite Server Archive Directory";
      }
      writer.writeElement("packageName", null, st);
      st = description;
      if ("".equals(st)) {
         st = "";
      }
      writer.writeElement("packageDescription", null, st);
      writer.writeElement("creationDate", null, date.toString());
      writer.writeElement("modifyDate", null, date.toString());
      // Host name and HTTP port joined by a colon, e.g. host "srv1" and port "9400" give
      // "srv1:9400".
      writer.writeElement("sourceServer", null, serverInfoMap.get("/server/config/info/hostName") + ":" + serverInfoMap.get("/server/webservices/communications/http/port"));
      // Operating system and JVM version come from the running client's system properties, not
      // from the server.
      writer.writeElement("sourceOpSystem", null, System.getProperty("os.name"));
      writer.writeElement("sourceJavaVersion", null, System.getProperty("java.vm.version"));
      writer.writeElement("userDomain", null, domain);
      writer.writeElement("userName", null, username);
      writer.writeElement("serverVersion", null, serverInfoMap.get("/server/config/info/version"));
      writer.writeElement("fileEncoding", null, fileEncoding);
      if (!rootResources.isEmpty()) {
         writer.writeStartElement("metadataRoots", null);
         for (Iterator iter = rootResources.iterator(); iter.hasNext();) {
            Resource r = (Resource) iter.next();
            if (!r.isNewFile && !r.deleteFile) {
               // Each entry writes its type attribute and then the element holding its path; the
               // pair is kept in that order for every entry.
               writer.writeAttribute("type", r.type);
               writer.writeElement("root", r.path);
            }
         }
         writer.writeEndElement("metadataRoots", null);
      }
      if (!nonRootResources.isEmpty()) {
         writer.writeStartElement("metadataList");
         for (Iterator iter = nonRootResources.iterator(); iter.hasNext();) {
            Resource r = (Resource) iter.next();
            if (!r.isNewFile && !r.deleteFile) {
               writer.writeAttribute("type", r.type);
               writer.writeElement("resource", r.path);
            }
         }
         writer.writeEndElement("metadataList");
      }
      writer.writeEndElement("archive", null);
      writer.close();
      // The underlying writer is closed after the XML writer; an IOException here is printed, not
      // thrown, so the caller sees success.
      try {
         sw.close();
      }
      catch(IOException ex) {
         ex.printStackTrace();
      } 

   }



   /**
    * Writes a privilegeEntries root in the given namespace, with each entry wrapped in a
    * privilegeEntry element whose content the entry serializes itself. The prefix is declared
    * before the root element starts, and an empty list gives a root with no children.
    */
   static void writePrivilegeFile(CaGetResourcePrivilegesResponse.CaPrivilegeEntryList entries, File file, String fileEncoding, String namespace, String prefix)  throws Exception {
      Writer sw = getFileWriter(file, fileEncoding); 
      XmlWriter writer = new StreamWriter(sw,fileEncoding,true);
      writer.writeXmlDeclaration();
      writer.writeStartDocument();
      writer.writeNamespace(prefix,namespace);
      writer.writeStartElement("privilegeEntries",namespace);
      for (CaPrivilegeEntry entry : entries) {
         writer.writeStartElement("privilegeEntry",namespace);
         // Write the data out.
         entry.writeXml(writer);
         writer.writeEndElement("privilegeEntry",namespace);
      }
      writer.writeEndElement("privilegeEntries",namespace);
      writer.writeEndDocument();
      writer.close();
      // Closing sw flushes the buffered writer from getFileWriter to disk.
      sw.close();
   }



   /**
    * Writes one cache configuration as a document whose root element takes its local name from
    * CaCacheConfig.XS_TYPE, in the given namespace, with the object filling in the root's content
    * through writeXml; the prefix is declared before the root starts.
    */
   public static void writeCacheConfigFile(CaCacheConfig cacheConfig, File cacheFile, String fileEncoding, String namespace, String prefix) throws Exception {
      Writer sw = getFileWriter(cacheFile, fileEncoding); 
      XmlWriter writer = new StreamWriter(sw,fileEncoding,true);
      writer.writeXmlDeclaration();
      writer.writeStartDocument();
      writer.writeNamespace(prefix,namespace);
      String elementName = CaCacheConfig.XS_TYPE.getLocalPart();
      writer.writeStartElement(elementName,namespace);
      cacheConfig.writeXml(writer);
      writer.writeEndElement(elementName,namespace);
      writer.writeEndDocument();
      writer.close();
      sw.close();
   }



}
