/*
 * Folder of archive entries; getFolder() exposes the stored path so the provider can hand it to
 * each child.
 */
package it.medieval.fs.archive;

import it.medieval.fs.core.FilePath;
import it.medieval.fs.core.FsFolder;
import it.medieval.fs.core.FsSource;

final class ArchiveFolder extends FsFolder
{
   protected ArchiveFolder(final FsSource source, final FilePath path)
   {
      super(source, path);
   }

   protected final FilePath getFolder()
   {
      return this.path;
   }
}
