package it.medieval.archive.tar;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Random;
import java.util.Vector;

/**
 * Information about a tar entry.
 *
 * Note that some fields are not used/saved in the output file.
 *
 */
final class FileHeader
{
    protected char typeFlag;
    protected int headerSize;
    protected String name;
    protected String userName;
    protected String groupName;
    protected long userId;
    protected long groupId;
    protected long mode;
    protected long dataSize;
    protected long paddedSize;
    protected long realSize;              // on sparse file, it is the full file size.

    protected long modTime;
    protected Vector<SparseBlock> sparseBlocks;
    protected boolean paxSparse;
    protected long bytesRead;             // bytes consumed while reading sparse 1.0 numbers
    protected long dataOffset;            // position of the entry data in the archive

    private static final long parseOctal(final byte[] buf, final int ofs, final int len)
    throws UnsupportedEncodingException
    {
        return parseOctal(buf, ofs, len, 0L);
    }

    private static final long parseOctal(final byte[] buf, final int ofs, final int len, final long defVal)
    throws UnsupportedEncodingException
    {
        long result=defVal;
        int start = 0;
        int end = len - 1;
        final byte[] str = copyBytes(buf, ofs, len);
        final int count = str.length;

        /*
         * Skip leading NUL, '0' and space chars
         */
        while (start < count)
        {
            if (str[start] == 0 || str[start] == '0' || str[start] == ' ')
            {
                start++;
            }
            else
            {
                break;
            }
        }
        /*
         * Skip backward blank -spaces- chars
         */
        while (end >= start)
        {
            if (str[end] == 0 || str[end] == ' ')
            {
                end--;
            }
            else
            {
                break;
            }
        }
        /*
         * Parse the octal number, but only if it's valid
         */
        if (end>=start)
        {
            result=Long.parseLong(new String(str, start, end - start + 1, "ISO-8859-1"), 8);
        }
        return result;
    }

    /**
     * Create a new {@link FileHeader} instance from
     * the specified {@link InputStream}.
     *
     * @param in
     * @return the FileHeader instance, or null at the end of the archive.
     * @throws IOException
     */
    public static final FileHeader readFrom(final InputStream in) throws IOException
    {
        FileHeader result = null;

        /*
         * Ensure that we process at least one tar block (512 bytes)
         */
        byte[] buf = new byte[512];
        long s1 = 0;

        final long r = in.read(buf);
        if (r <= 0)
        {
            return null;
        }
        if (r != 512)
        {
            throw new IOException("FileHeader->load) Not enough bytes available to load a new FileHeader record.");
        }

        /*
         * Just to detect an end tar segment
         */
        boolean endHeader = true;

        /*
         * Calc the checksum, considering "checksum field" as blank spaces
         * (both the unsigned and the signed sum are accepted).
         */
        long s2=0;
        for (int iP = 0; iP < 512; iP++)
        {
            final byte bL = buf[iP];
            endHeader = endHeader && (bL == 0);
            if (iP >= 148 && iP < 156)
            {
                s1 += ' ';
                s2 += ' ';
            }
            else
            {
                s1 += (((int) bL) & 0xFF);
                s2 += bL;
            }
        }
        /*
         * A block made only of \0 marks the end of the archive
         */
        if (!endHeader)
        {
            /*
             * Get and check the checksum
             */
            final long chk = parseOctal(buf, 148, 8);
            if ((chk == s1) || ((chk==s2)))
            {
                /*
                 * NULL Terminated text. Offset 0;
                 */
                String n = readString(buf, 0, 100);

                /*
                 * Just the old V7 interface. The format is:
                 *
                 * mode: offset 100, 8 bytes, octal ASCII
                 * uid: offset 108, 8 bytes, octal ASCII
                 * gid: offset 116, 8 bytes, octal ASCII
                 * size: offset 124, 12 bytes, octal ASCII
                 * mtime: offset 136, 12 bytes, octal ASCII (seconds since 1/1/1970)
                 * chksum: offset 148, 8 bytes (sum the header only, substitute blanks for this section)
                 */
                long m = parseOctal(buf, 100, 8);
                long u = parseOctal(buf, 108, 8);
                long g = parseOctal(buf, 116, 8);
                long s = parseOctal(buf, 124, 12);
                long mt = parseOctal(buf, 136, 12);

                /*
                 * Entry type flag
                 */
                char fl = (char) (buf[156] & 0xFF);

                String uid = null;      // Users and groups info.
                String gid = null;
                String pre = null;
                long rs = 0;            // Real size.
                int hs = 512;           // Header size.

                final Vector<SparseBlock> sparse = new Vector<SparseBlock>();

                /*
                 * Just the "New Format"
                 *
                 *	    Offset	Size	Field
                 *	    257 	6   	magic	      "ustar"
                 *	    265 	32  	user name     C string, NULL terminated.
                 *	    297  	32  	group name    C string, NULL terminated.
                 *	    345 	155 	prefix        path prefix, or GNU sparse data.
                 *	    386 	4x24	GNU sparse records.
                 *	    482 	1	    GNU flag: 1 means that extension blocks with more sparse records follow.
                 *	    483 	12      GNU real size.
                 */
                final String magic = readString(buf, 257, 6);
                if ((magic != null) && magic.equals("ustar"))
                {
                    uid = readString(buf, 265, 32);
                    gid = readString(buf, 297, 32);

                    boolean prefixed = false;
                    if ((((pre = readString(buf, 345, 155))) != null))
                    {
                        /*
                         * The prefix is valid only if all the space at its right is really empty;
                         * if it is, CONCATENATE the pathname.
                         */
                        boolean full = true;
                        for (int pos = 345 + pre.length(); pos < 512; pos++)
                        {
                            full = full && (buf[pos] == 0);
                        }
                        if (full)
                        {
                            n = pre + '/' + (n == null ? "" : n);
                            prefixed = true;
                        }
                    }

                    /*
                     * If the prefix isn't used, that area holds the GNU sparse data
                     */
                    if (!prefixed)
                    {
                        /*
                         * Get real size
                         */
                        rs = parseOctal(buf, 483, 12);
                        /*
                         * Parse all sparse records.
                         */
                        parseSparseBlocks(sparse, buf, 386, 4);
                        byte isExtended = buf[482];

                        while (isExtended == 1)
                        {
                            final long r2 = in.read(buf);
                            if (r2 != 512)
                            {
                                throw new IOException("FileHeader->load) Not enough bytes available to load a new FileHeader record, containing GNU 'sparse' records.");
                            }
                            parseSparseBlocks(sparse, buf, 0, 21);
                            isExtended = buf[504];
                            hs += 512;
                        }
                    }
                }
                /*
                 * Set '0' as the default type
                 */
                if (fl == 0)
                {
                    fl = '0';
                }
                /*
                 * Create the new header
                 */
                result = new FileHeader();
                result.typeFlag = fl;
                result.headerSize = hs;
                result.name = n;
                result.mode = m;
                result.dataSize = s;
                result.paddedSize = TarUtils.roundToBlock(s);
                result.realSize = rs > 0 ? rs : s;    // if not zero!
                result.modTime = mt * 1000L;
                result.userId = u;
                result.groupId = g;
                result.userName = uid;
                result.groupName = gid;
                if (sparse != null && !sparse.isEmpty())
                {
                    result.sparseBlocks = sparse;
                }
            }
            else
            {
                throw new IOException("FileHeader->load) Invalid checksum for the readen FileHeader data!");
            }
        }
        return result;
    }

    /**
     * Write an octal string to buf, at offset 'ofs', in a field of size 'len'.
     * The number is left-padded with zeros and the last byte of the field is not written.
     *
     * @param ls      Long to write out in octal
     * @param buf     The byte buffer (buf.length>=(ofs+len))
     * @param ofs     The starting offset within buf
     * @param len     The size of the field
     * @throws UnsupportedEncodingException
     */
    private static final void writeOctal(final long ls, final byte[] buf, final int ofs, final int len)
    throws UnsupportedEncodingException
    {
        final int total = len - 1;
        String str = Long.toString(ls, 8);
        int slen = total - str.length();

        for (int i = 0; i < slen; ++i)
        {
            str = "0" + str;
        }

        writeString(str, buf, ofs, len - 1);     // One byte less for the ending 0
    }

    /**
     * Write a Latin-1 string to buf, truncated to 'len' bytes.
     *
     * @param s
     * @param buf
     * @param ofs
     * @param len
     * @throws UnsupportedEncodingException
     */
    private static final void writeString(final String s, final byte[] buf, final int ofs, final int len)
    throws UnsupportedEncodingException
    {
        if (s != null)
        {
            final byte[] bL = s.getBytes("ISO-8859-1");
            System.arraycopy(bL, 0, buf, ofs, Math.min(len, bL.length));
        }
    }

    /**
     * Parse an entire sparse segment, after processing of fixed fields.
     * @param sparse
     * @param buf
     * @param ofs
     * @param maxSegs
     * @throws UnsupportedEncodingException
     */
    private static final void parseSparseBlocks(final Vector<SparseBlock> sparse, final byte[] buf, final int ofs, final int maxSegs)
    throws UnsupportedEncodingException
    {
        int lofs = ofs;
        int count = maxSegs;     // A break mean that we have finished, not an error!
        while (--count >= 0)
        {
            final long offset = parseOctal(buf, lofs, 12, -1L);
            final long numBytes = parseOctal(buf, lofs + 12, 12, -1L);
            lofs += 24;

            /*
             * If both values are not specified, there are no more records.
             */
            if (offset == -1L && numBytes == -1L)
            {
                break;
            }
            /*
             * A missing value counts as zero.
             */
            sparse.addElement(new SparseBlock(offset == -1L ? 0 : offset, numBytes == -1L ? 0 : numBytes));
        }
    }

    /**
     * Build a 512 bytes ustar header block.
     *
     * @param th
     * @param pre
     * @param nam
     * @return
     * @throws UnsupportedEncodingException
     */
    private static final byte[] buildHeaderBlock(final FileHeader th, final String pre, final String nam)
    throws UnsupportedEncodingException
    {
        final byte[] buf = new byte[512];

        writeString(nam, buf, 0, 100);

        writeOctal(th.mode, buf, 100, 8);
        writeOctal(th.userId, buf, 108, 8);
        writeOctal(th.groupId, buf, 116, 8);
        writeOctal(th.dataSize, buf, 124, 12);
        writeOctal(th.modTime / 1000L, buf, 136, 12);
        buf[156] = (byte) th.typeFlag;

        writeString("ustar", buf, 257, 6);
        buf[263] = '0';
        buf[264] = '0';
        writeString(th.userName, buf, 265, 32);
        writeString(th.groupName, buf, 297, 32);
        writeOctal(0L, buf, 329, 8);
        writeOctal(0L, buf, 337, 8);

        writeString(pre, buf, 345, 155);

        /*
         * Add checksum, pretending that field is filled with spaces
         */
        long s1=0;
        for (int i = 0; i < 512; i++)
        {
            s1 += (i < 148 || i >= 156 ? ((long) buf[i]) & 0x00FFL : ' ');
        }
        writeOctal(s1, buf, 148, 7);
        buf[155] = (byte) ' ';

        return buf;
    }

    /**
     * Read a NULL terminated Latin-1 string, trimmed.
     *
     * @param buf
     * @param ofs
     * @param len
     * @return the string, or null if empty.
     * @throws UnsupportedEncodingException
     */
    private static final String readString(final byte[] buf, final int ofs, final int len)
    throws UnsupportedEncodingException
    {
        final byte[] str = copyBytes(buf, ofs, len);
        int le = 0;
        while ((le < len) && (str[le] != 0))
        {
            le++;
        }
        return ((le > 0) ? new String(str, 0, le, "ISO-8859-1").trim() : null);
    }

    /**
     * Copies a range of bytes into a new array.
     *
     * @param src
     * @param ofs
     * @param len
     * @return
     */
    private static final byte[] copyBytes(final byte[] src, final int ofs, final int len)
    {
        final byte[] result = new byte[len];
        System.arraycopy(src, ofs, result, 0, len);
        return result;
    }

    /***
     * Write a header in the output stream
     *
     * @param out
     * @param idx
     * @throws IOException
     */
    public final void writeTo(final OutputStream out, final int idx)
    throws IOException
    {
        String nam = null;
        String pre = null;

        /*
         * A ustar header holds a name up to 100 chars, plus a prefix up to 155 chars.
         * If the name can't be split that way, or isn't Latin-1, or the size doesn't fit
         * the octal field, the PAX header is used.
         */
        boolean usPax = false;
        if (!TarUtils.isLatin1(name) || name.length() > 255 || dataSize > 077777777777L)
        {
            usPax = true;
        }

        if (!usPax)
        {
            if (name.length() > 100)
            {
                final int idx2 = name.lastIndexOf('/', 155);
                if (idx2 != -1)
                {
                    nam = name.substring(idx2 + 1);
                    if (nam.length() <= 100)
                    {
                        pre = name.substring(0, idx2);
                    }
                    else
                    {
                        usPax = true;
                    }
                }
                else
                {
                    usPax = true;
                }
            }
            else
            {
                nam = name;
            }
        }

        /*
         * Write the PAX key-value records, encoded as a pseudo-file entry, right before this one.
         */
        if (usPax)
        {
            final byte[] paxBuf = PaxParser.buildPaxHeader(name, dataSize, modTime);

            /*
             * The ustar header of this entry gets a placeholder name.
             */
            nam = "placeholder_" + Integer.toString(Math.abs((new Random()).nextInt()));
            final String pathName = "./PaxHeaders." + Integer.toString(idx) + "/" + nam;

            final char oldType = typeFlag;
            final long oldDataSize = dataSize;
            typeFlag = 'x';
            dataSize = paxBuf.length;

            final byte[] buf = buildHeaderBlock(this, null, pathName);                      // no prefix, build the header for this record.

            out.write(buf);
            out.write(paxBuf);

            final int extraBytes = 512 - ((int) (paxBuf.length) & 0x01FF);                  // Pad the PAX data to a whole block.
            if (extraBytes > 0 && extraBytes < 512)
            {
                out.write(new byte[extraBytes]);
            }
            typeFlag = oldType;
            dataSize = oldDataSize;
        }

        /*
         * Write a pure-ustar header-block
         */
        final byte[] buf = buildHeaderBlock(this, pre, nam);
        out.write(buf);
    }
}
