package it.medieval.archive.core;

import java.util.Vector;

/**
 * Stub class holding an archive content list of Files and Folders
 * 
 */
public final class EntryList
{
	/**
	 * Files entry list
	 */
	private Vector<ArchiveEntry> files;

	/**
	 * Folders entry list
	 */
	private Vector<ArchiveEntry> folders;

	/**
	 * All the entries list
	 */
	private Vector<ArchiveEntry> entries;

	/**
	 * Prepare an EntryList object for a ArchiveReader object
	 */
	public EntryList()
	{
		files = new Vector<ArchiveEntry>();
		folders = new Vector<ArchiveEntry>();
		entries = new Vector<ArchiveEntry>();
	}

	/**
	 * @return the entries list
	 */
	public final Vector<ArchiveEntry> getEntries()
	{
		return entries;
	}

	/**
	 * Add a new entry to the list
	 * 
	 * @param entry
	 */
	public final void addEntry(ArchiveEntry entry)
	{
		// Null entries are ignored, duplicates are not. Each entry goes into the full list and
		// into exactly one of files or folders, chosen by isFolder.
		if (entry != null)
		{
			entries.addElement(entry);

			if (entry.isFolder())	folders.addElement(entry);
			else					files.addElement(entry);
		}
	}
}
