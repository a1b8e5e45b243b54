/*
 * Wraps a stream and encrypts every byte written with a ZipCryptoKeys that moves on with each
 * plain byte, so the data must be written exactly once and in order.
 */
package it.medieval.archive.zip;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Encrypts data with the traditional PKWARE encryption while it is written. */

final class ZipEncryptingStream extends FilterOutputStream
{
	private final ZipCryptoKeys cryptoKeys;

	public ZipEncryptingStream(OutputStream output, ZipCryptoKeys cryptoKeys)
	{
		super(output);
		this.cryptoKeys = cryptoKeys;
	}

	@Override
	public final void write(int b) throws IOException
	{
		this.out.write(this.cryptoKeys.encryptByte((byte)b));
	}

	@Override
	public final void write(byte[] buffer, int offset, int length) throws IOException
	{
		// Encrypts into a new array, leaving the caller's buffer unchanged.
		byte[] encrypted = new byte[length];

		for (int i = 0; i < length; i++)
			encrypted[i] = this.cryptoKeys.encryptByte(buffer[offset + i]);

		this.out.write(encrypted);
	}
}
