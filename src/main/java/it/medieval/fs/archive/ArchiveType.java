/*
 * The archive formats ArchiveProvider can open, each selecting its reader class.
 */
package it.medieval.fs.archive;

public enum ArchiveType
{
   Zip, GZip, Tar;
}
