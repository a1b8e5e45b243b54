/*
 * Filesystem entry whose type, size and time are fixed at construction instead of read from a
 * disk. All permission queries answer yes, and the hidden and symlink queries answer no.
 */
package it.medieval.obex.memory;

import it.medieval.fs.core.FilePath;
import it.medieval.fs.core.FormatType;
import it.medieval.fs.core.FsEntry;
import it.medieval.fs.core.FsFolder;
import it.medieval.fs.core.FsSource;

public final class MemoryEntry extends FsEntry
{
	/**
	 * True for a file, false for a directory, so isFile and isDirectory always return opposite
	 * values.
	 */
	private final boolean file;
	private final long lastModified;
	private final long size;

	/**
	 * Uses FormatType.DEFAULT when no format is given.
	 */
	public MemoryEntry( final boolean f, final FsSource s, final FsFolder fl, final FilePath ph, final String bn, final long lm, final long sz )
	{
		this( f, s, fl, ph, bn, FormatType.DEFAULT, lm, sz );
	}

	public MemoryEntry( final boolean f, final FsSource s, final FsFolder fl, final FilePath ph, final String bn, final FormatType t, final long lm, final long sz )
	{
		super( s, fl, ph, bn, t );
		file = f;
		lastModified = lm;
		size   = sz;
	}

	@Override public final boolean isFile()        { return file;         }
	@Override public final boolean isDirectory()   { return !file;        }
	@Override public final long    getSize()        { return size;         }
	@Override public final long    getLastModified(){ return lastModified; }
	@Override public final boolean isHidden()      { return false;        }
	@Override public final boolean canRead()       { return true;         }
	@Override public final boolean canWrite()      { return true;         }
	@Override public final boolean canDelete()     { return true;         }
	@Override public final boolean isSymlink()     { return false;        }
}
