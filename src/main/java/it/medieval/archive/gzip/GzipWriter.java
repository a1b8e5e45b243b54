package it.medieval.archive.gzip;

import it.medieval.archive.core.ArchiveWriter;
import it.medieval.archive.core.Crc32;
import it.medieval.archive.core.EntryEncoder;
import it.medieval.archive.core.PathUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Writes a single-member gzip file. Call open, then one prepareEntry, write through the returned
 * encoder, finish it, and then close.
 */
public final class GzipWriter implements ArchiveWriter
{
	/**
	 * File stream for writing compressed data
	 */
	private OutputStream out;

	/**
	 * True if entry writer has already been initialized
	 */
	private boolean started;
	
	/**
	 * Output file
	 */
	private final File file;

	/**
	 * Create a new GZipWriter instance
	 */
	public GzipWriter(File file)
	{
		this.file = file;
	}

	/**
	 * Write the bytes followed by a zero terminator, updating the given CRC32 object
	 * 
	 * @param stream
	 * @param bytes
	 * @param crc
	 * @throws IOException
	 */
	private final static void writeZeroTerminated(OutputStream stream, byte[] bytes, Crc32 crc) throws IOException
	{
		crc.update(bytes);
		stream.write(bytes);
		crc.update((byte)0);
		stream.write(0);
	}

	/**
	 * @return true if string contains only Latin1 chars
	 */
	private final boolean isLatin1(String s) throws UnsupportedEncodingException
	{
		// True only when the string survives a round trip through ISO-8859-1; null gives false.
		return (s == null) ? false : (s.equals(new String(s.getBytes("ISO-8859-1"), "ISO-8859-1")));
	}
	
	/**
	 * Prepare a new GZip compression stream.
	 * 
	 * @throws IOException if an entry has already been prepared 
	 */
	@Override
	public final EntryEncoder prepareEntry(String path, String comment, long size, long date, int attributes, int level) throws IOException
	{
		final String name = PathUtils.stripLeadingSlashes(path);

		// skip for a new entry if a previous has already been prepared
		if (started)
		{
			// Only one entry can be written, so a second call fails.
			throw new IOException("GZipWriter->prepareEncode) GZip file format supports the compression of 1 file only!");
		}

		// check if entry name can be converted in a ISO-8859-1 string	
		boolean writeName = isLatin1(name);
		
		boolean writeComment = isLatin1("Sample Vendor\nhttp://www.vendor.example");
		
		// A name that is not Latin-1 is left out and FNAME stays clear; GzipReader then derives a
		// name from the file name.
		byte[] nameBytes = null;
		byte[] commentBytes = null;
		
		if (writeName)
		{
			nameBytes = name.getBytes("ISO-8859-1");
		}
		
		if (writeComment)
		{
			commentBytes = "Sample Vendor\nhttp://www.vendor.example".getBytes("ISO-8859-1");
		}
		
		GzipFlags flags = new GzipFlags();
		flags.setCommentFlag(writeComment);
		flags.setNameFlag(writeName);
		
		// Milliseconds to whole seconds, so 1500 gives 1.
		final int trg = (int)(date / 1000L);

		// Byte 2 is method 8, deflate, which GzipReader requires.
		byte[] header = new byte[] { 0x1f, (byte)0x8b, 8, flags.getValue(), (byte)(trg), (byte)(trg >>> 8), (byte)(trg >>> 16), (byte)(trg >>> 24), (byte)(level), 1 };

		// out is only set by open, so open must be called before this.
		out.write(header);
		
		Crc32 crc = new Crc32();
		crc.update(header);
		
		if (writeName)
		{
			writeZeroTerminated(out, nameBytes, crc);	
		}
		
		if (writeComment)
		{
			writeZeroTerminated(out, commentBytes, crc);
		}
		
		// Set only after the header has been written, so a failed write leaves started false.
		this.started = true;
		
		return(new GzipEncoder(out, level));
	}
	
	/**
	 * Opens the stream to write GZipped bytes
	 * @throws FileNotFoundException
	 */
	@Override
	public final void open() throws FileNotFoundException
	{
		out = new FileOutputStream(file, false);
	}

	/**
	 * Flushes and closes the output stream
	 * @throws IOException
	 */
	@Override
	public final void close() throws IOException
	{
		// The encoder's finish must run first, since it writes the trailer to this same stream.
		out.flush();
		closeStream();
	}
	
	public final void closeStream() throws IOException
	{
		out.close();
	}
}
