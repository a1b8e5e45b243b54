package it.medieval.archive.zip;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Local file header (signature 0x04034b50), written before the data of each entry. */

final class ZipLocalHeader
{
	public short versionNeeded;
	public final ZipFlags flags = new ZipFlags();
	public short compressionMethod;
	public short dosTime;
	public short dosDate;
	public int crc;
	public int compressedSize;
	public int uncompressedSize;
	public String fileName;
	public AesExtraField aesExtra;

	/**
	 * Reads the local header at the position of the stream and leaves the
	 * stream at the start of the entry data. An AES entry whose local header
	 * lacks the extra field takes the one of its central header.
	 */

	public static final ZipLocalHeader read(InputStream stream, ZipFileHeader fileHeader) throws IOException
	{
		ZipLocalHeader result;
		ZipDataInput input;
		int nameLength, extraLength;

		input = new ZipDataInput(stream, 30);
		if (input.readInt() != 0x04034b50)
			throw new IOException("ZipLocalHeader->read) Invalid local file header signature.");

		result = new ZipLocalHeader();
		result.versionNeeded = (short)input.readShort();
		result.flags.value = (short)input.readShort();
		result.compressionMethod = (short)input.readShort();
		result.dosTime = (short)input.readShort();
		result.dosDate = (short)input.readShort();
		result.crc = input.readInt();
		result.compressedSize = input.readInt();
		result.uncompressedSize = input.readInt();
		nameLength = input.readShort();
		extraLength = input.readShort();

		result.fileName = ZipFileHeader.decodeName(ZipDataInput.readFully(stream, nameLength), result.flags);
		result.aesExtra = ZipFileHeader.findAesExtra(ZipDataInput.readFully(stream, extraLength));

		if (result.aesExtra == null)
			result.aesExtra = fileHeader.aesExtra;
		if (result.aesExtra != null && result.compressionMethod == 99)
			result.compressionMethod = (short)result.aesExtra.compressionMethod;

		return result;
	}

	/** Writes this header at the position of the stream. */

	public final void write(OutputStream output) throws IOException
	{
		ZipDataOutput data;
		byte[] name, extra;

		name = ZipFileHeader.encodeName(this.fileName, this.flags);
		extra = ZipFileHeader.encodeExtra(this.aesExtra);

		data = new ZipDataOutput(output);
		data.writeInt(0x04034b50);
		data.writeShort(this.versionNeeded);
		data.writeShort(this.flags.value);
		data.writeShort(this.compressionMethod);
		data.writeShort(this.dosTime);
		data.writeShort(this.dosDate);
		data.writeInt(this.crc);
		data.writeInt(this.compressedSize);
		data.writeInt(this.uncompressedSize);
		data.writeShort((short)name.length);
		data.writeShort((short)extra.length);
		data.writeBytes(name);
		data.writeBytes(extra);
	}
}
