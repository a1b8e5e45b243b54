/*
 * Entry in the virtual phonebook tree, either a folder or a .vcf file depending on the flag given
 * at construction. It holds no size or time, so both report -1, and it is readable but never
 * writable or deletable.
 */
package it.medieval.obex.phonebook;

import it.medieval.fs.core.FilePath;
import it.medieval.fs.core.FsEntry;
import it.medieval.fs.core.FsFolder;
import it.medieval.fs.core.FsSource;

final class VcardEntry extends FsEntry implements ObexItem
{
	private final boolean folder;

	public VcardEntry( final FsSource s, final FsFolder f, final FilePath ph, final String n, final boolean d )
	{
		super( s, f, ph, n );
		folder = d;
	}

	@Override public final boolean isFile()        { return !folder;  }
	@Override public final boolean isDirectory()   {  return folder;  }
	@Override public final long    getSize()        {  return -1L;     }
	@Override public final long    getLastModified(){  return -1L;     }
	@Override public final boolean isHidden()      {  return false;   }
	@Override public final boolean canRead()       {  return true;    }
	@Override public final boolean canWrite()      {  return false;   }
	@Override public final boolean canDelete()     {  return false;   }
	@Override public final boolean isSymlink()     {  return false;   }
}
