/*
 * Holds one folder or file item from a remote folder listing, built by parse from the attributes
 * of the current XML element. Size, times and the user-perm letters become immutable fields, and
 * any element text is kept as a link string. The getters only return these stored values, so
 * nothing is fetched again from the device.
 */
package it.medieval.obex.phonebook;

import it.medieval.fs.core.FilePath;
import it.medieval.fs.core.FsEntry;
import it.medieval.fs.core.FsFolder;
import it.medieval.fs.core.FsSource;
import it.medieval.obex.ObexBytes;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

final class ObexEntry extends FsEntry implements ObexItem
{
   private final boolean folder;
   private final String link;

   private final long size;
   private final long created;
   private final long modified;
   private final long accessed;

   private final boolean readable;
   private final boolean writable;
   private final boolean deletable;

   private ObexEntry(final FsSource source, final FsFolder parent, final FilePath folder, final String name, final boolean isFolder, final String link, final long size, final long created, final long modified, final long accessed, final String permissions)
   {
      super(source, parent, folder, name);

      this.folder = isFolder;
      this.link = link;

      this.size = size;
      this.created = created;
      this.modified = modified;
      this.accessed = accessed;

      // Without a user-perm attribute every permission defaults to granted.
      boolean r = true;
      boolean w = true;
      boolean d = true;

      if (permissions != null)
      {
         // Each right is the presence of its letter in either case, anywhere in the string: "RW"
         // gives readable and writable but not deletable, and an empty string denies all three.
         r = permissions.indexOf('R') != -1 || permissions.indexOf('r') != -1;
         w = permissions.indexOf('W') != -1 || permissions.indexOf('w') != -1;
         d = permissions.indexOf('D') != -1 || permissions.indexOf('d') != -1;
      }

      this.readable = r;
      this.writable = w;
      this.deletable = d;
   }

   public static final ObexEntry parse(final XmlPullParser parser, final boolean folder, final FsSource source, final FsFolder parent, final FilePath folderPath) throws IOException, XmlPullParserException
   {
      // A null parser yields null rather than an entry.
      if (parser == null)
         return null;

      String name = null;
      String link = null;
      // When an attribute is absent, size stays -1 and each time stays 0.
      long size = -1, created = 0, modified = 0, accessed = 0;
      String permissions = null;

      // Attribute names match case-insensitively, unknown ones are ignored and a repeated one
      // keeps its last value; a non-numeric size throws NumberFormatException out of parse.
      for (int ix = 0, cnt = parser.getAttributeCount(); ix < cnt; ix++)
      {
         final String name0 = parser.getAttributeName(ix);

         if (name0.equalsIgnoreCase("name"))
            name = parser.getAttributeValue(ix);
         else if (name0.equalsIgnoreCase("size"))
            size = Long.parseLong(parser.getAttributeValue(ix));
         else if (name0.equalsIgnoreCase("created"))
            created = ObexBytes.parseTime(parser.getAttributeValue(ix));
         else if (name0.equalsIgnoreCase("modified"))
            modified = ObexBytes.parseTime(parser.getAttributeValue(ix));
         else if (name0.equalsIgnoreCase("accessed"))
            accessed = ObexBytes.parseTime(parser.getAttributeValue(ix));
         else if (name0.equalsIgnoreCase("user-perm"))
            permissions = parser.getAttributeValue(ix);
      }

      // An element with content must hold text next, which becomes the link; the parser is left on
      // that text, and any other token there makes require() throw.
      if (!parser.isEmptyElementTag())
      {
         parser.next();
         parser.require(XmlPullParser.TEXT, null, null);
         link = parser.getText();
      }

      // The folder path given by the caller becomes this entry's location, and the name is null
      // when the element has no name attribute.
      return new ObexEntry(source, parent, folderPath, name, folder, link, size, created, modified, accessed, permissions);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public final boolean isFile()
   {
      return !this.folder;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public final boolean isDirectory()
   {
      return this.folder;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public final long getSize()
   {
      // Can be -1 when the listing gave no size.
      return this.size;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public final long getLastModified()
   {
      // 0 when the listing gave no modified time.
      return this.modified;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public final boolean canRead()
   {
      return this.readable;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public final boolean canWrite()
   {
      return this.writable;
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
      return this.deletable;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public final boolean isSymlink()
   {
      return false;
   }
}
