package it.medieval.archive.zip;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import it.medieval.zip.aes.AesEncryptor;

/**
 * Encrypts data with WinZip AES while it is written. Data is buffered so that
 * the encryptor gets whole 16-byte blocks; finish() writes the last block and
 * the 10-byte authentication code, and leaves the archive open.
 */

final class ZipAesEncryptingStream extends FilterOutputStream
{
	private final AesEncryptor encryptor;
	private final byte[] buffer;
	private int count;

	public ZipAesEncryptingStream(OutputStream output, AesEncryptor encryptor)
	{
		super(output);
		this.encryptor = encryptor;
		this.buffer = new byte[4096];
	}

	private final void flushBuffer() throws IOException
	{
		this.encryptor.encrypt(this.buffer, this.count);
		this.out.write(this.buffer, 0, this.count);
		this.count = 0;
	}

	@Override
	public final void write(int b) throws IOException
	{
		write(new byte[] { (byte)b }, 0, 1);
	}

	@Override
	public final void write(byte[] data, int offset, int length) throws IOException
	{
		int chunk;

		while (length > 0)
		{
			chunk = Math.min(length, this.buffer.length - this.count);
			System.arraycopy(data, offset, this.buffer, this.count, chunk);
			this.count += chunk;
			offset += chunk;
			length -= chunk;

			if (this.count == this.buffer.length)
				flushBuffer();
		}
	}

	/** Writes the buffered data and the authentication code. */

	public final void finish() throws IOException
	{
		flushBuffer();
		this.out.write(this.encryptor.getAuthCode());
	}
}
