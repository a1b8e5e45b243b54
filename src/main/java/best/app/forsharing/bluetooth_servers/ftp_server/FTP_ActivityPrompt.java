/*
 * Asks the user whether a remote device may use the FTP server, and hands the answer to a
 * PromptResult fetched from FtpSession by the server id in the launching Intent. Each button
 * stores allowed, read-only and the remember checkbox state, which wakes the thread waiting on
 * that result, and then closes the activity. The back key is swallowed, so the prompt ends only
 * through a button.
 */
package best.app.forsharing.bluetooth_servers.ftp_server;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import best.app.forsharing.BaseActivity;
import best.app.forsharing.R;
import best.app.forsharing.ResourceHelper;

import it.medieval.bluetooth.BluetoothDevice;
import it.medieval.bluetooth.BluetoothLibrary;

public final class FTP_ActivityPrompt extends BaseActivity implements View.OnClickListener {

    /**
     * Null when the Intent is missing or getPrompt returns null; clicks then only finish the
     * activity.
     */
    private PromptResult result; // Holder to store the user result

    private Button allowButton; // GUI button allow read/write access
    private Button allowReadOnlyButton; // GUI button allow read-only access
    private Button denyButton; // GUI button deny access
    private TextView messageView; // Main GUI message area
    private ImageView dividerView; // GUI divider for 'remember' checkbox
    private CheckBox checkBox; // Remember choice checkbox

    private BluetoothDevice device; // Device related to prompt 

    private String deviceName; // Name of device connecting to server
    private String deviceMac; // Mac address of remote device
    private int serverId; // Server HID to get result holder

    
    @Override
	public final void onClick(final View v) {
		if (result != null) {
			// Read-only grants access with the read-only flag set; full access and deny both clear
			// it.
			if (v == allowReadOnlyButton) {
				result.setResult(true, true, checkBox.isChecked());
			}
			if (v == allowButton) {
				result.setResult(true, false, checkBox.isChecked());
			}
			if (v == denyButton) {
				result.setResult(false, false, checkBox.isChecked());
			}
		}
		// Finishes even when result is null.
		finish();
	}

    @Override
    protected final void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
            
        // Initializing activity
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.prompt_ftp);
        ResourceHelper.init(this);

        // Initializing GUI elements
        allowButton = (Button)findViewById(R.id.prompt_ftp_id_btn_allow);
        allowReadOnlyButton = (Button)findViewById(R.id.prompt_ftp_id_btn_allow_ro);
        denyButton = (Button)findViewById(R.id.prompt_ftp_id_btn_deny);
        messageView = (TextView)findViewById(R.id.prompt_ftp_id_message);
        dividerView = (ImageView)findViewById(R.id.prompt_ftp_id_check_div);
        checkBox = (CheckBox)findViewById(R.id.prompt_ftp_id_check);
        
        // Installing GUI listeners
        allowButton.setOnClickListener(this);
        allowReadOnlyButton.setOnClickListener(this);
        denyButton.setOnClickListener(this);

        // Retrieving the result holder
        final Intent intent = getIntent();
        if (intent != null) {
        	deviceMac = intent.getStringExtra("ftp_device_mac");
        	serverId = intent.getIntExtra("ftp_server_hid", 0);
            result = FtpSession.getPrompt(serverId);
            try {
        		// If the device cannot be resolved or its name cannot be read, deviceName stays
        		// null and the message falls back to the MAC.
        		device = BluetoothLibrary.getAdapter().getRemoteDevice(deviceMac);
        		deviceName = device.readRemoteName(true);
        	} catch (final Throwable t) {
        	}
        }

        // The remember checkbox and its divider appear only when a MAC was passed.
        if (deviceMac == null) {
        	dividerView.setVisibility(View.GONE);
        	checkBox.setVisibility(View.GONE);
        }

        // Setting prompt message
        try {
        	// The name falls back from the remote name to the MAC to the localized unknown label.
        	// It is HTML-encoded because the formatted string is parsed as HTML, with newlines
        	// turned into <br> tags.
        	final String name = ((deviceName != null) ? deviceName : 
        		((deviceMac != null) ? deviceMac : ResourceHelper.getString(R.string.common_unknown)));
        	final String message = String.format(ResourceHelper.getString(R.string.prompt_ftp_message), TextUtils.htmlEncode(name));
            messageView.setText(Html.fromHtml(message.replaceAll("\n", "<br>")));
        } catch (final Throwable t) {
        }
    }

	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes the back key, so the user must pick a button to close the prompt.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
