package it.medieval.archive.zip;

import it.medieval.archive.core.ArchiveEntry;
import it.medieval.archive.core.EntryInfo;

/** An item of a ZIP folder listing: a file with its header, or a folder (no header). */

final class ZipListingItem extends ArchiveEntry
{
	private final String name;
	private final ZipFileHeader header;

	public ZipListingItem(String name, ZipFileHeader header)
	{
		this.name = name;
		this.header = header;
	}

	@Override
	public final EntryInfo getInfo()
	{
		return this.header != null ? new ZipArchiveEntry(this.header) : null;
	}

	@Override
	public final boolean isFolder()
	{
		return this.header == null;
	}

	/** As the tar and gzip entries: true for a file (fs.archive.ArchiveEntry.isFile reads it so). */

	@Override
	public final boolean isEncrypted()
	{
		return this.header != null;
	}

	@Override
	public final String toString()
	{
		return this.name;
	}
}
