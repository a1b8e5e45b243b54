/*
 * Serves the local disk as a filesystem source through one lazily created shared instance. Each
 * FilePath is turned into a java.io.File through its string form, and every operation works
 * directly on that File. listFolder builds a FileFolder of FileEntry children, openInput and
 * openOutput return file streams, and rename, remove and createFolder map onto File calls.
 */
package it.medieval.obex.filesystem;

import it.medieval.fs.core.FileName;
import it.medieval.fs.core.FilePath;
import it.medieval.fs.core.FormatType;
import it.medieval.fs.core.FsFolder;
import it.medieval.fs.core.FsSource;
import it.medieval.util.io.TimestampedFileOutputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class LocalFileProvider extends FsSource
{
	private static LocalFileProvider instance = null;

	private LocalFileProvider() {}

	/**
	 * Synchronized so that concurrent first calls cannot create two instances.
	 */
	public static final synchronized LocalFileProvider getInstance()
	{
		if( instance == null ) instance = new LocalFileProvider();
		return instance;
	}

	@Override
	public final FsFolder listFolder( final FilePath path )
	{
		// A null path is listed as an empty FilePath.
		final FilePath p = (path == null) ? new FilePath() : path;
		final File currentFolder = new File( p.toString() );
		// listFiles gives null when the path is not a directory or cannot be read, and the method
		// then returns null rather than an empty folder.
		final File[] children = currentFolder.listFiles();
		final FileFolder out;
		if( children == null ) {
			out = null;
		}
		else {
			out = new FileFolder( this, p, currentFolder );
			for( final File f : children ) {
				if( f != null ) {
					// Every child takes the folder's own path as its location.
					out.add( new FileEntry( this, out, out.getLocation(), f.getName(), f ) );
				}
			}
		}
		return out;
	}

	@Override
	public final boolean isFolder( final FilePath p )
	{
		return false;
	}

	public final InputStream openFile( final FilePath path, final FileName fileName ) throws FileNotFoundException
	{
		final File file = new File( path.toString(), fileName.toString() );
		return new FileInputStream( file );
	}

	@Override
	public final InputStream openInput( final FilePath path, final FileName fileName, final long skippable ) throws FileNotFoundException
	{
		return openFile( path, fileName );
	}

	@Override
	public final OutputStream openOutput( final FilePath path, final FileName fileName, final FormatType ft, final long skip, final long lm ) throws IOException
	{
		final File file = new File( path.toString(), fileName.toString() );
		// Created up front so the stream opens on an existing file; lm is handed to the stream
		// with it.
		if( !file.exists() ) file.createNewFile();
		return new TimestampedFileOutputStream( file, lm );
	}

	@Override
	public final boolean createFolder( final FilePath path, final String name )
	{
		boolean res = true;
		final File file = new File( path.toString(), name );
		// Succeeds at once when a directory is already there; otherwise mkdir is tried, which also
		// fails when a plain file holds the name.
		if( !file.exists() || !file.isDirectory() ) res = file.mkdir();
		return res;
	}

	@Override
	public final boolean rename( final FilePath path, final String name, final String nName ) throws Exception
	{
		// Example: a.txt to A.txt matches ignoring case but not exactly, so the file first moves
		// to A.txt___A.txt. On a case-insensitive disk the old file would otherwise count as
		// f_new, and the check below would throw. Any other rename, or a taken temporary name,
		// renames straight from f_old.
		final File f_old = new File( path.toString(), name );
		File f_nic;
		/*
		 * A rename that only changes the case goes through a temporary name first.
		 */
		if( !(name.equalsIgnoreCase( nName )) || (name.equals( nName )) || ((f_nic = new File( path.toString(), nName + "___" + nName )).exists()) ) f_nic = f_old;
		else f_old.renameTo( f_nic );
		final File f_new = new File( path.toString(), nName );
		// An existing target aborts with an exception instead of being overwritten.
		if( f_new.exists() ) throw new Exception( "File already exists!" );
		else return f_nic.renameTo( f_new );
	}

	@Override
	public final FilePath getRealPath( final FilePath path )
	{
		return path;
	}

	@Override
	public final boolean remove( final FilePath path, final String name )
	{
		final File f = new File( path.toString(), name );
		// A missing file counts as already removed and gives true.
		return !f.exists() ? true : f.delete();
	}

	@Override
	public final boolean isWritable( final FilePath path )
	{
		boolean rc = false;
		// A null path checks the root; any throwable leaves the answer false.
		try { rc = new File( (path == null) ? "/" : path.toString() ).canWrite(); } catch( final Throwable t ) { /* ignore */ }
		return rc;
	}

	@Override public final void close() {

	}
}
