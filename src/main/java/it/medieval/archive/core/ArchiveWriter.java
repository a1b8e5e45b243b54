package it.medieval.archive.core;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Archive writer interface
 * 
 */
public interface ArchiveWriter
{
	/**
	 * Associate an EntryEncoder helper object to a new item given its relative path
	 * 
	 * @param path
	 * @param comment
	 * @param size
	 * @param date
	 * @param attributes
	 * @param level
	 * @return an EntryEncoder object that will write to the ArchiveWriter stream 
	 * @throws IOException
	 */
	public EntryEncoder prepareEntry(String path, String comment, long size, long date, int attributes, int level) throws IOException;
	
	/**
	 * Open a file stream to write the archive
	 * 
	 * @throws FileNotFoundException
	 */
	public void open() throws FileNotFoundException;

	/**
	 * Close archive writer (file writer will be closed too)
	 * 
	 * @throws IOException 
	 */
	public void close() throws IOException;
}
