/*
 * Wraps a stream and decrypts every byte read with a ZipCryptoKeys whose state moves on with each
 * decrypted byte, so the bytes must pass through exactly once and in archive order.
 */
package it.medieval.archive.zip;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Decrypts traditional PKWARE encrypted data while it is read. */

final class ZipDecryptingStream extends FilterInputStream
{
	private final ZipCryptoKeys cryptoKeys;

	public ZipDecryptingStream(InputStream input, ZipCryptoKeys cryptoKeys)
	{
		super(input);
		this.cryptoKeys = cryptoKeys;
	}

	@Override
	public final int read() throws IOException
	{
		int b = this.in.read();

		// An end-of-stream -1 is passed on without touching the keys.
		return b < 0 ? b : this.cryptoKeys.decryptByte((byte)b) & 0xFF;
	}

	@Override
	public final int read(byte[] buffer, int offset, int length) throws IOException
	{
		int read = this.in.read(buffer, offset, length);

		// A -1 from the wrapped stream leaves this loop empty, so the keys stay unchanged.
		for (int i = 0; i < read; i++)
			buffer[offset + i] = this.cryptoKeys.decryptByte(buffer[offset + i]);

		return read;
	}

	/** Skipped bytes are read, as each byte moves the keys on. */

	@Override
	public final long skip(long count) throws IOException
	{
		byte[] buffer = new byte[512];
		long done;
		int read;

		// Stops early at end of stream, returning fewer bytes than asked for.
		for (done = 0; done < count; done += read)
		{
			read = read(buffer, 0, (int)Math.min(buffer.length, count - done));
			if (read < 0)
				break;
		}

		return done;
	}

	@Override
	public final boolean markSupported()
	{
		// Marks are refused because the key state can't be rewound.
		return false;
	}
}
