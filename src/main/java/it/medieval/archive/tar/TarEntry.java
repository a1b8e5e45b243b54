package it.medieval.archive.tar;

import it.medieval.archive.core.ArchiveEntry;
import it.medieval.archive.core.EntryInfo;

/**
 * Represents an entry in a tar archive.
 *
 */
public final class TarEntry extends ArchiveEntry
{
    private final String name;
    protected final FileHeader header;

    /**
     *
     * @param name
     * @param header
     */
    protected TarEntry(final String name, final FileHeader header)
    {
        this.name = name;
        this.header = header;
    }

    /**
     * Returns the detailed informations for this entry.
     *
     * @return
     */
    @Override
    public final EntryInfo getInfo()
    {
        return header != null ? new TarEntryInfo(header) : null;
    }

    /**
     * Tests if this entry is a folder.
     *
     * @return
     */
    @Override
    public final boolean isFolder()
    {
        return header == null;
    }

    /**
     * Tests if this entry is encrypted.
     *
     * @return
     */
    @Override
    public final boolean isEncrypted()
    {
        return header != null;
    }

    /**
     * Compare two object of this type and says if they are the same
     *
     * @param o
     * @return
     */
    @Override
    public final boolean equals(final Object o)
    {
        boolean result;
        if (o == null)
        {
            result = false;
        }
        else if (o == this)
        {
            result = true;
        }
        else
        {
            if (o instanceof TarEntry)
            {
                final TarEntry other = (TarEntry) o;
                result = (header == other.header);
                if (result)
                {
                    if (name != null)
                    {
                        result = name.equalsIgnoreCase(other.name);
                    }
                    else if (other.name != null)
                    {
                        result = false;
                    }
                }
            }
            else
            {
                result = false;
            }
        }
        return result;
    }

    /**
     * This has to correspond with the "equals" method above.
     *
     * @return
     */
    @Override
    public int hashCode()
    {
        return 79 * ((name != null ? name.hashCode() : 0) + 553) + (header != null ? header.hashCode() : 0);
    }

    /**
     * Returns the name of this entry.
     *
     * @return
     */
    @Override
    public final String toString()
    {
        return name;
    }
}
