package it.medieval.archive.zip;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Vector;

/** The file headers of the central directory, in order and by name. */

final class ZipEntryIndex
{
	public final Vector<ZipFileHeader> entries = new Vector<ZipFileHeader>();
	public final HashMap<String, ZipFileHeader> entriesByName = new HashMap<String, ZipFileHeader>();

	/**
	 * Reads the central directory.
	 *
	 * @param source		the archive volumes.
	 * @param startDisk		disk where the central directory starts.
	 * @param offset		offset of the central directory on that disk.
	 * @param totalEntries	number of file headers (unsigned 16 bits).
	 */

	public static final ZipEntryIndex read(ZipMultiDiskFile source, int startDisk, int offset, int totalEntries) throws IOException
	{
		ZipEntryIndex result;
		ZipFileHeader fileHeader;
		InputStream stream;
		long skip;

		result = new ZipEntryIndex();
		stream = source.openDisk(startDisk & 0xFFFF);
		try
		{
			skip = offset & 0xFFFFFFFFL;
			if (stream.skip(skip) < skip)
				throw new IOException("ZipEntryIndex->read) Can't move to the central directory.");

			for (int i = totalEntries & 0xFFFF; i > 0; i--)
			{
				fileHeader = ZipFileHeader.read(stream);
				result.entries.addElement(fileHeader);
				result.entriesByName.put(fileHeader.fileName, fileHeader);
			}
		}
		finally
		{
			stream.close();
		}

		return result;
	}

	public final int getCount()
	{
		return this.entries.size();
	}

	public final ZipFileHeader getHeader(int index)
	{
		return this.entries.elementAt(index);
	}

	/**
	 * Returns true if any entry is encrypted: the file browser reads this
	 * (through ArchiveProvider.isEncrypted()) to know whether to ask for a password.
	 */

	public final boolean isEncrypted()
	{
		for (ZipFileHeader fileHeader : this.entries)
		{
			if (fileHeader.flags.isEncrypted())
				return true;
		}

		return false;
	}

	/** Writes all the file headers. */

	public final void write(OutputStream output) throws IOException
	{
		for (ZipFileHeader fileHeader : this.entries)
			fileHeader.write(output);
	}
}
