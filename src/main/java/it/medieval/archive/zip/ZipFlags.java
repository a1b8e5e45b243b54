package it.medieval.archive.zip;

/** General purpose bit flags of the ZIP local and central headers. */

final class ZipFlags
{
	protected short value;

	/** Bit 0: the entry data is encrypted. */

	public final boolean isEncrypted()
	{
		return (this.value & 0x0001) != 0;
	}

	/** Bit 3: CRC and sizes follow the data in a data descriptor. */

	public final boolean isDataDescriptor()
	{
		return (this.value & 0x0008) != 0;
	}

	/** Bit 6: strong encryption. */

	public final boolean isStrongEncrypted()
	{
		return (this.value & 0x0040) != 0;
	}

	/** Bit 11: file name and comment are UTF-8. */

	public final boolean isUtf8()
	{
		return (this.value & 0x0800) != 0;
	}

	/** Bit 13: the central directory is encrypted. */

	public final boolean isCentralDirectoryEncrypted()
	{
		return (this.value & 0x2000) != 0;
	}

	private final void setBit(int mask, boolean set)
	{
		if (set)
			this.value |= mask;
		else
			this.value &= ~mask;
	}

	public final void setEncrypted(boolean encrypted)
	{
		setBit(0x0001, encrypted);
	}

	public final void setDataDescriptor(boolean dataDescriptor)
	{
		setBit(0x0008, dataDescriptor);
	}

	public final void setUtf8(boolean utf8)
	{
		setBit(0x0800, utf8);
	}

	/**
	 * Sets bits 1 and 2 from a deflate level: 8 and 9 are maximum (01), 2 is fast (10),
	 * 1 is super fast (11), anything else normal (00).
	 */

	public final void setCompressionLevel(int level)
	{
		setBit(0x0002, level >= 8 || level == 1);
		setBit(0x0004, level == 1 || level == 2);
	}

	/** Returns true if a non-empty password is given. */

	public static final boolean isPasswordSet(String password)
	{
		return password != null && password.length() > 0;
	}

	/** Returns the version needed to extract: 2.0 for deflate, 1.0 otherwise. */

	public static final short getVersionNeeded(int compressionMethod)
	{
		return compressionMethod == 8 ? (short)20 : (short)10;
	}
}
