/*
 * Holds one transfer's label, source and target folder and name, and both sizes in final fields;
 * the constructor wraps each path and name in a new FilePath or FileName.
 */
package it.medieval.a.transfer;

import it.medieval.fs.core.FileName;
import it.medieval.fs.core.FilePath;

/**
 * An immutable job specification.
 */
public final class TransferSpec
{
    public final String         label;
    public final FilePath       fromDir;
    public final FileName       fromName;
    public final FilePath       toDir;
    public final FileName       toName;
    public final long           fromSize;
    public final long           toSize;

    /**
     * Package-private, so only classes in this package create specs.
     */
    TransferSpec( final String label, final FilePath fromDir, final FileName fromName, final FilePath toDir, final FileName toName, final long fromSize, final long toSize )
    {
        this.label = label;

        this.fromDir = new FilePath( fromDir );
        this.fromName = new FileName( fromName );
        this.toDir = new FilePath( toDir );
        this.toName = new FileName( toName );

        this.fromSize = fromSize;
        this.toSize = toSize;
    }
}
