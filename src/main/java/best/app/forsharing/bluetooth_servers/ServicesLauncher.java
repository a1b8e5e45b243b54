/*
 * Boot receiver that starts the OPP and FTP services when each is enabled along with its
 * start-on-boot option, and ends the process when neither starts. With FtpSettings' defaults the
 * FTP server is enabled but not started at boot.
 */
package best.app.forsharing.bluetooth_servers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

import best.app.forsharing.bluetooth_servers.ftp_server.FTP_Service;
import best.app.forsharing.bluetooth_servers.ftp_server.FtpSettings;
import best.app.forsharing.bluetooth_servers.opp_server.OPP_Service;
import best.app.forsharing.bluetooth_servers.opp_server.OppSettings;

public final class ServicesLauncher extends BroadcastReceiver {
	private static final void killApp() {
		try {
			Process.killProcess(Process.myPid());
			System.exit(0);
		} catch (final Throwable t) {
		}
	}

	/**
     * Starts the enabled servers after boot; kills the process if none started.
     */
    @Override
    public final void onReceive(final Context context, final Intent intent) {
        
        // Checking invocation parameters
        if ((context != null) && (intent != null)) {
            final String action = intent.getAction();
            if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            	// Becomes true once any startService call returns a component. The FTP step ORs
            	// into it, so an OPP success is kept.
            	boolean result = false;
                OppSettings.init(context);
            	if (OppSettings.isOppEnabled() && OppSettings.isBootEnabled()) {
            		try {
            			result = context.startService(new Intent(context, OPP_Service.class)) != null;
            		} catch (final Throwable t) {
            		}
            	}
            	
            	FtpSettings.init(context);
            	if (FtpSettings.isEnabled() && FtpSettings.isStartOnBoot()) {
            		try {
            			result |= context.startService(new Intent(context, FTP_Service.class)) != null;
            		} catch (final Throwable t) {
            		}
            	}
            	
            	// Also reached when both services are disabled or both launches threw, so a boot
            	// without servers leaves no process running.
            	if (!result) killApp();
            }
        }
    }
}
