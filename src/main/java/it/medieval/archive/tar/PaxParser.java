package it.medieval.archive.tar;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * A simple POSIX PAX records parser.
 * A PAX header, in fact, is nothing more than a key-value associative text.
 */
final class PaxParser
{
    /**
     * Write a long value (like system time, file size) as a PAX record.
     *
     * @param out
     * @param key
     * @param valueLong
     * @return
     * @throws IOException
     */
    private static final int writePaxRecord(final ByteArrayOutputStream out, final String key, final long valueLong)
    throws IOException
    {
        return writePaxRecord(out, key, Long.toString(valueLong));
    }

    /**
     * Well-Formed PAX record: "&lt;length&gt; key=value\n", UTF-8 encoded.
     *
     * @param out
     * @param key
     * @param value
     * @return the length of the record, or 0 if nothing was written.
     * @throws IOException
     */
    private static final int writePaxRecord(final ByteArrayOutputStream out, String key, String value)
    throws IOException
    {
        int count;
        if (key != null && value != null)
        {
            final byte[] kBuf = key.getBytes("UTF-8");
            final byte[] vBuf = value.getBytes("UTF-8");

            int base = kBuf.length + vBuf.length + 3; // 3 = ' ' + '=' + '\n'
            /*
             * The record length includes the digits of the length itself.
             */
            count = base + Integer.toString(Integer.toString(base).length() + base).length();

            out.write(Integer.toString(count).getBytes("UTF-8"));
            out.write(' ');
            out.write(kBuf);
            out.write('=');
            out.write(vBuf);
            out.write('\n');
        }
        else
        {
            count = 0;
        }

        return count;
    }

    /**
     * Read the GNU sparse-version 1 map, which comes at the start of the entry data,
     * and skip its padding.
     *
     * @param in
     * @param th
     * @return the number of bytes skipped
     * @throws IOException
     */
    public static final long processSparseVersion1(final InputStream in, final FileHeader th)
    throws IOException
    {
        th.bytesRead = 0;

        if (th.sparseBlocks == null)
        {
            th.sparseBlocks = new Vector<SparseBlock>();
        }

        /*
         * Load all the infos
         */
        long numSpa = readSparseNumber(in, th);
        while (--numSpa >= 0)
        {
            final long offset = readSparseNumber(in, th);
            final long numBytes = readSparseNumber(in, th);

            /*
             * Negative values are ignored
             */
            if (offset>=0 && numBytes>=0)
            {
                th.sparseBlocks.addElement(new SparseBlock(offset, numBytes));
            }
        }

        /*
         * Skip padding.
         */
        final long skp = TarUtils.roundToBlock(th.bytesRead);
        final long dif = skp - th.bytesRead;
        if (dif > 0 && in.skip(dif) < dif)
        {
            throw new IOException("PaxParser->processSparseVersion1) Can't skip unused data of the PAX 'sparse' header, version 1.0.");
        }

        /*
         * The map is part of the header, not of the data.
         */
        th.paddedSize -= skp;
        th.dataSize -= skp;
        th.headerSize += skp;

        th.bytesRead = 0;

        return skp;
    }

    /**
     * Parse a PAX extended header.
     *
     * @param in    the InputStream.
     * @param size  the size of the data,
     * @param end   the size of the data, padded to the block size
     * @throws IOException
     */
    public static final FileHeader parse(final InputStream in, final long size, final long end)
    throws IOException
    {
        final FileHeader result = new FileHeader();

        /*
         * Read the entire segment
         */
        if (size < 0 || size > Integer.MAX_VALUE)
        {
            throw new IOException("PaxParser->parse) Invalid size of the PAX extended header data.");
        }
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
        final byte[] chunk = new byte[512];
        long remaining = size;
        while (remaining > 0)
        {
            final int n = in.read(chunk, 0, (int) Math.min(chunk.length, remaining));
            if (n <= 0)
            {
                throw new IOException("PaxParser->parse) Can't read PAX extended header data.");
            }
            data.write(chunk, 0, n);
            remaining -= n;
        }
        final byte[] buf = data.toByteArray();

        long numBytes = end - size;
        if (numBytes > 0 && in.skip(numBytes) < numBytes)
        {
            throw new IOException("PaxParser->parse) Can't skip unused data of the PAX extended header.");
        }

        /*
         * Variables used to keep track of sparse records
         */
        long sOffset;
        long sReadSize;
        final Vector<SparseBlock> sp = new Vector<SparseBlock>();
        int retroPhased = 0;

        int offs = 0;
        sOffset = -1;
        sReadSize = -1;
        for (; ; )
        {
            final int recStart = offs;

            /*
             * Parse the string, assuming this is all UTF-8 encoded
             * "<length> key=value\n"
             */
            int off2 = offs;
            while (buf[off2] != ' ')
            {
                if ((++off2) >= size)
                {
                    throw new IOException("PaxParser->parse) Invalid PAX extended header data: can't parse 'length' number.");
                }
            }
            final long chunkSize = Long.parseLong(new String(buf, offs, off2 - offs, "UTF-8"));
            offs = ++off2;

            while (buf[off2] != '=')
            {
                if ((++off2) >= size)
                {
                    throw new IOException("PaxParser->parse) Invalid PAX extended header data: can't parse 'key' string.");
                }
            }

            String s1 = new String(buf, offs, off2 - offs, "UTF-8").trim();

            String key = (s1);
            offs = ++off2;
            while (buf[off2] != '\n')
            {
                if ((++off2) >= size)
                {
                    throw new IOException("PaxParser->parse) Invalid PAX extended header data: can't parse 'value' string.");
                }
            }
            String value = new String(buf, offs, off2 - offs, "UTF-8").trim();
            offs = ++off2;

            if (offs - recStart != (int)chunkSize )
            {
                throw new IOException("PaxParser->parse) Parsed PAX entry could be corrupted.");
            }

            if ("mtime".equals(key))
            {
                result.modTime = (long)(Double.parseDouble(value) * 1000L);          // seconds (maybe with a fraction) to ms.
            }
            if ("uname".equals(key))
            {
                result.userName = value;
            }
            if ("gname".equals(key))
            {
                result.groupName = value;
            }
            if ("uid".equals(key))
            {
                result.userId = Long.parseLong(value);
            }
            if ("gid".equals(key))
            {
                result.groupId = Long.parseLong(value);
            }
            if ("path".equals(key))
            {
                result.name = value;
            }
            if ("size".equals(key))
            {
                result.dataSize = Long.parseLong(value);
            }
            if ("GNU.sparse.name".equals(key))                      // Overrides the name field
            {
                result.name = value;
            }
            if ("GNU.sparse.size".equals(key) || "GNU.sparse.realsize".equals(key))     // The size of the real file
            {
                result.realSize = Long.parseLong(value);
            }
            if ("GNU.sparse.map".equals(key))
            {
                parseGnuSparseMap(sp, value);
            }
            if ("GNU.sparse.major".equals(key))
            {
                retroPhased |= 0x02;
            }
            if ("GNU.sparse.minor".equals(key))
            {
                retroPhased |= 0x01;
            }
            /*
             * Old style sparse records: an offset/numbytes pair per block.
             */
            if ("GNU.sparse.offset".equals(key) || "GNU.sparse.numbytes".equals(key))
            {
                if ("GNU.sparse.offset".equals(key))
                {
                    sOffset = Long.parseLong(value);
                }
                else
                {
                    sReadSize = Long.parseLong(value);
                }
                /*
                 * Add the block once both values are known.
                 */
                if (sOffset != -1 && sReadSize != -1)
                {
                    sp.addElement(new SparseBlock(sOffset, sReadSize));
                    sOffset = -1;
                    sReadSize = -1;
                }
            }

            /*
             * End of the flow
             */
            if (offs >= buf.length)
            {
                if (sp.isEmpty())
                {
                    if (retroPhased == 0x03)
                    {
                        result.paxSparse = true;
                    }
                }
                else
                {
                    result.sparseBlocks = sp;
                }
                break;
            }
        }
        return result;
    }

    /**
     * Merge headers: the values set in 'th2' override the ones of 'th'.
     *
     * @param th
     * @param th2
     */
    public static final void merge(final FileHeader th, final FileHeader th2)
    {
        if (th2.modTime != 0)
        {
            th.modTime = (th2.modTime);
        }
        if (th2.userName != null)
        {
            th.userName = (th2.userName);
        }
        if (th2.groupName != null)
        {
            th.groupName = (th2.groupName);
        }
        if (th2.userId != 0)
        {
            th.userId = (th2.userId);
        }
        if (th2.groupId != 0)
        {
            th.groupId = (th2.groupId);
        }
        if (th2.name != null)
        {
            th.name = (th2.name);
        }
        if (th2.dataSize != 0)
        {
            th.dataSize = (th2.dataSize);
        }
        if (th2.realSize != 0)
        {
            th.realSize = (th2.realSize);
        }
        if (th2.sparseBlocks != null)
        {
            th.sparseBlocks = th2.sparseBlocks;
        }
        if (th2.paxSparse)
        {
            th.paxSparse = true;
        }
    }

    /**
     * Parse a classic old-style sparse-map
     *
     * @param sp
     * @param s
     */
    private static final void parseGnuSparseMap(final Vector<SparseBlock> sp, final String s)
    {
        /*
         * Parse it just like a normal two-number list !!
         */
        int offs = 0;
        while (true)
        {
            int i = s.indexOf(',', offs);
            if (i == -1)
            {
                break;
            }
            final long offset = Long.parseLong(s.substring(offs, i).trim());
            i++;
            offs = s.indexOf(',', i);
            if (offs == -1 && offset >= 0)
            {
                offs = s.length();
            }
            final long numBytes = Long.parseLong(s.substring(i, offs).trim());
            offs++;

            if (offset >= 0 && numBytes >= 0)
            {
                sp.addElement(new SparseBlock(offset, numBytes));
            }
        }
    }

    /**
     * Build the data of a PAX entry.
     * It has the minimum information requested (plus the file-name, of course).
     *
     * @param nam
     * @param dataSize
     * @param modTime
     * @return
     * @throws IOException
     */
    public static final byte[] buildPaxHeader(final String nam, final long dataSize, final long modTime)
    throws IOException
    {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        writePaxRecord(out, "path", nam);
        writePaxRecord(out, "size", dataSize);
        writePaxRecord(out, "mtime", modTime / 1000L);
        return out.toByteArray();
    }

    /**
     * Read a number of the sparse format 1.0, ended by '\n' or NUL.
     *
     * @param in
     * @param th
     * @return
     * @throws IOException
     */
    private static final long readSparseNumber(final InputStream in, final FileHeader th)
    throws IOException
    {
        final StringBuffer numBuf = new StringBuffer();

        for (; ; )
        {
            th.bytesRead++;
            final int ch = in.read();
            if (ch != '\n' && ch != 0)
            {
                if (ch == -1)
                {
                    throw new IOException("PaxParser->numberSparseVersion1) Unexpected end of stream reached.");
                }
                numBuf.append((char) ch);
            }
            else
            {
                break;
            }
        }

        return Long.parseLong(numBuf.toString().trim());
    }
}
