package it.medieval.archive.tar;

import java.util.Date;
import it.medieval.archive.core.EntryInfo;

/**
 * Detailed information about a specific entry in a tar archive.
 *
 *
 */
public final class TarEntryInfo extends EntryInfo
{
    /**
     * File mode.
     */
    public final long size2;
    /**
     * User id.
     *
     */
    public final long uid;
    /**
     * Group id.
     *
     */
    public final long gid;
    /**
     * User name.
     *
     */
    public final String userName;
    /**
     * Group name.
     *
     */
    public final String groupName;

    /**
     * Constructor.
     *
     * @param header
     */
    protected TarEntryInfo(final FileHeader header)
    {
        super(header.name, null, new Date(header.modTime), 0, header.paddedSize, header.realSize);
        size2 = header.mode;
        uid = header.userId;
        gid = header.groupId;
        userName = header.userName;
        groupName = header.groupName;
    }
}
