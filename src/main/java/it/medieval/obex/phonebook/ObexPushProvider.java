/*
 * Exposes an OBEX push connection as a write-only file-system source: openOutput passes the file
 * name, folder and format to the connection, and the other queries return fixed answers without
 * contacting the device. Listing, reading and path resolution return null, rename reports false,
 * while folder creation, removal, folder checks and writability report true.
 */
package it.medieval.obex.phonebook;

import it.medieval.fs.core.FileName;
import it.medieval.fs.core.FilePath;
import it.medieval.fs.core.FormatType;
import it.medieval.fs.core.FsFolder;
import it.medieval.fs.core.FsSource;
import it.medieval.bluetooth.ClientSocket;
import it.medieval.obex.client.PlainTargetClient;

import java.io.InputStream;
import java.io.OutputStream;

public final class ObexPushProvider extends FsSource
{
   private final PlainTargetClient connection;

   public ObexPushProvider(final PlainTargetClient connection)
   {
      this.connection = connection;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public final FsFolder listFolder(final FilePath folder)
   {
      return null;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public final InputStream openInput(final FilePath folder, final FileName file, final long offset)
   {
      return null;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public final OutputStream openOutput(final FilePath folder, final FileName file, final FormatType format, final long offset, final long size) throws Exception
   {
      // The folder travels with the write request instead of through separate navigation; the
      // offset is narrowed to int.
      return this.connection.openWriteStreamWithPath(file.toString(), folder, format, (int) offset, size);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public final boolean createFolder(final FilePath parent, final String name)
   {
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
   public final FilePath getRealPath(final FilePath folder)
   {
      return null;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public final boolean remove(final FilePath folder, final String name)
   {
      return true;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public final boolean isFolder(final FilePath folder)
   {
      return true;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public final boolean isWritable(final FilePath folder)
   {
      return true;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public final void close()
   {
      // Fetches the transport first so it can be closed after disconnect; failures in either step
      // are swallowed so both run.
      final ClientSocket connection = this.connection.getTransport();

      try
      {
         this.connection.disconnect();
      }
      catch (final Throwable eat)
      {
         ;
      }

      try
      {
         connection.close();
      }
      catch (final Throwable eaten)
      {
         ;
      }
   }
}
