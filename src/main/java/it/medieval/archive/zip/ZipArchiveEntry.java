package it.medieval.archive.zip;

import it.medieval.archive.core.EntryInfo;

/** The description of a ZIP entry. */

public final class ZipArchiveEntry extends EntryInfo
{
	/** 0, or the WinZip AES version (1 or 2) of an AES encrypted entry. */

	public int authMode;

	ZipArchiveEntry(ZipFileHeader header)
	{
		super(header.fileName, null, ZipDosTime.toDate(header.dosDate, header.dosTime), header.crc,
			header.compressedSize, header.uncompressedSize);

		this.authMode = header.isAesEncrypted() ? header.aesExtra.version : 0;
	}
}
