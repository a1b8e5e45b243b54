package it.medieval.archive.tar;

import java.io.IOException;
import java.io.OutputStream;
import it.medieval.archive.core.EntryEncoder;

/**
 * Private tar block writer.
 * It will decorate another stream.
 *
 */
final class TarBlockWriter implements EntryEncoder
{
    /**
     * A zeroed-block, used to pad tar-blocks (512 bytes long).
     */
    protected static final byte[] zeroBlock = new byte[512];
    private int written;
    private final OutputStream out;
    private final long expectedSize;

    /**
     * Constructor.
     *
     * @param out
     * @param expectedSize
     */
    public TarBlockWriter(final OutputStream out, final long expectedSize)
    {
        this.out = out;
        this.expectedSize = expectedSize;
    }

    /**
     * Write padding to align with file blocks
     *
     * @throws IOException
     */
    @Override
    public final void finish()
    throws IOException
    {
        final int i = (int) expectedSize - (int) written;
        if (i > 0 && i < 512)
        {
            out.write(TarBlockWriter.zeroBlock, 0, i);
        }
        out.flush();
    }

    /**
     *
     * @param b
     * @param off
     * @param len
     * @throws IOException
     */
    @Override
    public final void write(final byte[] b, final int off, final int len)
    throws IOException
    {
        out.write(b, off, len);
        written += len;
    }
}
