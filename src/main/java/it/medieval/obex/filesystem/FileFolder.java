/*
 * Directory node that keeps the java.io.File it was read from beside the inherited path;
 * LocalFileProvider fills it with FileEntry children.
 */
package it.medieval.obex.filesystem;

import it.medieval.fs.core.FilePath;
import it.medieval.fs.core.FsFolder;
import it.medieval.fs.core.FsSource;

import java.io.File;

/*
 * Folder backed by a local directory.
 */
public final class FileFolder extends FsFolder
{
	protected final File f;
	protected FileFolder( final FsSource s, final FilePath p, final File f )
	{
		super( s, p );
		this.f = f;
	}

	/**
	 * Gives the package the inherited path, under which each child entry is built.
	 */
	protected final FilePath getLocation() { return path; }
}
