/*
 * Concrete activity launched from FTP server notifications; all of its behaviour comes from
 * MexNotifyActivity.
 */
package best.app.forsharing.bluetooth_servers.ftp_server;

import best.app.forsharing.bluetooth_servers.MexNotifyActivity;

public final class NotifyMexFTP extends MexNotifyActivity {}
