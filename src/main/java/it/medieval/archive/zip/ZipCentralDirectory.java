package it.medieval.archive.zip;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** End of central directory record (signature 0x06054b50). */

final class ZipCentralDirectory
{
	public short diskNumber;
	public short startDisk;
	public short entriesOnDisk;
	public short totalEntries;
	public int size;
	public int offset;
	public String comment;

	/**
	 * Finds the record by scanning back from the end of the archive over at most
	 * 22 + 65535 bytes (the record and its longest comment).
	 *
	 * @return the record, or <CODE>null</CODE> if the archive holds none.
	 */

	public static final ZipCentralDirectory read(ZipMultiDiskFile source, long archiveSize) throws IOException
	{
		ZipCentralDirectory result;
		ZipDataInput input;
		InputStream stream;
		byte[] tail;
		int tailSize, position, commentLength;

		tailSize = (int)Math.min(archiveSize, 22 + 65535);
		if (tailSize < 22)
			return null;

		// Before the disk count is known, disk 0 is the named file itself

		stream = source.openDisk(0);
		try
		{
			if (stream.skip(archiveSize - tailSize) < archiveSize - tailSize)
				return null;
			tail = ZipDataInput.readFully(stream, tailSize);
		}
		finally
		{
			stream.close();
		}

		for (position = tailSize - 22; position >= 0; position--)
		{
			input = new ZipDataInput(tail, position);
			if (input.readInt() != 0x06054b50)
				continue;

			result = new ZipCentralDirectory();
			result.diskNumber = (short)input.readShort();
			result.startDisk = (short)input.readShort();
			result.entriesOnDisk = (short)input.readShort();
			result.totalEntries = (short)input.readShort();
			result.size = input.readInt();
			result.offset = input.readInt();
			commentLength = input.readShort();

			if (position + 22 + commentLength > tailSize)
				continue;

			result.comment = commentLength != 0 ? new String(tail, position + 22, commentLength, "IBM437") : null;
			return result;
		}

		return null;
	}

	/** Writes the record at the position of the stream. */

	public final void write(OutputStream output) throws IOException
	{
		ZipDataOutput data;
		byte[] text;

		text = this.comment != null ? this.comment.getBytes("IBM437") : new byte[0];

		data = new ZipDataOutput(output);
		data.writeInt(0x06054b50);
		data.writeShort(this.diskNumber);
		data.writeShort(this.startDisk);
		data.writeShort(this.entriesOnDisk);
		data.writeShort(this.totalEntries);
		data.writeInt(this.size);
		data.writeInt(this.offset);
		data.writeShort((short)text.length);
		data.writeBytes(text);
	}
}
