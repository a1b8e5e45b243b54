package it.medieval.archive.tar;

import java.io.UnsupportedEncodingException;

/**
 * Utility methods.
 *
 *
 */
final class TarUtils
{
    /**
     * Round up to the next 512-bytes tar block.
     *
     * @param n number of bytes
     * @return number of actual storage bytes
     */
    public static final long roundToBlock(final long n)
    {
        final long rem = n % 512L;
        return (rem != 0L ? 512L - rem : 0L) + n;
    }

    /**
     * Returns 'true' if a string can be stored as ISO-8859-1 without loss (or is null).
     *
     * @param s
     * @return
     * @throws UnsupportedEncodingException
     */
    public static final boolean isLatin1(final String s)
    throws UnsupportedEncodingException
    {
        return (s == null) ? true : s.equals(new String(s.getBytes("ISO-8859-1"), "ISO-8859-1"));
    }
}
