package it.medieval.archive.tar;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;
import it.medieval.archive.core.ArchiveReader;
import it.medieval.archive.core.EntryInfo;
import it.medieval.archive.core.EntryList;
import it.medieval.archive.core.PathUtils;
import it.medieval.fs.error.FileSystemException;

/** Represents a TAR file reader. */

public final class TarReader implements ArchiveReader
{
	private final File file;
	private final long archiveSize;
	private final Vector<FileHeader> entries;
	private final HashMap<String, FileHeader> entriesByName;

	/** Constructs a TarReader. */
	
	public TarReader(File file, long archiveSize)
	{
		this.file = file;
		this.archiveSize = archiveSize;
		this.entries = new Vector<FileHeader>();
		this.entriesByName = new HashMap<String, FileHeader>();
	}

	/** Reads a record as a long name. */
	
	private static final String readLongName(InputStream stream, long dataSize, long paddedSize) throws IOException
	{
		byte[] buffer;
		String result;
		long skip;
		
		// Copies the string on the buffer
		
		if (dataSize < 0 || dataSize > Integer.MAX_VALUE)
			throw new IOException("TarReader->pathString) Invalid size of the long pathname string.");

		buffer = new byte[(int)dataSize];

		if (stream.read(buffer) != dataSize)
			throw new IOException("TarReader->pathString) Can't read data of the long pathname string.");
			
		// Moves after record data

		skip = paddedSize - dataSize;
		if (skip > 0)
		{
			if (stream.skip(skip) < skip)
				throw new IOException("TarReader->pathString) Can't skip unused data of the long pathname string.");
		}

		// Converts buffer to a string
		
		result = new String(buffer, "ISO-8859-1").trim();

		return result;
	}

	private static final void closeQuietly(InputStream stream)
	{
		try
		{
			stream.close();
		}
		catch (Exception ignored)
		{					
		}
	}

	private static final boolean hasEntryWithPrefix(String prefix, Vector<FileHeader> entries)
	{
		boolean result;
		
		result = false;
		for (FileHeader fh : entries)
		{
			if (fh.name.startsWith(prefix))
			{
				result = true;
				break;
			}
		}
		
		return result;
	}

	/**
	* Gets an <CODE>EntryInfo</CODE> object which describes the entry
	* with given sequential number.
	* 
	* @param index	zero-based sequential number of the entry.
	* 
	* @return <CODE>null</CODE> if index is below zero or not less
	* than <CODE>getEntryCount()</CODE>.
	*/

	@Override
	public final EntryInfo getEntry(int index)
	{
		FileHeader fileHeader;
		EntryInfo result;
		
		if (index < 0 || index >= entries.size())
			return null;

		fileHeader = entries.elementAt(index);
		result = fileHeader != null ? new TarEntryInfo(fileHeader) : null;

		return result;
	}

	/** 
	* Opens an input stream for given file name.
	* 
	* @param extractPath			file name which identifies the entry to 
	*								decompress.
	* @param password				unused for TAR files.
	* 
	* @exception FileSystemException if no entry exists with given path.
	* @exception IOException on low-level read error.
	*/
		
	@Override
	public final InputStream openEntryStream(String extractPath, String password) throws FileSystemException, IOException
	{
		FileInputStream fileInput;
		FileHeader fileHeader;

		fileHeader = entriesByName.get(extractPath);
		if (fileHeader == null)
			throw new FileSystemException("TarReader->prepareExtract) Given item name not found in the archive!");

		fileInput = new FileInputStream(this.file);
			
		try
		{
			//  Moves to the start of the file data
			
			if (fileHeader.dataOffset > 0)
			{
				if (fileInput.skip(fileHeader.dataOffset) < fileHeader.dataOffset)
					throw new IOException("TarReader->prepareExtract) Can't move to the start of requested TAR file data.");
			}
		}
		catch (IOException ex)
		{
			closeQuietly(fileInput);
			throw ex;
		}
				
		// The data stream is limited to file size to avoid reads after
		// actual file data (like next header + data + padding).

		return new TarInputStream(fileInput, fileHeader.realSize);
	}

	/**
	* Returns <CODE>true</CODE> if any entry of current archive is encrypted; a tar
	* archive has no encryption.
	*/
		
	@Override
	public final boolean isEncrypted()
	{
		return false;
	}

	/**
	* Returns <CODE>true</CODE> if current archive is able to perform
	* extraction operations.
	*/

	@Override
	public final boolean canExtract(String password)
	{
		return true;
	}
							
	/**
	* Returns an <CODE>EntryList</CODE> object which contains the files and
	* directories placed inside of the given directory.
	*
	* @param dirPath		path of a directory of which you wish to
	*						obtain the list of contained files.
	*/
	
	@Override
	public final EntryList listEntries(String dirPath)
	{
		EntryList result;
		Vector<String> processedDirectories;
		FileHeader fh;
		Enumeration<FileHeader> ee;
		String fileName;
		int dirPathLen;
		String subDirName;
		int slashPos;
		int lastSlashPos;

		// Initialization

		result = new EntryList();
		if (dirPath == null)
			dirPath = "";
		
		dirPathLen = dirPath.length();
		processedDirectories = new Vector<String>();

		// Processes each file header

		for (ee = entries.elements(); ee.hasMoreElements();)
		{
			fh = ee.nextElement();
			fileName = fh.name;

			if (fileName.startsWith(dirPath))
			{
				//  Finds the position of the first slash after the directory path

				slashPos = fileName.indexOf('/', dirPathLen);
				
				//  File is in the current directory

				if (slashPos == -1 && fileName.length() > dirPathLen)
				{
					result.addEntry(new TarEntry(fileName.substring(dirPathLen), fh));
				}
				else
				{
					lastSlashPos = fileName.lastIndexOf('/');
					
					if (slashPos == lastSlashPos)
					{
						//  This item represents a directory
						
						subDirName = fileName.substring(dirPathLen, lastSlashPos);
						if (!processedDirectories.contains(subDirName))
						{
							result.addEntry(new TarEntry(subDirName, null));
							processedDirectories.addElement(subDirName);
						}
					}
					
					if (slashPos != -1)
					{	
						subDirName = fileName.substring(dirPathLen, slashPos);
						if (!processedDirectories.contains(subDirName))
						{
							result.addEntry(new TarEntry(subDirName, null));
							processedDirectories.addElement(subDirName);
						}
					}
				}
			}
		}

		return result;
	}
	
	/** Returns the path of current archive. */
	
	@Override
	public final String getPath()
	{
		return this.file != null ? this.file.toString() : null;
	}

	/**
	*  Reads all tar headers and fills the entry table.
	* 
	* @exception FileSystemException if a numeric value of the archive can't be parsed.
	* @exception IOException on low-level read error.
	*/

	@Override
	public final void open() throws FileSystemException, IOException
	{
		FileInputStream fileInput;
		FileHeader currentHeader;
		FileHeader globalHeader;
		FileHeader paxHeader;
		Vector<FileHeader> pendingDirs;
		long filePointer;
		String longPath;
		int zeroBlocks;
		long totalSkipBytes;
		
		// Initializes the table

		fileInput = new FileInputStream(this.file);
		currentHeader = null;
		globalHeader = null;
		paxHeader = null;

		longPath = null;
		pendingDirs = new Vector<FileHeader>();
		
		zeroBlocks = 0;
		filePointer = 0;
		try
		{
			// Processes the archive

			while (true)
			{
				// Reads the record
						
				currentHeader = FileHeader.readFrom(fileInput);

				if (currentHeader == null)
				{
					// Advances the file pointer over the empty block
					
					filePointer += 512;
					
					// Ensures that we read enough continuous zero blocks
				
					zeroBlocks++;
					if (zeroBlocks < 2)
						continue;
					else
						break;
				}
				
				// Moves over the header

				filePointer += currentHeader.headerSize;
				totalSkipBytes = filePointer;

				// Processes the record

				if (currentHeader.typeFlag == '5')
				{
					// Discards dir size
					
					currentHeader.dataSize = 0;
					currentHeader.paddedSize = 0;
					currentHeader.realSize = 0;
				}

				switch (currentHeader.typeFlag)
				{
					// Handled record types
						
					case '0':
					case '7': // Contiguous file; same as '0'
					case 'S': // Sparse file
						
						// Merges headers
						
						if (longPath != null)
							currentHeader.name = longPath;

						if (paxHeader != null)
							PaxParser.merge(currentHeader, paxHeader);
						else if (globalHeader != null)
							PaxParser.merge(currentHeader, globalHeader);

						if (currentHeader.paxSparse)
							totalSkipBytes += PaxParser.processSparseVersion1(fileInput, currentHeader);
						
						// Inserts the item (it should be a file)
					
						if (currentHeader.name != null)
						{
							if (currentHeader.name.endsWith("/"))
							{
								// A name ending with a slash is a directory;
								// discards the size as it should be zero.
								
								currentHeader.paddedSize = 0;
								currentHeader.dataSize = 0;
								currentHeader.realSize = 0;
							}
							else
							{
								currentHeader.name = PathUtils.stripLeadingSlashes(currentHeader.name);
								this.entriesByName.put(currentHeader.name, currentHeader);
								this.entries.addElement(currentHeader);
							}
						}

						// Skips the file data
						
						if (currentHeader.paddedSize > 0)
						{
							if (fileInput.skip(currentHeader.paddedSize) < currentHeader.paddedSize)
								throw new IOException("TarReader->openArchive) Can't skip file data of current record (pos: " 
									+ Long.toString(totalSkipBytes) + ").");
						}
							
						paxHeader = null;
						longPath = null;

						break;
					
					case 'D': // GNU extension (directory entry)
					case '5':

						// Merges headers
						
						if (longPath != null)
							currentHeader.name = longPath;
						
						if (paxHeader != null)
							PaxParser.merge(currentHeader, paxHeader);
						else if (globalHeader != null)
							PaxParser.merge(currentHeader, globalHeader);

						// Queues the item (it should be a directory)

						pendingDirs.addElement(currentHeader);
						
						// Falls through
						
					case 'N':
					case '1':
					case '2':
					case '3':
					case '4':
					case '6':
					
						paxHeader = null;
						longPath = null;
						
						// Falls through, now we handle only the padded size

					case 'A':
					case 'K':
					case 'V':
						
						if (currentHeader.paddedSize > 0)
						{
							if (fileInput.skip(currentHeader.paddedSize) < currentHeader.paddedSize)
								throw new IOException("TarReader->openArchive) Can't skip uknown bytes of current record (pos: " 
									+ Long.toString(totalSkipBytes) + ").");
						}						

						break;
					
					// Special handled types
						
					case 'L':
						
						// GNU extension (long filenames)
						
						if (currentHeader.dataSize < 0 || currentHeader.dataSize > this.archiveSize - filePointer)
							throw new IOException("TarReader->openArchive) Long pathname record exceeds the archive size (pos: " 
								+ Long.toString(totalSkipBytes) + ").");

						longPath = readLongName(fileInput, currentHeader.dataSize, currentHeader.paddedSize);
						break;
						
					case 'M':
						
						throw new IOException("TarReader->openArchive) Multi-part TAR archives are not supported.");

					case 'X':
					case 'x':
						
						// POSIX.1-2001 extension (extra attributes with extended headers)
						
						paxHeader = PaxParser.parse(fileInput, currentHeader.dataSize, currentHeader.paddedSize);
						break;

					case 'g':
						
						// POSIX.1-2001 extension (global attributes)
						
						globalHeader = PaxParser.parse(fileInput, currentHeader.dataSize, currentHeader.paddedSize);
						break;

					default:
						
						// Unknown type flag
						
						throw new IOException("TarReader->openArchive) Unrecognized typeFlag ('" 
							+ currentHeader.typeFlag + "').");
				}

				// Saves file position for extracting single contiguous file data

				currentHeader.dataOffset = totalSkipBytes;
				filePointer = totalSkipBytes + currentHeader.paddedSize;

				// Exits upon reaching the archive size
					
				if (filePointer >= this.archiveSize)
					break;
				else
					zeroBlocks = 0;
			}
			
			// Adds the pending directories not already covered by other entries
			
			while (!pendingDirs.isEmpty())
			{
				currentHeader = pendingDirs.remove(0);
				if (!hasEntryWithPrefix(currentHeader.name, pendingDirs) && !hasEntryWithPrefix(currentHeader.name, entries))
				{
					entries.add(currentHeader);
					entriesByName.put(currentHeader.name, currentHeader);
				}
			}
		}
		catch (NumberFormatException ex)
		{
			throw new FileSystemException("TarReader->openArchive) Can't correctly parse a numeric string value present " +
				"in this TAR archive (" + ex.getMessage() + ").");
		}
		finally
		{
			// Closes the file
		
			fileInput.close();
		}
	}

	/** Returns <CODE>null</CODE> for TAR files. */
	
	@Override
	public final String getComment()
	{
		return null;
	}

	/** Returns the number of entries in current archive. */
	
	@Override
	public final int getEntryCount()
	{
		return this.entries.size();
	}
}
