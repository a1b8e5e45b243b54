package it.medieval.archive.gzip;

import it.medieval.archive.core.ArchiveReader;
import it.medieval.archive.core.Crc32;
import it.medieval.archive.core.EntryInfo;
import it.medieval.archive.core.EntryList;
import it.medieval.fs.error.FileSystemException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * GZip archive decompressor engine
 * 
 */
public final class GzipReader implements ArchiveReader
{
	/**
	 * GZip header data
	 */
	private GzipHeader header;

	/**
	 * Starting offset for GZipped data
	 */
	private long dataOffset;

	/**
	 * source file
	 */
	final private File file;

	/**
	 * File size
	 */
	final private long fileSize;

	/**
	 * Create a new GZipReader object for reading GZipped data, with the given file object
	 * 
	 * @param file
	 * @param size
	 */
	public GzipReader(File file, long size)
	{
		// size must be the file length, because open derives the compressed length from it.
		this.file = file;
		this.fileSize = size;
	}

	/**
	 * Little-endian 16-bit read: bytes 0x34, 0x12 give 0x1234.
	 */
	private final static int readShort(byte[] bytes, int offset)
	{
		return (((int)bytes[offset]) & 0xff) | ((((int)bytes[offset + 1]) & 0xff) << 8);
	}
	
	/**
	 * Read a zero-terminated string
	 * 
	 * @param is
	 * @param crc
	 * @return the string read
	 * @throws IOException
	 */
	private final String readZeroTermString(InputStream is, Crc32 crc) throws IOException
	{
		int n;
		StringBuffer buf = new StringBuffer();
		
		while (true)
		{
			// Every byte read, terminator included, advances dataOffset and goes into the header
			// CRC.
			dataOffset++;
			n = is.read();

			crc.update((byte)n);
			
			if (n == -1)	throw new IOException("GZipReader->readStrz) Not enough bytes to read a strz string.");												
			if (n == 0)		break;
			
			// Each byte maps to one char, which is ISO-8859-1 decoding.
			buf.append((char)n);			
		}
		
		return buf.toString();
	}

	/**
	 * Read a GZip extra data field
	 * 
	 * @param is
	 * @param crc
	 * @throws IOException
	 */
	private final void readExtraField(InputStream is, Crc32 crc) throws IOException
	{
		byte[] temp = new byte[256];
		int len;
		int res;
		
		if (is.read(temp, 0, 2) != 2)
		{
			throw new IOException("GZipReader->readExtra) Not able to read the extra data length.");
		}
		
		crc.update(temp, 0, 2);
		dataOffset += 2;
		
		// XLEN ranges over 0..65535. The extra data is consumed in chunks of at most 256 bytes,
		// each counted in dataOffset and the CRC.
		len = readShort(temp, 0);
				
		while (len > 0)
		{
			res = (len < temp.length) ? len : temp.length;
								
			if (is.read(temp, 0, res) != res)	throw new IOException("GZipReader->readExtra) Not enough bytes to read the extra data.");

			crc.update(temp, 0, res);
			dataOffset += res;
			len -= res;
		}		
	}

	/**
	 * Read a little-endian integer value from the given buffer
	 * 
	 * @param offset
	 * @return the integer at offset position
	 */
	private final static int readInt(byte[] bytes, int offset)
	{
		return ((int)(bytes[offset] & 0xff)) | (((int)(bytes[offset + 1] & 0xff)) << 8) | (((int)(bytes[offset + 2] & 0xff)) << 16)
				| (((int)(bytes[offset + 3] & 0xff)) << 24);
	}

	/**
	 * Close the given InputStream
	 * 
	 * @param is
	 */
	private final static void closeQuietly(InputStream is)
	{
		try
		{
			is.close();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Get the file name without its extension, used when no name has been found in gzip header
	 * 
	 * @return decompressed file name
	 */
	final private String defaultEntryName()
	{
		String s;
		int n;

		s = file.getName();
		n = s.lastIndexOf('.');

		// "notes.txt.gz" gives "notes.txt"; a name with no dot is returned whole.
		return (n != -1) ? s.substring(0, n) : s;
	}

	/**
	 * Return a EntryInfo object for the GZip compressed file.
	 * 
	 * @param index
	 * @return the EntryInfo object
	 */
	@Override
	public final EntryInfo getEntry(final int index)
	{
		// Only index 0 exists, and only after open has read a header.
		return (index == 0 && header != null) ? new GzipEntryInfo(header) : null;
	}

	/**
	 * Creates an InputStream for the GZipped data
	 * 
	 * @throws IOException
	 */
	@Override
	public final InputStream openEntryStream(final String path, final String password) throws FileSystemException, IOException
	{
		InflaterInputStream in = null;

		// Returns null when no path is given or open has not yet read a header.
		if (path != null && header != null)
		{
			// if an item is specified check for name validity...
			if (header.name == null || !header.name.equals(path))
			{
				throw new FileSystemException("GZipReader->prepareExtract) Given item name not found in the archive!");
			}

			InputStream source = new FileInputStream(file);

			try
			{
				// Skips the header so the inflater starts at the first compressed byte. dataOffset
				// is set by open.
				if (dataOffset > 0 && source.skip(dataOffset) < dataOffset)
				{
					throw new IOException("GZipReader->prepareExtract) Can't move to the start of GZip compressed data.");
				}

				in = new InflaterInputStream(source, new Inflater(true));			
			}
			catch (IOException e)
			{
				// The source is closed only on failure; on success it belongs to the returned
				// stream.
				closeQuietly(source);
				
				throw e;
			}
		}

		return in;
	}

	/**
	 * @return false, GZip files have no encryption
	 */
	@Override
	public final boolean isEncrypted()
	{
		return false;
	}

	/**
	 * GZip supports extraction of whole archive
	 * @return true
	 */
	@Override
	public final boolean canExtract(String password)
	{
		return true;
	}
	
	/**
	 * @return list of entries
	 */
	@Override
	public final EntryList listEntries(final String folderPath)
	{		
		EntryList list = new EntryList();
				
		if (header != null)
		{
			list.addEntry(new GzipEntry(header));
		}
				
		return list;
	}

	@Override
	public final String getPath()
	{
		return (file != null) ? file.toString() : null;
	}
	
	/**
	 * Try opening and reading GZip headers and informations
	 * 
	 * @throws IOException
	 * @throws FileSystemException
	 */
	@Override
	public final void open() throws FileSystemException, IOException
	{
		InputStream is;
		byte[] buf;
		Crc32 crc;

		is = new FileInputStream(file);

		try
		{
			// read 10 bytes main header data
			buf = new byte[10];

			if (is.read(buf) != 10)
			{
				throw new IOException("GZipReader->openArchive) Not enough bytes to load the GZip file header.");
			}

			// check for GZip magic signature or abort
			if (buf[0] != 0x1f || buf[1] != (byte)0x8b)
			{
				throw new FileSystemException("GZipReader->openArchive) Invalid GZip header signature ID.");
			}

			// check for valid compression method (has to be deflate)
			if (buf[2] != 8)
			{
				throw new FileSystemException("GZipReader->openArchive) Invalid compression method found.");
			}

			// The optional fields after these 10 fixed bytes must be read in gzip order: extra,
			// name, comment, then header CRC.
			dataOffset = 10;
			header = new GzipHeader();
			header.flags = new GzipFlags(buf[3]);
			// MTIME is unsigned seconds, converted to milliseconds, so 1 becomes 1000 and 0 stays
			// 0.
			header.mtime = (((long)readInt(buf, 4)) & 0xffffffffL) * 1000L;
			header.extraFlags = buf[8];
			header.osType = buf[9];

			crc = new Crc32();
			// The header CRC spans every header byte before the CRC16 field, so each optional
			// field updates it as it is read.
			crc.update(buf);

			// Skip extra data if stored in the header
			if (header.flags.hasExtra())
			{
				readExtraField(is, crc);
			}

			// Get file name if stored in the header
			header.name = (header.flags.hasName()) ? readZeroTermString(is, crc) : defaultEntryName();

			// Get GZip comment if stored in the header
			if (header.flags.hasComment())
			{
				header.comment = readZeroTermString(is, crc);
			}
			
			// check stored CRC for whole header
			if (header.flags.hasCrc())
			{
				if (is.read(buf, 0, 2) != 2)
				{
					throw new IOException("GZipReader->openArchive) Not able to read the CRC16 value for header.");
				}
								
				// The stored CRC16 is the low 16 bits of the CRC32 over the preceding header
				// bytes.
				dataOffset += 2;
				
				int hcrc = readShort(buf, 0);
				
				if (hcrc != (((int)crc.getValue()) & 0xffff))
				{
					throw new FileSystemException("GZipReader->openArchive) Invalid CRC16 check of the header data!");
				}
			}

			// find the compressed data area length
			header.packedSize = (fileSize - dataOffset) - 8;

			// skip to the footer
			if (header.packedSize > 0 && is.skip(header.packedSize) < header.packedSize)
			{
				throw new IOException("GZipReader->openArchive) Can't reach the end-of-file to read footer.");
			}

			// read footer
			if (is.read(buf, 0, 8) != 8)
			{
				throw new IOException("GZipReader->openArchive) Not able to read the GZip file footer.");
			}

			// packedSize is everything between the header and the 8-byte footer. A 1000-byte file
			// with a 16-byte header has 976. The footer holds CRC32 and then the uncompressed
			// size.
			header.crc = readInt(buf, 0);
			header.size = readInt(buf, 4);
		}
		finally
		{
			// Closed on every path, including each exception above.
			is.close();
		}
	}

	@Override
	public final String getComment()
	{
		return (header != null) ? header.comment : null;
	}
	
	@Override
	public final int getEntryCount()
	{
		// Stays 0 until open has read a header.
		return (header != null) ? 1 : 0;
	}
}
