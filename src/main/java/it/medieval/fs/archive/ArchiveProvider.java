/*
 * Opens a Tar, Zip or GZip archive on disk and serves it as a read-only file-system source,
 * mapping folder paths to entry-name prefixes for listing and reading. The static tables let
 * callers pick an ArchiveType from a MIME type or file extension before constructing the provider,
 * which opens the matching reader at once. Listing builds an ArchiveFolder filled with
 * ArchiveEntry wrappers, and reads go through the reader with the current text encoding, which
 * starts unset and is changed through setEncoding. Every write, rename, delete and create
 * operation answers false or null.
 */
package it.medieval.fs.archive;

import it.medieval.archive.core.ArchiveReader;
import it.medieval.archive.core.EntryInfo;
import it.medieval.archive.core.EntryList;
import it.medieval.archive.gzip.GzipReader;
import it.medieval.archive.tar.TarReader;
import it.medieval.archive.zip.ZipReader;
import it.medieval.fs.error.FileReadException;
import it.medieval.fs.error.FileSystemException;
import it.medieval.fs.core.FileName;
import it.medieval.fs.core.FilePath;
import it.medieval.fs.core.FormatType;
import it.medieval.fs.core.FsEntry;
import it.medieval.fs.core.FsFolder;
import it.medieval.fs.core.FsSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public final class ArchiveProvider extends FsSource
{
   /**
    * Each value string appears under only one type in both tables, so the unordered HashMap
    * iteration in the lookups still yields one fixed answer.
    */
   private static final HashMap<ArchiveType, String[]> MIME_TYPES = new HashMap<ArchiveType, String[]>();
   private static final HashMap<ArchiveType, String[]> EXTENSIONS = new HashMap<ArchiveType, String[]>();

   static
   {
      MIME_TYPES.put(ArchiveType.Tar, new String[] { "application/tar", "application/x-tar", "application/x-gtar", "multipart/x-tar", "application/vnd.eri.thm" });
      MIME_TYPES.put(ArchiveType.Zip, new String[] { "application/zip", "application/x-zip", "application/x-zip-compressed", "multipart/x-zip", "application/java-archive", "application/x-jar", "application/x-java-jar", "application/vnd.nok-s40theme", "application/vnd.uiq.thm" });
      MIME_TYPES.put(ArchiveType.GZip, new String[] { "application/gzip", "application/x-gzip", "application/x-gunzip", "application/gzipped", "application/gzip-compressed", "application/x-gzip-compressed", "gzip/document", "application/z", "application/x-z", "application/x-compressed", "application/x-compress" });

      EXTENSIONS.put(ArchiveType.Tar, new String[] { "tar", "thm" });
      EXTENSIONS.put(ArchiveType.Zip, new String[] { "zip", "acd", "jar", "nth", "utz", "apk" });
      EXTENSIONS.put(ArchiveType.GZip, new String[] { "gzip", "gz", "z", "tgz", "taz" });
   }

   /**
    * An AtomicReference, so a value set on one thread is seen by readers on another without
    * locking.
    */
   private final AtomicReference<String> encoding;
   private final ArchiveReader archive;
   /**
    * Null until isEncrypted() first asks the reader; then it caches that answer.
    */
   private Boolean encrypted;

   /**
    * Case-insensitive match against the MIME table; for example "Application/X-GZIP" gives GZip,
    * while null or an unknown type gives null.
    */
   public static final ArchiveType typeForMime(final String mime)
   {
      if (mime != null)
      {
         for (final Map.Entry<ArchiveType, String[]> type : MIME_TYPES.entrySet())
         {
            for (final String string : type.getValue())
               if (mime.equalsIgnoreCase(string))
                  return type.getKey();
         }
      }
      return null;
   }

   /**
    * Same lookup over extensions, which the table holds without a dot: "TGZ" gives GZip, "apk"
    * gives Zip, and null or unmatched input gives null.
    */
   public static final ArchiveType typeForExtension(final String extension)
   {
      if (extension != null)
      {
         for (final Map.Entry<ArchiveType, String[]> type : EXTENSIONS.entrySet())
         {
            for (final String string : type.getValue())
               if (extension.equalsIgnoreCase(string))
                  return type.getKey();
         }
      }
      return null;
   }

   public ArchiveProvider(final FsEntry entry, final ArchiveType type) throws FileSystemException, IOException
   {
      // The archive's location on disk is rebuilt from the resolved entry's folder path and file
      // name.
      final FsEntry self = entry.getSelf();
      final File file = new File(self.copyPath().toString(), self.getFileName().toString());

      ArchiveReader reader = null;

      // Each reader is given the file and its length in bytes as read at this moment.
      switch (type)
      {
         case Tar:
            reader = new TarReader(file, file.length());
            break;

         case Zip:
            reader = new ZipReader(file, file.length());
            break;

         case GZip:
            reader = new GzipReader(file, file.length());
            break;
      }

      // The reader is opened here, so open failures surface from the constructor rather than on
      // first use.
      reader.open();

      this.archive = reader;
      this.encoding = new AtomicReference<String>();
   }

   public final EntryInfo getEntry(final int index)
   {
      return this.archive.getEntry(index);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public final FsFolder listFolder(final FilePath folder)
   {
      // A null folder means the archive root, an empty path.
      final FilePath f = folder == null ? new FilePath() : folder;
      final String path0 = f.getPath();
      // Non-empty paths gain a trailing slash before the reader lists them: "docs" is listed as
      // "docs/", while an empty or null path passes through unchanged for the root.
      final String path1 = path0 != null && path0.length() > 0 ? path0 + "/" : path0;
      final EntryList entries = this.archive.listEntries(path1);

      final ArchiveFolder archiveFolder = new ArchiveFolder(this, f);

      // Null slots in the reader's list are skipped; every child records the listed folder's path
      // as its own location.
      for (final it.medieval.archive.core.ArchiveEntry entry : entries.getEntries())
         if (entry != null)
            archiveFolder.add(new ArchiveEntry(entry, this, archiveFolder, archiveFolder.getFolder()));

      return archiveFolder;
   }

   public final InputStream openStream(final FilePath folder, final FileName file) throws FileSystemException, FileReadException, IOException
   {
      final String path0 = folder.getPath();
      // Joins folder and name the same way: "docs" and "a.txt" give "docs/a.txt", and the root
      // gives just "a.txt".
      final String path1 = path0 != null && path0.length() > 0 ? path0 + "/" + file.toString() : file.toString();

      // The encoding stays null until setEncoding() is called, and is passed to the reader as it
      // is.
      return this.archive.openEntryStream(path1, getEncoding());
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public final InputStream openInput(final FilePath folder, final FileName file, final long size) throws FileSystemException, FileReadException, IOException
   {
      // The size argument plays no part; the entry stream from openStream is returned.
      return openStream(folder, file);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public final OutputStream openOutput(final FilePath folder, final FileName file, final FormatType format, final long offset, final long size)
   {
      return null;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public final boolean createFolder(final FilePath parent, final String name)
   {
      return false;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public final boolean rename(final FilePath folder, final String oldName, final String newName)
   {
      return false;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public final FilePath getRealPath(final FilePath folder)
   {
      return folder;
   }

   public final boolean isUsable()
   {
      // True when isEncrypted() is false, or when it is true and an encoding has been set.
      return !isEncrypted() || isEncrypted() && getEncoding() != null;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public final boolean remove(final FilePath folder, final String name)
   {
      return false;
   }

   public final synchronized boolean isEncrypted()
   {
      // Synchronized so that concurrent first calls ask the reader once and all see the same
      // cached Boolean.
      if (this.encrypted == null)
         this.encrypted = this.archive.isEncrypted();

      return this.encrypted;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public final boolean isFolder(final FilePath folder)
   {
      return false;
   }

   public final boolean canExtract(final String password)
   {
      return this.archive.canExtract(password);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public final void close()
   {
   }

   public final String getEncoding()
   {
      return this.encoding.get();
   }

   public final void setEncoding(final String encoding)
   {
      this.encoding.set(encoding);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public final boolean isWritable(final FilePath folder)
   {
      return false;
   }

   /**
    * Opens an entry by its full name inside the archive, with no folder and name join as in
    * openStream().
    */
   public final InputStream openEntry(final String name) throws FileSystemException, FileReadException, IOException
   {
      return this.archive.openEntryStream(name, getEncoding());
   }

   public final String getArchiveName()
   {
      return this.archive.getPath();
   }

   public final String getDescription()
   {
      return this.archive.getComment();
   }

   public final int getEntryCount()
   {
      return this.archive.getEntryCount();
   }
}
