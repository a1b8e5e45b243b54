package it.medieval.archive.gzip;

import it.medieval.archive.core.Crc32;
import it.medieval.archive.core.EntryEncoder;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * This class provide support for GZIP compression streams
 * 
 */
final class GzipEncoder implements EntryEncoder
{
	/**
	 * CRC32 of all the uncompressed input bytes 
	 */
	private final Crc32 crc;

	/**
	 * Deflater instance used for compression
	 */
	private final Deflater deflater;

	/**
	 * Underlying output stream
	 */
	private final OutputStream out;

	/**
	 * Stream compressing data into the output stream
	 */
	private final DeflaterOutputStream deflaterOut;

	/**
	 * Constructor
	 * 
	 * @param out
	 * @param level
	 */
	public GzipEncoder(OutputStream out, int level)
	{
		this.crc = new Crc32();
		this.out = out;
		// nowrap=true writes raw deflate data with no zlib header or checksum, which is what a
		// gzip body must contain.
		this.deflater = new Deflater(level, true);
		this.deflaterOut = new DeflaterOutputStream(this.out, deflater);
	}

	/**
	 * Finish writing compressed data out and write CRC value & input size in trailer
	 * 
	 * @throws IOException
	 */
	@Override
	public final void finish() throws IOException
	{
		deflaterOut.flush();
		// The compressed data must be complete before the trailer, which follows it directly in
		// the stream.
		deflaterOut.finish();

		int value = (int)crc.getValue();
		int length = deflater.getTotalIn();

		// The trailer is CRC32, then input size, both little-endian. A size of 0x01020304 is
		// written as 04 03 02 01.
		byte[] trailer = new byte[]
		{ (byte)value, (byte)(value >>> 8), (byte)(value >>> 16), (byte)(value >>> 24), (byte)length, (byte)(length >>> 8), (byte)(length >>> 16),
				(byte)(length >>> 24) };

		// saving GZip trailer
		out.write(trailer);

		// Releases the native deflater, so this encoder cannot be written to afterwards.
		deflater.end();
	}

	/**
	 * Writes a block of uncompressed data to the deflater stream.
	 * 
	 * @param bytes
	 * @param offset
	 * @param length
	 * @throws IOException
	 */
	@Override
	public final void write(byte[] bytes, int offset, int length) throws IOException
	{
		deflaterOut.write(bytes, offset, length);
		// The CRC covers the uncompressed input, not the compressed output.
		crc.update(bytes, offset, length);
	}
}
