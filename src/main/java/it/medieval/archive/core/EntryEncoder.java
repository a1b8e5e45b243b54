package it.medieval.archive.core;

import java.io.IOException;

/**
 * Archive Entry encoding helper class
 * 
 */
public interface EntryEncoder
{
	/**
	 * Compress and write compressed data to the underlying stream
	 * 
	 * @param bytes
	 * @param offset
	 * @param length
	 * @throws IOException
	 */
	public void write(byte[] bytes, int offset, int length) throws IOException;
	
	/**
	 * Finish writing compressed data
	 * 
	 * @throws IOException
	 */
	public void finish() throws IOException;
}
