package it.medieval.archive.zip;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/** Reads little-endian values from a block of bytes taken from a ZIP header. */

final class ZipDataInput
{
	private final byte[] data;
	private int position;

	public ZipDataInput(byte[] data, int offset)
	{
		this.data = data;
		this.position = offset;
	}

	/** Reads exactly length bytes from the stream; a shorter stream is an error. */

	public ZipDataInput(InputStream stream, int length) throws IOException
	{
		this(readFully(stream, length), 0);
	}

	public static final byte[] readFully(InputStream stream, int length) throws IOException
	{
		byte[] result;
		int done, read;

		result = new byte[length];
		for (done = 0; done < length; done += read)
		{
			read = stream.read(result, done, length - done);
			if (read < 0)
				throw new EOFException("ZipDataInput->readFully) Unexpected end of the ZIP data.");
		}

		return result;
	}

	public final int readByte()
	{
		return this.data[this.position++] & 0xFF;
	}

	public final int readShort()
	{
		return readByte() | (readByte() << 8);
	}

	public final int readInt()
	{
		return readShort() | (readShort() << 16);
	}
}
