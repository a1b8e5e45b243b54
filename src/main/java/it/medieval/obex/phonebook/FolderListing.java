/*
 * Parses a folder-listing XML document from a stream into a folder holding one ObexEntry per
 * folder or file element under the root element. The parse walks the root's child start tags with
 * nextTag(), hands each folder or file element to ObexEntry.parse, then steps past its end tag.
 * patchTrailer edits a raw response buffer before it is parsed.
 */
package it.medieval.obex.phonebook;

import it.medieval.fs.core.FilePath;
import it.medieval.fs.core.FsFolder;
import it.medieval.fs.core.FsSource;
import it.medieval.lib.io.ByteBuffer;
import it.medieval.util.io.HexUtils;

import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;

final class FolderListing extends FsFolder
{
   private FolderListing(final FsSource source, final FilePath folder)
   {
      super(source, folder);
   }

   public static final FolderListing parse(final FsSource source, final FilePath currentFolder, final InputStream stream) throws Exception
   {
      final FolderListing listing = new FolderListing(source, new FilePath(currentFolder));
      final XmlPullParser parser = XmlParsers.createParser(stream);

      try
      {
         parser.nextTag();
         parser.require(XmlPullParser.START_TAG, null, "folder-listing");

         // Each pass starts on a child's start tag; the loop stops at the root's end tag.
         for (int event = parser.nextTag(); event != XmlPullParser.END_TAG; event = parser.nextTag())
         {
            final String name = parser.getName();

            if (name != null)
            {
               if (name.equalsIgnoreCase("folder"))
                  listing.add(ObexEntry.parse(parser, true, source, listing, currentFolder));

               if (name.equalsIgnoreCase("file"))
                  listing.add(ObexEntry.parse(parser, false, source, listing, currentFolder));

               if (name.equalsIgnoreCase("parent-folder"))
                  ; // ignored
            }

            // Moves past the child's end tag, which ObexEntry.parse leaves unread.
            parser.nextTag();
         }

         parser.require(XmlPullParser.END_TAG, null, "folder-listing");
      }
      catch (final Exception cause)
      {
         // Any failure, including a non-numeric size attribute, is rethrown with the parser's line
         // number and the cause's message.
         throw new Exception(HexUtils.replacePlaceholder("Can't parse XML data at line %1.\n\nReason:\n", parser.getLineNumber()) + cause.getMessage());
      }

      return listing;
   }

   // Forces a '-' right before the last 'l'/'L' near the end of the data
   static final void patchTrailer(final ByteBuffer buffer)
   {
      if (buffer == null)
         return;

      final byte[] array = buffer.toByteArray();

      if (array == null)
         return;

      int ix;

      // Scans backwards from eight bytes before the end: with 20 bytes it starts at index 12, and
      // with fewer than 8 the scan never starts.
      for (ix = Math.min(buffer.size(), array.length) - 8; ix >= 0 && array[ix] != 'l' && array[ix] != 'L'; ix--)
         ;

      // No match leaves -1, and a match at index 0 has no byte before it to set.
      if (ix <= 0)
         return;

      if (array[ix - 1] != '-')
         array[--ix] = '-';
   }
}
