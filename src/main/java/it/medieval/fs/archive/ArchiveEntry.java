/*
 * Presents one entry read from an archive as a read-only file-system entry, taking its name from
 * the wrapped entry's toString() and its size and date from the info it reports. The info is
 * fetched once in the constructor and kept, so the size and date getters never ask the wrapped
 * entry again; only the folder test reads it live. Every permission answer is fixed: readable, not
 * writable, not deletable, not hidden, not a symlink.
 */
package it.medieval.fs.archive;

import it.medieval.archive.core.EntryInfo;
import it.medieval.fs.core.FilePath;
import it.medieval.fs.core.FsEntry;
import it.medieval.fs.core.FsFolder;
import it.medieval.fs.core.FsSource;

public final class ArchiveEntry extends FsEntry
{
   private final it.medieval.archive.core.ArchiveEntry archiveEntry;

   private final EntryInfo header;

   public ArchiveEntry(final it.medieval.archive.core.ArchiveEntry archiveEntry, final FsSource source, final FsFolder parent, final FilePath path)
   {
      super(source, parent, path, archiveEntry.toString());

      this.header = archiveEntry.getInfo();
      this.archiveEntry = archiveEntry;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public final boolean isFile()
   {
      return !archiveEntry.isFolder();
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public final boolean isDirectory()
   {
      return archiveEntry.isFolder();
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public final long getSize()
   {
      // A missing info block reports size 0 rather than failing.
      return this.header != null ? this.header.size : 0;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public final long getLastModified()
   {
      // Returns epoch milliseconds, or 0 when either the info or its date is absent.
      return this.header != null && this.header.date != null ? this.header.date.getTime() : 0;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public final boolean canRead()
   {
      return true;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public final boolean canWrite()
   {
      return false;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public final boolean isHidden()
   {
      return false;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public final boolean canDelete()
   {
      return false;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public final boolean isSymlink()
   {
      return false;
   }

   public final EntryInfo getHeader()
   {
      return this.header;
   }
}
