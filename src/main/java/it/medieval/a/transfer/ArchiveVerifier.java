/*
 * Checks each non-null entry of an ArchiveProvider by reading it fully through a shared 32 KiB
 * buffer, computing a CRC32 and comparing it and the byte count with the entry's metadata. Every
 * mismatch and every exception raised while opening or reading an entry is appended to a text
 * report and counted, and the running count is shown as the status before each entry. start drives
 * the whole loop on the calling thread and stops early once isRunning is false. snapshot returns
 * the report text, or null when nothing failed.
 */
package it.medieval.a.transfer;

import it.medieval.archive.core.Crc32;
import it.medieval.archive.core.EntryInfo;
import it.medieval.archive.tar.TarEntryInfo;
import it.medieval.archive.zip.ArchiveHashes;
import it.medieval.archive.zip.ZipArchiveEntry;
import it.medieval.fs.core.FileName;
import it.medieval.fs.archive.ArchiveProvider;
import it.medieval.lib.io.Deserializer;

import java.io.Closeable;
import java.io.InputStream;
import java.util.Arrays;

/**
 * A task that verifies if an archive can be successfully unpacked with the current CRC32.
 * 
 */
public final class ArchiveVerifier extends Task
{
    /**
     * Holds one block per failed entry, with blocks separated by a blank line.
     */
    private final StringBuilder         report;
    private final byte[]                buffer;
    private final ArchiveProvider       archive;

    /**
     * index is the position of the entry being checked and is also packed into progress;
     * entryCount is read from the archive at start.
     */
    private long                        index, entryCount;
    /**
     * Bytes read so far from the current entry and its declared size, both reset for each entry.
     */
    private long                        entryDone, entrySize;
    private int                         errorCount;

    public ArchiveVerifier( final ArchiveProvider archive )
    {
        this.archive = archive;

        report = new StringBuilder();
        buffer = new byte[ 32768 ];
    }

    /**
     * Adds a "name:\nmessage" block and bumps errorCount; two failures give "a.txt:\nWrong
     * CRC32!\n\nb.txt:\nWrong size!".
     */
    private final void appendError( final EntryInfo entry, final String sException )
    {
        if( report.length() > 0 )
            report.append( "\n\n" );

        report.append( entry.name );
        report.append( ":\n" );
        report.append( sException );
        ++errorCount;
    }

    /**
     * Close failures are swallowed so a failing close in a finally block cannot replace the result
     * or break out of the entry loop.
     */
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

    // packs the byte progress in the upper bits and the entry progress in the lower 20 bits
    private final void reportProgress( final boolean force )
    {
        // Example: entryDone 3 and index 5 give (3 << 20) | 5 = 3145733; only 20 bits of the
        // position are kept, so positions above 1048575 wrap.
        setBytesDone( ( entryDone << 20 ) | ( index & 0xfffffL ) );
        setTotalBytes( ( entrySize << 20 ) | ( entryCount & 0xfffffL ) );
        publish( force );
    }

    public final String snapshot()
    {
        // Returns null rather than an empty string when no error was recorded.
        return report.length() == 0 ? null : report.toString();
    }

    @Override
    public final boolean start( final TaskListener listener )
    {
        if( !super.start( listener ) )
            return false;

        // list archive
        entryCount = archive.getEntryCount();

        // Cancellation is checked between entries here as well as inside the read loop.
        for( index = 0; ( index < entryCount ) && isRunning(); ++index )
        {
            final EntryInfo entry = archive.getEntry( (int)index );

            if( entry == null )
                continue;
            else
            {
                // Only the last path segment is shown as the detail, so "docs/img/a.png" becomes
                // "a.png".
                String name = entry.name;
                final int i = name.lastIndexOf( '/' );

                if( i != -1 )
                    name = name.substring( i + 1 );

                // Reset before the forced report so progress for this entry starts at zero.
                entryDone = 0;
                entrySize = entry.size;
                setStatus( Integer.toString( errorCount ) );
                setDetail( new FileName( name ) );
                reportProgress( true );

                InputStream in = null;

                // Checked again so a cancel arriving after the status update skips opening the
                // entry.
                if( isRunning() ) try
                {
                    final Crc32 crc32 = new Crc32();

                    in = archive.openEntry( entry.name );

                    // Entries with no stream and zero CRC, packed size and size are passed over
                    // without any check.
                    if( ( in != null ) || ( entry.crc != 0 ) || ( entry.packedSize > 0 ) || ( entry.size > 0 ) )
                    {
                        long total = 0;
                        int c;

                        // Reading ends at end of stream, on a zero-length read, or on cancel.
                        while( isRunning() && ( ( c = in.read( buffer ) ) > 0 ) )
                        {
                            crc32.update( buffer, 0, c );
                            entryDone += c;
                            reportProgress( false );
                            total += c;
                        }

                        // A read cut short by cancellation is not judged, so no error is recorded
                        // for it.
                        if( isRunning() )
                        {
                            // validate the crc
                            int tarcrc = (int)crc32.getValue();
                            // For tar entries the expected value is the computed CRC itself, so
                            // only the size check can fail for them.
                            int crc = ( entry instanceof TarEntryInfo ) ? tarcrc : entry.crc;
                            // AES version 2 entries store no CRC: their authentication codes are
                            // compared instead.
                            if( ( entry instanceof ZipArchiveEntry ) && ( ( (ZipArchiveEntry)entry ).authMode == 2 ) )
                            {
                                // The hashes are read from the same stream after the payload; when
                                // both are equal the expected value becomes the computed CRC,
                                // otherwise its bitwise complement, which always differs and
                                // forces the CRC error.
                                final ArchiveHashes hashes = (ArchiveHashes)Deserializer.read( in, ArchiveHashes.class );
                                crc = ( hashes != null ) && Arrays.equals( hashes.getFirstHash(), hashes.getSecondHash() ) ? tarcrc : ~tarcrc;
                            }
                            boolean valid = true;

                            if( crc != tarcrc )
                            {
                                appendError( entry, "Wrong CRC32!" );
                                valid = false;
                            }

                            // The size is checked only when the CRC matched, so each entry gets at
                            // most one mismatch message.
                            if( valid && ( entry.size != total ) )
                                appendError( entry, "Wrong size!" );
                        }
                    }
                }
                catch( Throwable t )
                {
                    // The exception text becomes the entry's message and the loop goes on with the
                    // next entry.
                    appendError( entry, t.toString() );
                }
                finally
                {
                    closeQuietly( in );
                }

            }
        }

        // Returns true even when errors were recorded; results are read through snapshot.
        return true;
    }
}
