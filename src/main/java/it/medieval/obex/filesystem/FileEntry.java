/*
 * Wraps a java.io.File as a filesystem entry. The type, size, time and permission queries all read
 * the live file, so each call reflects the disk at that moment. Renames through setName or
 * setPathSegment first let the base entry accept the change, then rebuild the File so it stays in
 * step with the entry.
 */
package it.medieval.obex.filesystem;

import it.medieval.fs.core.FilePath;
import it.medieval.fs.core.FormatType;
import it.medieval.fs.core.FsEntry;
import it.medieval.fs.core.FsFolder;
import it.medieval.fs.core.FsSource;

import java.io.File;

/*
 * Entry backed by a local File.
 */
public class FileEntry extends FsEntry
{
	/**
	 * Kept in step with the entry's path and name by the two setters; the queries below read it on
	 * every call.
	 */
	protected File file;

	public FileEntry( final FsSource s, final FsFolder fl, final FilePath ph, final String bn, final File f )
	{
		super( s, fl, ph, bn );
		file = f;
	}

	public FileEntry( final FsSource s, final FsFolder fl, final FilePath ph, final String bn, final File f, final FormatType t )
	{
		super( s, fl, ph, bn, t );
		file = f;
	}

	@Override
	public final boolean setPathSegment( final String n, final int i )
	{
		// The new File is never null, so the result is whatever super returns; on success the File
		// is rebuilt from the updated path and the current name.
		return super.setPathSegment( n, i ) ? ((file = new File( path.toString(), name )) != null) : false;
	}

	@Override
	public final boolean setName( final String name )
	{
		// Only the last component changes and the old File's parent directory is kept, e.g.
		// /sdcard/a.txt renamed to b.txt becomes /sdcard/b.txt.
		return super.setName( name ) ? ((file = new File( file.getParent(), name )) != null) : false;
	}

	@Override public final boolean isFile()        { return file.isFile();                            }
	@Override public final boolean isDirectory()   { return file.isDirectory();                        }
	@Override public final long    getSize()        { return file.length();                           }
	@Override public final long    getLastModified(){ return file.lastModified();                     }
	@Override public final boolean isHidden()      { return file.isHidden();                         }
	@Override public final boolean canRead()       { return file.canRead();                      }
	@Override public final boolean canWrite()      { return file.canWrite();                        }
	/**
	 * Delete permission follows the file's own write flag, not the parent directory's.
	 */
	@Override public final boolean canDelete()     { return canWrite();                               }
	@Override public final boolean isSymlink()     { return false;                                  }
}
