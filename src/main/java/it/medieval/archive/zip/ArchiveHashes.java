package it.medieval.archive.zip;

import java.io.IOException;
import java.io.InputStream;
import it.medieval.zip.aes.AesDecryptor;

/**
 * Decrypts the data of a WinZip AES entry while it is read: gives exactly the
 * encrypted length, then reads the stored authentication code and computes
 * the one of the data read, for the caller to compare.
 */

public final class ArchiveHashes extends InputStream
{
	private final InputStream in;
	private final AesDecryptor decryptor;
	private final byte[] buffer;
	private int bufferPosition;
	private int bufferSize;
	private long remaining;
	private byte[] firstHash;
	private byte[] secondHash;

	ArchiveHashes(InputStream in, AesDecryptor decryptor, int encryptedSize)
	{
		this.in = in;
		this.decryptor = decryptor;
		this.remaining = encryptedSize;

		// A multiple of 16 bytes, so only the last block given to the decryptor is partial

		this.buffer = new byte[4096];
	}

	/** Reads and decrypts the next part of the data; after the last part, reads the codes. */

	private final boolean fill() throws IOException
	{
		int size;

		if (this.remaining > 0)
		{
			size = (int)Math.min(this.buffer.length, this.remaining);
			System.arraycopy(ZipDataInput.readFully(this.in, size), 0, this.buffer, 0, size);
			this.decryptor.decrypt(this.buffer, size);

			this.remaining -= size;
			this.bufferPosition = 0;
			this.bufferSize = size;
		}

		if (this.remaining <= 0 && this.firstHash == null)
		{
			this.firstHash = ZipDataInput.readFully(this.in, 10);
			this.secondHash = this.decryptor.getAuthCode();
		}

		return this.bufferPosition < this.bufferSize;
	}

	@Override
	public final int read() throws IOException
	{
		byte[] one = new byte[1];

		return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
	}

	@Override
	public final int read(byte[] data, int offset, int length) throws IOException
	{
		if (length == 0)
			return 0;

		if (this.bufferPosition >= this.bufferSize && !fill())
			return -1;

		length = Math.min(length, this.bufferSize - this.bufferPosition);
		System.arraycopy(this.buffer, this.bufferPosition, data, offset, length);
		this.bufferPosition += length;

		return length;
	}

	@Override
	public final void close() throws IOException
	{
		this.in.close();
	}

	/** Returns the authentication code stored in the archive, once the data has been read. */

	public final byte[] getFirstHash()
	{
		return this.firstHash;
	}

	/** Returns the authentication code computed over the data read. */

	public final byte[] getSecondHash()
	{
		return this.secondHash;
	}
}
