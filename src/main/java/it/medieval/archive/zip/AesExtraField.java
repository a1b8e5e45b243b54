package it.medieval.archive.zip;

import java.io.IOException;

final class AesExtraField
{
	protected final int version;
	protected final int compressionMethod;
	protected final int strength;
	
	protected final int keyBits;
	protected final int saltSize;

	public AesExtraField(int version, int compressionMethod, int strength)
	{
		this.version = version;
		this.compressionMethod = compressionMethod;
		this.strength = strength;
		
		this.keyBits = strengthToKeyBits(strength);
		this.saltSize = keyBits >>> 4;
	}

	///////////
	// Utils
	///////////

	/** Converts an AES key strength to bit key size used by the decryption algorithm. */

	private static final int strengthToKeyBits(int strength)
	{
		int keyBits;

		switch (strength)
		{
			case 1:
		
				keyBits = 128;
				break;
			
			case 2:
				
				keyBits = 192;
				break;
				
			case 3:
				
				keyBits = 256;
				break;
				
			default:
				
				keyBits = 0;
		}
		
		return keyBits;
	}

	///////////
	// Static factory methods
	///////////

	/**
	 * Returns an <CODE>AesExtraField</CODE> instance based on informations
	 * pointed by the given stream, or returns null if the given data does not
	 * contain an AES extra field.
	 */
	
	public static final AesExtraField read(ZipDataInput input)
	{
		AesExtraField result;
		int version;
		int signature;
		int strength;
		int compressionMethod;

		version = input.readShort(); 			// AES version
		signature = input.readShort();			// AES extra signature

		strength = input.readByte();			// AES key strength
		compressionMethod = input.readShort();	// Compression method

		result = signature == 0x4541 ? new AesExtraField(version, compressionMethod, strength) : null;
		
		return result;
	}

	////////////
	// Instance methods
	////////////

	/** Writes current object to the given data output. */
	
	public final void write(ZipDataOutput output) throws IOException
	{
		output.writeShort((short)version);
    	output.writeShort((short)0x4541);
		output.writeByte((byte)strength);
		output.writeShort((short)compressionMethod);
	}

	/** Returns true if objects contains valid information. */
	
	public final boolean isValid()
	{
		return version >= 1 && version <= 2 && strength >= 1 && strength <= 3;
	}
}
