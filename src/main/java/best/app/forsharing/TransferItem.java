/*
 * Immutable record of one transfer entry: an identifier, a numeric state code and a finished flag.
 */
package best.app.forsharing;

import java.util.UUID;

public final class TransferItem 
{
    public final UUID uuid;
    public final int state;
    public final boolean finished;
    
    public TransferItem(final UUID uuid, final int state, final boolean finished) 
    {
        this.uuid = uuid;
        this.state = state;
        this.finished = finished;
    }
}
