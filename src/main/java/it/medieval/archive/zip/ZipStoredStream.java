/*
 * Wraps a stream so that readers get at most size bytes from it. The remaining count goes down on
 * each read and skip, and reads report end of data once it reaches zero. Bytes past the limit stay
 * unread in the underlying stream.
 */
package it.medieval.archive.zip;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Gives the data of a stored (uncompressed) entry: at most size bytes. */

final class ZipStoredStream extends FilterInputStream
{
	private long remaining;

	public ZipStoredStream(InputStream input, int size)
	{
		super(input);
		this.remaining = size;
	}

	@Override
	public final int read() throws IOException
	{
		int b;

		if (this.remaining <= 0)
			return -1;

		b = this.in.read();
		if (b >= 0)
			this.remaining--;

		return b;
	}

	@Override
	public final int read(byte[] buffer, int offset, int length) throws IOException
	{
		int read;

		if (this.remaining <= 0)
			return -1;

		// The cast cannot overflow because the minimum is never above length, which is an int. A
		// short underlying read is passed on as it is.
		read = this.in.read(buffer, offset, (int)Math.min(length, this.remaining));
		if (read > 0)
			this.remaining -= read;

		return read;
	}

	@Override
	public final long skip(long count) throws IOException
	{
		long skipped = this.in.skip(Math.min(count, Math.max(this.remaining, 0)));

		this.remaining -= skipped;
		return skipped;
	}

	@Override
	public final int available() throws IOException
	{
		return (int)Math.min(this.in.available(), Math.max(this.remaining, 0));
	}

	@Override
	public final boolean markSupported()
	{
		// Marking is turned off because reset would not restore remaining.
		return false;
	}
}
