package it.medieval.archive.zip;

/** Text helpers of the ZIP writer. */

final class MenuHelper
{
	/** Returns true when every char of the string is below 0x80. */

	public static final boolean isAscii(String text)
	{
		for (int i = 0; i < text.length(); i++)
		{
			if (text.charAt(i) >= 0x80)
				return false;
		}

		return true;
	}
}
