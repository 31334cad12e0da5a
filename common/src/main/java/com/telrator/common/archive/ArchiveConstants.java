package com.telrator.common.archive;

/**
 * Marker interface of the archive commands; it holds no constant that they use.
 */
public interface ArchiveConstants
{
}
