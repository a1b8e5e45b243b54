package it.medieval.archive.tar;

/**
 *
 * Location and size of a data block of a sparse tar entry.
 *
 */
final class SparseBlock
{
    protected final long offset;
    protected final long numBytes;
    protected final long paddedNumBytes;

    /**
     * Constructor.
     *
     * @param offset
     * @param numBytes
     */
    public SparseBlock(final long offset, final long numBytes)
    {
        this.offset = offset;
        this.numBytes = numBytes;
        paddedNumBytes = TarUtils.roundToBlock(numBytes);
    }
}
