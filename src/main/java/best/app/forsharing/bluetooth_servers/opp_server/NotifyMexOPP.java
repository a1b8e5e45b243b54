/*
 * Empty MexNotifyActivity subclass that OPP_Service passes to notifyMessage as its notification
 * target.
 */
package best.app.forsharing.bluetooth_servers.opp_server;

import best.app.forsharing.bluetooth_servers.MexNotifyActivity;

public final class NotifyMexOPP extends MexNotifyActivity 
{
    // NOP
}
