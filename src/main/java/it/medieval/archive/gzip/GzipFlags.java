package it.medieval.archive.gzip;

/**
 * Helper class managing setting/reading bits from a GZip file flags field
 * 
 */
final class GzipFlags
{
	/**
	 * All flag bits
	 */
	private byte bits;

	/**
	 * Create a new GZipFlags object with bits set to 0
	 */
	public GzipFlags()
	{
	}

	/**
	 * Create a new GZipFlags object with initial bits value
	 * 
	 * @param value
	 */
	public GzipFlags(byte value)
	{
		bits = value;
	}

	/**
	 * Set a specific flag bit value
	 * 
	 * @param n
	 * @param value
	 */
	private final void setBit(final int n, final boolean value)
	{
		int mask = 1 << n;
		// Clears bit n, then sets it if value is true. For example, bits 0x10 with setBit(3, true)
		// give 0x18.
		bits = (byte)(((value) ? mask : 0) | (bits & (~mask)));
	}

	/**
	 * @param n
	 * @return the flag bit value
	 */
	private final boolean getBit(final int n)
	{
		return (bits & ((byte)(1 << n))) != 0;
	}

	/**
	 * @return all flag bits
	 */
	public final byte getValue()
	{
		return bits;
	}

	/**
	 * Set GZip header contains filename
	 * 
	 * @param value
	 */
	public final void setNameFlag(final boolean value)
	{
		// Bit 3 is FNAME and bit 4 is FCOMMENT in the gzip FLG byte. Readers use them to decide
		// which zero-terminated fields follow the fixed header.
		setBit(3, value);
	}

	/**
	 * Set GZip header contains comment field
	 * 
	 * @param value
	 */
	public final void setCommentFlag(final boolean value)
	{
		setBit(4, value);
	}

	/**
	 * @return true if the flag for text files is set
	 */
	public final boolean isText()
	{
		// Bits 0 to 2 are FTEXT, FHCRC and FEXTRA.
		return getBit(0);
	}

	/**
	 * @return true if header contains a CRC16 value
	 */
	public final boolean hasCrc()
	{
		return getBit(1);
	}

	/**
	 * @return true if extra fields must be read
	 */
	public final boolean hasExtra()
	{
		return getBit(2);
	}

	/**
	 * @return true if GZipped file includes filename in the main header
	 */
	public final boolean hasName()
	{
		return getBit(3);
	}

	/**
	 * @return true if there is a comment field in the main header
	 */
	public final boolean hasComment()
	{
		return getBit(4);
	}
}
