/*
 * Holds constants shared by the package command-line tools: connection defaults, the default file
 * encoding, the file names used inside a package directory, and the process exit codes.
 */
package com.telrator.cmdline.archive;

/** The Constants interface holds all the constants common to the package utilities.
 *
 */
public interface PackageCommandConstants
{
  int SESSION_TIMEOUT = 300;
  int DEFAULT_PORT = 9400;
  String DEFAULT_DOMAIN = "composite";

  final static String DEFAULT_FILE_ENCODING = "UTF-8";

  final static String RESOURCES_DIRECTORY_NAME = "resources";
  final static String MANIFEST_FILE_NAME = "manifest.csm";

  /**
   * Exit statuses passed to System.exit; ImportState uses ERROR_INVALID_ARGS_ON_CMD_LINE for every
   * argument error.
   */
  final static int EXIT_WITH_NO_ERRORS = 0;
  final static int ERROR_INVALID_ARGS_ON_CMD_LINE = 1;
  final static int ERROR_DIR_DOES_NOT_EXIST = 10;
  final static int ERROR_MANIFEST_FILE_DOES_NOT_EXIST = 11;
  final static int ERROR_CAN_ONLY_HAVE_ONE_MANIFEST_FILE = 12;
  final static int ERROR_DIR_ALREADY_EXISTS = 13;
  final static int ERROR_CREATING_DIRECTORY = 14;
  final static int ERROR_CREATING_FILE = 15;
  final static int ERROR_DELETING_FILE = 16;
  final static int ERROR_DELETING_DIRECTORY = 17;
  final static int ERROR_NO_NAMESPACE_ROOTS_FOUND = 18;

  final static int PKGFILE_EXCEPTION = 50;

}
