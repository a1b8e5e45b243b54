package it.medieval.archive.gzip;

import it.medieval.archive.core.ArchiveEntry;
import it.medieval.archive.core.EntryInfo;

/**
 * GZip archive entry, for a single zipped file 
 * 
 */
public final class GzipEntry extends ArchiveEntry
{
	/**
	 * Gzip file header
	 */
	protected final GzipHeader header;

	/**
	 * Create a new GzipEntry object, holding information
	 * about an entry in a GZipped archive 
	 * 
	 * @param header
	 */
	protected GzipEntry(final GzipHeader header)
	{
		this.header = header;
	}

	/**
	 * @return the entry info object
	 */
	@Override
	public final EntryInfo getInfo()
	{
		// A new info object is built on each call; the result is null when there is no header.
		return (header != null) ? new GzipEntryInfo(header) : null;
	}

	/**
	 * This implementation of Gzip only supports single file entries.
	 * So this will always return false
	 * 
	 * @return false, since GZip entries are made only of file streams
	 */
	@Override
	public final boolean isFolder()
	{
		return false;
	}

	/**
	 * @return always true for GZip entries
	 */
	@Override
	public final boolean isEncrypted()
	{
		return true;
	}
	
	@Override
	public final boolean equals(Object o)
	{
		if (o != null)
		{
			if (o == this)
			{
				return true;
			}
			else if (o instanceof GzipEntry)
			{
				GzipEntry entry = (GzipEntry)o;
				
				// Two entries are equal only when they share the same header object; header
				// contents are not compared.
				return (header == entry.header);		
			}
			
			return false;
		}
		
		return false;
	}
	
	@Override
	public int hashCode()
	{
		// GzipHeader does not override hashCode, so this follows the identity that equals uses. A
		// null header hashes to 301.
		int hash = ((header != null) ? header.hashCode() : 0);
		
		return hash + 301;
	}

	/**
	 * @return the entry name
	 */
	@Override
	public final String toString()
	{
		return (header != null) ? header.name : null;
	}
}
