/*
 * Shows the allow/deny screen for an incoming object-push connection while OppSession.verifyKey
 * waits for an answer. It reads the prompt id and device address from the launching intent, looks
 * up the waiting PromptResult through OppSession.findPrompt, and builds a message naming the
 * device. A button tap stores the answer and the remember choice in that PromptResult, which wakes
 * the waiting session thread, and then closes the screen. The back key is swallowed, so the screen
 * ends only through a button.
 */
package best.app.forsharing.bluetooth_servers.opp_server;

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

public final class OPP_ActivityPrompt extends BaseActivity implements View.OnClickListener 
{
    // Prompt
    private PromptResult            promptResult;
    
    // UI Objects
    private Button                  allowButton;
    private Button                  denyButton; 
    private TextView                messageView;
    private ImageView               dividerView;
    private CheckBox                rememberCheck;
    
    // Etc..
    private BluetoothDevice         remoteDevice;
    private String                  deviceMac;
    private String                  deviceName;
    private int                     serverHid;

    @Override
    public final void onClick(final View v)
    {
        // promptResult is null when the intent had no matching id or the session already removed
        // the prompt, e.g. after its 30000 ms wait ran out; the tap then only closes the screen.
        if (promptResult != null)
        {
            if (v == allowButton)
                promptResult.setResult(true, rememberCheck.isChecked());
            
            if (v == denyButton)
                promptResult.setResult(false, rememberCheck.isChecked());
        }
        
        finish();
    }
    
    @Override
    protected final void onCreate(final Bundle state) 
    {
        super.onCreate(state);

        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        
        setContentView(R.layout.prompt_opp);
        
        ResourceHelper.init(this);
        
        // GetUI elements
        this.allowButton    = (Button)findViewById(R.id.prompt_opp_id_btn_allow);
        this.denyButton     = (Button)findViewById(R.id.prompt_opp_id_btn_deny);
        this.messageView    = (TextView)findViewById(R.id.prompt_opp_id_message);
        this.dividerView    = (ImageView)findViewById(R.id.prompt_opp_id_check_div);
        this.rememberCheck  = (CheckBox)findViewById(R.id.prompt_opp_id_check);
        
        this.allowButton.setOnClickListener(this);
        this.denyButton.setOnClickListener(this);
        
        // GetIntent data
        final Intent intent = getIntent();
        
        if (intent != null)
        {
            this.deviceMac      = intent.getStringExtra("opp_device_mac");
            this.serverHid      = intent.getIntExtra("opp_server_hid", 0);
            // The id is the PromptResult hashCode that verifyKey put in pendingPrompts and in the
            // intent; a missing extra makes 0 the lookup key.
            this.promptResult   = OppSession.findPrompt(this.serverHid);
            
            try 
            {
                // Any failure here leaves deviceName null, and the message below falls back to the
                // address, then to the unknown string.
                this.remoteDevice   = BluetoothLibrary.getAdapter().getRemoteDevice(this.deviceMac);
                this.deviceName     = this.remoteDevice.readRemoteName(true);
            }
            
            catch (final Throwable th) 
            {
                // Not important..
            }
        }
        
        // With no address verifyKey cannot store a remembered decision, so the remember option and
        // its divider are hidden.
        if (this.deviceMac == null)
        {
            this.dividerView.setVisibility(View.GONE);
            this.rememberCheck.setVisibility(View.GONE);
        }
        
        try
        {
            String name;
            if (this.deviceName != null ) name = this.deviceName;
            else  name = this.deviceMac != null ? this.deviceMac : ResourceHelper.getString(R.string.common_unknown);
            
            // The name is HTML-escaped because the formatted text is parsed by Html.fromHtml;
            // newlines become <br> since HTML treats a newline as plain whitespace.
            String msg = String.format(ResourceHelper.getString(R.string.prompt_opp_message), TextUtils.htmlEncode(name));
            
            this.messageView.setText(Html.fromHtml(msg.replaceAll("\n", "<br>")));
        }
        
        catch (final Throwable th)
        {
            // Not important..
        }
    }
    
    
    @Override
    public final boolean onKeyDown(final int keyCode, final KeyEvent event)
    {
        // We don't allow back button untill user dispose it..
        if (keyCode == KeyEvent.KEYCODE_BACK) 
            return true;
        
        return super.onKeyDown(keyCode, event);
    }
}
