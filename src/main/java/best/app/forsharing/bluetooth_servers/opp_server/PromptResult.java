/*
 * Monitor that carries one allow/deny answer from OPP_ActivityPrompt to the thread waiting in
 * verifyKey. Both fields start false, so an unanswered prompt reads as denied and not remembered.
 */
package best.app.forsharing.bluetooth_servers.opp_server;

final class PromptResult 
{
    public  final OppSession    session;
    private boolean             allowed;
    private boolean             remember;
    
    public PromptResult(final OppSession session)
    {
        this.session = session;
    }
    
    /**
     * A timeout of zero or less waits without limit; an interrupt just ends the wait.
     */
    public final synchronized void awaitResult(final long millisTimeout)
    {
        try 
        {
            if (millisTimeout > 0)
                wait(millisTimeout);
            
            else
                wait();
        }
        
        catch (final Throwable th) {}
    }
    
    public final synchronized void setResult(final boolean allowed, final boolean remember)
    {
        this.allowed    = allowed;
        this.remember   = remember;
        
        notify();
    }
    
    public final synchronized boolean isAllowed()
    {
        return this.allowed;
    }
    
    public final synchronized boolean isRemembered()
    {
        return this.remember;
    }
}
