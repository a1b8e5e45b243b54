/*
 * Shows an error dialog for a failure and, unless a report has already been accepted, offers to
 * send one. Choosing send starts a background thread. It builds a plain-text report of the app
 * version, the error, device build fields and reflective dumps of Bluetooth classes chosen by API
 * level, then uploads it as a multipart form file. The report counts as sent only when the server
 * answers with the body OK; after that, later dialogs show just a cancel button.
 */
package best.app.forsharing;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;

import it.medieval.util.io.ClassDumper;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class BugReporter implements DialogInterface.OnClickListener, Runnable
{
    /**
     * Upload target used by postReport.
     */
    private static final String URL_PATH = "http://www.report-host.example/report.php"; 

    /**
     * Captured for the report thread; the throwable contributes only its toString text.
     */
    private final Context context;
    private final Throwable throwable;
    
    private BugReporter(final Context context, final Throwable throwable)
    {
        this.context = context; this.throwable = throwable;
    }

    // ------------------------------------------
    
    public static final void showErrorDialog(final Context context, final Throwable throwable)
    {
        AlertDialog.Builder ab;
        String message;
        
        ab = new AlertDialog.Builder(context);
        
        // A null message is appended as the text null.
        message = ResourceHelper.getString(R.string.bt_init_message) +
                  throwable.getMessage();
        
        ab.setMessage(message); 
        ab.setTitle(R.string.bt_init_title); 
        ab.setIcon(R.drawable.mbox_error);
        
        // Once a report has been accepted, no sender is attached, and the single button only
        // closes the dialog.
        if (Prefs.isErrorSent() == false)
        {
            // The reporter itself is the click listener, which carries the context and throwable
            // into the thread started in onClick.
            ab.setPositiveButton(R.string.common_sreport, new BugReporter(context, throwable));
            ab.setNegativeButton(R.string.common_cancel,  null);
        }
        else 
        {
            ab.setPositiveButton(R.string.common_cancel, null); 
        }
        ab.show();
    }
    
    // ------------------------------------------
    
    private final void appendVersion(final StringBuffer sb)
    {
        String version;
        
        sb.append("PROGRAM VERSION: "); 
        try 
        { 
            // Any failure, such as the package not being found, is written into the report in
            // place of the version.
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            sb.append(version); 
        }
        catch (final Throwable e)
        {
            sb.append(e.toString());
        }
        // Separators split the report into its version, error and build sections.
        sb.append("\n\n\n===\n\n\n");
    }
    
    // ---------------------------------------------------------
    
    private static final void appendField(final StringBuffer sb, final String name, final String value)
    {
        sb.append(name); sb.append(": "); sb.append(value);
        sb.append((char) '\n');
    }
    
    // ---------------------------------------------------------
    
    private final void appendStackTrace(final StringBuffer sb)
    {
        // Only toString is recorded, which gives the class name and message but not the stack
        // frames.
        sb.append(throwable.toString());
        sb.append("\n\n\n===\n\n\n");
    }
    
    // ---------------------------------------------------------
    
    private final void appendBuildInfo(final StringBuffer sb)
    {   
        // Each field becomes one name: value line.
        appendField(sb, "VERSION INCREMENTAL", Build.VERSION.INCREMENTAL);
        appendField(sb, "VERSION RELEASE",     Build.VERSION.RELEASE    );
        appendField(sb, "VERSION SDK",         Integer.toString(Build.VERSION.SDK_INT));
        
        appendField(sb, "BOARD",               Build.BOARD      );
        appendField(sb, "BRAND",               Build.BRAND      );
        appendField(sb, "DEVICE",              Build.DEVICE     );
        appendField(sb, "DISPLAY",             Build.DISPLAY    );
        appendField(sb, "FINGERPRINT",         Build.FINGERPRINT);
        appendField(sb, "HOST",                Build.HOST       );
        appendField(sb, "ID",                  Build.ID         );
        appendField(sb, "MODEL",               Build.MODEL      );
        appendField(sb, "PRODUCT",             Build.PRODUCT    );
        appendField(sb, "TAGS",                Build.TAGS       );
        appendField(sb, "TYPE",                Build.TYPE       );
        appendField(sb, "USER",                Build.USER       );
        
        sb.append("\n\n===\n\n\n");
    }
    
    // ---------------------------------------------------------
    
    private final void postReport(final StringBuffer sb) throws Exception
    {
        DataOutputStream dos;
        InputStream is;
        HttpURLConnection conn;
        ByteArrayOutputStream baos;
        URL url;
        String limit,
               content,
               request;
        byte[] buf,
               result;
        int ac,
            respCode;
        
        conn = null; 
        try
        {
            // Multipart boundary. It must match the one in the Content-Type header and appears in
            // the body as --boundary, and as --boundary-- at the end.
            limit = "********************************";
            // The uploaded file name is the current time in milliseconds plus .txt; at 1000 ms it
            // would be 1000.txt.
            content = Long.toString(System.currentTimeMillis()) + ".txt";
            content = "Content-Disposition: form-data; name=\"uploadedfile\"; filename=\"" + content + '\"';
            
            // Builds a single form part with CRLF line ends: the opening boundary, the disposition
            // and type headers, a blank line, the report text and the closing boundary.
            request = 
                (new StringBuffer()).
                    append("--").append(limit).append("\r\n").
                    append(content).append("\r\n").
                    append("Content-Type: text/plain").append("\r\n").
                    append("\r\n").
                    append(sb).append("\r\n").
                    append("--").append(limit).append("--").append("\r\n").toString();
            
            url = new URL(URL_PATH);
            conn = (HttpURLConnection) url.openConnection();
            
            conn.setDoInput(true);    
            conn.setDoOutput(true);  
            conn.setUseCaches(false); 
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection",   "Keep-Alive");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + limit);

            dos = new DataOutputStream(conn.getOutputStream());
            // writeBytes sends only the low eight bits of each char, one byte per character.
            dos.writeBytes(request);
            
            // Closing the stream completes the request body before the response code is read.
            dos.flush(); dos.close();
            
            respCode = conn.getResponseCode();
            // Any status other than 200 throws, so the sent flag stays unset and later error
            // dialogs keep offering to send.
            if (respCode != HttpURLConnection.HTTP_OK)
            {
                throw new Exception(String.format("Response code = %d", respCode));
            }
            is = conn.getInputStream();
            baos = new ByteArrayOutputStream(); buf = new byte[0x400];

            // Reads the whole reply in 1 KB chunks.
            while ((ac = is.read(buf)) != -1)
            {
                baos.write(buf, 0, ac);
            }
            result = baos.toByteArray();
            baos.close(); is.close();
            
            // The reply is decoded with the default charset and must be exactly OK, with nothing
            // trailing, to count as accepted.
            if ("OK".equals(new String(result)))
            {
                Prefs.setErrorSent(true);
            }
        }
        finally
        {
            // Disconnect runs on every path, including after the status exception.
            if (conn != null)
            { 
                conn.disconnect(); 
            }
        }
    }
    
    // ---------------------------------------------------------
    // DialogInterface.OnClickListener implementation
    // ---------------------------------------------------------
    
    @Override
    public final void onClick(final DialogInterface dialog, final int which)
    {
        final Thread th;
        
        // Each click starts its own thread, which keeps the network work off the UI thread. The
        // button index is not checked.
        th = new Thread(this);
        th.start();
    }
    
    // ---------------------------------------------------------
    // Runnable implementation
    // ---------------------------------------------------------
    
    @Override
    public final void run()
    {
        final StringBuffer sb;
        
        sb = new StringBuffer();
        appendVersion(sb);                          // 1. append version informations
        appendStackTrace(sb);                       // 2. append throwable description
        appendBuildInfo(sb);                        // 3. append build informations
         
        // Below Eclair the platform exposes different Bluetooth classes, so the dump list depends
        // on the SDK level.
        if (DeviceCompat.isBeforeEclair() == true)
        {
            ClassDumper.dumpClass(sb, "android.bluetooth.BluetoothError");
            ClassDumper.dumpClass(sb, "android.bluetooth.BluetoothIntent");
            ClassDumper.dumpClass(sb, "android.bluetooth.IBluetoothDevice");
            ClassDumper.dumpClass(sb, "android.bluetooth.IBluetoothDeviceCallback");
            ClassDumper.dumpClass(sb, "android.bluetooth.RfcommSocket");
            ClassDumper.dumpClass(sb, "android.bluetooth.BluetoothSocket");
            ClassDumper.dumpClass(sb, "android.bluetooth.BluetoothServerSocket");
        }
        else
        {
            ClassDumper.dumpClass(sb, "android.bluetooth.IBluetooth");
            ClassDumper.dumpClass(sb, "android.bluetooth.IBluetoothSpp");
            ClassDumper.dumpClass(sb, "android.bluetooth.BluetoothAdapter");
            ClassDumper.dumpClass(sb, "android.bluetooth.BluetoothAdapter", "RfcommChannelPicker");
            ClassDumper.dumpClass(sb, "android.bluetooth.BluetoothClass");
            ClassDumper.dumpClass(sb, "android.bluetooth.BluetoothDevice");
            ClassDumper.dumpClass(sb, "android.bluetooth.BluetoothSocket");
            ClassDumper.dumpClass(sb, "android.bluetooth.BluetoothSocket", "SdpHelper");
            ClassDumper.dumpClass(sb, "android.bluetooth.BluetoothServerSocket");
            ClassDumper.dumpClass(sb, "android.bluetooth.BluetoothSppPort");
            ClassDumper.dumpClass(sb, "android.bluetooth.BluetoothSppPort", "UserSppCallback");
            ClassDumper.dumpClass(sb, "android.bluetooth.BluetoothSppPort", "SppPortType");
            ClassDumper.dumpClass(sb, "android.bluetooth.BluetoothSppPort", "SppPortState");
            ClassDumper.dumpClass(sb, "android.bluetooth.BluetoothPbap");
            ClassDumper.dumpClass(sb, "android.bluetooth.BluetoothUuid");
            ClassDumper.dumpClass(sb, "android.os.ParcelUuid");
        }
        
        // Upload errors are swallowed and the user gets no feedback. Because the flag stays unset,
        // a later error dialog offers sending again.
        try 
        { 
            postReport(sb); 
        } 
        catch (final Throwable e) {}
    }
}
