/*
 * Exercises the WPanel home-screen widget through Robolectric's widget manager. The widget's LED
 * icons are read back as drawable resource ids, its toggle rows are clicked, and the started
 * services, activities and adapter state are checked. Redraws are driven by sending the
 * widget-update broadcast by hand, as a home screen would.
 */
package best.app.forsharing;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import best.app.forsharing.bluetooth_servers.ObexPeer;
import best.app.forsharing.bluetooth_servers.opp_server.OPP_Service;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WPanelTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

	/**
	 * Returns the resource id the icon's drawable was created from, so on and off LEDs are told
	 * apart by drawable resource.
	 */
	private int led(final int widget, final int icon) {
		return shadowOf(((ImageView) widgets.getViewFor(widget).findViewById(icon)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * Idles the main looper after the click so work the click posts finishes before the caller
	 * checks it.
	 */
	private void click(final int widget, final int button) {
		widgets.getViewFor(widget).findViewById(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Sends an explicit update broadcast to WPanel for this one widget id and lets the receiver
	 * run.
	 */
	private void update(final int widget) {
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, WPanel.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { widget }));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void togglesStartServicesAndPowerAndFollowRefreshRequests() throws Exception {
		// Resets static preference holders left by earlier tests. The adapter is enabled so the
		// Bluetooth LED starts lit.
		ObexPeer.resetStatics();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		final int id = widgets.createWidget(WPanel.class, R.layout.widget_panel);
		assertEquals(R.drawable.widget_led_on, led(id, R.id.widget_id_ico_bt));
		assertEquals(R.drawable.widget_led_off, led(id, R.id.widget_id_ico_opp));

		click(id, R.id.widget_id_rl_opp);
		final Intent started = shadowOf(app).getNextStartedService();
		assertEquals(OPP_Service.class.getName(), started.getComponent().getClassName());
		// the service asks the widget to redraw (the host's manager does not shadow the redraw by
		// provider, so the test sends the update the home screen would)
		final ServiceController<OPP_Service> opp = Robolectric.buildService(OPP_Service.class, started).create();
		// The service's redraw request is a broadcast addressed to WPanel's component with data
		// custom:255; only its presence is checked.
		assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> i.getComponent() != null
				&& WPanel.class.getName().equals(i.getComponent().getClassName()) && "custom:255".equals(String.valueOf(i.getData()))));
		update(id);
		assertEquals(R.drawable.widget_led_on, led(id, R.id.widget_id_ico_opp));
		opp.destroy();
		update(id);
		assertEquals(R.drawable.widget_led_off, led(id, R.id.widget_id_ico_opp));

		// the service left the adapter discoverable: the toggle asks for it to lapse at once
		click(id, R.id.widget_id_rl_disc);
		final Intent disc = shadowOf(app).getNextStartedActivity();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, disc.getAction());
		assertEquals(1, disc.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));

		// The adapter was on, so the Bluetooth toggle turns it off.
		click(id, R.id.widget_id_rl_bt);
		assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
		new WPanel().onDisabled(app);
	}
}
