/*
 * Writes values least significant byte first, as ZIP headers store them, each byte through a
 * single-byte write on the wrapped stream.
 */
package it.medieval.archive.zip;

import java.io.IOException;
import java.io.OutputStream;

/** Writes little-endian values of a ZIP header to a stream. */

final class ZipDataOutput
{
	private final OutputStream output;

	public ZipDataOutput(OutputStream output)
	{
		this.output = output;
	}

	public final void writeByte(byte value) throws IOException
	{
		this.output.write(value);
	}

	public final void writeShort(short value) throws IOException
	{
		// write(int) keeps only the low 8 bits, so 0x1234 writes 0x34 and then 0x12.
		this.output.write(value);
		this.output.write(value >>> 8);
	}

	public final void writeInt(int value) throws IOException
	{
		// The low half goes first, then the high half.
		writeShort((short)value);
		writeShort((short)(value >>> 16));
	}

	public final void writeBytes(byte[] value) throws IOException
	{
		this.output.write(value);
	}
}
