/*
 * Home-screen widget with four LED buttons: Bluetooth power, discoverability, an FTP service and
 * an OPP service. State lives in static fields shared by every callback in the process: the
 * adapter handle, an enabled flag, busy flags and per-button click times. Clicks come back as
 * broadcasts to this receiver, carrying a button code in the data URI. onReceive debounces them
 * and then toggles the adapter or starts and stops a service. System Bluetooth state and scan-mode
 * broadcasts rebuild the RemoteViews and push them to all instances. onEnabled, onUpdate or the
 * lazy check in onReceive must bind the adapter first; until then, events are ignored.
 */
package best.app.forsharing;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.widget.RemoteViews;

import best.app.forsharing.bluetooth_servers.ftp_server.FTP_Service;
import best.app.forsharing.bluetooth_servers.ftp_server.FtpSettings;
import best.app.forsharing.bluetooth_servers.opp_server.OPP_Service;
import best.app.forsharing.bluetooth_servers.opp_server.OppSettings;
import best.app.forsharing.cache.FileUtils;

import it.medieval.bluetooth.BluetoothAdapter;
import it.medieval.bluetooth.BluetoothLibrary;

import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class WPanel extends AppWidgetProvider
{

    /**
     * Minimum gap, in elapsedRealtime milliseconds, between two accepted clicks on the same
     * button.
     */
    private static final int CLICK_THRESHOLD = 1250;

    /**
     * Button codes travel as the scheme-specific part of the click intent's URI; for example,
     * CLICK_CODE_DISC (0x22) becomes "custom:34", and onReceive parses 34 back.
     */
    private static final int CLICK_CODE_BT = 0x11;
    private static final int CLICK_CODE_DISC = 0x22;
    private static final int CLICK_CODE_FTP = 0x33;
    private static final int CLICK_CODE_OPP = 0x44;
    /**
     * Code used by requestRefresh; it is never debounced and only redraws the widget.
     */
    private static final int CLICK_CODE_REQUEST_UPDATE = 0xff;

    /**
     * Names every instance of this widget at once, both to count them and to push the same views
     * to all of them.
     */
    private static final ComponentName widgetComponent = new ComponentName("best.app.forsharing", "best.app.forsharing.WPanel");

    /**
     * A null value means the adapter is not bound; every state query either checks isServiceBound
     * or catches the exception that a null handle throws.
     */
    private static final AtomicReference<BluetoothAdapter> controller = new AtomicReference<BluetoothAdapter>(null);

    /**
     * While a flag is true, that button shows the null LED and its clicks do nothing; initService
     * clears both flags once the adapter is bound.
     */
    private static final AtomicBoolean ftpBusy = new AtomicBoolean();
    private static final AtomicBoolean oppBusy = new AtomicBoolean();

    /**
     * Three states: null means no init or shutdown has run in this process yet, TRUE follows
     * initService, and FALSE follows shutdownService. onReceive acts only on TRUE.
     */
    private static final AtomicReference<Boolean> enabledFlag = new AtomicReference<>(null);
    /**
     * Last accepted click time per button code; it is cleared when the first instance is added or
     * the last one is removed.
     */
    private static final Hashtable<Integer, Long> lastClickTimes = new Hashtable<>();

    /**
     * Maps a widget state code to an LED: 0 gives off, 2 gives on, 1 and 3 give mid, and anything
     * else, including -1 from a failed query, gives the null LED.
     */
    private static final int ledForState(final int btState)
    {
        final int ret;

        switch (btState)
        {
            case 0:
                ret = R.drawable.widget_led_off;
                break;
            case 1:
            case 3:
                ret = R.drawable.widget_led_mid;
                break;
            case 2:
                ret = R.drawable.widget_led_on;
                break;
            default:
                ret = R.drawable.widget_led_null;
                break;
        }

        return ret;
    }

    /**
     * A null flag means unknown and shows the null LED.
     */
    private static final int ledForFlag(final Boolean flag)
    {
        return flag == null ? R.drawable.widget_led_null : flag.booleanValue() ? R.drawable.widget_led_on : R.drawable.widget_led_off;
    }

    private static final PendingIntent pendingClickIntent(final Context context, final int which)
    {
        // The request code is always 0. The PendingIntents still differ because their data URIs
        // differ, and without FLAG_UPDATE_CURRENT an existing matching one is reused.
        return PendingIntent.getBroadcast(context, 0, buildActionIntent(context, which), PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Sends the refresh code to this receiver, which rebuilds the views and pushes them to every
     * instance; any failure to send is swallowed, so the caller never sees an error.
     */
    public static final void requestRefresh(final Context context)
    {
        try
        {
            context.sendBroadcast(buildActionIntent(context, CLICK_CODE_REQUEST_UPDATE));
        }
        catch (final Throwable t)
        {
        }
    }

    /**
     * Sets all four LEDs on views. A non-null btValue or discValue, taken from a broadcast, is
     * used as is; null makes the method query the adapter.
     */
    private static final void applyIcons(final RemoteViews views, final Integer btValue, final Boolean discValue)
    {
        if (isServiceBound())
        {
            final int state;
            int ico;

            state = btValue != null ? btValue : getBtState();

            ico = ledForState(state);
            views.setImageViewResource(R.id.widget_id_ico_bt, ico);

            // The discoverability LED is set only while state is 2. For example, a state broadcast
            // mapped to 2 with a null discValue makes this branch call getDiscoverable for a fresh
            // reading.
            if (state == 2)
            {
                ico = ledForFlag(discValue == null ? getDiscoverable() : discValue);
                views.setImageViewResource(R.id.widget_id_ico_disc, ico);
            }
            else
            {
                // State 0 and unknown codes such as -1 blank the discoverability LED.
                if (state == 0)
                {
                    views.setImageViewResource(R.id.widget_id_ico_disc, R.drawable.widget_led_null);
                }
                else
                    // Transitional states (1 and 3) leave the icon as it is.
                    if (state != 1 &&
                            state != 3)
                    {
                        views.setImageViewResource(R.id.widget_id_ico_disc, R.drawable.widget_led_null);
                    }
            }

            // A busy flag shows the null LED; otherwise the LED reflects whether the service
            // reports itself running or active.
            if (ftpBusy.get() == false)
                views.setImageViewResource(R.id.widget_id_ico_ftp, FtpSettings.isRunning() ? R.drawable.widget_led_on : R.drawable.widget_led_off);
            else
                views.setImageViewResource(R.id.widget_id_ico_ftp, R.drawable.widget_led_null);

            if (oppBusy.get() == false)
                views.setImageViewResource(R.id.widget_id_ico_opp, OppSettings.isActive() ? R.drawable.widget_led_on : R.drawable.widget_led_off);
            else
                views.setImageViewResource(R.id.widget_id_ico_opp, R.drawable.widget_led_null);
        }
        else
        {
            // Without a bound adapter, every LED shows the unknown state.
            views.setImageViewResource(R.id.widget_id_ico_bt, R.drawable.widget_led_null);
            views.setImageViewResource(R.id.widget_id_ico_disc, R.drawable.widget_led_null);
            views.setImageViewResource(R.id.widget_id_ico_ftp, R.drawable.widget_led_null);
            views.setImageViewResource(R.id.widget_id_ico_opp, R.drawable.widget_led_null);
        }
    }

    private static final boolean isServiceBound()
    {
        return controller.get() != null;
    }

    /**
     * Returns -1 when the query fails, including when the handle is null and get().getState()
     * throws inside the try.
     */
    private static final int getBtState()
    {
        int btState = -1;

        try
        {
            btState = controller.get().getState();
        }
        catch (final Throwable t)
        {
        }

        return btState;
    }

    /**
     * Explicit intent to this class tagged CATEGORY_ALTERNATIVE, the marker onReceive uses to tell
     * its own clicks and refreshes from system broadcasts; for example, code 17 becomes the URI
     * "custom:17".
     */
    private static final Intent buildActionIntent(final Context context, final int which)
    {
        Intent intent = new Intent();
        intent.setClass(context, WPanel.class);
        intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
        intent.setData(Uri.parse("custom:" + which));
        return intent;
    }

    /**
     * Every update in this class pushes views from here, so each pushed layout keeps all four
     * click handlers attached.
     */
    private static final RemoteViews buildViews(final Context context)
    {
        final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_panel);
        views.setOnClickPendingIntent(R.id.widget_id_rl_bt, pendingClickIntent(context, CLICK_CODE_BT));
        views.setOnClickPendingIntent(R.id.widget_id_rl_disc, pendingClickIntent(context, CLICK_CODE_DISC));
        views.setOnClickPendingIntent(R.id.widget_id_rl_ftp, pendingClickIntent(context, CLICK_CODE_FTP));
        views.setOnClickPendingIntent(R.id.widget_id_rl_opp, pendingClickIntent(context, CLICK_CODE_OPP));
        return views;
    }

    /**
     * Converts the scan-mode extra of the older action: 0 and 1 give FALSE, 3 gives TRUE, and
     * anything else, including the -1 default for a missing extra, gives null, which makes
     * applyIcons query the adapter instead.
     */
    private static final Boolean toDiscoverable(final int mode)
    {
        final Boolean ret;

        switch (mode)
        {
            case 0:
            case 1:
                ret = Boolean.FALSE;
                break;
            case 3:
                ret = Boolean.TRUE;
                break;
            default:
                ret = null;
                break;
        }

        return ret;
    }

    /**
     * Uses the same 0, 1 and 3 mapping as toDiscoverable, but reads the value from the adapter; it
     * returns null when unbound, when the query throws, or for any other mode.
     */
    private static final Boolean getDiscoverable()
    {
        Boolean ret = null;

        try
        {
            switch (controller.get().getScanMode())
            {
                case 0:
                case 1:
                    ret = new Boolean(false);
                    break;
                case 3:
                    ret = new Boolean(true);
                    break;
                default:
                    ret = null;
                    break;
            }
        }
        catch (final Throwable t)
        {
        }

        return ret;
    }

    /**
     * Same idea as toDiscoverable, for the newer action's extra: 20 and 21 give FALSE, 23 gives
     * TRUE, and the rest give null.
     */
    private static final Boolean toDiscoverableAlt(final int discMode)
    {
        final Boolean ret;

        switch (discMode)
        {
            case 20:
            case 21:
                ret = Boolean.FALSE;
                break;
            case 23:
                ret = Boolean.TRUE;
                break;
            default:
                ret = null;
                break;
        }

        return ret;
    }

    /**
     * Returns null if the manager lookup fails; ensureInitialized treats that the same as having
     * no instances.
     */
    private static final int[] getWidgetIds(final Context context)
    {
        int[] ret = null;

        try
        {
            final AppWidgetManager mg = AppWidgetManager.getInstance(context);
            ret = mg.getAppWidgetIds(widgetComponent);
        }
        catch (final Throwable t)
        {
        }

        return ret;
    }

    /**
     * Passes 0 to 3 through unchanged and turns any other value of the older extra, including the
     * -1 default, into -1 (unknown).
     */
    private static final int mapBtState(final int value)
    {
        final int ret;

        switch (value)
        {
            case 0:
                ret = 0;
                break;
            case 1:
                ret = 1;
                break;
            case 2:
                ret = 2;
                break;
            case 3:
                ret = 3;
                break;
            default:
                ret = -1;
                break;
        }

        return ret;
    }

    /**
     * Static fields start out null in each new process, so a broadcast can arrive before any init;
     * this binds the adapter only when no init or shutdown has run yet and at least one instance
     * exists.
     */
    private static final void ensureInitialized(final Context context)
    {
        if (enabledFlag.get() == null)
        {
            final int[] ids = getWidgetIds(context);

            if (ids != null && ids.length > 0)
                initService(context);
        }
    }

    // Maps the adapter's state codes (10..13) to the widget's own codes (0..3).
    private static final int mapAdapterState(final int value)
    {
        final int ret;

        switch (value)
        {
            case 10:
                ret = 0;
                break;
            case 11:
                ret = 1;
                break;
            case 12:
                ret = 2;
                break;
            case 13:
                ret = 3;
                break;
            default:
                ret = -1;
                break;
        }

        return ret;
    }

    /**
     * If initialize or getAdapter throws, controller keeps its old value, yet the flag still
     * becomes TRUE. With no adapter bound, onReceive then ignores events, and nothing here retries
     * the binding.
     */
    private static final void initService(final Context context)
    {
        try
        {
            BluetoothLibrary.initialize(context);
            controller.set(BluetoothLibrary.getAdapter());
        }
        catch (final Throwable t)
        {
        }

        if (isServiceBound() == true)
        {
            try
            {
                ftpBusy.set(false);
                oppBusy.set(false);
            }
            catch (final Throwable t)
            {
            }
        }

        // Setting TRUE even when binding failed stops ensureInitialized and onUpdate from trying
        // again.
        enabledFlag.set(Boolean.TRUE);
    }

    private static final void shutdownService(final Context context)
    {
        // FALSE, unlike null, keeps ensureInitialized and onUpdate from binding again once the
        // last instance is gone.
        enabledFlag.set(Boolean.FALSE);

        try
        {
            controller.set(null);
            BluetoothLibrary.release(context);
        }
        catch (final Throwable t)
        {
        }
    }

    @Override
    public final void onDeleted(final Context context, final int appWidgetIds[])
    {
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public final void onDisabled(final Context context)
    {
        // Runs when the last instance is removed: it drops the debounce history and releases the
        // adapter.
        super.onDisabled(context);
        lastClickTimes.clear();
        shutdownService(context);
    }

    @Override
    public final void onEnabled(final Context context)
    {
        // Runs when the first instance is added: it starts with a fresh debounce history and binds
        // the adapter.
        super.onEnabled(context);
        lastClickTimes.clear();
        initService(context);
    }

    @Override
    public final void onReceive(final Context context, final Intent intent)
    {
        // On the oldest platforms, deletion broadcasts are caught here and routed to onDeleted by
        // hand; every other intent goes through the base dispatch.
        if (DeviceCompat.isBeforeDonut())
        {
            // Widget deletion is dispatched to onDeleted here directly.
            final String action = intent.getAction();

            if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action))
            {
                // An id of 0 is treated as absent, so a deletion broadcast without the extra is
                // ignored.
                final int appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);

                if (appWidgetId != 0)
                {
                    final int appWidgetIds[] = new int[1];
                    appWidgetIds[0] = appWidgetId;
                    onDeleted(context, appWidgetIds);
                }
            }
            else
            {
                super.onReceive(context, intent);
            }
        }
        else
        {
            super.onReceive(context, intent);
        }

        // This runs after the base dispatch, so an onEnabled or onUpdate triggered by this same
        // intent has already initialized, and the check becomes a no-op.
        ensureInitialized(context);

        if (isServiceBound() == true)
        {
            if (enabledFlag.get() == Boolean.TRUE)
            {
                if (intent.hasCategory(Intent.CATEGORY_ALTERNATIVE))
                {
                    // Only intents from buildActionIntent carry this category, so the data URI
                    // always holds a decimal button code.
                    final int which = Integer.parseInt(intent.getData().getSchemeSpecificPart());

                    if (which != CLICK_CODE_REQUEST_UPDATE)
                    {
                        final Long last = lastClickTimes.get(which);
                        final long now;

                        now = SystemClock.elapsedRealtime();

                        // Ignore repeated clicks on the same button within the threshold.
                        if (last != null)
                        {
                            // Example: clicks at 10000 and 11000 ms are 1000 apart, within 1250,
                            // so the second is dropped without updating the stored time; a third
                            // click at 11300 is 1300 after 10000 and is accepted.
                            if (now - last <= CLICK_THRESHOLD)
                                return;
                        }

                        lastClickTimes.put(which, now);
                    }

                    if (which == CLICK_CODE_BT)
                    {
                        // Toggles power only from the settled states: 0 enables and 2 disables,
                        // while 1, 3 and -1 do nothing. Refusals throw into the catch and are
                        // swallowed. The LED changes only when a state broadcast arrives.
                        final int btState = getBtState();

                        try
                        {
                            if (btState == 0)
                            {
                                if (!controller.get().setEnabled(true))
                                    throw new Exception("Can't enable BT by a code call.");
                            }

                            if (btState == 2)
                            {
                                if (!controller.get().setEnabled(false))
                                    throw new Exception("Can't disable BT by a code call.");
                            }
                        }
                        catch (final Throwable t)
                        {
                        }
                    }
                    else
                        if (which == CLICK_CODE_DISC)
                        {
                            // Discoverability is toggled only while the state is 2.
                            if (getBtState() == 2)
                            {
                                try
                                {
                                    final Boolean disc = getDiscoverable();

                                    if (disc != null)
                                    {
                                        // Older platforms set the scan mode directly, while newer
                                        // ones ask the system through the discoverable-request
                                        // activity; the two version checks pick one path.
                                        if (DeviceCompat.isBeforeEclair())
                                        {
                                            if (!disc.booleanValue())
                                                controller.get().setScanMode(3);
                                            else
                                                controller.get().setScanMode(1);
                                        }

                                        if (DeviceCompat.isEclairOrLater())
                                        {
                                            // The duration extra is in seconds: a device that is
                                            // already discoverable asks for 1 second so it drops
                                            // out almost at once, and otherwise it asks for 5 * 60
                                            // = 300 seconds.
                                            final int timeout = disc.booleanValue() ? 1 : 5 * 60;
                                            final Intent it = new Intent("android.bluetooth.adapter.action.REQUEST_DISCOVERABLE");
                                            it.putExtra("android.bluetooth.adapter.extra.DISCOVERABLE_DURATION", timeout);
                                            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            FileUtils.startActivitySafe(context, it);
                                        }
                                    }
                                }
                                catch (final Throwable t)
                                {
                                }
                            }
                        }
                        else
                            if (which == CLICK_CODE_FTP)
                            {
                                // Starts the FTP service if it is not running and stops it if it
                                // is; nothing happens while ftpBusy is set.
                                if (ftpBusy.get() == false)
                                {
                                    if (FtpSettings.isRunning() == false)
                                    {
                                        context.startService(new Intent(context, FTP_Service.class));
                                    }
                                    else
                                    {
                                        context.stopService(new Intent(context, FTP_Service.class));
                                    }
                                }
                            }
                            else
                                if (which == CLICK_CODE_OPP)
                                {
                                    // Same toggle for the OPP service, keyed on
                                    // OppSettings.isActive and oppBusy.
                                    if (oppBusy.get() == false)
                                    {
                                        if (OppSettings.isActive() == false)
                                        {
                                            context.startService(new Intent(context, OPP_Service.class));
                                        }
                                        else
                                        {
                                            context.stopService(new Intent(context, OPP_Service.class));
                                        }
                                    }
                                }
                                else
                                    if (which == CLICK_CODE_REQUEST_UPDATE)
                                    {
                                        // Both values are null, so every LED is read fresh from
                                        // the adapter and the services.
                                        final RemoteViews views = buildViews(context);
                                        applyIcons(views, null, null);

                                        final AppWidgetManager mg = AppWidgetManager.getInstance(context);
                                        mg.updateAppWidget(widgetComponent, views);
                                    }
                }
                else
                {
                    // Intents without the category are system broadcasts; the older and newer
                    // action names are both handled.
                    final String action = intent.getAction();

                    if (action != null)
                    {
                        if (action.equals("android.bluetooth.intent.action.BLUETOOTH_STATE_CHANGED") ||
                                action.equals("android.bluetooth.adapter.action.STATE_CHANGED"))
                        {
                            // value2 comes from the newer extra when the newer action arrived and
                            // from value1 otherwise. For example, the newer action with extra 12
                            // maps to 2, which lights the power LED and makes applyIcons query
                            // discoverability.
                            final int value1 = action.equals("android.bluetooth.intent.action.BLUETOOTH_STATE_CHANGED") ? mapBtState(intent.getIntExtra("android.bluetooth.intent.BLUETOOTH_STATE", -1)) : -1;
                            final int value2 = action.equals("android.bluetooth.adapter.action.STATE_CHANGED") ? mapAdapterState(intent.getIntExtra("android.bluetooth.adapter.extra.STATE", -1)) : value1;

                            final RemoteViews views = buildViews(context);
                            applyIcons(views, value2, null);

                            final AppWidgetManager mg = AppWidgetManager.getInstance(context);
                            mg.updateAppWidget(widgetComponent, views);
                        }
                        else
                            if (action.equals("android.bluetooth.intent.action.SCAN_MODE_CHANGED") ||
                                    action.equals("android.bluetooth.adapter.action.SCAN_MODE_CHANGED"))
                            {
                                // The same pattern holds here: with the older action and extra 3,
                                // disc1 and disc2 are both TRUE, so the discoverability LED shows
                                // on without querying the adapter.
                                final Boolean disc1 = action.equals("android.bluetooth.intent.action.SCAN_MODE_CHANGED") ? toDiscoverable(intent.getIntExtra("android.bluetooth.intent.SCAN_MODE", -1)) : null;
                                final Boolean disc2 = action.equals("android.bluetooth.adapter.action.SCAN_MODE_CHANGED") ? toDiscoverableAlt(intent.getIntExtra("android.bluetooth.adapter.extra.SCAN_MODE", -1)) : disc1;

                                final RemoteViews views = buildViews(context);
                                applyIcons(views, null, disc2);

                                final AppWidgetManager mg = AppWidgetManager.getInstance(context);
                                mg.updateAppWidget(widgetComponent, views);
                            }
                    }
                }
            }
        }
    }

    @Override
    public final void onUpdate(final Context context,
                               final AppWidgetManager appWidgetManager,
                               final int appWidgetIds[])
    {
        // Binds the adapter only if no init or shutdown has run yet, then pushes fresh views to
        // the given ids only, unlike onReceive, which updates every instance.
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        if (enabledFlag.get() == null)
        {
            if (appWidgetIds != null && appWidgetIds.length > 0)
                initService(context);
        }

        final RemoteViews view = buildViews(context);
        applyIcons(view, null, null);
        appWidgetManager.updateAppWidget(appWidgetIds, view);
    }

}
