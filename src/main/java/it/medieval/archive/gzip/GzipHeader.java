package it.medieval.archive.gzip;

/**
 * GZip file header
 * 
 */
final class GzipHeader
{
	/**
	 * Gzip file flags
	 */
	protected GzipFlags flags;

	/**
	 * Gzip modification timestamp of original file
	 */
	protected long mtime;

	/**
	 * Extra flags
	 */
	protected byte extraFlags;

	/**
	 * OS type that created the GZip file
	 */
	protected byte osType;
	
	/**
	 * Original file name (as per header field)
	 */
	protected String name;
	
	/**
	 * Gzip comment
	 */
	protected String comment;
	
	/**
	 * Original file CRC32 value
	 */
	protected int crc;
	
	/**
	 * Original file uncompressed size
	 */
	protected int size;
	
	/**
	 * Compressed data length
	 */
	protected long packedSize;
}
