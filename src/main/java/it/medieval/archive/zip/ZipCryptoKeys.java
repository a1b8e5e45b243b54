package it.medieval.archive.zip;

import java.security.SecureRandom;
import it.medieval.archive.core.Crc32;

/** The three keys of the traditional PKWARE encryption. */

final class ZipCryptoKeys
{
	private int key0;
	private int key1;
	private int key2;
	private byte[] encryptionHeader;

	private ZipCryptoKeys(byte[] password)
	{
		this.key0 = 0x12345678;
		this.key1 = 0x23456789;
		this.key2 = 0x34567890;

		for (byte b : password)
			updateKeys(b);
	}

	/** Prepares decryption: the 12-byte encryption header is decrypted in place. */

	public ZipCryptoKeys(byte[] password, byte[] header)
	{
		this(password);

		for (int i = 0; i < header.length; i++)
			header[i] = decryptByte(header[i]);
	}

	/**
	 * Prepares encryption: builds the encrypted 12-byte header of random bytes,
	 * whose last byte is the high byte of the time (the check byte of entries
	 * with a data descriptor).
	 */

	public ZipCryptoKeys(byte[] password, short dosTime)
	{
		this(password);

		this.encryptionHeader = new byte[12];
		new SecureRandom().nextBytes(this.encryptionHeader);
		this.encryptionHeader[11] = (byte)(dosTime >>> 8);

		for (int i = 0; i < this.encryptionHeader.length; i++)
			this.encryptionHeader[i] = encryptByte(this.encryptionHeader[i]);
	}

	public final byte[] getEncryptionHeader()
	{
		return this.encryptionHeader;
	}

	private final void updateKeys(byte b)
	{
		this.key0 = Crc32.updateCrc(this.key0, b);
		this.key1 = (this.key1 + (this.key0 & 0xFF)) * 134775813 + 1;
		this.key2 = Crc32.updateCrc(this.key2, (byte)(this.key1 >>> 24));
	}

	private final int streamByte()
	{
		int temp = (this.key2 | 2) & 0xFFFF;

		return ((temp * (temp ^ 1)) >>> 8) & 0xFF;
	}

	public final byte decryptByte(byte b)
	{
		byte plain = (byte)(b ^ streamByte());

		updateKeys(plain);
		return plain;
	}

	public final byte encryptByte(byte b)
	{
		byte cipher = (byte)(b ^ streamByte());

		updateKeys(b);
		return cipher;
	}
}
