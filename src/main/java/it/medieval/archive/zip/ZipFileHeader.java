package it.medieval.archive.zip;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Central directory file header (signature 0x02014b50). */

final class ZipFileHeader
{
	public short versionMadeBy;
	public short versionNeeded;
	public final ZipFlags flags = new ZipFlags();
	public short compressionMethod;
	public short dosTime;
	public short dosDate;
	public int crc;
	public int compressedSize;
	public int uncompressedSize;
	public int diskStart;
	public int localHeaderOffset;
	public String fileName;
	public AesExtraField aesExtra;

	/** Returns true if the entry carries a WinZip AES extra field. */

	public final boolean isAesEncrypted()
	{
		return this.aesExtra != null;
	}

	/////////////
	// Helpers shared with the local header
	/////////////

	/** Decodes a name: UTF-8 when flag bit 11 is set, else code page 437. */

	static final String decodeName(byte[] name, ZipFlags flags) throws IOException
	{
		return new String(name, flags.isUtf8() ? "UTF-8" : "IBM437");
	}

	static final byte[] encodeName(String name, ZipFlags flags) throws IOException
	{
		return name.getBytes(flags.isUtf8() ? "UTF-8" : "IBM437");
	}

	/** Returns the AES extra field (id 0x9901) found in the extra data, or null. */

	static final AesExtraField findAesExtra(byte[] extra)
	{
		ZipDataInput input;
		int position;
		int id, size;

		for (position = 0; position + 4 <= extra.length; position += 4 + size)
		{
			input = new ZipDataInput(extra, position);
			id = input.readShort();
			size = input.readShort();

			if (id == 0x9901 && size >= 7 && position + 4 + size <= extra.length)
				return AesExtraField.read(input);
		}

		return null;
	}

	/** Returns the extra data holding the AES extra field, or an empty array. */

	static final byte[] encodeExtra(AesExtraField aesExtra) throws IOException
	{
		ByteArrayOutputStream bytes;
		ZipDataOutput data;

		bytes = new ByteArrayOutputStream();
		if (aesExtra != null)
		{
			data = new ZipDataOutput(bytes);
			data.writeShort((short)0x9901);
			data.writeShort((short)7);
			aesExtra.write(data);
		}

		return bytes.toByteArray();
	}

	/////////////
	// Read and write
	/////////////

	/** Reads a central directory file header at the position of the stream. */

	public static final ZipFileHeader read(InputStream stream) throws IOException
	{
		ZipFileHeader result;
		ZipDataInput input;
		int nameLength, extraLength, commentLength;
		byte[] extra;

		input = new ZipDataInput(stream, 46);
		if (input.readInt() != 0x02014b50)
			throw new IOException("ZipFileHeader->read) Invalid central directory file header signature.");

		result = new ZipFileHeader();
		result.versionMadeBy = (short)input.readShort();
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
		commentLength = input.readShort();
		result.diskStart = input.readShort();
		input.readShort();						// Internal attributes
		input.readInt();						// External attributes
		result.localHeaderOffset = input.readInt();

		result.fileName = decodeName(ZipDataInput.readFully(stream, nameLength), result.flags);
		extra = ZipDataInput.readFully(stream, extraLength);
		ZipDataInput.readFully(stream, commentLength);

		// An AES entry names its real compression method in the extra field

		result.aesExtra = findAesExtra(extra);
		if (result.aesExtra != null && result.compressionMethod == 99)
			result.compressionMethod = (short)result.aesExtra.compressionMethod;

		return result;
	}

	/** Writes this header to the central directory. */

	public final void write(OutputStream output) throws IOException
	{
		ZipDataOutput data;
		byte[] name, extra;

		name = encodeName(this.fileName, this.flags);
		extra = encodeExtra(this.aesExtra);

		data = new ZipDataOutput(output);
		data.writeInt(0x02014b50);
		data.writeShort(this.versionMadeBy);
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
		data.writeShort((short)0);				// Comment length
		data.writeShort((short)this.diskStart);
		data.writeShort((short)0);				// Internal attributes
		data.writeInt(this.fileName.endsWith("/") ? 0x10 : 0);	// External attributes (MS-DOS directory)
		data.writeInt(this.localHeaderOffset);
		data.writeBytes(name);
		data.writeBytes(extra);
	}
}
