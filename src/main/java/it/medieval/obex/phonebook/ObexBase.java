/*
 * Shared base for OBEX folder browsing: it keeps a FolderNavigator, a ByteBuffer created with 4096
 * for responses, and a local copy of the remote current folder that starts at the root.
 * changeFolder moves the remote side from the tracked folder to a target with the fewest
 * navigation calls, updating the tracked path step by step. ObexFileSystem calls it before its
 * folder-relative requests. close disconnects and then closes the transport.
 */
package it.medieval.obex.phonebook;

import it.medieval.fs.core.FilePath;
import it.medieval.fs.core.FsSource;
import it.medieval.lib.io.ByteBuffer;
import it.medieval.bluetooth.ClientSocket;
import it.medieval.obex.client.FolderNavigator;

abstract class ObexBase extends FsSource
{
   private final FolderNavigator connection;
   protected final ByteBuffer buffer;

   /**
    * Mutated in place by changeFolder and by subclasses; it must match the remote folder for
    * relative moves to land correctly.
    */
   protected final FilePath currentFolder;

   public ObexBase(final FolderNavigator connection)
   {
      this.connection = connection;
      this.currentFolder = new FilePath();
      this.buffer = new ByteBuffer(4096);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public final FilePath getRealPath(final FilePath folder)
   {
      return folder;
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
   public void close()
   {
      // The transport is fetched before disconnecting so it can still be closed afterwards; each
      // step swallows its own errors so the second always runs.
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

   protected final void changeFolder(final FilePath folder) throws Exception
   {
      final FilePath currentFolder = this.currentFolder;
      final FilePath targetFolder = folder;

      if (currentFolder == null || targetFolder == null || currentFolder.equals(targetFolder))
         return;

      final String[] currentSegments = currentFolder.getSegments();
      final String[] targetSegments = targetFolder.getSegments();

      int ix1 = 0;

      // Counts the leading segments both paths share.
      while (ix1 < currentSegments.length && ix1 < targetSegments.length && currentSegments[ix1].equals(targetSegments[ix1]))
         ix1++;

      final int goUpCount = currentSegments.length - ix1;
      final int goDownCount = targetSegments.length - ix1;

      // The extra 1 counts the goToRoot call. From a/b/c/d to x costs 4 up plus 1 down, 5, against
      // 2 via the root, so the root route wins; from a/b/c to a/d the shared prefix is 1, and 2 up
      // plus 1 down is not more than 2 plus 1, so the up-down route runs.
      try
      {
         // Restarting from the root takes fewer steps than going up and down
         if (targetSegments.length + 1 < goUpCount + goDownCount)
         {
            this.connection.goToRoot();
            currentFolder.setPath((String) null);

            for (int ix2 = 0; ix2 < targetSegments.length; ix2++)
            {
               this.connection.enterFolder(targetSegments[ix2]);
               // The tracked path is updated only after each remote call succeeds, so after a
               // failure it reflects the steps already taken.
               currentFolder.appendPath(targetSegments[ix2]);
            }
         }
         else
         {
            for (int ix2 = 0; ix2 < goUpCount; ix2++)
            {
               this.connection.goToParent();
               currentFolder.goUp();
            }

            // ix1 continues past the common prefix
            for (int ix2 = 0; ix2 < goDownCount; ix2++, ix1++)
            {
               this.connection.enterFolder(targetSegments[ix1]);
               currentFolder.appendPath(targetSegments[ix1]);
            }
         }
      }
      catch (final Throwable cause)
      {
         throw new Exception("Can't change from \"" + currentFolder.toString() + "\" folder to \"" + targetFolder.toString() + "\" folder.\n\nReason:\n" + cause.getMessage());
      }
   }
}
