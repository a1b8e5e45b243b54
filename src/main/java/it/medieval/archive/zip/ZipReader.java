package it.medieval.archive.zip;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;
import it.medieval.archive.core.ArchiveReader;
import it.medieval.archive.core.EntryInfo;
import it.medieval.archive.core.EntryList;
import it.medieval.zip.aes.AesDecryptor;
import it.medieval.fs.error.FileReadException;
import it.medieval.fs.error.FileSystemException;

/** Represents a *.zip file reader. */

public final class ZipReader implements ArchiveReader
{
	private ZipCentralDirectory directory;
	private ZipEntryIndex entries;
	private final ZipMultiDiskFile source;
	private final long archiveSize;
	
	/** Constructs a ZipReader. */
	
	public ZipReader(File file, long archiveSize)
	{
		this.source = new ZipMultiDiskFile(file);
		this.archiveSize = archiveSize;
	}
	
	/**
	 * Returns the uncompressed data size of an entry, preferring the value shared
	 * by the central directory and local headers, or -1 if no size is known.
	 *  
	 * @param fileHeader	central directory file header.
	 * @param localHeader	local file header.
	 */
	
	private final int resolveUncompressedSize(ZipFileHeader fileHeader, ZipLocalHeader localHeader)
	{
		int u64;
		
		u64 = -1;
		if (fileHeader.uncompressedSize > 0
		&& localHeader.uncompressedSize > 0
		&& fileHeader.uncompressedSize == localHeader.uncompressedSize) 
		{
			u64 = fileHeader.uncompressedSize;
		}
		else
		{
			if (localHeader.uncompressedSize > 0 && !localHeader.flags.isDataDescriptor())
				u64 = localHeader.uncompressedSize;
			else if (fileHeader.uncompressedSize > 0)
				u64 = fileHeader.uncompressedSize;
		}
		
		return u64;
	}

	/**
	 * Reads AES special header from stream. It also throws an exception
	 * on invalid values.
	 * 
	 * @param password		password of current file.
	 * @param fileHeader	Central directory file header.
	 * @param localHeader	Local file header (which holds additional AES informations).
	 * @param stream		input stream able to read the file header.
	 * 
	 * @throws IOException if an I/O error occours.
	 */
	
	private final ArchiveHashes initAesDecryption(String password, ZipFileHeader fileHeader, ZipLocalHeader localHeader,
		InputStream stream) throws FileSystemException, FileReadException, IOException
	{
		AesDecryptor decryptor;
		byte[] saltValue;
		byte[] passwordVerification;
		int minCompressedSize;
		int saltSize;
		int compressedSize;

		/// Initialization
		
		if ((saltSize = fileHeader.aesExtra.saltSize) <= 0)
			throw new FileSystemException("ZipReader->initAESDecryption) Invalid salt value size (" + Integer.toString(saltSize) + ").");

		minCompressedSize = saltSize + 2 + 10;
		
		compressedSize = localHeader.compressedSize > 0 && localHeader.compressedSize == fileHeader.compressedSize
			? localHeader.compressedSize : fileHeader.compressedSize;
		
		// Rejects unusually small compressed data sizes

		if (compressedSize < minCompressedSize)
			throw new IOException("ZipReader->initAESDecryption) Compressed data of the encrypted file is too small.");

		// Reads salt value
		
		saltValue = new byte[saltSize];
		passwordVerification = new byte[2];
		
		stream.read(saltValue);
		stream.read(passwordVerification);

		// Initializes password hash and password check

		decryptor = new AesDecryptor(localHeader.aesExtra.keyBits);
		decryptor.initDecryption(password, saltValue, passwordVerification);
		
		return new ArchiveHashes(stream, decryptor, compressedSize - minCompressedSize);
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

	/**
	 * Initializes a ZIP InputStream upon a stream object with traditional encryption.
	 * It also detects and throws an exception using wrong passwords.
	 * 
	 * @param password		password of current file.
	 * @param fileHeader	Central directory file header (here used for data size).
	 * @param localHeader	Local file header.
	 * @param stream		input stream able to read the file header.
	 * 
	 * @exception IOException if an I/O error occours.
	 */
	
	private final ZipDecryptingStream initSimpleDecryption(String password, ZipFileHeader fileHeader, ZipLocalHeader localHeader,
		InputStream stream) throws FileReadException, IOException
	{
		// DECRYPTION HEADER VARIABLES
		
		ZipCryptoKeys cryptoKeys;
		byte[] decryptHeader;
		int decryptHeaderSize;

		// GENERAL DATA
		
		long compressedSize;
		boolean passwordOK;

		// DECRYPTION HEADER
		
		decryptHeaderSize = 12;
		passwordOK = true;

		compressedSize = localHeader.compressedSize > 0 && localHeader.compressedSize == fileHeader.compressedSize
			? localHeader.compressedSize
			: fileHeader.compressedSize;

		if (compressedSize < decryptHeaderSize)
			throw new IOException("ZipReader->initSimpleDecryption) Compressed data of the encrypted file is too small.");
		
		// Reads and validates single-stage encryption header data

		decryptHeader = new byte[decryptHeaderSize];
		stream.read(decryptHeader);
		
		cryptoKeys = new ZipCryptoKeys(password.getBytes("Windows-1252"), decryptHeader);

		if (localHeader.flags.isDataDescriptor())
		{
			if ((byte)(localHeader.dosTime >>> 8) != decryptHeader[decryptHeaderSize - 1])
				passwordOK = false;
		}
		else
		{
			if ((byte)(localHeader.crc >>> 24) != decryptHeader[decryptHeaderSize - 1])
				passwordOK = false;
		}

		if (!passwordOK)
			throw new FileReadException("ZipReader->initSimpleDecryption) Given password is not valid!");

		// Prepares ZIP stream

		return new ZipDecryptingStream(stream, cryptoKeys);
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
		ZipFileHeader fileHeader;
		ZipArchiveEntry result;
		
		if (index < 0 || index >= this.entries.getCount())
			return null;

		fileHeader = entries.getHeader(index);
		result = fileHeader != null ? new ZipArchiveEntry(fileHeader) : null;

		return result;
	}

	/** 
	* Opens an input stream for given file name.
	* 
	* @param extractPath			file name which identifies the entry to 
	*								decompress.
	* @param password				optional password related to the file to obtain the
	* 								extraction of.
	* 
	* @return the input stream, or <CODE>null</CODE> if the entry has no data or
	*					its compression method is not supported.
	* @exception FileSystemException if no entry exists with given path, or the
	*					entry can't be extracted by this implementation.
	* @exception FileReadException if the given password is not valid.
	* @exception IOException on low-level read error.
	*/
		
	@Override
	public final InputStream openEntryStream(String extractPath, String password) throws FileSystemException,
		FileReadException, IOException
	{
		InputStream diskStream;
		ZipFileHeader fileHeader;
		ZipLocalHeader localHeader;
		InputStream result;

		// Gets the ZIP entry with given path

		fileHeader = this.entries.entriesByName.get(extractPath);
		if (fileHeader == null)
			throw new FileSystemException("ZipReader->prepareExtract) Given item name not found in the archive!");

		if (!fileHeader.flags.isDataDescriptor() && fileHeader.compressedSize <= 0 && fileHeader.uncompressedSize <= 0)
		{
			// No data to read (directory or empty file)
							
			result = null;
		}
		else
		{
			// Checks for currently supported compression methods
					
			if (fileHeader.compressionMethod != 0 && fileHeader.compressionMethod != 8)
			{
				throw new FileSystemException("ZipReader->prepareExtract) Compression method " 
					+ Integer.toString(fileHeader.compressionMethod)
					+ " is currently not supported by this ZIP implementation (file \"" + fileHeader.fileName + "\").");
			}
	
			// Checks for currently supported decompression versions
	
			if (!fileHeader.isAesEncrypted() && (fileHeader.versionNeeded & 0xFF) > 20)
			{
				throw new FileSystemException("ZipReader->prepareExtract) File \"" + fileHeader.fileName 
					+ "\" needs an higher ZIP decoder version (" + Integer.toHexString((fileHeader.versionNeeded & 0xFF) >>> 4)
					+ "." + Integer.toHexString(fileHeader.versionNeeded & 0x0F) + ").");
			}
							
			// Rejects strong encryption
	
			if (fileHeader.flags.isStrongEncrypted() || fileHeader.flags.isCentralDirectoryEncrypted())
			{
				throw new FileSystemException("ZipReader->prepareExtract) Strong encryption is currently not supported by this ZIP implementation (file \"" 
					+ fileHeader.fileName + "\").");
			}
	
			// Checks for correctly specified disk start (in the case of spanned or split extraction)

			if (this.directory.diskNumber > 0)
			{
				// Error (out of range start disk)
				
				if (fileHeader.diskStart > this.directory.startDisk
				|| fileHeader.diskStart > this.directory.diskNumber)
				{
					throw new FileSystemException("ZipReader->prepareExtract) Wrong disk number start specified in the FileHeader (file \"" 
						+ fileHeader.fileName + "\").");
				}
			}
									
			// Opens the volume holding the entry

			diskStream = this.source.openDisk(fileHeader.diskStart);

			try
			{
				if (fileHeader.localHeaderOffset > 0)
				{
					if (diskStream.skip(fileHeader.localHeaderOffset) < fileHeader.localHeaderOffset)
						throw new IOException("ZipReader->prepareExtract) Can't move to requested ZIP file entry.");
				}

				// Gets local file headers and moves after it (to start of data)
							
				localHeader = ZipLocalHeader.read(diskStream, fileHeader);
					
				//  Gets stream wrapper from the encryption method
								
				if (fileHeader.flags.isEncrypted())
				{
					if (password == null || password.length() == 0)
						throw new FileSystemException("ZipReader->prepareExtract) File \"" + fileHeader.fileName + "\" is encrypted, therefore, require a password.");
					
					if (fileHeader.isAesEncrypted())
						diskStream = initAesDecryption(password, fileHeader, localHeader,
							diskStream);
					else
						diskStream = initSimpleDecryption(password, fileHeader, localHeader,
							diskStream);
				}
			}
			catch (FileSystemException ex)
			{
				closeQuietly(diskStream);
				throw ex;
			}
			catch (IOException ex)
			{
				closeQuietly(diskStream);
				throw ex;
			}
			
			// Gets the input stream from the compression method
				
			switch (fileHeader.compressionMethod)
			{
				case 0:
					
					result = new ZipStoredStream(diskStream, resolveUncompressedSize(fileHeader, localHeader));
					break;
				
				case 8:

					result = new InflaterInputStream(diskStream, new Inflater(true));
					break;
				
				default:
					
					// Currently unsupported algorithm
									
					closeQuietly(diskStream);
					result = null;
					break;
			}
		}

		return result;		
	}
	
	/**
	* Returns <CODE>true</CODE> if any entry of current archive is encrypted.
	*/
	
	@Override
	public final boolean isEncrypted()
	{
		return this.entries.isEncrypted();
	}
	
	/**
	* Tries the given password on the encrypted entries of the archive. Returns
	* <CODE>false</CODE> on a wrong password, <CODE>true</CODE> as soon as an
	* encrypted entry can be opened or if no entry is encrypted, else
	* <CODE>false</CODE> if no encrypted entry could be opened.
	*/

	@Override
	public final boolean canExtract(String password)
	{
		boolean result;
		InputStream stream;
		ZipFileHeader fileHeader;
		Enumeration<ZipFileHeader> files;

		// Scans for files
		
		result = true;
		for (files = this.entries.entries.elements(); files.hasMoreElements();)
		{
			fileHeader = files.nextElement();
			if (!fileHeader.flags.isEncrypted())
				continue;

			try
			{
				stream = openEntryStream(fileHeader.fileName, password);
			}
			catch (FileReadException ignored)
			{
				closeQuietly(null);
				return false;
			}
			catch (Throwable ex)
			{
				closeQuietly(null);
				result = false;
				continue;
			}

			closeQuietly(stream);
			return true;
		}
		
		return result;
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
		ZipFileHeader fh;
		Enumeration<ZipFileHeader> ee;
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

		for (ee = entries.entries.elements(); ee.hasMoreElements();)
		{
			fh = ee.nextElement();
			fileName = fh.fileName;

			if (fileName.startsWith(dirPath))
			{
				//  Finds the position of the first slash after the directory path

				slashPos = fileName.indexOf('/', dirPathLen);
				
				//  File is in the current directory

				if (slashPos == -1 && fileName.length() > dirPathLen)
				{
					result.addEntry(new ZipListingItem(fileName.substring(dirPathLen), fh));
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
							result.addEntry(new ZipListingItem(subDirName, null));
							processedDirectories.addElement(subDirName);
						}
					}
					
					if (slashPos != -1)
					{
						//  This item represents a directory
						
						subDirName = fileName.substring(dirPathLen, slashPos);
						if (!processedDirectories.contains(subDirName))
						{
							result.addEntry(new ZipListingItem(subDirName, null));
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
		return this.source != null ? this.source.toString() : null;
	}

	/**
	* Reads the <I>ZipCentralDirectory</I> header and all the file headers
	* of the archive.
	* 
	* @exception IOException if the archive can't be read or holds incongruent
	*					informations.
	*/

	@Override
	public final void open() throws IOException
	{
		// Creates the structures
		
		this.directory = ZipCentralDirectory.read(this.source, this.archiveSize);
		if (this.directory == null)
			throw new IOException("ZipReader->openArchive) Can't open this ZIP file, probably it could be corrupted.");

		// Checks the central directory status

		if (this.directory.startDisk > this.directory.diskNumber)
			throw new IOException("ZipReader->openArchive) Incongruent informations about the spanned/splitted files.");

		// Sets the number of volumes of a multi-disk archive

		if (this.directory.diskNumber > 0)
			this.source.setDiskCount(this.directory.diskNumber + 1);
		
		// Reads the listing
		
		this.entries = ZipEntryIndex.read(source, directory.startDisk, directory.offset, directory.totalEntries);
	}
	
	/**
	* Returns the comment of the current archive.
	*/
	
	@Override
	public final String getComment()
	{
		return this.directory != null ? this.directory.comment : null;
	}
	
	/** Returns the number of entries in current archive. */

	@Override
	public final int getEntryCount()
	{
		return this.entries.getCount();
	}
}
