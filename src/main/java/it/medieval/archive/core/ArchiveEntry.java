package it.medieval.archive.core;

/**
 * Archive entry stub class
 * 
 */
public abstract class ArchiveEntry
{
	/**
	 * Obtain the file informations for this entry
	 * 
	 * @return the file informations for this entry
	 */
	public abstract EntryInfo getInfo();
	
	/**
	 * Return true if this Archive entry is for a Folder
	 * 
	 * @return true if this Archive entry is for a Folder
	 */
	public abstract boolean isFolder();
	
	/**
	 * Return true if this Archive entry is encrypted
	 * 
	 * @return true if this Archive entry is encrypted
	 */
	public abstract boolean isEncrypted();
}
