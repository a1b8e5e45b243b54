package it.medieval.archive.zip;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import it.medieval.archive.core.ArchiveWriter;
import it.medieval.archive.core.EntryEncoder;
import it.medieval.archive.core.PathUtils;
import it.medieval.zip.aes.AesEncryptor;

/**
 * Represents a ZIP file writer. The output is not buffered.
 */

public final class ZipWriter implements ArchiveWriter
{
	private OutputStream output;
	private final File file;
	private final ZipEntryIndex entryIndex;

	public ZipWriter(File file)
	{
		this.file = file;
		this.entryIndex = new ZipEntryIndex();
	}

	/** Prepares the given stream for AES encryption. */

	private final ZipAesEncryptingStream wrapAesEncryption(String password, AesExtraField aesField, OutputStream output)
		throws IOException
	{
		AesEncryptor encryptor;

		// Adds the two headers needed for AES encrypted files
				
		encryptor = new AesEncryptor(aesField.keyBits);
		encryptor.initEncryption(password);
		
		output.write(encryptor.getSalt());
		output.write(encryptor.getPasswordCheck());

		// Returns the encrypted stream

		return new ZipAesEncryptingStream(output, encryptor);
	}

	private final ZipEncryptingStream wrapTraditionalEncryption(String password, short dosTime, OutputStream output)
		throws IOException
	{
		ZipCryptoKeys cryptoKeys;
					
		// Prepares the simple encryption header
		
		cryptoKeys = new ZipCryptoKeys(password.getBytes("Windows-1252"), dosTime);
		output.write(cryptoKeys.getEncryptionHeader());
		
		// Returns the encrypted stream
			
		return new ZipEncryptingStream(output, cryptoKeys);
	}
	
	/**
	 * Adds a file into the to-be-built archive, and returns a Writer
	 * object. The writer is not buffered.
	 * 
	 * @param entryPath							the destination file name.
	 * @param password							optional password related to the file to write to the
	 * 											archive.
	 * @param uncompressedSize					size of the file.
	 * @param timeStamp							timestamp of the file.
	 * @param archiveOptions					low 16 bits: compression method (8 = deflate);
	 * 											high 16 bits: AES strength (1 = 128, 2 = 192, 3 = 256 bits;
	 * 											0 = traditional encryption when a password is given).
	 * @param compressionLevel					compression level of the entry.
	 * 
	 * @return the data writer, or <CODE>null</CODE> if the compression method is not deflate.
	 * @exception IOException					on low level <I>read</I>/<I>write</I> exceptions.
	 */

	@Override
	public final EntryEncoder prepareEntry(String entryPath, String password, long uncompressedSize,
		long timeStamp, int archiveOptions, int compressionLevel) throws IOException
	{
		// Generic
		
		ZipFileHeader fileHeader;
		ZipLocalHeader localHeader;
		OutputStream diskStream;
		int dataHeaderSize;
		
		boolean isDirectory;
		int compressionMethod;
		boolean isUnicode;
		int encryptionStrength;
		Date entryDate;

		entryPath = PathUtils.stripLeadingSlashes(entryPath);
		isDirectory = entryPath.endsWith("/") && uncompressedSize == 0;
		
		if (isDirectory)
			password = null;

		this.output.flush();
		
		// Options: UTF-8 filenames, encryption type and compression method

		entryDate = new Date(timeStamp);
		isUnicode = !MenuHelper.isAscii(entryPath);
		encryptionStrength = (0xFFFF0000 & archiveOptions) >>> 16;
		compressionMethod = archiveOptions & 0xFFFF;

		if (encryptionStrength != 0)
		{
			// AES encryption
			
			if (!ZipFlags.isPasswordSet(password) || encryptionStrength < 1 || encryptionStrength > 3)
				encryptionStrength = 0;
		}
		
		// Prepares zip local header

		localHeader = new ZipLocalHeader();

		// Zip flags, version, usual informations

		localHeader.versionNeeded = ZipFlags.getVersionNeeded(compressionMethod);

		localHeader.flags.setDataDescriptor(!isDirectory);
		localHeader.flags.setEncrypted(ZipFlags.isPasswordSet(password));
		localHeader.flags.setCompressionLevel(compressionLevel);
		localHeader.flags.setUtf8(isUnicode);
		
		localHeader.compressionMethod = encryptionStrength != 0 ? (short)99 : (short)compressionMethod;
		localHeader.dosTime = ZipDosTime.toDosTime(entryDate);
		localHeader.dosDate = ZipDosTime.toDosDate(entryDate);
		localHeader.fileName = entryPath;

		// Zip file header

		fileHeader = new ZipFileHeader();

		// Zip flags, version, usual informations

		fileHeader.versionMadeBy = 20;
		fileHeader.versionNeeded = ZipFlags.getVersionNeeded(compressionMethod);
		
		fileHeader.flags.setDataDescriptor(!isDirectory);
		fileHeader.flags.setEncrypted(ZipFlags.isPasswordSet(password));
		fileHeader.flags.setCompressionLevel(compressionLevel);
		fileHeader.flags.setUtf8(isUnicode);

		fileHeader.compressionMethod = encryptionStrength != 0 ? (short)99 : (short)compressionMethod;
		fileHeader.dosTime = ZipDosTime.toDosTime(entryDate);
		fileHeader.dosDate = ZipDosTime.toDosDate(entryDate);
		fileHeader.fileName = entryPath;

		// File size and offset
		
		fileHeader.localHeaderOffset = (int)file.length();

		// Registers the file header for the central directory

		this.entryIndex.entries.addElement(fileHeader);
		
		// Sets the AES extra fields

		if (encryptionStrength != 0)
		{
			// Version 1 for entries of at least 1024 bytes, version 2 otherwise

			fileHeader.aesExtra = new AesExtraField(uncompressedSize >= 1024 ? 1 : 2, compressionMethod, encryptionStrength);
			localHeader.aesExtra = new AesExtraField(fileHeader.aesExtra.version, compressionMethod, encryptionStrength);
		}

		localHeader.write(this.output);

		// Adds the encryption header

		if (ZipFlags.isPasswordSet(password))
		{
			if (encryptionStrength != 0)
			{
				dataHeaderSize = fileHeader.aesExtra.saltSize + 2 + 10;
				diskStream = wrapAesEncryption(password, fileHeader.aesExtra, this.output);
			}
			else
			{
				dataHeaderSize = 12;
				diskStream = wrapTraditionalEncryption(password, fileHeader.dosTime, this.output);
			}
		}
		else
		{
			// Uses unwrapped stream (no encryption)
			
			dataHeaderSize = 0;
			diskStream = this.output;
		}
		
		// Sets the deflate compressor stream
		
		return compressionMethod == 8 ? new ZipDeflatingStream(diskStream, this.output, dataHeaderSize,
			compressionLevel, fileHeader) : null;
	}

	/**
	* Opens the archive.
	*
	* @exception FileNotFoundException if the file can't be created.
	*/

	@Override
	public final void open() throws FileNotFoundException
	{
		// Prepares the output
	
		this.output = new FileOutputStream(this.file, false);
	}
	
	/**
	* Writes the central directory and associated headers, and closes the archive.
	* After a call to this method, this object cannot be used anymore.
	*
	* @exception IOException on low level <I>write</I> exceptions.
	*/
	
	@Override
	public final void close() throws IOException
	{
		ZipCentralDirectory cd;
		long startSize, endSize;
		
		// Dumps the file list and other related infos

		this.output.flush();
		
		startSize = this.file.length();
		this.entryIndex.write(this.output);
		
		this.output.flush();

		// Dumps the CentralDirectory

		endSize = this.file.length();
		cd = new ZipCentralDirectory();
		cd.totalEntries = cd.entriesOnDisk = (short)this.entryIndex.entries.size();
		cd.size = (int)(endSize - startSize);
		cd.offset = (int)startSize;
		cd.comment = "Archive Tools\nhttp://www.archivetools.example";

		cd.write(this.output);
		
		// Flushes the output
		
		this.output.flush();
		
		closeOutput();
	}

	public final void closeOutput() throws IOException
	{
		// Closes the output

		this.output.close();
	}
}
