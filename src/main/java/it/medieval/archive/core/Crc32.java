package it.medieval.archive.core;

/**
 * CRC32 checksum utility class
 * 
 */
public final class Crc32
{
	/**
	 * Crc original value
	 */
	private int initialValue;

	/**
	 * Current Crc value
	 */
	private int value;

	/**
	 * CRC32 computation relevant numbers table
	 */
	private static final int crcTable[] = new int[256];

	/**
	 * Fill the CRC computation table
	 */
	static
	{
		// Entry n is the CRC of the single byte n, computed bit by bit, least significant bit
		// first, with the reflected CRC-32 polynomial.
		for (int n = 0; n < 256; n++)
		{
			int c = n;

			for (int k = 8; --k >= 0;)
			{
				if ((c & 1) != 0)	c = 0xedb88320 ^ (c >>> 1);
				else				c = c >>> 1;
			}

			crcTable[n] = c;
		}
	}

	/**
	 * Create a new CRC32 engine with the original value set to the given parameter
	 * 
	 * @param initialValue
	 */
	public Crc32(final int initialValue)
	{
		this.initialValue = initialValue;
		this.value = initialValue;
	}

	/**
	 * Create a new Crc32 engine, original value set to 0
	 */
	public Crc32()
	{
		this(0);
	}

	/**
	 * Static utility method for computing the new value to be updated.
	 * 
	 * @param crc
	 * @param value
	 * @return a new CRC32 value
	 */
	public static final int updateCrc(final int crc, final byte value)
	{
		// Table step only, with no pre- or post-inversion, so the caller must apply those itself.
		return crcTable[(crc ^ value) & 0xff] ^ (crc >>> 8);
	}

	/**
	 * @return the current computed CRC32 checksum value
	 */
	public final long getValue()
	{
		// Widens to unsigned, so an internal -1 is returned as 4294967295.
		return ((long)value) & 0xffffffffL;
	}

	/**
	 * Update the CRC32 value with a new byte value
	 * 
	 * @param value
	 */
	public final void update(final byte value)
	{
		// The stored value is kept un-inverted; inverting around each step gives the usual preset
		// and final XOR. A fresh engine over "123456789" yields 0xCBF43926.
		int cc = ~(this.value);
		this.value = ~(crcTable[(cc ^ value) & 0xff] ^ (cc >>> 8));
	}

	/**
	 * Update the current CRC32 with a new value byte array
	 * 
	 * @param bytes
	 */
	public final void update(byte[] bytes)
	{
		update(bytes, 0, bytes.length);
	}

	/**
	 * Update the CRC32 current value with a new value, from a byte array specified with offset and length values
	 * 
	 * @param bytes
	 * @param offset
	 * @param length
	 */
	public final void update(final byte[] bytes, int offset, int length)
	{
		int cc = ~(this.value);

		while (--length >= 0)
		{
			cc = crcTable[(cc ^ bytes[offset++]) & 0xff] ^ (cc >>> 8);
		}

		this.value = ~cc;
	}

	/**
	 * Reset internal values to the ones given in the class constructor
	 */
	public final void reset()
	{
		value = initialValue;
	}
}
