/*
 * Walks a folder tree on an FsSource from root and gathers each entry the filter accepts into the
 * pending FsFolder; when the filter is enabled, local files whose extension maps to an ArchiveType
 * are opened and walked too. The walk runs on the thread that calls start, and snapshot returns
 * null until it ends, then pending. Progress reuses byte counters: bytesDone counts matches,
 * totalBytes counts visited entries. Walker keeps a startDir cursor that is extended on descent
 * and shortened on return, and local folders under /dev, /sys or /proc are not entered.
 */
package it.medieval.a.transfer;

import best.app.forsharing.FileFilter;

import it.medieval.fs.core.FilePath;
import it.medieval.fs.core.FsEntry;
import it.medieval.fs.core.FsFolder;
import it.medieval.fs.core.FsSource;
import it.medieval.fs.archive.ArchiveProvider;
import it.medieval.fs.archive.ArchiveType;
import it.medieval.obex.filesystem.LocalFileProvider;

/**
 * A task that walks a directory tree (and local archives inside it) and collects the entries accepted by a filter.
 * The collected entries can be read with snapshot.
 */
public final class TreeCopier extends Task
{
    /**
     * Prefixes tested with startsWithPath, only for entries of the local source.
     */
    private static final FilePath[]     systemRoots = { new FilePath( "/dev" ), new FilePath( "/sys" ), new FilePath( "/proc" ) };

    private final FsSource              connection;
    private final FilePath              root;
    private final FileFilter            filter;
    /**
     * Receives the matches and is also the lock that guards current.
     */
    private final FsFolder              pending;

    /**
     * processed counts matches and skipped counts visited entries; start resets both.
     */
    private long                        processed, skipped;
    private FsFolder                    current;

    public TreeCopier( final FsSource connection, final FilePath root, final FileFilter filter )
    {
        this.connection = connection;
        this.filter = filter;

        this.root = new FilePath( root );
        pending = new FsFolder( connection, root );
    }

    private final void setCurrent( final FsFolder current )
    {
        // Uses the same lock as snapshot, so a reader sees either null or the filled folder.
        synchronized( pending )
        {
            this.current = current;
        }
    }

    private static final boolean isSystemPath( final FsEntry entry )
    {
        if( entry != null )
        {
            final FsEntry e = entry.getSelf();

            // Identity check against the shared instance, so entries inside archives or on remote
            // sources never count as system paths.
            if( e.getSource() == LocalFileProvider.getInstance() )
            {
                final FilePath path = e.copyPath();

                for( FilePath r : systemRoots )
                    if( path.startsWithPath( r ) )
                        return true;
            }
        }

        return false;
    }

    public final FsFolder snapshot()
    {
        synchronized( pending )
        {
            return current;
        }
    }

    @Override
    public final boolean start( final TaskListener listener )
    {
        if( !super.start( listener ) )
            return false;

        // Cleared first so snapshot reports null while the walk runs.
        setCurrent( null );

        processed = 0;
        skipped = 0;

        new Walker( root ).walk( connection );
        // Set even after a cancel, in which case pending holds only the matches found so far.
        setCurrent( pending );
        return true;
    }

    /**
     * One Walker per source: start walks the connection from root, and each archive gets its own
     * Walker.
     */
    private final class Walker
    {
        private final FilePath startDir;

        public Walker( final FilePath startDir )
        {
            this.startDir = new FilePath( startDir );
        }

        /**
         * Called for folders: records a match, descends by listing the folder from the entry's own
         * source, then returns to the parent. A listing failure just leaves that folder without
         * children.
         */
        private final void processFile( final FsEntry entry )
        {
            if( !isRunning() || isSystemPath( entry ) )
                return;

            // filter files
            if( filter.matches( entry ) )
            {
                pending.add( entry );
                setBytesDone( ++processed );
            }

            // create listing
            startDir.appendPath( entry.getName() );

            setTotalBytes( ++skipped );
            publish( false );

            try
            {
                processListing( listFrom( entry.getSource() ) );
            }
            catch( Throwable e )
            {
            }

            // Pairs with the appendPath above.
            startDir.goUp();
        }

        /**
         * Folders are handled first through processFile, then files through processDirectory.
         */
        private final void processListing( final FsFolder list )
        {
            for( FsEntry entry : list.getFolders() )
                if( isRunning() )
                    processFile( entry );

            for( FsEntry entry : list.getFiles() )
                if( isRunning() )
                    processDirectory( entry );
        }

        /**
         * Publishes the path before listing it; the source may be an archive during a nested walk.
         */
        private final FsFolder listFrom( final FsSource connection )
        {
            setSource( startDir );
            publish( true );
            return connection.listFolder( startDir );
        }

        /**
         * Called for files: records a match, then may open the file as an archive and walk it.
         */
        private final void processDirectory( final FsEntry entry )
        {
            if( !isRunning() )
                return;

            // filter files
            if( filter.matches( entry ) )
            {
                pending.add( entry );
                setBytesDone( ++processed );
            }

            // check archives
            setTotalBytes( ++skipped );
            publish( false );
            // Archives are opened only when the filter is enabled, the walk is still running and
            // the entry's underlying source is local.
            if( filter.isEnabled() && isRunning() && ( entry.getSelf().getSource() instanceof LocalFileProvider ) )
            {
                final ArchiveType type = ArchiveProvider.typeForExtension( entry.getFileName().getExtension( true ).toLowerCase() );

                if( type != null )
                    try
                    {
                        setDetail( entry.getFileName() );
                        setStatus( "OA" );
                        publish( true );

                        final ArchiveProvider archive = new ArchiveProvider( entry, type );

                        // The nested walker starts from a null path and lists the archive through
                        // ArchiveProvider.
                        final Walker walker = new Walker( null );
                        setStatus( null );
                        walker.walk( archive );
                    }
                    catch( Throwable e )
                    {
                    }
                    finally
                    {
                        // Progress returns to the folder being walked whether the archive opened
                        // or failed.
                        setSource( startDir );
                        setDetail( null );
                        setStatus( null );
                        publish( true );
                    }
            }
        }

        public final void walk( final FsSource connection )
        {
            // An error while listing the start folder ends this walk silently.
            if( isRunning() ) try
            {
                processListing( listFrom( connection ) );
            }
            catch( Throwable e )
            {
            }
        }
    }
}
