package it.medieval.archive.zip;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import it.medieval.archive.core.Crc32;
import it.medieval.archive.core.EntryEncoder;

/**
 * Deflates the data of an entry (raw deflate) into the given, maybe encrypting,
 * stream. finish() puts CRC and sizes into the file header and writes the
 * data descriptor to the archive.
 */

final class ZipDeflatingStream implements EntryEncoder
{
	private final OutputStream diskStream;
	private final OutputStream output;
	private final int dataHeaderSize;
	private final ZipFileHeader fileHeader;
	private final Deflater deflater;
	private final DeflaterOutputStream deflaterOut;
	private final Crc32 crc;

	/**
	 * @param diskStream		stream that takes the compressed data.
	 * @param output			the archive, for the data descriptor.
	 * @param dataHeaderSize	bytes that the encryption adds to the compressed data.
	 * @param compressionLevel	deflate level.
	 * @param fileHeader		central header of the entry.
	 */

	public ZipDeflatingStream(OutputStream diskStream, OutputStream output, int dataHeaderSize, int compressionLevel,
		ZipFileHeader fileHeader)
	{
		this.diskStream = diskStream;
		this.output = output;
		this.dataHeaderSize = dataHeaderSize;
		this.fileHeader = fileHeader;
		this.deflater = new Deflater(compressionLevel, true);
		this.deflaterOut = new DeflaterOutputStream(diskStream, this.deflater);
		this.crc = new Crc32();
	}

	@Override
	public final void write(byte[] bytes, int offset, int length) throws IOException
	{
		this.deflaterOut.write(bytes, offset, length);
		this.crc.update(bytes, offset, length);
	}

	@Override
	public final void finish() throws IOException
	{
		ZipDataOutput data;

		this.deflaterOut.finish();
		if (this.diskStream instanceof ZipAesEncryptingStream)
			((ZipAesEncryptingStream)this.diskStream).finish();

		// AES version 2 entries store no CRC (the authentication code covers the data)

		if (this.fileHeader.isAesEncrypted() && this.fileHeader.aesExtra.version == 2)
			this.fileHeader.crc = 0;
		else
			this.fileHeader.crc = (int)this.crc.getValue();

		this.fileHeader.compressedSize = (int)this.deflater.getBytesWritten() + this.dataHeaderSize;
		this.fileHeader.uncompressedSize = (int)this.deflater.getBytesRead();
		this.deflater.end();

		// Data descriptor

		data = new ZipDataOutput(this.output);
		data.writeInt(0x08074b50);
		data.writeInt(this.fileHeader.crc);
		data.writeInt(this.fileHeader.compressedSize);
		data.writeInt(this.fileHeader.uncompressedSize);
	}
}
