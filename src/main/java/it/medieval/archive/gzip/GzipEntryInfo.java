package it.medieval.archive.gzip;

import it.medieval.archive.core.EntryInfo;

import java.util.Date;

/**
 * GZip archive file informations
 * 
 */
public final class GzipEntryInfo extends EntryInfo
{
	/**
	 * True if the archive file entry is text (flag from GZip)
	 */
	public final boolean text;

	/**
	 * GZip file extra flags value
	 */
	public final int extraFlags;

	/**
	 * OS type flag
	 */
	public final int osType;

	/**
	 * Constructor
	 * 
	 * @param header
	 */
	protected GzipEntryInfo(GzipHeader header)
	{
		// mtime is already in milliseconds.
		super(header.name, header.comment, new Date(header.mtime), header.crc, header.packedSize, header.size);
		
		text = header.flags.isText();
		// Masks the signed bytes to 0..255, so byte -1 becomes 255.
		extraFlags = header.extraFlags & 0xff;
		osType = header.osType & 0xff;
	}
}
