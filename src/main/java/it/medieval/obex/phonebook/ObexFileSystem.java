/*
 * Serves a remote device's folders over an OBEX folder-manager connection as a writable
 * file-system source. Listing, reading, writing, creating and removing first call changeFolder so
 * the remote current folder matches the request, then issue one request on the connection. Listing
 * downloads the folder-listing object into the shared buffer, patches its trailer and parses it
 * into ObexEntry items.
 */
package it.medieval.obex.phonebook;

import it.medieval.fs.core.FileName;
import it.medieval.fs.core.FilePath;
import it.medieval.fs.core.FormatType;
import it.medieval.fs.core.FsFolder;
import it.medieval.obex.client.FolderManagerClient;

import java.io.InputStream;
import java.io.OutputStream;

public final class ObexFileSystem extends ObexBase
{
   /**
    * The array carries the trailing NUL byte as part of the request type passed to getStream.
    */
   private static final byte[] FOLDER_LISTING_TYPE = "x-obex/folder-listing\0".getBytes();
   private final FolderManagerClient connection;

   public ObexFileSystem(final FolderManagerClient folderManager)
   {
      super(folderManager);

      this.connection = folderManager;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public final FsFolder listFolder(final FilePath folder)
   {
      FsFolder ret = null;

      try
      {
         changeFolder(folder);

         // The buffer is reused by every listing, so it is emptied before each download.
         this.buffer.reset();

         // When getStream reports false, nothing is parsed and the method returns null.
         if (this.connection.getConnection().getStream(this.buffer, null, -1, FOLDER_LISTING_TYPE, null))
         {
            FolderListing.patchTrailer(this.buffer);

            ret = FolderListing.parse(this, new FilePath(this.currentFolder), this.buffer.toInputStream());
         }
      }
      catch (final Throwable cause)
      {
         // listFolder declares no checked exceptions, so the wrapped failure goes out through
         // sneakyThrow.
         throw sneakyThrow(new Exception("Can't get folder-listing of remote device.\n\nReason:\n" + cause.getMessage()));
      }

      return ret;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public final InputStream openInput(final FilePath folder, final FileName file, final long offset) throws Exception
   {
      changeFolder(folder);
      // The offset is narrowed to int before it reaches the connection.
      return this.connection.openReadStream(file.toString(), (int) offset);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public final OutputStream openOutput(final FilePath folder, final FileName file, final FormatType format, final long offset, final long size) throws Exception
   {
      changeFolder(folder);
      return this.connection.openWriteStream(file.toString(), format, (int) offset, size);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public final boolean createFolder(final FilePath parent, final String name) throws Exception
   {
      changeFolder(parent);

      this.connection.createFolder(name);
      // The tracked path is extended with the new name, so later changeFolder calls start from
      // inside the new folder.
      this.currentFolder.appendPath(name);

      return true;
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
   public final boolean remove(final FilePath folder, final String name) throws Exception
   {
      changeFolder(folder);

      return this.connection.deleteItem(name);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public final boolean isWritable(final FilePath folder)
   {
      return true;
   }

   // Rethrows a checked exception without declaring it
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T
   {
      throw (T) thrown;
   }
}
