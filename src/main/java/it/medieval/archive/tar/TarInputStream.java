/*
 * Wraps a source stream so that reads and skips stop after entrySize bytes, counting the bytes
 * consumed in bytesRead. Once the count reaches entrySize, reads return -1 and skip returns 0.
 * Closing it closes the source, and mark and reset do nothing.
 */
package it.medieval.archive.tar;

import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream limited to the size of a single entry.
 */

public final class TarInputStream extends InputStream
{
	private long bytesRead;
	private final InputStream source;
	private final long entrySize;

	public TarInputStream(InputStream source, long entrySize)
	{
		this.source = source;
		this.entrySize = entrySize;
	}

	@Override
	public final int available()
	{
		return 0;
	}
	
	@Override
	public final void close() throws IOException
	{
		source.close();
	}

	@Override
	public final void mark(int sign)
	{
	}
	
	@Override
	public final boolean markSupported()
	{
		return false;
	}
	
	@Override
	public final int read() throws IOException
	{
		int b;

		b = -1;
		if (bytesRead < entrySize)
		{
			b = source.read();
			if (b != -1)
				bytesRead++;
		}
		
		return b;
	}

	@Override
	public final int read(byte[] p) throws IOException
	{
		return read(p, 0, p.length);
	}
	
	@Override
	public final int read(byte[] p, int off, int len) throws IOException
	{
		long max;
		int read;

		if (bytesRead >= entrySize)
			return -1;

		max = entrySize - bytesRead;
		// Clamps the request to the bytes left in the entry: with entrySize 1000, bytesRead 900
		// and len 512, at most 100 are read; the cast is exact because max is then below len.
		read = len > max ? (int)max : len;
		
		read = source.read(p, off, read);
		if (read > 0)
			bytesRead += read;
		
		return read;
	}
	
	@Override
	public final void reset()
	{
	}

	@Override
	public final long skip(long n) throws IOException
	{
		long max;
		long skipped;
		
		if (bytesRead >= entrySize)
			return 0;

		max = entrySize - bytesRead;
		if (n > max)
			n = max;

		skipped = source.skip(n);
		// Caps the count at the request, so bytesRead cannot pass entrySize.
		if (skipped > n)
			skipped = n;
		
		if (skipped > 0)
			this.bytesRead += skipped;
		
		return skipped;
	}
}
