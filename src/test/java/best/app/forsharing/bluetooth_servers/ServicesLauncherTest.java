/*
 * Checks that a boot broadcast starts only the servers whose start-on-boot preference is set. With
 * opp_boot true and ftp_boot false in the default preference file, OPP_Service is the only service
 * started.
 */
package best.app.forsharing.bluetooth_servers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import best.app.forsharing.bluetooth_servers.opp_server.OPP_Service;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServicesLauncherTest {

	@Test
	public void bootStartsTheServicesSetToStartOnBoot() throws Exception {
		ObexPeer.resetStatics();
		final Application app = RuntimeEnvironment.getApplication();
		// commit writes synchronously, so the values are stored before the broadcast is sent.
		app.getSharedPreferences("best.app.forsharing_preferences", Context.MODE_PRIVATE).edit()
				.putBoolean("opp_boot", true).putBoolean("ftp_boot", false).commit();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(OPP_Service.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// No second start follows, so FTP stays off.
		assertNull(shadowOf(app).getNextStartedService());
	}
}
