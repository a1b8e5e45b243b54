package it.medieval.archive.core;

/**
 * Entry path helper utils
 * 
 */
public final class PathUtils
{
	/**
	 * Purge a entry name from any leading slashes found
	 * 
	 * @param path
	 * @return a path string without any leading slashes symbols
	 */
	public static final String stripLeadingSlashes(String path)
	{
		int n = 0;

		if (path != null)
		{
			while (n < path.length() && path.charAt(n) == '/')	n++;
		}

		// "//a/b" becomes "a/b" and "///" becomes "". Null is returned as null.
		if (n > 0)	return path.substring(n);
				
		return path;
	}
}
