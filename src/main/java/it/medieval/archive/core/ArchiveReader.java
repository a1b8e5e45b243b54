package it.medieval.archive.core;

import it.medieval.fs.error.FileReadException;
import it.medieval.fs.error.FileSystemException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Archive reader interface
 * 
 */
public interface ArchiveReader
{
	/**
	 * Obtain an EntryInfo object for the item at specified index
	 * 
	 * @param index
	 * @return an EntryInfo object
	 */
	public EntryInfo getEntry(final int index);
	
	/**
	 * If a path is given, the method will return an input stream to read extracted data.
	 * 
	 * @param path
	 * @param password
	 * @return a stream to read data from the given archive item, or null if
	 * no item path is given
	 * @throws FileSystemException
	 * @throws FileReadException
	 * @throws IOException
	 */
	public InputStream openEntryStream(String path, String password) throws FileSystemException, FileReadException, IOException;

	/**
	 * Return true if any entry of this archive is encrypted
	 * 
	 * @return true if any entry of this archive is encrypted
	 */
	public boolean isEncrypted();

	/**
	 * Check if the archive can extract its data with the given password
	 * 
	 * @param password
	 * @return true if the archive can actually extract data with that password
	 */
	public boolean canExtract(String password);

	/**
	 * Get list of elements in the archive for a specified folder path
	 * 
	 * @param folderPath
	 * @return EntryList object with list of elements found
	 */
	public EntryList listEntries(final String folderPath);

	/**
	 * @return the path of the archive
	 */
	public String getPath();

	/**
	 * Open an archive to read & extract compressed data
	 * 
	 * @throws IOException
	 * @throws FileSystemException
	 */
	public void open() throws FileSystemException, IOException;
	
	/**
	 * @return the archive comment
	 */
	public String getComment();
	
	/**
	 * @return the number of entries in this archive
	 */
	public int getEntryCount();
}
