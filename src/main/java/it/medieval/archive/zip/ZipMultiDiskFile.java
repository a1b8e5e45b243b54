package it.medieval.archive.zip;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.Vector;

/**
 * The volumes of a ZIP archive: a split archive keeps disk 0 in name.z01,
 * disk 1 in name.z02 and so on, and its last disk in the named file.
 */

final class ZipMultiDiskFile
{
	private final File file;
	private int diskCount;

	public ZipMultiDiskFile(File file)
	{
		this.file = file;
		this.diskCount = 1;
	}

	public final void setDiskCount(int diskCount)
	{
		this.diskCount = diskCount;
	}

	private final File getDiskFile(int disk)
	{
		String name;
		int dot;

		if (disk >= this.diskCount - 1)
			return this.file;

		name = this.file.getName();
		dot = name.lastIndexOf('.');
		if (dot >= 0)
			name = name.substring(0, dot);

		return new File(this.file.getParentFile(), name + (disk < 9 ? ".z0" : ".z") + Integer.toString(disk + 1));
	}

	/**
	 * Opens the given disk. On a split archive the stream goes on into the
	 * following disks, as data may cross a disk boundary.
	 */

	public final InputStream openDisk(int disk) throws IOException
	{
		Vector<InputStream> disks;

		if (disk >= this.diskCount - 1)
			return new FileInputStream(this.file);

		disks = new Vector<InputStream>();
		try
		{
			for (int i = disk; i < this.diskCount; i++)
				disks.addElement(new FileInputStream(getDiskFile(i)));
		}
		catch (IOException ex)
		{
			for (InputStream stream : disks)
				stream.close();
			throw ex;
		}

		return new SequenceInputStream(disks.elements());
	}

	/** Returns the path of the archive. */

	@Override
	public final String toString()
	{
		return this.file.toString();
	}
}
