/*
 * Copies or moves the entries of an FsFolder listing into targetDir on the connection FsSource,
 * recursing into subfolders. start calls copyListing, which collects the target folder's existing
 * names into a map keyed by lowercase name; copyDirectory and copyFile settle clashes through
 * resolveName, which may block on a ConflictPrompt answered by the ConflictListener, and add each
 * new item to that map. A file is streamed directly, renamed with java.io.File when moving within
 * the local file system, or staged in a temp file when source and target share the connection.
 * targetDir is extended in place while descending and shortened on return, so calls must stay
 * strictly nested. In move mode the source is removed after a successful copy.
 */
package it.medieval.a.transfer;

import best.app.forsharing.MediaScannerHelper;

import it.medieval.fs.core.FileName;
import it.medieval.fs.core.FilePath;
import it.medieval.fs.core.FsEntry;
import it.medieval.fs.core.FsFolder;
import it.medieval.fs.core.FsSource;
import it.medieval.obex.filesystem.LocalFileProvider;
import it.medieval.obex.memory.MemoryEntry;
import it.medieval.obex.phonebook.ObexFileSystem;
import it.medieval.obex.phonebook.ObexPushProvider;
import it.medieval.obex.phonebook.PhonebookProvider;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

/**
 * A task that transfers files/folders.
 * 
 */
public final class FileTransfer extends Task
{
    /**
     * Folders created directly in initialDir; copyListing skips source folders on the same
     * connection whose path is listed here, so a folder copied into its own tree is not copied a
     * second time.
     */
    private final ArrayList< FilePath > createdDirs;
    /**
     * Slot 0 holds the apply-to-all choice for files, slot 1 for folders; a null slot means the
     * user is asked.
     */
    private final ConflictPrompt.ConflictAction[] policies;
    /**
     * Cursor that appendPath extends on entering a folder and goUp shortens on leaving it.
     */
    private final FilePath              targetDir;
    /**
     * The starting target, compared with targetDir to spot folders created at the top level.
     */
    private final FilePath              initialDir;
    private final FsSource              connection;
    /**
     * When non-null, every file is written under this name and resolveName is not consulted for
     * files.
     */
    private final String                forcedName;
    private final boolean               moveWithin;
    private final byte[]                buffer;
    /**
     * Not final because setListing can replace what start will copy.
     */
    private FsFolder                    listing;
    private final ConflictListener      conflictHandler;

    public FileTransfer( final ConflictListener conflictHandler, final FsFolder listing, final FsSource connection, final FilePath targetDir, final String sForcedName, final boolean moveWithin )
    {
        this.listing = listing;
        this.conflictHandler = conflictHandler;
        this.connection = connection;
        this.targetDir = new FilePath( targetDir );
        initialDir = this.targetDir.copy();
        createdDirs = new ArrayList< FilePath >();
        forcedName = sForcedName;
        this.moveWithin = moveWithin;
        buffer = new byte[ 32768 ];
        policies = new ConflictPrompt.ConflictAction[ 2 ];
    }

    public FileTransfer( final ConflictListener conflictHandler, final FsFolder listing, final FsSource connection, final FilePath targetDir, final boolean moveWithin )
    {
        this( conflictHandler, listing, connection, targetDir, null, moveWithin );
    }

    /**
     * Returns the bytes written, or -1 on failure or cancel. For a local-to-local move it first
     * tries File.renameTo and, on success, returns the target's length without streaming; a failed
     * rename or an exception falls through to the stream copy.
     */
    private final long copyEntry( final FsEntry source, final String sName )
    {
        FileName targetName = new FileName( sName );
        FsEntry entry = source.getSelf();

        if( moveWithin //if file is local and on the local file system
        && ( entry.getSource() instanceof LocalFileProvider ) && ( connection instanceof LocalFileProvider ) )
        {
            try //we might use java.io.File's rename
            {
                setSource( source.copyPath() );
                setDetail( targetName );
                setBytesDone( 0 );
                // A total of -1 is published while renaming, since no byte progress exists for a
                // rename.
                setTotalBytes( -1 );
                publish( true );

                File originalFile = new File( entry.copyPath().toString(), entry.getName() );
                File targetFile = new File( targetDir.toString(), sName );

                if( originalFile.renameTo( targetFile ) )
                    return targetFile.length();
            }
            catch( Throwable error )
            {
            }
        }

        //default way of copying files
        OutputStream out = null;
        InputStream in = null;

        try
        {
            // The output is opened first; if opening the input then throws, the finally block
            // still closes the output.
            out = connection.openOutput( targetDir, targetName, source.getType(), source.getSize(), source.getLastModified() );
            in = source.getSource().openInput( source.copyPath(), source.getFileName(), source.getSize() );

            long totalBytes = 0;
            // The size is cut to int for progress; when it is not positive, in.available() is used
            // as the estimate.
            int c, size = (int)source.getSize();

            if( size <= 0 )
                size = in.available();

            setSource( source.copyPath() );
            setDetail( targetName );
            setBytesDone( 0 );
            setTotalBytes( size );
            publish( true );

            while( isRunning() && ( ( c = in.read( buffer ) ) > 0 ) )
            {
                out.write( buffer, 0, c );
                totalBytes += c;

                setBytesDone( totalBytes );
                publish( false );
            }
            // After flushing, the media scanner is asked to index the new file, but only when the
            // target is the shared LocalFileProvider instance.
            out.flush();

            //rescan the file if it went to the local file system
            if( connection == LocalFileProvider.getInstance() )
                MediaScannerHelper.scanFile( new File( targetDir.toString(), sName ).toString() );

            // A cancel during the copy yields -1, so copyFile neither records the name nor removes
            // the source.
            return isRunning() ? totalBytes : -1;
        }
        catch( Throwable e )
        {
            return -1;
        }
        finally
        {
            closeQuietly( out );
            closeQuietly( in );
        }
    }

    /**
     * Prefixes "[n] " with n counting from 1 until the lowercase result is not a key; "a.txt" with
     * "[1] a.txt" taken gives "[2] a.txt". The map is not updated here.
     */
    private final static String uniqueName( final String original, final HashMap< String, FsEntry > map )
    {
        int idx = 0;
        String _new;

        do
            _new = "[" + Integer.toString( ++idx ) + "] " + original;
        while( map.containsKey( _new.toLowerCase() ) );

        return _new;
    }

    /**
     * Returns the name to write, or null to skip the entry. A null map or an unused lowercase name
     * returns sName unchanged. A stored or prompted RENAME picks a free "[n] " name; SKIP, or
     * OVERWRITE of the very same file, returns null; other outcomes, including no handler with a
     * non-identical clash, keep the original name.
     */
    private final String resolveName( final boolean isFile, final FsEntry entry, final String sName, final HashMap< String, FsEntry > names )
    {
        final String initName = sName;
        final String lowerName = sName.toLowerCase();

        //check if there is a conflict
        if( ( names != null ) && names.containsKey( lowerName ) )
        {
            final FsEntry another = names.get( lowerName );
            final FsEntry self = entry.getSelf();
            // True when the existing target is this entry itself with the same file/folder kind,
            // as when copying an item into the folder it already lives in.
            final boolean equal = ( another != null ) && self.equals( another ) && self.isFile() == another.isFile() && self.isDirectory() == another.isDirectory();
            ConflictPrompt.ConflictAction action = null;

            // Moving an item onto itself is skipped before any prompt.
            if( moveWithin && equal )
                return null;

            //ask user
            if( conflictHandler != null )
            {
                int idx = isFile ? 0 : 1;
    
                if( ( action = policies[ idx ] ) == null )
                {
                    final ConflictPrompt e = new ConflictPrompt( entry, another );

                    // The listener is called under the prompt's monitor, and getAction is read
                    // only after awaitAnswer returns, so this thread waits for the user.
                    synchronized( e )
                    {
                        conflictHandler.onConflict( e );
                        e.awaitAnswer();
                    }

                    action = e.getAction();
                    
                    // An apply-to-all answer is stored for the rest of the conflicts of the same
                    // kind.
                    if( e.isApplyToAll() )
                        policies[ idx ] = action;
                }
            }
            else if( equal && isFile )
                return null;

            //handle user's decision
            if( action == ConflictPrompt.ConflictAction.RENAME )
                return uniqueName( initName, names );
            else if( ( action == ConflictPrompt.ConflictAction.SKIP ) || ( ( action == ConflictPrompt.ConflictAction.OVERWRITE ) && equal && isFile ) )
                return null;
        }

        //give away the name if there was no conflict
        return sName;
    }

    private final void copyFile( final FsEntry entry, final HashMap< String, FsEntry > names )
    {
        if( !isRunning() )
            return;

        // A forced name bypasses resolveName, so no conflict check happens for that file.
        String targetName = ( forcedName != null ) ? forcedName : resolveName( true, entry, entry.getName(), names );

        if( targetName != null )
        {
            long totalBytes;
    
            // When source and target are the same connection, the file is first downloaded to a
            // local temp file and then uploaded.
            if( ( entry.getSource() == connection ) && connection.isFolder( targetDir ) )
                totalBytes = downloadViaTemp( entry, targetName );
            else
                totalBytes = copyEntry( entry, targetName );
    
            //update target listing
            if( totalBytes >= 0 )
            {
                // Records the new name so later siblings with the same lowercase name clash with
                // it; an existing key, as after an overwrite, is kept.
                if( names != null )
                {
                    String lower = targetName.toLowerCase();

                    if( !names.containsKey( lower ) )
                        names.put( lower, new MemoryEntry( true, connection, null, targetDir, targetName, System.currentTimeMillis(), totalBytes ) );
                }

                // The source is removed only after a successful, uncancelled copy, and removal
                // errors are ignored.
                if( moveWithin && isRunning() )
                    try
                    {
                        entry.getSource().remove( entry.copyPath(), entry.getName() );
                    }
                    catch( Throwable e )
                    {
                    }
            }
        }
    }

    private static final void closeQuietly( final Closeable c )
    {
        if( c != null ) try
        {
            c.close();
        }
        catch( Throwable t )
        {
        }
    }

    /**
     * Copies a file to a temporary location first and from there to its target destination
     * 
     * @return the total of bytes written to the target, or -1 on failure
     */
    private final long downloadViaTemp( final FsEntry source, final String sName )
    {
        final FileName targetName = new FileName( sName );
        File tmp;

        try
        {
            // Any failure creating the temp file returns -1 before the source is opened.
            tmp = File.createTempFile( "blueftp", ".temp" );

            if( !tmp.exists() )
                tmp.createNewFile();

            // Backs up the explicit deletes below, which run on both the failure and the success
            // paths.
            tmp.deleteOnExit();
        }
        catch( Throwable e )
        {
            return -1;
        }

        /*
         * Download 
         */
        InputStream in = null;
        OutputStream out = null;
        long total = 0;
        boolean downloaded = false;

        try
        {
            out = new FileOutputStream( tmp );
            in = source.getSource().openInput( source.copyPath(), source.getFileName(), source.getSize() );

            int size;

            setDetail( targetName );
            setSource( source.copyPath() );
            setBytesDone( 0 );
            size = (int)source.getSize();

            if( size <= 0 )
                size = in.available();

            // The total is doubled and total keeps counting through the upload, so a 1000-byte
            // file reaches 1000 after the download and 2000 after the upload.
            setTotalBytes( ( size > 0 ) ? ( size << 1 ) : -1 ); //progress covers both the download and the upload
            publish( true );

            while( isRunning() )
            {
                final int c = in.read( buffer );

                if( c <= 0 )
                    break;

                out.write( buffer, 0, c );
                total += c;
                setBytesDone( total );
                publish( false );
            }

            out.flush();
            // Set only when the loop and flush finish without an exception; a cancel is caught by
            // the isRunning check below.
            downloaded = true;
        }
        catch( Throwable e )
        {
        }
        finally
        {
            closeQuietly( out );
            closeQuietly( in );
        }

        // A failed or cancelled download deletes the temp file and returns before the target is
        // opened.
        if( !downloaded || !isRunning() )
        {
            try
            {
                tmp.delete();
            }
            catch( Throwable e )
            {
            }

            return -1;
        }

        /*
         * Upload
         */
        in = null;
        out = null;
        // Stays -1 if opening the target or the temp file throws.
        long totalBytes = -1;

        try
        {
            out = connection.openOutput( targetDir, targetName, source.getType(), source.getSize(), source.getLastModified() );
            in = new FileInputStream( tmp );

            int c;
            totalBytes = 0;

            while( isRunning() && ( ( c = in.read( buffer ) ) > 0 ) )
            {
                out.write( buffer, 0, c );
                totalBytes += c;
                // Continues from the downloaded count so progress runs on into the second half.
                total += c;

                setBytesDone( total );
                publish( false );
            }
            out.flush();
        }
        catch( Throwable e )
        {
            totalBytes = -1;
        }
        finally
        {
            closeQuietly( out );
            closeQuietly( in );
        }

        // A cancel during the upload is reported as failure.
        if( !isRunning() )
            totalBytes = -1;

        try
        {
            tmp.delete();
        }
        catch( Throwable e )
        {
        }

        return totalBytes;
    }

    /**
     * Returns silently when resolveName skips the folder, createFolder returns false, or anything
     * throws.
     */
    private final void copyDirectory( final FsEntry entry, final HashMap< String, FsEntry > names )
    {
        if( !isRunning() )
            return;

        final FilePath save = entry.copyPath();

        String targetName = resolveName( false, entry, entry.getName(), names );

        if( targetName == null )
            return;
        else try
        {
            if( !connection.createFolder( targetDir, targetName ) )
                return;

            // Taken before targetDir is extended, so it is true only for a folder created directly
            // in the starting directory.
            final boolean initial = targetDir.equals( initialDir );

            // save, starting from the path returned by copyPath, gets the entry's name appended
            // and is then listed for the folder's children.
            save.appendPath( entry.getName() );
            targetDir.appendPath( targetName );
            if( initial ) createdDirs.add( targetDir.copy() );

            setDetail( null );
            setSource( save );
            setTotalBytes( 1 );
            setBytesDone( 0 );
            publish( true );

            try
            {
                // A listing failure is ignored and the folder is still recorded below.
                copyListing( entry.getSource().listFolder( save ) );
            }
            catch( Throwable e )
            {
            }

            // Both cursors go back to the parent so the following siblings resolve against it;
            // this pairs with the appends above.
            targetDir.goUp();
            save.goUp();
    
            if( names != null )
            {
                String lower = targetName.toLowerCase();
    
                // Folders are recorded with size -1.
                if( !names.containsKey( lower ) )
                    names.put( lower, new MemoryEntry( false, connection, null, targetDir, targetName, System.currentTimeMillis(), -1 ) );
            }

            if( moveWithin && isRunning() )
                try
                {
                    entry.getSource().remove( entry.copyPath(), entry.getName() );
                }
                catch( Throwable e )
                {
                }

            // Progress is shown at the parent path again after the children are done.
            setDetail( null );
            setSource( save );
            setTotalBytes( 1 );
            setBytesDone( 0 );
            publish( true );
        }
        catch( Throwable e )
        {
        }
    }

    private final void copyListing( final FsFolder source )
    {
        setDetail( null );
        setSource( targetDir );
        setTotalBytes( Long.MIN_VALUE );
        publish( true );

        //create names list
        HashMap< String, FsEntry > names = null;

        // The target is listed only when the source has children; a listing failure leaves names
        // null, which turns off conflict checks in resolveName.
        if( source.getChildren().size() > 0 ) try
        {
            final Vector< FsEntry > children = connection.listFolder( targetDir ).getChildren();

            names = new HashMap< String, FsEntry >( children.size() );
            // Keys are lowercase toString values, so name comparisons ignore case.
            for( FsEntry c : children )
                names.put( c.toString().toLowerCase(), c );
        }
        catch( Throwable e )
        {
        }

        //transfer children
        for( FsEntry f : source.getFolders() )
        {
            if( !isRunning() )
                break;

            // A source folder on the same connection whose full path was created by this task at
            // the top level is not copied again.
            if( ( f.getSource() != connection ) || !createdDirs.contains( f.copyPathWithName() ) )
                copyDirectory( f, names );
        }

        // Files are handled only after all folders.
        for( FsEntry f : source.getFiles() )
        {
            if( !isRunning() )
                break;

            copyFile( f, names );
        }
    }

    /**
     * Takes effect only if called before start.
     */
    public final void setListing( final FsFolder list )
    {
        listing = list;
    }

    /**
     * True only when the connection's getSelf is one of the three OBEX or phonebook providers;
     * false for a null connection.
     */
    public final boolean snapshot()
    {
        if( connection != null )
        {
            final FsSource source = connection.getSelf();
    
            return ( source instanceof ObexPushProvider ) || ( source instanceof ObexFileSystem ) || ( source instanceof PhonebookProvider );
        }

        return false;
    }

    @Override
    public final boolean start( final TaskListener listener )
    {
        if( !super.start( listener ) )
            return false;

        // The copy runs on the caller's thread, and true is returned even when items failed or
        // were cancelled.
        copyListing( listing );
        return true;
    }
}
