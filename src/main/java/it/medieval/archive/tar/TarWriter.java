package it.medieval.archive.tar;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Random;
import it.medieval.archive.core.ArchiveWriter;
import it.medieval.archive.core.EntryEncoder;
import it.medieval.archive.core.PathUtils;

/**
* Represents a TAR file writer. The output is not buffered.
*/

public final class TarWriter implements ArchiveWriter
{
	private OutputStream output;
	private final File file;
	private final int randomId;

	public TarWriter(File file)
	{
		this.file = file;
		this.randomId = Math.abs(new Random().nextInt());
	}

	/**
	* Adds a file into the to-be-built archive, and returns the associated <I>Writer</I>.
	*
	* @param entryPath	path of the destination item. A path ending with '/' and a
	*						zero size creates a directory.
	* @param password	unused for TAR files.
	*
	* @exception IOException on low level <I>write</I> exceptions.
	*/

	@Override
	public final EntryEncoder prepareEntry(String entryPath, String password, long entrySize, long modTime, int archiveOptions, int compressionLevel) throws IOException
	{
		FileHeader fileHeader;
		boolean dirEntry;

		entryPath = PathUtils.stripLeadingSlashes(entryPath);
		dirEntry = entryPath.endsWith("/") && entrySize == 0;
		
		// Writes file header
		
		fileHeader = new FileHeader();
		fileHeader.typeFlag = dirEntry ? '5' : '0';
		fileHeader.name = entryPath;
		fileHeader.mode = 0600;    
		fileHeader.realSize = entrySize;
		fileHeader.dataSize = entrySize;
		fileHeader.paddedSize = TarUtils.roundToBlock(entrySize);
		fileHeader.modTime = modTime;

		fileHeader.writeTo(output, randomId);
		
		// Returns a data encoder
		
		return new TarBlockWriter(this.output, fileHeader.paddedSize);
	}
	
	/**
	* Opens the archive.
	*
	* @exception FileNotFoundException if the file can't be created.
	*/
	
	@Override
	public final void open() throws FileNotFoundException
	{
		output = new FileOutputStream(file, false);
	}

	/**
	* Writes the end-of-archive blocks and closes the archive.
	* After a call to this method, this <I>ArchiveWriter</I> instance cannot be used
	* anymore.
	*
	* @exception IOException on low level <I>write</I> exceptions.
	*/

	@Override
	public final void close() throws IOException
	{
		int buf;
		
		for (buf = 0; buf < 2; buf++)
			output.write(TarBlockWriter.zeroBlock);
		
		output.flush();
		closeOutput();
	}

	public final void closeOutput() throws IOException
	{		
		// Closes the output

		output.close();
	}
}
