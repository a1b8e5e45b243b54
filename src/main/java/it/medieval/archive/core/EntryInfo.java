package it.medieval.archive.core;

import java.util.Date;

/**
 * Archive file informations
 * 
 */
public class EntryInfo
{
	/**
	 * The entry name
	 */
	public final String name;

	/**
	 * The entry comment
	 */
	public final String comment;

	/**
	 * The entry size
	 */
	public final long size;
	
	/**
	 * The entry packed size
	 */
	public final long packedSize;

	/**
	 * The entry timestamp
	 */
	public final Date date;
	
	/**
	 * The entry CRC32 value
	 */
	public final int crc;

	/**
	 * Constructor
	 * 
	 * @param name
	 * @param comment
	 * @param date
	 * @param crc
	 * @param packedSize
	 * @param size
	 */
	public EntryInfo(String name, String comment, Date date, int crc, long packedSize, long size)
	{
		// Values are stored as given and date is kept by reference.
		this.name = name;
		this.comment = comment;
		this.date = date;
		this.crc = crc;
		this.packedSize = packedSize;
		this.size = size;
	}
}
