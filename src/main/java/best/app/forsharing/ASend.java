/*
 * Receives content shared by other apps (files, content URIs, text or contact IDs), shows a
 * grouped list of Bluetooth devices, and pushes the content to the chosen device over OBEX.
 * handleIntentShare turns the launch intent into a folder of entries and stores it in
 * ClipboardState under key 12816. A device tap calls connectDevice, which starts a service search.
 * Its results arrive in onServiceDiscovered, which wakes ConnectWorker; its run method tries
 * channels on a background thread and exports contacts to vCard temp files when needed. The worker
 * posts codes back to its handler, and onConnected starts the send task. Handlers created on the
 * UI thread carry listener and worker events back to it, while the fields sharing, connecting and
 * session link these stages.
 */
package best.app.forsharing;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.Window;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import best.app.forsharing.bluetooth_servers.ftp_server.FtpSettings;
import best.app.forsharing.bluetooth_servers.opp_server.OppSettings;
import best.app.forsharing.contacts2.ContactUris;
import best.app.forsharing.devices.DeviceIcons;
import best.app.forsharing.devices.DeviceItemView;
import best.app.forsharing.devices.DeviceListAdapter;
import best.app.forsharing.devices.DeviceStore;
import best.app.forsharing.devices.ViewDeviceList;
import best.app.forsharing.pairing.PairingDialog;
import best.app.forsharing.task.ViewTaskList;
import best.app.forsharing.cache.FileUtils;
import best.app.forsharing.vcard.VCardExporter;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import it.medieval.ILicenseCallback;
import it.medieval.ILicenseService;
import it.medieval.a.transfer.FileTransfer;
import it.medieval.bluetooth.BluetoothAdapter;
import it.medieval.bluetooth.BluetoothDevice;
import it.medieval.bluetooth.BluetoothLibrary;
import it.medieval.bluetooth.BluetoothUtils;
import it.medieval.bluetooth.ClientSocket;
import it.medieval.bluetooth.DeviceClass;
import it.medieval.bluetooth.DeviceListener;
import it.medieval.bluetooth.DiscoveryListener;
import it.medieval.bluetooth.SdpService;
import it.medieval.bluetooth.ServiceSearchCallback;
import it.medieval.bluetooth.StateListener;
import it.medieval.obex.client.ObexClient;
import it.medieval.obex.client.PlainTargetClient;
import it.medieval.fs.core.FileName;
import it.medieval.fs.core.FilePath;
import it.medieval.fs.core.FormatType;
import it.medieval.fs.core.FsFolder;
import it.medieval.obex.filesystem.FileEntry;
import it.medieval.obex.filesystem.LocalFileProvider;
import it.medieval.obex.phonebook.ObexPushProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.UUID;
import java.util.Vector;

public final class ASend extends BaseActivity implements View.OnClickListener, ExpandableListView.OnChildClickListener, DiscoveryListener, DeviceListener, StateListener, ServiceSearchCallback, StatusListener, ActionCallback {
	/**
	 * Matched case-insensitively by startsWithAny. A PHOTO line must also contain ENCODING before
	 * copyVCard starts skipping the photo block.
	 */
	private static final String[] vcardPhotoPrefixes = new String[] {"PHOTO;"};
	/**
	 * TEL lines are the only lines copyVCard rewrites through writeFiltered; every other line
	 * passes through unchanged.
	 */
	private static final String[] vcardTelPrefixes = new String[] {"TEL;"};
	
	/**
	 * Spinner shown while Bluetooth is being switched on. PagesHandler dismisses it when the scan
	 * mode reaches 2, and requestEnableBt dismisses it on failure. ConnectWorker has a separate
	 * progress dialog field with the same name.
	 */
	private ProgressDialog progressDialog; 
	/**
	 * Adapter taken from BluetoothLibrary; it stays null if initBluetooth failed, which is why
	 * calls on it are wrapped in try blocks or null checks.
	 */
	private BluetoothAdapter bluetooth;
	/**
	 * Non-null only while a connection attempt is live. onServiceDiscovered checks it before
	 * waking the worker, and disconnect and onConnected clear it.
	 */
	private ConnectWorker connectHandler;
	/**
	 * Child 0 shows the device list and child 1 the task list; connectDevice switches to 1 and the
	 * back key switches back to 0.
	 */
	private ViewAnimator pages;
	private TextView statusText;
	private ViewTaskList taskList;
	private ViewDeviceList deviceList;
	private DeviceListAdapter deviceAdapter;
	private StatusHandler statusHandler;
	private PagesHandler pagesHandler;
	/**
	 * Kept so onMenuItemSelected can match items by reference and execute2 can retitle them; all
	 * are null until onCreateOptionsMenu runs.
	 */
	private MenuItem searchItem,
					 cancelItem,
					 enableBtItem,
					 identityItem,
					 settingsItem,
					 aboutItem,
					 helpItem,
					 faqItem,
					 changesItem,
					 purchaseItem;
	private SubMenu helpMenu;
	private LocaleManager layoutHelper;
	/**
	 * Remembers, per device and service UUID, the channel that answered, so a later search that
	 * returns no valid channel can reuse it.
	 */
	private PortMappingStore deviceTracker;
	/**
	 * vCard temp files, created once by prepareTempFiles and set back to null by deleteTempFiles;
	 * the worker thread indexes them by contact.
	 */
	private File [] tempFiles;
	/**
	 * sharing is set only when the launch intent is a send action with content; it gates the
	 * discovery listener, the enable-Bluetooth prompt and exit confirmation. connecting is true
	 * from connectDevice until disconnect or onConnected.
	 */
	private boolean sharing,
	                connecting,
					searchCancelled,
					bugsChecked;
	/**
	 * State of one connection: the channels found by the search and, once run succeeds, the OBEX
	 * client in task and the socket in engine.
	 */
	private Transfer session;
	/**
	 * Saved by onKeyDown so onKeyUp can recognise a single, unrepeated press of the search key.
	 */
	private int lastKeyCode;
	private KeyEvent lastKeyEvent;
	/**
	 * Holds the last applied small-menu preference, despite its name; onResume compares it with
	 * the current preference to refresh the menu layout.
	 */
	private boolean lastLandscape;
	/**
	 * Reset to zero for each connection. Each discovered result adds 99999 for a valid channel and
	 * subtracts 1 otherwise, so a single valid channel makes it positive, which run reads as
	 * fallback mode.
	 */
	private int pairingScore;
	
	// Menu.
	private Menu optionsMenu;
	/**
	 * Both buttons share the same listener, so the listener must check which button was pressed.
	 * Failures while building or showing the dialog are swallowed.
	 */
	private void showConfirmDialog(int messageId, DialogInterface.OnClickListener listener) {
		try {
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			adb.setMessage(messageId);
			adb.setTitle(R.string.dialog_confirm_title);
			adb.setIcon(R.drawable.mbox_warn);
			adb.setPositiveButton(R.string.common_ok, listener);
			adb.setNegativeButton(R.string.common_cancel, listener);
			adb.show();
		} catch (Throwable e) {
			// Ignore this.
		}
	}
	/**
	 * Builds the device context menu for child rows only, with every item in menu group 2, the
	 * group onContextItemSelected filters on. The group position of the row picks the delete item:
	 * the add-to-book item adds devices to group 0, and groups 1 and 2 each get their own removal
	 * item.
	 */
	private void buildDeviceContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		boolean smallMenu = Prefs.isSmallContextMenu();
		
		if (smallMenu) {
		    //
            // Use a 'single column' layout for the context menu.
			//
		    MenuHelper.overrideItemLayout(menu,
		    		                      0,
		    		                      0,
		    		                      R.layout.tiny_menu_item_list);
		} else {
		    //
			// Restore the default layout for the context menu.
			//
		    MenuHelper.restoreItemLayout(menu);
		}
		
		//
		// Get menu target and build UI.
		//
        long position = (((ExpandableListView.ExpandableListContextMenuInfo) menuInfo).packedPosition);
        if (ViewDeviceList.getPackedPositionType(position) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
            int group = ViewDeviceList.getPackedPositionGroup(position);
            int child = ViewDeviceList.getPackedPositionChild(position);
            BluetoothDevice btd = DeviceStore.getInstance().getDevice(group, child);
            
            // -1 stands for an unknown bond state, used when the device is missing or the read
            // throws; it then produces a disabled pair item.
            int bondState = -1;
            if (btd != null) {
                //
                // Keep bond state.
                //
                try {
                    bondState = btd.getBondState();
                } catch (Throwable e) {
                    // Ignore this.
                }
                
                //
                // Get device name and class.
                //
                String name = "";
                // A fresh remote-name read is preferred. The cached name is used when that read
                // returns null or throws, and the empty string is kept if even the cached name
                // throws.
                try {
                    String cachedName = btd.getName();
                    try {
                        name = btd.readRemoteName(true);
                        if (name == null) {
                            name = cachedName;
                        }
                    } catch (Throwable e) {
                        // Read failed; use cached name.
                        name = cachedName;
                    }
                } catch (Throwable e) {
                    // No name available.
                }
                DeviceClass dc = null;
                try {
                    dc = btd.getDeviceClass(true);
                } catch (Throwable e) {
                    // Ignore this.
                }
                
                //
                // Header.
                //
                MenuHelper.setHeader(smallMenu, ASend.this, menu, name, DeviceIcons.iconFor(dc));
            } else {
                MenuHelper.setHeader(smallMenu, ASend.this, menu, R.string.common_unknown, DeviceIcons.iconFor(null));
            }
            
            //
            // Items.
            //
            menu.add(2, 256, 0, R.string.context_device_connect)
                .setEnabled((btd != null) && isBluetoothOn() && !isSearching());
            menu.add(2, 257, 1, R.string.context_local_rename)
                .setEnabled((btd != null) && isBluetoothOn() && !isSearching());
            // Add-to-book appears only outside group 0 and is disabled when the device is already
            // there. Group 3 gets no delete item.
            if (group != 0) {
                menu.add(2, 512, 2, R.string.context_device_addbook)
                    .setEnabled((btd != null) && !DeviceStore.getInstance().containsDevice(0, btd));
                if (group == 1) {
                    menu.add(2, 1280, 3, R.string.context_device_delrecent);
                }
                if (group == 2) {
                    menu.add(2, 1024, 3, R.string.context_device_delcache);
                }
            } else {
                menu.add(2, 768, 2, R.string.context_device_delbook);
            }
            
            //
            // Pairing items.
            //
            if (bondState != 1) {
                menu.add(2, 1536, 4, R.string.context_device_pair)
                    .setEnabled(bondState == 0);
            } else {
                menu.add(2, 1792, 4, R.string.context_device_unpair);
            }
        }
	}

	/**
	 * Given a menu, finds the status view in it again; given null, as execute2 passes, it reuses
	 * the view found last time. The small layout blanks the text and the normal layout restores
	 * it.
	 */
	private final synchronized void applyMenuState(Menu menu, boolean smallMenu) {
	    if (menu != null) {
	        //
	        // Menu updated.
	        //
	        statusText = MoreItemHelper.findMoreItemView(menu);
	    }
	    
	    if (smallMenu) {
	        //
	        // Single column layout.
	        //
	        MoreItemHelper.setText(statusText, "");
	    } else {
	        MoreItemHelper.setMoreText(statusText);
	    }
	}
	
	/**
	 * Renders ids as a parenthesised list for an SQL IN clause: {3, 7, 12} becomes "(3, 7, 12)",
	 * and null or an empty array gives "()". The separator is left out only after the last index.
	 */
	private static final String formatIdList(int []ids) {
		StringBuilder sb = new StringBuilder();
		sb.append("(");
		if (ids != null) {
			int cnt = 0;
			int old = ids.length - 1;
			while (cnt < ids.length) {
				
				sb.append(Integer.toString(ids[cnt]) + ((cnt != old) ? ", " : ""));
				cnt++;
			}
		}
		sb.append(")");
		return sb.toString();
	}
	private void addFile(FsFolder parent, String path) {
		addFile(parent, path, null);
	}
	/**
	 * Splits the path at the last separator: "/sdcard/Pics/a.jpg" gives folder path "/sdcard/Pics"
	 * and name "a.jpg". A path with no separator becomes a bare name with a null folder path. A
	 * null parent or path adds nothing.
	 */
	private void addFile(FsFolder parent, String path, FormatType type) {
		if ((parent != null) && (path != null)) {
	        String namePart = path;
	        FilePath pathPart = null;
	        int idx = path.lastIndexOf(File.separatorChar);
	        if (idx != -1) {
	            pathPart = new FilePath(path.substring(0, idx));
	            namePart = path.substring(idx + 1);
	        }
	        parent.add(new FileEntry(LocalFileProvider.getInstance(),
	                                 parent,
	                                 pathPart,
	                                 namePart,
	                                 new File(path),
	                                 type));
        }
	}
	/**
	 * Compares canonical paths so symlinks and ".." segments cannot hide a file inside the app's
	 * data directory. Adding the separator keeps "/data/app2/x" from matching a data dir of
	 * "/data/app". Any error counts as inside, so the caller skips the file.
	 */
	private boolean isInAppDataDir(String path) {
		boolean result;
		try {
			String target = new File(path).getCanonicalPath();
			String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
			result = target.equals(dataDir) || target.startsWith(dataDir + File.separator);
		} catch (Throwable e) {
			result = true;
		}
		return result;
	}
	/**
	 * Creates countInit temp vCard files only when none exist yet. It returns true on that first
	 * creation and false afterwards, so a caller can add the file to a folder once while later
	 * writes append to it. The files are marked for deletion when the VM exits.
	 */
	private boolean prepareTempFiles(int countInit) throws IOException {
	    boolean result;
        if (tempFiles == null) {
            //
            // Prepare only once.
            //
            tempFiles = new File[countInit];
            for (int cnt = 0; cnt < countInit; cnt++) {
            	File f = File.createTempFile("blueftp_vcard" + Integer.toString(cnt) + "_", ".vcf", getTempDir());
            	if (!f.exists()) {
            		f.createNewFile();
            	}
            	tempFiles[cnt] = f;
                f.deleteOnExit();
            }
            result = true;
        } else {
            result = false;
        }
	    return result;
	}
	/**
	 * True when ads are not locked by the license and the ad view is missing, hidden or disabled;
	 * any exception also yields true. The lifecycle methods finish the activity on true.
	 */
	private boolean adsUnavailable(Context context, AdView view) {
		boolean result;
		try {
			result = false;
			if (!adsLocked && ((view == null) || (view.getVisibility() != View.VISIBLE) || !view.isEnabled())) {
				result = true;
			}
		} catch (Throwable e) {
			result = true;
		}
		return result;
	}
	/**
	 * Static and synchronized, so callers on different threads go through the setup one at a time.
	 * It ensures the vendor folder exists, moves a temp folder left at the storage root into it,
	 * then creates the temp folder if it is still missing. Failures are ignored, and the File is
	 * returned whether or not the folder exists.
	 */
	public static final synchronized File getTempDir() {
		File result = new File(Environment.getExternalStorageDirectory(), ".example_vendor/.BlueFTP_temp/");
		
		try {
			File root = new File(Environment.getExternalStorageDirectory(), ".example_vendor/");
			if (!root.exists()) {
				root.mkdir();
			}
			
			// Move the temporary folder from its old location.
			File old = new File(Environment.getExternalStorageDirectory(), ".BlueFTP_temp/");
			if (old.exists()) {
				old.renameTo(result);
			}
		} catch (Throwable e) {
			// Ignore.
		}
		
		if (!result.exists()) {
			result.mkdir();
		}
		return result;
	}
	/**
	 * A missing adapter or a failing call counts as not searching.
	 */
	private boolean isSearching() {
	    boolean result;
		try {
	        result = bluetooth.isDiscovering();
	    } catch (Throwable e) {
	        result = false;
	    }
	    return result;
	}
	/**
	 * Starts a connection: it sets connecting, creates the worker and the session, shows the task
	 * page and begins an asynchronous service search. Results reach onServiceDiscovered, which
	 * posts to the new worker; that handler is bound to the calling thread's looper, so its
	 * messages run here. A null device is ignored.
	 */
	private void connectDevice(BluetoothDevice btd) {
		if (btd != null) {
			connecting = true;
			connectHandler = new ConnectWorker();
			session = new Transfer(btd);
			setProgressBarIndeterminateVisibility(true);
			taskList.start();
			
			pages.setDisplayedChild(1);
			pages.invalidate();
			
			// Lookup the service channel from the UUID, asynchronously.
			try {
			    // Reset before the search so onServiceDiscovered scores only the results of this
			    // attempt.
			    pairingScore = 0;
			    // 4357 is the same short UUID onServiceDiscovered filters on. A false return
			    // becomes an exception, so the catch below tears down the attempt and shows the
			    // error.
			    if (!bluetooth.searchServices(btd, (short) 4357, this)) {
			    	//
					// Starting search failed.
					//
					throw new Exception("Return value is \"false\".");
				}
			} catch (Throwable e) {
				disconnect();
				MessageBox.showDialog(this,
						              ResourceHelper.getString(R.string.connect_service_etitle),
	                                  ResourceHelper.getString(R.string.connect_service_oerror) + e.getMessage(),
	                                  R.drawable.mbox_error);
			}
		}
	}
	/**
	 * May arrive off the UI thread, so it is forwarded through statusHandler, which shows the
	 * pairing dialog with both states.
	 */
	@Override
	public void onBondStateChanged(BluetoothDevice btd, int oldState, int newState) {
	    statusHandler.postPairing(btd, oldState, newState);
	}
	/**
	 * Posts a request to cancel any open pairing dialog for this device.
	 */
	@Override
	public void onDeviceBonded(BluetoothDevice btd) {
	    statusHandler.postResult(btd);
	}
	@Override
	public void onDeviceConnected(BluetoothDevice btd) {
	    //
	    // Nothing to do.
	    //
	}
	@Override
	public void onDeviceDisconnected(BluetoothDevice btd) {
	    //
	    // Nothing to do.
	    //
	}
	@Override
	public void onDeviceLost(BluetoothDevice btd) {
	}
	/**
	 * Refreshes the device row first. Then the state/result pair (1, 2) shows the create-result
	 * toast, (0, 1) the remove-result toast and (0, 2) the cancel-result toast; any other pair
	 * shows nothing.
	 */
	@Override
	public void onConnectionChanged(BluetoothDevice btd, int state, int result, int reason) {
        DeviceStore.getInstance().notifyDeviceChanged(btd);
	    if ((state == 1) && (result == 2)) {
            MessageBox.showToast(this,
                                 R.string.pairing_result_title,
                                 R.string.pairing_create_result,
                                 Toast.LENGTH_LONG,
                                 R.drawable.mbox_info);
	    }
        if ((state == 0) && (result == 1)) {
            MessageBox.showToast(this,
                                 R.string.pairing_result_title,
                                 R.string.pairing_remove_result,
                                 Toast.LENGTH_LONG,
                                 R.drawable.mbox_info);
        }
        if ((state == 0) && (result == 2)) {
            MessageBox.showToast(this,
                                 R.string.pairing_result_title,
                                 R.string.pairing_cancel_result,
                                 Toast.LENGTH_LONG,
                                 R.drawable.mbox_warn);
        }
    }
	@Override
	public void onPairingRequested(BluetoothDevice btd) {
	    //
        // Nothing to do.
	    //
    }
	@Override
	public void onNameChanged(BluetoothDevice btd, String oldName, String newName) {
	    // Refreshes the row so that the new name appears.
	    DeviceStore.getInstance().notifyDeviceChanged(btd);
    }
	@Override
	public void onDeviceClassChanged(BluetoothDevice btd, DeviceClass oldDeviceClass) {
	    //
        // Nothing to do.
        //
    }
	private void pairDevice(BluetoothDevice btd) {
	    try {
	        if ((btd != null) && !btd.isPaired()) {
	            //
	            // Pairing not started.
	            //
	            throw new Exception("Return value is \"false\".");
            }
	    } catch (Throwable e) {
	        MessageBox.showDialog(this,
	                              ResourceHelper.getString(R.string.pairing_error_title),
                                  ResourceHelper.getString(R.string.pairing_create_error) + e.getMessage(),
                                  R.drawable.mbox_error);
	    }
	}
	private void unpairDevice(BluetoothDevice btd) {
	    try {
	        if ((btd != null) && !btd.isTrusted()) {
	            //
	            // Pairing not removed.
	            //
	            throw new Exception("Return value is \"false\".");
	        }
	    } catch (Throwable e) {
	        MessageBox.showDialog(this,
	                              ResourceHelper.getString(R.string.pairing_error_title),
                                  ResourceHelper.getString(R.string.pairing_remove_error) + e.getMessage(),
                                  R.drawable.mbox_error);
	    }
	}
	/**
	 * A missing adapter or a failing call counts as off.
	 */
	private boolean isBluetoothOn() {
		boolean result;
		try {
			result = bluetooth.isEnabled();
		} catch (Throwable e) {
			result = false;
		}
		return result;
	}
	/**
	 * True only when the library reports that this app switched Bluetooth on; shouldConfirmExit
	 * uses it to offer turning Bluetooth off again.
	 */
	private boolean isEnabledByApp() {
		boolean result;
		try {
			result = bluetooth.wasEnabledByApp();
		} catch (Throwable e) {
			result = false;
		}
		return result;
	}
	/**
	 * In airplane mode it only shows an info dialog. Otherwise it asks first; on OK, with
	 * Bluetooth still off, it asks the adapter to enable it and shows a spinner that stays until
	 * PagesHandler sees scan mode 2.
	 */
	private void requestEnableBt() {
		if (isAirplaneMode()) {
			//
			// In airplane mode Bluetooth can't be enabled so don't ask; notify.
			//
            MessageBox.showDialog(this, R.string.airplane_title, R.string.airplane_message, R.drawable.mbox_info);
        } else {
            //
            // Ask the confirm and request to enable Bluetooth if we get OK.
            //
            showConfirmDialog(R.string.bt_enable_message,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Checked again inside the click because Bluetooth may have come on
                            // while the dialog was open.
                            if ((which == DialogInterface.BUTTON_POSITIVE) && !isBluetoothOn()) {                   
                                try {
                                    if (!bluetooth.setEnabled(true)) {
                                        throw new Exception("Can't enable BT by a code call.");
                                    } else {
                                        // Wait until Bluetooth becomes enabled.
                                        progressDialog = ProgressDialog.show(ASend.this,
                                                                             ResourceHelper.getString(R.string.bt_enabling_title),
                                                                             ResourceHelper.getString(R.string.bt_enabling_message),
                                                                             true, 
                                                                             false);
                                        progressDialog.setIcon(R.drawable.icon_bt);
                                    }
                                } catch (Throwable e) {
                                    // Enabling failed or the spinner could not be shown; any open
                                    // spinner is dismissed and the field cleared so nothing later
                                    // acts on a stale dialog.
                                    if (progressDialog != null) {
                                        try {
                                            progressDialog.dismiss();
                                        } catch (Throwable e2) {
                                            // Nothing.
                                        } finally {
                                            progressDialog = null;
                                        }
                                    }
                                }
                            }
                        }
                    });
        }
	}
	/**
	 * Wraps shouldConfirmExit so that any exception means no confirmation, and the caller goes on
	 * with a normal exit.
	 */
	private boolean confirmExit() {
		boolean result;
		try {
			result = shouldConfirmExit();
		} catch (Throwable e) {
			result = false;
		}
		return result;
	}
	/**
	 * Returns true when it took over the exit, either by showing the dialog or by acting directly.
	 * It does so only while sharing, when the app itself switched Bluetooth on and Bluetooth is
	 * still on; otherwise it returns false and the caller exits on its own.
	 */
	private boolean shouldConfirmExit() {
		boolean warning = false,
		        result = false;
		if (isEnabledByApp() && isBluetoothOn()) {
			warning = true;
		}
		
		if (warning && sharing) {
			String message = ResourceHelper.getString(warning ? R.string.program_closebt_message :
				                                                 R.string.program_close_message);
			// Adds a warning to the message when the OPP server is active or the FTP server is
			// running.
			if (warning && (OppSettings.isActive() || FtpSettings.isRunning())) {
				message += ResourceHelper.getString(R.string.program_closebt_warn);
			}
			// Negative keeps the activity open. Positive exits and leaves Bluetooth on, and
			// neutral switches Bluetooth off first. Listeners are removed before the release so no
			// callback reaches a finishing activity.
			final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which != DialogInterface.BUTTON_NEGATIVE) {
						unregisterListener();
						if (which == DialogInterface.BUTTON_NEUTRAL) {
							try {
								bluetooth.setEnabled(false);
							} catch (Throwable e) {
								// Ignore.
							}
						}
						releaseBluetooth();
						finish();
					}
				}
			};
			
			//
			// If the message should not be shown...
			//
			if (Prefs.isDontShowAgain()) {
				listener.onClick(null, warning ? DialogInterface.BUTTON_NEUTRAL : DialogInterface.BUTTON_POSITIVE);
				result = true;
			} else {
				try {
					AlertDialog.Builder adb = new AlertDialog.Builder(this);
					
					adb.setMessage(message);
					adb.setTitle(R.string.dialog_confirm_title);
					adb.setIcon(R.drawable.mbox_warn);
					adb.setPositiveButton(warning ? R.string.common_btoff_ko : R.string.common_ok, listener);
					adb.setNegativeButton(R.string.common_cancel, listener);
					if (warning) {
						adb.setNeutralButton(R.string.common_btoff_ok, listener);
					}
					adb.show();
				} catch (Throwable e) {
					// Ignore this.
				}
				// Returns true even when showing the dialog failed, so the back key is still
				// consumed.
				result = true;
			}
		}
		return result;
	}
	/**
	 * Deletes every temp vCard file and ignores failures. The array is cleared in finally, so
	 * prepareTempFiles creates fresh files next time.
	 */
	private void deleteTempFiles() {
		if (tempFiles != null) {
			try {
				for (File f : tempFiles) {
					if (f != null) {
						try {
							f.delete();
						} catch (Throwable e) {
							// Ignore.
						}
					}
				}
			} finally {
				tempFiles = null;
			}
		}
	}
	/**
	 * Needs both the view and the request, which onCreate prepares.
	 */
	private void loadAd() {
		if ((adView != null) && (adRequest != null)) {
			try {
				adView.loadAd(adRequest);
			} catch (Throwable e) {
				// Ignore.
			}
		}
	}
	/**
	 * Ends a connection attempt or session. It clears the worker so onServiceDiscovered stops
	 * waking it, closes the socket, marks the current task failed and hides the spinner. With no
	 * session, only the flags and the UI are reset.
	 */
	private void disconnect() {
		connectHandler = null;
		connecting = false;
		if (session != null) {
			try {
				session.engine.close();
			} catch (Throwable e) {
				// Ignore.
			} finally {
				session = null;
			}
		}
        taskList.completeCurrent(false);
		setProgressBarIndeterminateVisibility(false);
	}
	/**
	 * Removes only the discovery listener, and only while sharing, to match onStart, which adds it
	 * only then. onStop removes the device and state listeners.
	 */
	private void unregisterListener() {
		if (bluetooth != null) {
			try {
				if (sharing) {
					bluetooth.removeDiscoveryListener(this);
				}
			} catch (Throwable e) {
				// Ignore this.
			}
		}
	}
	/**
	 * Contact IDs in this extra make the worker export vCards after connecting when no shared
	 * folder exists.
	 */
	private boolean hasContactExtras() {
		boolean result;
		Intent intent = getIntent();
		result = (intent != null) && intent.hasExtra("it.medieval.contacts.EXTRA_CONTACT_IDS");
		return result;
	}
	/**
	 * Turns a SEND or SEND_MULTIPLE intent into an FsFolder and stores it in ClipboardState under
	 * 12816 when it is non-empty. A stream is added directly when it resolves to an existing file
	 * outside the app's data dir; otherwise its content is copied into a temp file. Each text
	 * extra becomes a UTF-8 temp file. Any other action leaves sharing false.
	 */
	private void handleIntentShare() {
		Intent intent = getIntent();
		if (intent != null) {
			final boolean isSend = Intent.ACTION_SEND.equals(intent.getAction());
			final boolean isSendMultiple = Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction());
			if ((isSend || isSendMultiple) && (intent.hasExtra(Intent.EXTRA_STREAM) || intent.hasExtra(Intent.EXTRA_TEXT))) {
				//
				// We are sharing something!
				//
				sharing = true;
				
				FsFolder folder = new FsFolder(LocalFileProvider.getInstance(), null);
				if (intent.hasExtra(Intent.EXTRA_STREAM)) {
					//
					// We are sharing URIs.
					//
					Parcelable [] streams = null;
					// Several streams may come as an array or as an ArrayList. The array form is
					// tried first, and the list is used when the array comes back null.
					if (isSendMultiple) {
						try {
							streams = intent.getParcelableArrayExtra(Intent.EXTRA_STREAM);
						} catch (Throwable e) {
							// Ignore this.
						}
						try {
							if (streams == null) {
								ArrayList<Parcelable> collection = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
								// A missing list throws here; the exception is caught and streams
								// stays null.
								streams = collection.toArray(new Parcelable[0]);
							}
						} catch (Throwable e) {
							// Ignore this.
						}
					} else {
						// A single stream is wrapped in a one-element array; a null extra leaves a
						// null element, which the loop skips.
						try {
							Parcelable single = intent.getParcelableExtra(Intent.EXTRA_STREAM);
							streams = new Parcelable[] {single};
						} catch (Throwable e) {
							// Ignore this.
						}
					}
					ContentResolver cr = getContentResolver();
					if (streams != null) {
						for (Parcelable stream : streams) {
							if ((stream != null) && (stream instanceof Uri)) {
								Uri uri = (Uri) stream;
								String scheme = "";
								try {
									scheme = uri.getScheme();
								} catch (Throwable e) {
									// Ignore this.
								}
								// A file URI is taken as it is when the file exists and lies
								// outside the app's data directory.
								if ("file".equalsIgnoreCase(scheme)) {
									//
									// Shared from other application.
									//
									try {
										String path = uri.getPath();
										if (new File(path).exists() && !isInAppDataDir(path)) {
											addFile(folder, path);
										}
									} catch (Throwable e2) {
										// Ignore this.
									}
								}
								if ("content".equalsIgnoreCase(scheme)) {
									try {
										// Every shared vCard is appended to the same temp file.
										// prepareTempFiles returns true only the first time, so
										// the file joins the folder once; three contact URIs give
										// one .vcf holding all three.
										if ("text/x-vcard".equalsIgnoreCase(cr.getType(uri))) {
											//
											// Shared contact; append it to the vCard temporary file.
											//
											InputStream is = null;
											FileOutputStream fos = null;
											boolean created;
											try {
												is = cr.openInputStream(uri);
												
												created = prepareTempFiles(1);
												fos = new FileOutputStream(tempFiles[0], true);
												byte [] buffer = new byte[4096];
												int bytesRead;
												while ((bytesRead = is.read(buffer)) > 0) {
													fos.write(buffer, 0, bytesRead);
												}
											} finally {
												if (is != null) {
													is.close();
												}
												if (fos != null) {
													fos.flush();
													fos.close();
												}
											}

											if (created) {
												addFile(folder, tempFiles[0].getPath(), FormatType.VCARD);
											}
										} else {
											//
											// Try to lookup the file the URI points to.
											//
											boolean found = false;
											Cursor c = null;
											int columnIndex;
											try {
												// For other content the media store DATA column is
												// queried; a failing query or a missing column gives
												// -1, and the cursor is then skipped.
												c = cr.query(uri, new String[] {MediaStore.MediaColumns.DATA}, null, null, null);
												columnIndex = c.getColumnIndex(MediaStore.MediaColumns.DATA);
											} catch (Throwable e2) {
												columnIndex = -1;
											}
											try {
												// Each row that names an existing file outside the
												// app data dir is added, so a query that matches
												// several rows can add several files.
												if ((c != null) && (columnIndex != -1) && c.moveToFirst()) {
													do {
														if (!c.isNull(columnIndex)) {
															String path = c.getString(columnIndex);
															if (new File(path).exists() && !isInAppDataDir(path)) {
																//
																// This is a file that actually exists.
																//
																addFile(folder, path);
																found = true;
															}
														}
													} while (c.moveToNext());
												}
											} finally {
												if (c != null) {
													c.close();
												}
											}
											
											//
											// Can't find the file; create a temporary file.
											//
											if (!found) {
	                                            // With no real file found, the stream is copied into
	                                            // a temp file named after the URI's last segment.
	                                            // File.createTempFile rejects prefixes shorter than
	                                            // three characters, so "ab" becomes "ab___"; the
	                                            // extension text is passed as the suffix.
	                                            String name = uri.getLastPathSegment();
	                                            String extension = new FileName(name).getExtensionText();
	                                            InputStream is = null;
	                                            FileOutputStream fos = null;
	                                            File tempFile;
											    try {
											        is = cr.openInputStream(uri);
													
													tempFile = File.createTempFile((name.length() < 3) ? name + "___" : name, extension, getTempDir());
													if (!tempFile.exists()) {
														tempFile.createNewFile();
													}
													tempFile.deleteOnExit();
													
													fos = new FileOutputStream(tempFile, true);
													byte [] buffer = new byte[16384];
													int bytesRead;
													while ((bytesRead = is.read(buffer)) > 0) {
													    fos.write(buffer, 0, bytesRead);
													}
                                                } finally {
	                                                if (is != null) {
	                                                    is.close();
	                                                }
	                                                if (fos != null) {
	                                                    fos.flush();
	                                                    fos.close();
	                                                }
	                                            }
												addFile(folder, tempFile.getPath());
											}
										}
									} catch (Throwable e) {
										// Any failure on a content URI deletes all temp vCard
										// files, including those written for earlier URIs, and the
										// loop goes on with the next stream.
										deleteTempFiles();
									}
								}
							}
						}
					}
				}
				// Text extras are read like streams: an array or a list for SEND_MULTIPLE, a
				// single string otherwise. Null strings are skipped.
				if (intent.hasExtra(Intent.EXTRA_TEXT)) {
					//
					// Sharing was a text; create a file.
					//
					String [] inputs = null;
					
					if (isSendMultiple) {
						try {
							inputs = intent.getStringArrayExtra(Intent.EXTRA_TEXT);
						} catch (Throwable e) {
							// Ignore this.
						}
						if (inputs == null) {
							try {
								ArrayList<String> collection = intent.getStringArrayListExtra(Intent.EXTRA_TEXT);
								if (collection != null) {
									inputs = collection.toArray(new String[0]);
								}
							} catch (Throwable e) {
								// Ignore this.
							}
						}
					} else {
						try {
						    String single = intent.getStringExtra(Intent.EXTRA_TEXT);
							inputs = new String[] {single};
						} catch (Throwable e) {
							// Ignore this.
						}
					}
					if (inputs != null) {
						for (String input : inputs) {
							try {
								if (input != null) {
									// Each text becomes its own temp .txt file, written as UTF-8
									// and marked for deletion at exit. A failing entry is skipped
									// without affecting the others.
									File tempFile = File.createTempFile("blueftp", ".txt", getTempDir());
									if (!tempFile.exists()) {
										tempFile.createNewFile();
									}
									tempFile.deleteOnExit();
									
									FileOutputStream fos = null;
									try { 
										fos = new FileOutputStream(tempFile);
										byte[] data = input.getBytes("UTF-8");
										fos.write(data);
									} finally {
										if (fos != null) {
											fos.flush();
											fos.close();
										}
									}
									addFile(folder, tempFile.getPath());
								}
							} catch (Throwable e) {
								// Ignore this.
							}
						}
					}
				}
				// Only a non-empty folder is stored, so onCreate's check of key 12816 tells
				// whether anything usable was shared.
				if (!folder.isEmpty()) {
					ClipboardState.put(12816, folder);
				}
			}
		}
	}
	/**
	 * Saves the device store only when the library is initialized, then releases the library.
	 * Errors are ignored so that exit paths always continue.
	 */
	private void releaseBluetooth() {
		unregisterListener();
		try {
			if (BluetoothLibrary.isInitialized()) {
				DeviceStore.save(this);
			}
			BluetoothLibrary.release(this);
		} catch (Throwable e) {
			// Ignore this.
		}
	}
	/**
	 * On an exception it shows the bug dialog and returns false; otherwise it reports whether the
	 * library ended up initialized.
	 */
	private boolean initBluetooth() {
		try {
			BluetoothLibrary.initialize(this);
			bluetooth = BluetoothLibrary.getAdapter();
		} catch (Throwable e) {
			BugReporter.showErrorDialog(this, e);
			return false;
		}
		return BluetoothLibrary.isInitialized();
	}
	private boolean isAirplaneMode() {
		// Reads the system airplane flag; an unset value defaults to 0, meaning off.
		return (Settings.System.getInt(getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) == 1);
	}
	/**
	 * Clears group 3 before discovery. The wake-lock hold, the cancel flag and the spinner are set
	 * only if discovery actually started; onPowerChanged releases the hold.
	 */
	private void startSearch() {
		try {
			DeviceStore.getInstance().clearList(3);
			if (bluetooth.startDiscovery(true)) {
				WakeLockManager.acquireHold();
				searchCancelled = false;
				setProgressBarIndeterminateVisibility(true);
			}
		} catch (Throwable e) {
			MessageBox.showDialog(this,
					              ResourceHelper.getString(R.string.device_error_title),
                                  ResourceHelper.getString(R.string.device_error_message) + e.getMessage(),
                                  R.drawable.mbox_error);
		}
	}
	/**
	 * Acts only while sharing. Mode 2 posts the message that re-enables the list, and mode 0 posts
	 * the one that asks to enable Bluetooth. enableBtItem and onCreate call this method with (0,
	 * 2) to reuse the prompt path.
	 */
	@Override
	public void onScanModeChanged(int newMode, int oldMode) {
		if (sharing) {
			if (newMode == 2) {
	            pagesHandler.postSearchEnded();
	        }
			if (newMode == 0) {
	            pagesHandler.postSearchStarted();
	        }
		}
	}
	@Override
	public void onStateChanged(int newMode, int oldMode) {
	    //
	    // Nothing to do.
	    //
	}
	@Override
	public void onConnectionRequest(BluetoothDevice btd) {
		// Devices reported here go into group 3, the list that startSearch clears.
		DeviceStore.getInstance().addDevice(3, btd);
	}
	@Override
	public void onDeviceFound(String address) {
	    //
	    // Nothing to do.
	    //
	}
	@Override
	public void onDiscoveryFinished() {
	    //
	    // Nothing to do.
	    //
	}
	/**
	 * Ends a search started by startSearch and releases its wake-lock hold. If the cancel menu
	 * item did not set searchCancelled, the no-devices toast appears only when group 3 is empty;
	 * if it did, the cancelled toast appears. The menu is then closed and the spinner stopped.
	 */
	@Override
	public void onPowerChanged(boolean completed) {
		WakeLockManager.releaseHold();
		if (!searchCancelled) {
			if (DeviceStore.getInstance().isListEmpty(3)) {
				MessageBox.showToast(this,
				                     R.string.device_nofound_title,
				                     R.string.device_nofound_message,
				                     Toast.LENGTH_LONG,
				                     R.drawable.mbox_info);
			}
		} else {
			MessageBox.showToast(this,
			                     R.string.device_cancelled_title,
			                     R.string.device_cancelled_message,
			                     Toast.LENGTH_LONG,
			                     R.drawable.mbox_warn);
		}
		closeOptionsMenu();
		setProgressBarIndeterminateVisibility(false);
	}
	/**
	 * Handles service-search results for the UUID connectDevice searched for. Each result is
	 * recorded in the session; a valid channel is stored in the port map, and an invalid one falls
	 * back to a stored port, added marked true. When this is the device being connected, channel
	 * 29 is added unless it was the result, and message 16 wakes the worker.
	 */
	@Override
	public void onServiceDiscovered(BluetoothDevice btd, UUID uuid, int result) {
		if (BluetoothUtils.shortFromUuid(uuid) == 4357) {
			if (session != null) {
				session.entries.add(new TransferItem(uuid, result, false));
			}
			if (BluetoothUtils.isValidChannel(result)) {
		        deviceTracker.putMappedPort(btd, uuid, result);
		    } else {
		        int port = deviceTracker.getMappedPort(btd, uuid);
		        if (BluetoothUtils.isValidChannel(port)) {
		            if (session != null) {
	                    session.entries.add(new TransferItem(uuid, port, true));
	                }
		            result = port;
		        }
		    }
		    // Example: an invalid result followed by a valid one gives -1 + 99999 = 99998, so run
		    // uses fallback mode; two invalid results give -2 and normal mode.
		    pairingScore += BluetoothUtils.isValidChannel(result) ? 99999 : -1;
			// The comparison is by reference, so only the same device object that started the
			// attempt wakes the worker.
			if (connecting && (connectHandler != null) && (session.source == btd)) {
			    if (result != 29) {
			        session.entries.add(new TransferItem(uuid, 29, true));
			    }
				connectHandler.sendEmptyMessage(16);
			}
		}
	}
	/**
	 * Closes both the options menu and the context menu.
	 */
	private void closeMenu() {
		closeOptionsMenu();
		
		//
    	// Close context menu.
		//
    	getWindow().closePanel(Window.FEATURE_CONTEXT_MENU);
	}
	@Override
	public void onResult(int result, String message, boolean fatal) {
	    //
        // Nothing to do.
	    //
    }
	public void onProgressUpdate(int code, int value) {
	    //
        // Nothing to do.
	    //
	}
	@Override
	public void onProgress(int progress, Action action) {
		// Called back by the send task. When no exit confirmation took over, the shared folder and
		// temp files are dropped, Bluetooth is released and the activity finishes; otherwise the
		// confirm dialog decides.
		if (!confirmExit()) {
			deleteTempFiles();
			ClipboardState.remove(12816);
			releaseBluetooth();
			finish();
		}
    }
	/**
	 * Reapplies locale-dependent texts after a language change: icons, group names, title, task
	 * labels, device rows, every menu title and the status text. Passing null makes applyMenuState
	 * reuse the stored view.
	 */
	@Override
	public void execute2() {
		//
		// Reset the device icons for the current configuration.
		//
		DeviceIcons.resetArrays();
		
		//
		// Reload group name strings.
		//
		DeviceListAdapter.loadGroupNames();
		
		//
		// Apply the correct title.
		//
		try {
		    setTitle(R.string.send_window_title);
		} catch (Throwable e) {
			// Ignore.
		}
		
		
		//
		// Apply texts from the new language in the tasks list.
		//
		taskList.reload();
		deviceAdapter.refreshAll();
		
		//
		// Menu texts.
		//
		if (searchItem != null) {
			searchItem.setTitle(R.string.menu_device_search);
		}
		if (cancelItem != null) {
			cancelItem.setTitle(R.string.menu_device_cancel);
		}
		if (enableBtItem != null) {
		    enableBtItem.setTitle(R.string.menu_common_enablebt);
		}
		if (identityItem != null) {
			identityItem.setTitle(R.string.menu_common_identity);
		}
		if (settingsItem != null) {
			settingsItem.setTitle(R.string.menu_common_settings);
		}
		if (helpMenu != null) {
		    helpMenu.getItem().setTitle(R.string.menu_common_help);
		}
		if (purchaseItem != null) {
		    purchaseItem.setTitle(R.string.menu_common_help_purchase);
		}
		if (changesItem != null) {
		    changesItem.setTitle(R.string.recent_changes);
        }
		if (aboutItem != null) {
			aboutItem.setTitle(R.string.menu_common_about);
		}
		if (helpItem != null) {
			helpItem.setTitle(R.string.menu_common_help);
		}
		if (faqItem != null) {
			this.faqItem.setTitle(R.string.menu_common_faq);
		}
		applyMenuState(null, Prefs.isSmallMainMenu());
	}
	/**
	 * Dispatches by comparing stored MenuItem references, so onCreateOptionsMenu must have built
	 * the items first. An unknown item returns false.
	 */
	public boolean onMenuItemSelected(MenuItem item) {
		boolean result = false;
		String message;
		if (searchItem == item) {
			startSearch();
			result = true;
		} else
		if (cancelItem == item) {
			try {
				bluetooth.cancelDiscovery();
				searchCancelled = true;
			} catch (Throwable e) {
				MessageBox.showDialog(this,
						              ResourceHelper.getString(R.string.device_error_title),
		                              ResourceHelper.getString(R.string.device_error_message) + e.getMessage(),
		                              R.drawable.mbox_error);
			}
	        result = true;
		} else
        if (enableBtItem == item) {
            // Reuses the scan-mode path with mode 0, which posts the enable-Bluetooth prompt.
            onScanModeChanged(0, 2);
            result = true;
        } else
		if (identityItem == item) {
			message = "";
			try {
				// Fills the dialog with the current adapter name, or leaves it blank when the read
				// fails.
				message = bluetooth.getName();
			} catch (Throwable e) {
				// Ignore this.
			}
			InputBoxDialog.show(this,
					            R.string.menu_common_identity,
                                R.drawable.menu_identity,
                                R.string.dialog_identity_prompt,
                                message,
                                new InputBoxDialog.InputResultListener() {
                                    @Override
                                    public void onResult(String result) {
                                    	try {
                                    		// A false return becomes an exception, so both kinds
                                    		// of failure end in the same error toast showing the
                                    		// exception text.
                                    		if (!bluetooth.setName(result)) {
                                    			//
                                    			// Setting failed.
                                    			//
                                    			throw new Exception("Return value is false.");
                                    		} else {
                                    			//
                                    			// Setting succeeded.
                                    			//
                                        		MessageBox.showToast(ASend.this,
                                                                     ResourceHelper.getString(R.string.menu_common_identity),
                                                                     Html.fromHtml(ResourceHelper.getString(R.string.dialog_identity_prompt) +
                	                                                               "<br><b>" + result + "</b>"),
                                                                     Toast.LENGTH_LONG,
                                                                     R.drawable.mbox_info);
                                    		}
                                    	} catch (Throwable e) {
                                    		//
                                    		// Setting failed.
                                    		//
                                    		MessageBox.showToast(ASend.this,
	                                                             ResourceHelper.getString(R.string.menu_common_identity),
	                                                             e.toString(),
	                                                             Toast.LENGTH_LONG,
	                                                             R.drawable.mbox_error);
                                    	}
                                    }
                                });
			result = true;
		} else
		if (settingsItem == item) {
			FileUtils.startActivitySafe(this, new Intent(this, ASettings.class));
			
			result = true;
		} else
		if (purchaseItem == item) {
		    SpotDialog.show(this);
		    result = true;
		} else
		if (changesItem == item) {
		    RecentChangesDialog.showIfNeeded(this, true);
		    result = true;
		} else
		if (aboutItem == item) {
			FileUtils.startActivitySafe(this, new Intent(this, AAbout.class));
			result = true;
		} else
		if (helpItem == item) {
			FileUtils.startActivitySafe(this, new Intent(Intent.ACTION_VIEW, Uri.parse("http://help.example/")));
			result = true;
		} else
		if (faqItem == item) {
			FileUtils.startActivitySafe(this, new Intent(this, AFaq.class));
			result = true;
		}
		return result;
	}
	/**
	 * Handles taps only from the device list with Bluetooth on. During discovery it warns instead
	 * of connecting, but still returns true; with Bluetooth off it returns false.
	 */
	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		boolean result = false;
		if ((parent == deviceList) && (bluetooth != null) && isBluetoothOn()) {
	        if (isSearching()) {
				MessageBox.showDialog(this,
						              R.string.connect_insearch_title,
                                      R.string.connect_insearch_message,
                                      R.drawable.mbox_warn);
			} else {
			    DeviceItemView dv = (DeviceItemView) v;
			    BluetoothDevice device = dv.getDevice();
                connectDevice(device);
			}
		    result = true;
		}
		return result;
	}
    @Override
	public void onClick(View view) {
	    // The placeholder view shown in place of an ad opens the About screen.
	    if ((adForcedView != null) && (view == adForcedView)) {
	    	FileUtils.startActivitySafe(this, new Intent(this, AAbout.class));
	    }
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Reapplies the chosen locale on every configuration change.
		layoutHelper.updateLocale(this, this);
	}
	/**
	 * Handles the items built by buildDeviceContextMenu, which all use group 2. The device is
	 * looked up again from the packed position; if it is gone, nothing happens and false is
	 * returned.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		super.onContextItemSelected(item);
		boolean result = false;
		if (item.getGroupId() == 2) {
            long position = (((ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo()).packedPosition);
            if (ViewDeviceList.getPackedPositionType(position) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                int group = ViewDeviceList.getPackedPositionGroup(position);
                int child = ViewDeviceList.getPackedPositionChild(position);
                final BluetoothDevice btd = DeviceStore.getInstance().getDevice(group, child);
                if (btd != null) {
                    switch (item.getItemId()) {
                    case 256:
                        connectDevice(btd);
                        break;
                    case 512:
                        DeviceStore.getInstance().addDevice(0, btd);
                        // Expands the group so the device just added is visible.
                        deviceList.expandGroup(0);
                        break;
                    case 768:
                        DeviceStore.getInstance().removeDevice(0, btd);
                        break;
                    case 1280:
                        DeviceStore.getInstance().removeDevice(1, btd);
                        break;
                    case 257:
                        String name = "";
                        try {
                            name = btd.readRemoteName(true);
                        } catch (Throwable e2) {
                            // No remote name available.
                        }
                        InputBoxDialog.show(this,
                                            R.string.context_local_rename,
                                            R.drawable.icon_rename,
                                            R.string.dialog_rename_prompt,
                                            name,
                                            new InputBoxDialog.InputResultListener() {
                                                @Override
                                                public void onResult(String result) {
                                                    // Blank input after trimming passes null to setName.
                                                    // A false return breaks out of the labelled block
                                                    // and skips the store refresh; exceptions are
                                                    // swallowed the same way.
                                                    String s = (result != null) ? result.trim() : "";
                                                    state:
                                                    try {
                                                        if (!btd.setName((s.length() > 0) ? s : null)) {
                                                            //
                                                            // Setting failed.
                                                            //
                                                            break state;
                                                        } else {
                                                            //
                                                            // Setting succeeded.
                                                            //
                                                            DeviceStore.getInstance().notifyDeviceChanged(btd);
                                                        }
                                                    } catch (Throwable e) {
                                                        //
                                                        // Setting failed.
                                                        //
                                                    }
                                                }
                                            });
                        break;
                    case 1024:
                        DeviceStore.getInstance().removeDevice(2, btd);
                        break;
                    case 1536:
                        pairDevice(btd);
                        break;
                    case 1792:
                        unpairDevice(btd);
                        break;
                    }
                    result = true;
                }
            }
        }
        return result;
	}
	/**
	 * Sets up helpers, UI and Bluetooth, then checks whether there is anything to send. Window
	 * features must be requested before setContentView. If the intent carried neither shared
	 * content nor contact IDs, the activity shows a toast and finishes; otherwise Bluetooth is
	 * initialized, the device store loaded and the license service bound.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//
		// Licensing Bridge.
		//
		licenseConnection = new LicenseConnection();
		
		WakeLockManager.init(this);
		
		ResourceHelper.init(this);
		Prefs.init(this);
		// Called early so the temp folder exists, and any old one has been moved, before
		// handleIntentShare writes into it.
		getTempDir();
		
		layoutHelper = new LocaleManager(this);
		
		try {
		    setTitle(R.string.send_window_title);
		} catch (Throwable e) {
			// Ignore this.
		}
		
		//
		// Initialize servers support in case they're needed.
		//
		OppSettings.init(this);
		FtpSettings.init(this);
		
		//
		// Port mapping functions...
		//
		deviceTracker = new PortMappingStore(this);
		deviceTracker.isSupported();
		
		// Go on to build the interface...
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.send);
        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.icon_bt);
        try {
        	adForcedView = findViewById(R.id.send_id_ad_forced);
        	adRequest = new AdRequest.Builder().build();
        	adView = (AdView) findViewById(R.id.send_id_ad);
        	
        	// When ads count as unavailable, onCreate returns here, and onStart and onResume
        	// finish the activity through the same check.
        	if (adsUnavailable(this, adView)) {
        		return;
        	}
        	adView.setAdListener(new AdStateListener());
        	adForcedView.setOnClickListener(this);
        	adHandler = new AdHandler();
        } catch (Throwable e) {
            // Could not create the view.
        }
        
        statusHandler = new StatusHandler();
        
        // For page swapping.
        pagesHandler = new PagesHandler();
        pages = (ViewAnimator) findViewById(R.id.send_id_pages);
        
        // Main devices screen.
        deviceList = (ViewDeviceList) findViewById(R.id.send_id_devices);
        
        // Lateral tasks screen.
        taskList = (ViewTaskList) findViewById(R.id.send_id_tasks);
        
        deviceList.setOnChildClickListener(this);
        taskList.loadTasks(R.array.connect_tasks);
        
        // Context menu for devices list.
        registerForContextMenu(deviceList);
        
        // Records the small-menu preference so onResume can detect a change.
        lastLandscape = Prefs.isSmallMainMenu();
        handleIntentShare();
        // handleIntentShare must run before this check, since it fills key 12816 when the intent
        // carried usable content.
        if (!ClipboardState.contains(12816) && !hasContactExtras()) {
        	//
        	// Nothing to send was given: exit showing a toast.
        	//
        	MessageBox.showToast(this,
        			             R.string.send_nothing_title,
                                 R.string.send_nothing_message,
                                 Toast.LENGTH_LONG,
                                 R.drawable.mbox_warn);
        	finish();
        } else {
            if (initBluetooth()) {
            	// Load devices list data.
            	DeviceStore.load(this, bluetooth);
                
            	deviceList.setEnabled(isBluetoothOn());
                
            	// A sharing launch with Bluetooth off goes straight to the enable prompt.
            	if (sharing) {
	            	if (!isBluetoothOn()) {
						onScanModeChanged(0, 2);
					}
				}
            } else {
            	deviceList.setEnabled(false);
            }
            
            deviceAdapter = new DeviceListAdapter(this);
            
            //
            // Auto-search devices at launch when all lists are empty.
            //
            if (DeviceStore.getInstance().isListEmpty(0) &&
                DeviceStore.getInstance().isListEmpty(1) &&
                DeviceStore.getInstance().isListEmpty(2) &&
                DeviceStore.getInstance().isListEmpty(3) &&
                isBluetoothOn() &&
                !isSearching()) {
                startSearch();
            }
            
            // Connect to the licensing service.
            try {
				Intent i = new Intent();
				i.setComponent(new ComponentName("com.weather.updatealltime", "it.medieval.license.ALicense"));
				// A false bind becomes an exception, so the catch shows ads instead. A successful
				// bind hides and locks the ads at once; DoneNoneCallback or a failed registration
				// can reveal them later through adHandler.
				if (!bindService(i, licenseConnection, BIND_AUTO_CREATE)) {
					throw new Exception("Bad man! (bind)");
				}
				
				if (adForcedView != null) {
					adForcedView.setVisibility(View.GONE);
				}
				if (adView != null) {
					adView.setVisibility(View.GONE);
				}
				licensed = true;
				adsLocked = true;
				licenseBound = true;
            } catch (Throwable e2) {
                // Service not installed.
            	loadAd();
            	
            	SpotDialog.showIfNeeded(this);
                
                Log.e("App Licensing", e2.getMessage());
            }
        }
	}
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		try {
			// Errors while building are swallowed so that a bad row cannot stop the menu from
			// opening.
			buildDeviceContextMenu(menu, v, menuInfo);
		} catch (Throwable e) {
			// Ignore this.
		}
	}
	/**
	 * Builds the options menu and keeps a reference to every item for onMenuItemSelected,
	 * onPrepareOptionsMenu and execute2. Group 2 holds search and cancel, group 4 the general
	 * items, and the help submenu uses group 5. The layout follows the small-menu preference.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = false;
		if (super.onCreateOptionsMenu(menu)) {
		    boolean smallMenu = Prefs.isSmallMainMenu();
		    
		    if (smallMenu) {
		        //
	            // Use a 'single column' layout for the menu.
	            //
			    MenuHelper.overrideItemLayout(menu,
			    		                      0,
			    		                      R.layout.tiny_menu_item_list,
			    		                      -1);
			    MenuHelper.overrideRowLayout(menu,
                                             R.layout.tiny_menu_view_icon,
                                             0,
                                             0);
			    MenuHelper.applyStyleableOverrides();
		    } else {
		        //
	            // Restore the default layout for the menu.
	            //
			    MenuHelper.restoreItemLayout(menu);
			    MenuHelper.restoreRowLayout(menu);
			    MenuHelper.restoreStyleables();
		    }
		    optionsMenu = menu;
			lastLandscape = smallMenu;
			
			MenuItem 	item;
			
			item = this.searchItem = menu.add(2, 0, 0, R.string.menu_device_search);
			item.setIcon(R.drawable.menu_search);
			
			item = this.cancelItem = menu.add(2, 1, 0, R.string.menu_device_cancel);
			item.setIcon(R.drawable.menu_cancel);
		
			// Uses id 1 like cancelItem but sits in group 4; items are matched by reference, not
			// by id.
			item = enableBtItem = menu.add(4, 1, 0, R.string.menu_common_enablebt);
			item.setIcon(R.drawable.icon_bt);
			
			item = identityItem = menu.add(4, 2, 0, R.string.menu_common_identity);
			item.setIcon(R.drawable.menu_identity);
			item = settingsItem = menu.add(4, 3, 0, R.string.menu_common_settings);
			item.setIcon(R.drawable.menu_settings);
			
            helpMenu = menu.addSubMenu(4, 4, 0, R.string.menu_common_help);
            helpMenu.setIcon(R.drawable.menu_help);
            helpMenu.setHeaderIcon(R.drawable.menu_help);
            
            faqItem = helpMenu.add(5, 0, 0, R.string.menu_common_faq);
            helpItem = helpMenu.add(5, 1, 0, R.string.menu_common_help);
			aboutItem = helpMenu.add(5, 2, 0, R.string.menu_common_about);
			changesItem = helpMenu.add(5, 3, 0, R.string.recent_changes);
            purchaseItem = helpMenu.add(5, 4, 0, R.string.menu_common_help_purchase);
            
            applyMenuState(menu, smallMenu);
			result = true;
		}
		return result;
	}

	/**
	 * Unbinds only when the bind succeeded, then releases Bluetooth, the ad view and the port map.
	 * An ad view that was never created throws here, and the exception is ignored.
	 */
	@Override
	protected void onDestroy() {
		if (licenseBound) {
			unbindService(licenseConnection);
		}
		releaseBluetooth();
		try {
			adView.destroy();
		} catch (Throwable e) {
			// Could not destroy the view.
		}
		deviceTracker.release();
		super.onDestroy();
	}
	/**
	 * The back key is handled in order of priority: swallowed while connecting, met with a warning
	 * while searching, used to return from the task page, then offered to the exit confirmation.
	 * Only a plain exit drops the shared folder before default handling. A copy of the event is
	 * kept for onKeyUp.
	 */
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean result;
    	
    	lastKeyCode = keyCode;
    	lastKeyEvent = new KeyEvent(event);
    	if ((keyCode == KeyEvent.KEYCODE_BACK) && (bluetooth != null) && (connecting || isSearching())) {
    		if (!connecting) {
    			MessageBox.showDialog(this,
    					              R.string.connect_insearch_title,
                                      R.string.connect_insearch_message,
                                      R.drawable.mbox_warn);
    		}
        	
        	result = true;
        } else
    	if ((keyCode == KeyEvent.KEYCODE_BACK) && (pages != null) && (pages.getDisplayedChild() == 1)) {
    		pages.setDisplayedChild(0);
    		pages.invalidate();
    		
    		result = true;
    	} else {
	    	if ((keyCode == KeyEvent.KEYCODE_BACK) && confirmExit()) {
	    		result = true;
	    	} else {
	    		if (keyCode == KeyEvent.KEYCODE_BACK) {
	    			ClipboardState.remove(12816);
	    		}
	    		result = super.onKeyDown(keyCode, event);
	    	}
    	}
    	return result;
    }
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
    	boolean result;
    	
    	// Starts a search when the search key is released after a single unrepeated press that
    	// matches the last key down, on the device page, with Bluetooth on and idle; anything else
    	// goes to the default handler.
    	if ((lastKeyEvent != null) &&
    		(lastKeyCode == keyCode) &&
    		(lastKeyEvent.getRepeatCount() == 0) &&
    		(event.getRepeatCount() == 0) &&   		
    		(keyCode == KeyEvent.KEYCODE_SEARCH) &&
    		(bluetooth != null) &&
    		(pages.getDisplayedChild() == 0) &&
    		isBluetoothOn() &&
    		!isSearching()) {
    		startSearch();
    		result = true;
    	} else {
    		result = super.onKeyUp(keyCode, event);
    	}
    	return result;
	}
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The base class result is ignored; onMenuItemSelected alone decides whether the item was
        // handled.
        super.onOptionsItemSelected(item);
        return onMenuItemSelected(item);
    }
    @Override
    protected void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }
	/**
	 * Recomputes item state each time the menu opens. Purchase shows only when unlicensed,
	 * identity is enabled only when Bluetooth is on and idle, and enable-Bluetooth shows only when
	 * sharing with Bluetooth off. Search and cancel appear only on the device page, whichever
	 * matches the search state.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean result = false;
		if (super.onPrepareOptionsMenu(menu)) {
			boolean smallMenu = Prefs.isSmallMainMenu();
			
	        if (smallMenu) {
                //
                // Use a 'single column' layout for the menu.
                //
                MenuHelper.overrideItemLayout(menu,
                                              0,
                                              R.layout.tiny_menu_item_list,
                                              -1);
                MenuHelper.overrideRowLayout(menu,
                                             R.layout.tiny_menu_view_icon,
                                             0,
                                             0);
                MenuHelper.applyStyleableOverrides();
            } else {
                //
                // Restore the default layout for the menu.
                //
                MenuHelper.restoreItemLayout(menu);
                MenuHelper.restoreRowLayout(menu);
                MenuHelper.restoreStyleables();
            }
			
			boolean btReady = isBluetoothOn(),
			        inSearch = isSearching();
			
			purchaseItem.setVisible(!licensed);
			
			identityItem.setEnabled(btReady && !inSearch);
			enableBtItem.setVisible(sharing && !btReady);
			
			menu.setGroupVisible(2, pages.getDisplayedChild() == 0);
			if (pages.getDisplayedChild() == 0) {
				cancelItem.setVisible(btReady && inSearch && (bluetooth != null));
				searchItem.setVisible(btReady && !inSearch && (bluetooth != null));
			}
			applyMenuState(menu, smallMenu);
			result = true;
		}
		return result;
	}
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if (adsUnavailable(this, adView)) {
			finish();
		}
		
		// Refreshes the device rows when the user returns to the activity.
		deviceAdapter.refreshAll();
	}
	/**
	 * Reapplies the locale and refreshes the menu if the small-menu preference changed since it
	 * was built. It also passes the current power preferences to the wake-lock manager.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		if (adsUnavailable(this, adView)) {
			finish();
		}
		
		layoutHelper.updateLocale(this, this);
		
		boolean bc = Prefs.isSmallMainMenu();
		if (lastLandscape != bc) {
			lastLandscape = bc;
			if (optionsMenu != null) {
				MenuHelper.refreshCallback(optionsMenu);
			}
		}
		
		WakeLockManager.setHeld(Prefs.isPowerLock());
		WakeLockManager.setWakeEnabled(Prefs.isPowerWake());
		
        if (adView != null) {
        	adView.resume();
        }
	}
	/**
	 * Registers the adapter with the store and adds the Bluetooth listeners; the discovery
	 * listener is added only while sharing. Group 3 is always expanded, the others only when they
	 * hold devices. The vendor bug notice is checked once per instance.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		if (adsUnavailable(this, adView)) {
			finish();
		}
		
		if (DeviceCompat.isKnownVendor && !bugsChecked) {
			try {
				bugsChecked = true;
				if (Prefs.isBugMessage()) {
					FileUtils.startActivitySafe(this, new Intent(this, BugsMessage.class));
				}
			} catch (Throwable e) {
				// Ignore this.
			}
		}
        try {
            DeviceStore.getInstance().registerListener(deviceAdapter);
        } catch (Throwable e) {
            // Ignore.
        }
		if (bluetooth != null) {
		    try {
		        bluetooth.addDeviceListener(this);
		        bluetooth.addStateListener(this);
				if (sharing) {
			        bluetooth.addDiscoveryListener(this);
				}
		    } catch (Throwable e) {
		        // Ignore.
		    }
		}
        try {
            deviceList.setAdapter(deviceAdapter);
            deviceList.expandGroup(3);
            if (!DeviceStore.getInstance().isListEmpty(2)) {
                deviceList.expandGroup(2);
            }
            if (!DeviceStore.getInstance().isListEmpty(1)) {
                deviceList.expandGroup(1);
            }
            if (!DeviceStore.getInstance().isListEmpty(0)) {
                deviceList.expandGroup(0);
            }
        } catch (Throwable e) {
            // Ignore.
        }
	}    
	/**
	 * Undoes onStart's registrations except the discovery listener, and saves the device store
	 * while the library is initialized so changes survive a stop.
	 */
	@Override
	protected void onStop() {
	    DeviceStore.getInstance().unregisterListener(deviceAdapter);
	    if (bluetooth != null) {
			try {
		        bluetooth.removeDeviceListener(this);
		    } catch (Throwable e) {
		        // Ignore.
		    }
			try {
			    bluetooth.removeStateListener(this);
			} catch (Throwable e) {
                // Ignore.
            }
		}
		if (BluetoothLibrary.isInitialized()) {
			DeviceStore.save(this);
		}
		super.onStop();
	}	
	
	/**
	 * Reads a vCard stream line by line into a buffer supplied by the caller, keeping raw bytes so
	 * each line can be written back unchanged or filtered. bufferPos marks the start of unread
	 * data and dataEnd the end of valid bytes. recycleLen doubles as the scan cursor, and
	 * lineStart and lineEnd bound the line last returned.
	 */
	private final class VCardLineReader {
        private final InputStream input;
        private final byte [] buffer;
        private int lineStart;
        private int lineEnd;
        private int dataEnd;
        private int bufferPos;
        private int recycleLen; 
        public VCardLineReader(InputStream is, byte [] in) {
            super();
            input = is;
            buffer = in;
        }
        /**
         * Moves the unread tail to the start of the buffer and fills the rest from the stream.
         * With 10 valid bytes and bufferPos 6, bytes 6 to 9 move to 0 to 3, reading starts at 4,
         * and scanning resumes at recycleLen 4. Returns false at end of stream or when the buffer
         * is already full.
         */
        private boolean fillBuffer() throws IOException {
            boolean result;
            if (bufferPos < dataEnd) {
                recycleLen = dataEnd - bufferPos;
                System.arraycopy(buffer, bufferPos, buffer, 0, recycleLen);
            } else {
                recycleLen = 0;
            }
            bufferPos = 0;
            int len = input.read(buffer, recycleLen, buffer.length - recycleLen);
            if (len < 0) {
                len = 0;
            }
            dataEnd = recycleLen + len;
            result = len > 0;
            return result;
        }
        /**
         * Scans to the next newline, refilling as needed; the returned line keeps its terminator.
         * If the stream ends or the buffer fills before a newline, the bytes so far are returned,
         * so a line longer than the buffer comes back in pieces. Returns null once no data
         * remains. Bytes are decoded with the default charset.
         */
        public String readLine() throws IOException {
            String result;
            for (;;) {
                if (recycleLen >= dataEnd) {
                    if (!fillBuffer()) {
                        break;
                    }
                }
                if (buffer[recycleLen++] == '\n') {
                    break;
                }
            }
            
            if (bufferPos < dataEnd) {
                lineStart = bufferPos;
                lineEnd = recycleLen;
                bufferPos = recycleLen;
                result = new String(buffer, lineStart, lineEnd - lineStart);
            } else {
                result = null;
            }
            return result;
        }
        public void writeLine(OutputStream output) throws IOException {
            // Writes the raw bytes of the last line read, terminator included.
            output.write(buffer, lineStart, lineEnd - lineStart);
        }
        /**
         * Finds the last colon in the line and copies the line unchanged when there is none.
         * Otherwise it keeps the key and the colon and drops CR and LF from the value. With
         * useNumbers false only digits, '+', '*' and '#' survive, and convertPlus turns '+' into
         * "00"; CRLF ends the output line. "TEL;CELL:+39 06-123\r\n" with false and true becomes
         * "TEL;CELL:003906123\r\n".
         */
        public void writeFiltered(OutputStream output, boolean useNumbers, boolean convertPlus) throws IOException {
            int keyend = lineEnd - 1;
            while ((keyend > lineStart) && (buffer[keyend] != ':')) {
                keyend--;
            }
            int valuestart = keyend + 1;
            if (keyend <= lineStart) {
                writeLine(output);
            } else {
                StringBuilder sb = new StringBuilder();
                for (int i = valuestart; i < lineEnd;) {
                    char value = (char) buffer[i++];
                    if (value == '\r') {
                        continue;
                    }
                    if (value == '\n') {
                        continue;
                    }
                    if (!useNumbers) {
                        if (!Character.isDigit(value) && (value != '+') && (value != '*') && (value != '#')) {
                            continue;
                        }
                    }
                    if (convertPlus && (value == '+')) {
                        sb.append("00");
                    } else {
                        sb.append(value);
                    }
                }
                output.write(buffer, lineStart, valuestart - lineStart);
                output.write(sb.toString().getBytes());
                output.write('\r');
                output.write('\n');
            }
        }
    }
    /**
     * Carries pairing events from Bluetooth callbacks and the worker thread to the thread that
     * created it in onCreate. Code 291 shows the pairing dialog with the old and new states; 12816
     * cancels the dialog for the given device.
     */
    private final class StatusHandler extends MessageHandler {
	    public void postResult(BluetoothDevice btd) {
	        postWithObj(12816, btd);
	    }
	    public void postPairing(BluetoothDevice btd, int oldState, int newState) {
            postWithObj(291, new Object [] {btd, Integer.valueOf(oldState), Integer.valueOf(newState)}); 
	    }
        @Override
        public void handleMessage(Message msg) {
            BluetoothDevice btd;
            
            //
            // Handle pairing dialog request.
            //
            if ((msg.what == 291) && (msg.obj != null)) {
                Object [] parms = (Object []) msg.obj;
                
                btd = (BluetoothDevice) parms[0];
                int oldState = ((Integer) parms[1]).intValue();
                int newState = ((Integer) parms[2]).intValue();
                PairingDialog.show(ASend.this, btd, oldState, newState);
            }
            
            //
            // Cancel current pairing dialog.
            //
            if ((msg.what == 12816) && (msg.obj != null)) {
                btd = (BluetoothDevice) msg.obj;
                PairingDialog.cancelDialog(btd);
            }
        }
    }
	/**
	 * Reacts to the scan-mode messages from onScanModeChanged. Code 4369 prompts to enable
	 * Bluetooth and disables the list. Code 8738 re-enables the list, dismisses the enabling
	 * spinner and reloads the cache group from the adapter.
	 */
	private final class PagesHandler extends MessageHandler {
        public void postSearchStarted() {
        	post(4369);
        }
        public void postSearchEnded() {
        	post(8738);
        }
        @Override
        public void handleMessage(Message msg) {
        	if (msg.what == 4369) {
        		requestEnableBt();
        		closeMenu();
        		deviceList.setEnabled(false);
        	}
        	if (msg.what == 8738) {
        		closeMenu();
        		deviceList.setEnabled(true);
        		if (progressDialog != null) {
					try {
						progressDialog.dismiss();
					} catch (Throwable e) {
						// Ignore.
					} finally {
						progressDialog = null;
					}
        		}
        		// Collapsed before the refill so the group is expanded again only when the
        		// refreshed cache holds devices.
        		deviceList.collapseGroup(2);
        		DeviceStore.populateCache(bluetooth);
        		if (!DeviceStore.getInstance().isListEmpty(2)) {
        			deviceList.expandGroup(2);
        		}
        	}
        }
    }
	/**
	 * Drives one connection. Its handler runs on the thread that called connectDevice, while run
	 * executes on a new thread for each attempt. Message 16 from onServiceDiscovered starts run;
	 * run posts 17 for failure, 18 when connected, 19 for an export error, 20 to start sending,
	 * and 176 to 178 to show, step and hide its own progress dialog.
	 */
	private final class ConnectWorker extends MessageHandler implements Runnable {
    	private ProgressDialog progressDialog;
    	private int progressStep;
        private int progressMax;
		/**
		 * While the session reports work left, marks the current task done and starts another run
		 * thread; otherwise tears down the attempt and reports the device unreachable.
		 */
		private void retryOrFail() {
			if (!session.isAllDone()) {
				taskList.completeCurrent(true);
				new Thread(this).start();
			} else {
				disconnect();
				MessageBox.showDialog(ASend.this,
						              R.string.connect_service_etitle,
                                      R.string.connect_service_unreach,
                                      R.drawable.mbox_error);
			}
		}
        /**
         * Disconnects the OBEX client, then closes the socket with a 2.5 s pause before and after,
         * so the calling thread blocks for about 5 s. Errors are logged and ignored.
         */
        private void closeSession(ObexClient client, ClientSocket socket) {
            if (client != null) {
                //
            	// Close GOEP client...
            	//
                try {
                    Logger.warn("Closing GOEP client...");
                    client.disconnect();
                } catch (Throwable e) {
                    Logger.error("Closing GOEP client error: " + e.toString());
                }
            }
            if (socket != null) {
                //
                // Close the socket...
                //
                try {
                    Logger.warn("Closing socket: sleep 1...");
                    Thread.sleep(2500L);
                    Logger.warn("Closing socket: closing...");
                    socket.close();
                    Logger.warn("Closing socket: sleep 2...");
                    Thread.sleep(2500L);
                } catch (Throwable e) {
                    Logger.error("Closing socket error: " + e.toString());
                }
            }
        }
        private void closeSocket(ClientSocket socket) {
        	closeSession(null, socket);
        }
		/**
		 * Copies one vCard, optionally stripping photos and rewriting TEL lines. With photos kept,
		 * characters kept and no plus conversion it is a raw copy. Otherwise a PHOTO line that
		 * mentions ENCODING starts a block that runs through lines beginning with a space and
		 * stops at an empty line, which is dropped too. TEL lines are filtered unless characters
		 * are kept without conversion.
		 */
		private void copyVCard(InputStream is, OutputStream output,
				               byte [] buffer, boolean includePhotos,
				               boolean keepChars, boolean convertPlus) throws IOException {
            if (includePhotos && keepChars && !convertPlus) {
                //
                // Nothing to filter; plain copy.
                //
                int bytesRead;
                while ((bytesRead = is.read(buffer)) > 0) {
                    output.write(buffer, 0, bytesRead);
                }
                return;
            }
            boolean inPhoto = false;
            String line;
            VCardLineReader lineReader = new VCardLineReader(is, buffer);
            while ((line = lineReader.readLine()) != null) {
                if (!includePhotos) {
                    if (inPhoto) {
                        if (line.equals("\r\n") ||
                            line.equals("\r") ||
                            line.equals("\n")) {
                            // An empty line ends the encoded photo.
                            inPhoto = false;
                            continue;
                        }
                        // Folded lines of the photo start with a space.
                        inPhoto = (line.charAt(0) == ' ');
                    } else {
                        inPhoto = startsWithAny(line, vcardPhotoPrefixes) && line.toUpperCase().contains("ENCODING");
                    }
                }
                if (inPhoto) {
                    continue;
                }
                if ((keepChars && !convertPlus) || !startsWithAny(line, vcardTelPrefixes)) {
                    lineReader.writeLine(output);
                } else {
                    lineReader.writeFiltered(output, keepChars, convertPlus);
                }
            }
        }
		
		/**
		 * Exports the given contact IDs through VCardExporter, writing entries until it reports
		 * done. A failed start or write throws with the exporter's error text, and the exporter is
		 * closed in finally.
		 */
		private void exportVCard(FileOutputStream fos, int [] ids,
								 boolean includePhotos, boolean filterNumbers, boolean convertPlus) throws Exception
		{
			VCardExporter export = null;
			try {
                export = new VCardExporter(getContentResolver(), fos, 0);
                if (!export.start(ids)) {
                    throw new Exception(export.getError());
                }
                int done = 0;
                while (!export.isDone()) {
                	done++;
                	if (done < ids.length) {
	                }
                    if (!export.writeNext(false, includePhotos, filterNumbers, convertPlus)) {
                        throw new Exception(export.getError());
                    }
                    
                }
			} finally {
			    if(export != null) {
			        export.close();
			    }
            }
		}
		
		/**
		 * Case-insensitive prefix test; an input shorter than a prefix never matches it.
		 * "tel;cell:1" matches "TEL;".
		 */
		private boolean startsWithAny(String input, String [] prefixes) {
            boolean result = false;
            int inputLen = input.length();
            
            for (String filter : prefixes) {
                int filterLen = filter.length();
                if (inputLen >= filterLen) {
                    if (filter.equalsIgnoreCase(input.substring(0, filterLen))) {
                        result = true;
                        break;
                    }
                }
            }
            return result;
        }
        private void showTasks() {
			// Marks the connect step done in the task list.
			taskList.completeCurrent(true);
		}
        /**
         * Tears down the attempt. The flag is false only when run emptied the channel list to
         * start pairing, so that path ends without a dialog.
         */
        private void onConnectFailed(boolean showMessage) {
        	disconnect();
        	if (showMessage) {
		    	MessageBox.showDialog(ASend.this,
			                          R.string.connect_service_wtitle,
                                      R.string.connect_service_olacks,
                                      R.drawable.mbox_warn);
		    }
        }
        /**
         * Closes the client and the socket directly, then calls disconnect and shows the export
         * error with its message.
         */
        private void onExportError(Throwable error) {
        	try {
        	    session.task.disconnect();
        	} catch (Throwable e) {
        	    // Ignore.
        	}
        	try {
        		session.engine.close();
        	} catch (Throwable e) {
        		// Ignore.
        	}
		    disconnect();
		    MessageBox.showDialog(ASend.this,
		                          ResourceHelper.getString(R.string.connect_export_title),
		                          ResourceHelper.getString(R.string.connect_export_message) + error.getMessage(),
		                          R.drawable.mbox_error);
        }
        /**
         * Runs on the handler's thread once run has connected and any contacts are exported. It
         * clears the connecting state and records the device in group 1. It then starts an
         * Action.SEND task that pushes the folder under key 12816 over the OBEX client, with an
         * empty FilePath as destination and this activity as callback.
         */
        private void onConnected() {
        	connectHandler = null;
			connecting = false;
			taskList.completeCurrent(true);
			setProgressBarIndeterminateVisibility(false);
			DeviceStore.getInstance().addDevice(1, session.source);
			deviceList.expandGroup(1);
			
	    	ObexPushProvider obex = new ObexPushProvider((PlainTargetClient) session.task);
	    	FileTransfer ft = new FileTransfer(null,
	    			                           ClipboardState.get(12816),
							                   obex,
							                   new FilePath(),
							                   false);
	    	
	    	ActionWorkerTask task = new ActionWorkerTask(ASend.this,
					                                     null,
					                                     Action.SEND,
					                                     ft,
					                                     ASend.this,
					                                     -1,
					                                     null);
	    	task.execute(obex);
        }
        private void showProgress() {
        	// Created once per attempt, with its maximum set to the channel count run stored
        	// before posting 176.
        	if (progressDialog == null) {
        		try {
	        		progressDialog = new ProgressDialog(ASend.this);
	                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	                progressDialog.setIndeterminate(false);
	                progressDialog.setCancelable(false);
	                progressDialog.setMax(progressMax);
	                progressDialog.show();
	            } catch (Throwable e) {
	                // Ignore this.
	            }
        	}
        }
        private void advanceProgress() {
            // Each channel attempt posts 177, which moves the bar one step.
            if (progressDialog != null) {
                try {
                    progressDialog.setProgress(++progressStep);
                } catch (Throwable e) {
                    // Ignore this.
                }
            }
        }
        private void hideProgress() {
        	if (progressDialog != null) {
				try {
					progressDialog.dismiss();
				} catch (Throwable e) {
					// Ignore.
				} finally {
					progressDialog = null;
				}
    		}
        }
        @Override
        public void handleMessage(Message msg) {
        	// Errors in any step are swallowed so that they cannot escape the handler.
        	try {
	        	switch (msg.what) {
	        	case 16:
					retryOrFail();
					break;
				case 17:
					onConnectFailed(((Boolean) msg.obj).booleanValue());
					break;
				case 18:
					showTasks();
					break;
				case 19:
					onExportError((Throwable) msg.obj);
					break;
				case 20:
					onConnected();
					break;
				case 176:
					showProgress();
					break;
				case 177:
					advanceProgress();
					break;
				case 178:
					hideProgress();
					break;
	        	}
        	} catch (Throwable t) {
        		// Ignore.
        	}
        }
		/**
		 * Runs on a worker thread under a wake-lock hold. In fallback mode (positive pairingScore)
		 * only channels with valid numbers from the search are tried, with no progress dialog.
		 * Otherwise SharingThread fills the list, and on Jelly Bean MR1 or later an entry with
		 * state -256 moves to the front. Each channel gets a socket connect and an OBEX connect,
		 * each allowed 20 s; the first success is kept in the session.
		 */
		@Override
		public void run() {
			SharingThread thread;
			try {
				WakeLockManager.acquireHold();
				boolean done = false,
				        fallback = pairingScore > 0;
				ObexClient client = null;
				
				//
				// Build the channels collection.
				//
			    Vector<TransferItem> channels = new Vector<TransferItem>();
			    if (fallback) {
				    //
				    // Channels from the service search.
				    //
				    for (TransferItem item : session.entries) {
	                    if (BluetoothUtils.isValidChannel(item.state)) {
	                        channels.add(item);
	                    }
				    }
			    } else {
			        SharingThread.fillRandomIds(null, channels, session.entries);
			        if (DeviceCompat.isJellyBeanMr1OrLater()) {
				        for (TransferItem item : session.entries) {
				            if (item.state == -256) {
				                channels.add(0, item);
				                break;
				            }
				        }
			        }
			    }
			    // With nothing to try, message 17 with true ends the attempt with the warning
			    // dialog.
			    if (channels.isEmpty()) {
			        postWithObj(17, Boolean.valueOf(true));
			        return;
			    }
		        try {
	                // Outside fallback mode, a device whose bond state is not 1 triggers pairing
	                // and the list is emptied, so the loop is skipped and the attempt ends without
	                // a dialog.
	                if (!fallback && (session.source.getBondState() != 1)) {
	                    pairDevice(session.source);
	                    channels.clear();
	                }
                } catch (Throwable e) {
                    // Ignore.
                }
                
                if (!fallback && !channels.isEmpty()) {
                    progressStep = 0;
                    progressMax = channels.size();
                    post(176);
                }
                
                // Channels tried in priority order.
                for (int cnt = 0; cnt < channels.size(); cnt++) {
                    TransferItem item = channels.elementAt(cnt);
                    if (!fallback) {
                        post(177);
                    }
                    String logPrefix = Integer.toString(item.state) + "##> ";
                    if (cnt > 0) {
                        Logger.warn("---");
                    }
	                
	                //
	                // Create socket.
	                //
	                ClientSocket socket;
	                try {
		                try {
			                // An invalid channel number is forced into the inner catch so the
			                // socket is opened by the OBEX push UUID instead. If that also fails
			                // the whole loop stops, not just this channel.
			                if (!BluetoothUtils.isValidChannel(item.state)) {
		                		throw new Exception("Invalid RFCOMM port number.");
		                	}
		                	socket = bluetooth.connectRfcommChannel(session.source,
		                			                                false,
							                                        item.state);
		                } catch (Throwable e) {
	                        socket = bluetooth.openSocket(session.source,
	                                                      SdpService.OBEX_OBJECT_PUSH_UUID);
		                }
	                } catch (Throwable e2) {
                        Logger.error(logPrefix + "Error creating socket: " + e2.toString());
                        break;
                    }
	                
	                //
	                // Try to connect to the socket.
	                //
	                try {
	                	Logger.warn(logPrefix + "Connecting to socket...");
		                thread = new SharingThread(socket, null);
		                // The wait holds the thread's monitor and lasts at most 20 s, which bounds
		                // a connect that never returns.
		                synchronized (thread) {
		                    thread.start();
		                    thread.wait(20000L);
		                }
		                
		                boolean result = thread.succeeded.get();
						Throwable error = thread.failure.get();
		                // True when the thread has not reported finishing within the wait, which
		                // is treated as a hang.
		                boolean finished = !thread.finished.get();
		                
		                Logger.warn(logPrefix + "Connecting to socket passed: result = " + (result ? "TRUE" : "FALSE"));
	                    if (finished) {
                            throw new Exception("Socket is hanged...");
                        }
	                    if (!result) {
	                        // A failed connect cancels any pairing dialog for the device before
	                        // the error is raised.
	                        statusHandler.postResult(session.source);
	                        //
                            // Explicit error by thread.
                            //
	                        throw (error != null) ? error : new Exception("False!");
	                    }
	                } catch (Throwable e) {
	                    Logger.error(logPrefix + "Connecting to socket error: " + e.toString());
	                    //
	                    // Close the socket; may or may not be connected.
	                    //
	                    closeSocket(socket);
	                    
	                    //
	                    // Try the next channel.
	                    //
	                    continue;
	                }
		            
		            //
                    // Connected; try OBEX connect.
                    //
		            Logger.info(logPrefix + "Socket connected!");
		            try {
		                client = null;
		                Logger.warn(logPrefix + "OBEX connection");
		                client = new PlainTargetClient();
		                // The second phase reuses the connected socket for the OBEX connect on a
		                // new SharingThread with the same 20 s limit.
		                thread = new SharingThread(socket, client);
		                synchronized (thread) {
	                    	thread.start();
	                    	thread.wait(20000L);
	                	}
		                
		                boolean result = thread.succeeded.get();
						Throwable error = thread.failure.get();
		                boolean finished = !thread.finished.get();
		                if (finished) {
			                throw new Exception("OBEX layer is hanged...");
                        }
			            if (!result) {
			            	//
                            // Explicit error by thread.
                            //
			            	throw error;
			            }
			            
		                Logger.info(logPrefix + "OBEX connection done!");
		                done = true;
		            } catch (Throwable e) {
		                Logger.error(logPrefix + "OBEX connection error: " + e.toString());
	                    //
	                    // Close socket; may or may not be connected.
	                    //
	                    closeSocket(socket);
	                }
	                
	                if (done) {
	                    //
	                    // Remember the working channel.
	                    //
	                    if (!fallback && !item.finished) {
	                        // Outside fallback mode, only items not marked finished are
	                        // remembered. The stored channel is the item's number, or when that
	                        // was invalid, the channel the UUID socket ended up on.
	                        deviceTracker.putMappedPort(session.source,
	                                                    SdpService.OBEX_OBJECT_PUSH_UUID,
	                                                    BluetoothUtils.isValidChannel(item.state) ? item.state : socket.getChannel());
	                    }
	                    Logger.info(">>> We are now connected! <<<");
    					session.task = client;
	                    session.engine = socket;
	                    break;
	                }
                }

                // Hides the progress dialog only in the mode that showed it.
                if (!fallback && !channels.isEmpty()) {
                    post(178);
                }
                
                if (!done) {
                    //
                    // Server failure.
                    //
                    postWithObj(17, Boolean.valueOf(!channels.isEmpty()));
                    Logger.info(">>> NOT CONNECTED <<<");
                    return;
                }
                
                post(18);
                
                // Contacts are exported only when no shared folder exists, that is, when the
                // launch carried contact IDs instead of content. The single-file extra, true by
                // default, puts all contacts in one file; otherwise each contact gets its own file
                // indexed in tempFiles.
                if (!ClipboardState.contains(12816) && hasContactExtras()) {
                	// Export the selected contacts to vCard files.
                	try {
                		int [] ids;
                		Intent intent = getIntent();
                		
        				ids = intent.getIntArrayExtra("it.medieval.contacts.EXTRA_CONTACT_IDS");
            			boolean one = intent.getBooleanExtra("it.medieval.contacts.EXTRA_CONTACT_1OX", true),
            			        photos = intent.getBooleanExtra("it.medieval.contacts.EXTRA_CONTACT_IMG", true),
            			        keepChars = intent.getBooleanExtra("it.medieval.contacts.EXTRA_CONTACT_CHR", true),
            			        convertPlus = intent.getBooleanExtra("it.medieval.contacts.EXTRA_CONTACT_REP", false),
            			        multiple = !one;
            			// One file, or one per ID; if tempFiles already exists, the existing array
            			// is kept.
            			prepareTempFiles(one ? 1 : ids.length);
            			if (DeviceCompat.isEclairOrLater()) {
            				//
		                    // Compute contact lookup keys.
		                    //
	            			String [] vcardUrisCache = new String [ids.length];
	            			ContentResolver cr = getContentResolver();
		    	        	// Lookup keys come back sorted by display name, so the output follows
		    	        	// name order rather than ID order. If fewer rows come back than IDs,
		    	        	// the trailing null entries are skipped below.
		    	        	Cursor csr = cr.query(ContactUris.contactsUri,
		    	        			              new String [] {"lookup"},
		    	        			              "_id IN " + formatIdList(ids),
		    	        			              null,
		    	        			              "display_name COLLATE LOCALIZED ASC");
		
		                    int vcardUrisCount = 0;
		                    int luCol = csr.getColumnIndex("lookup");
		                    if (csr.moveToFirst()) {
		                    	do {
	                                vcardUrisCache[vcardUrisCount++] = csr.getString(luCol);
	                            } while (csr.moveToNext());
	                        }
		                    csr.close();
		                    
		                    //
		                    // Then export contacts.
		                    //
		                    byte [] buffer = new byte[4096];
                            InputStream is = null;
                            FileOutputStream fos = null;
                            int count = 0;
                            try {
                                // In single mode one stream receives every contact in turn. In
                                // multiple mode a file is opened for each exported contact using
                                // count, so skipped nulls leave no gaps in the index.
                                fos = multiple ? null : new FileOutputStream(tempFiles[0]);
                                for (String vcardUri : vcardUrisCache) {
                                	if (vcardUri == null) {
                            			continue;
                            		}
                            		if (multiple) {
                            			fos = new FileOutputStream(tempFiles[count]);
                            		}
                        			is = cr.openInputStream(Uri.withAppendedPath(ContactUris.vcardUri, vcardUri));
                        			copyVCard(is, fos, buffer, photos, keepChars, convertPlus);
                        			count++;
                        			is.close();
                        			is = null;
                        			if (multiple) {
                        				if (fos != null) {
			                                fos.flush();
			                                fos.close();
			                                fos = null;
			                            }
                        			}
                        		}
                            } finally {
                                if (is != null) {
                                    is.close();
                                }
                                if (fos != null) {
                                    fos.flush();
                                    fos.close();
                                }
                            }
	                	}
            			if (DeviceCompat.isBeforeEclair()) {
            				if (multiple) {
                                for (int cnt = 0; cnt < ids.length; cnt++) {
		                            FileOutputStream output = new FileOutputStream(tempFiles[cnt]);
		                            exportVCard(output, new int [] {ids[cnt]}, photos, !keepChars, convertPlus);
		                        }
                            } else {
                                FileOutputStream output = new FileOutputStream(tempFiles[0]);
                                exportVCard(output, ids, photos, !keepChars, convertPlus);
                            }
	                	}
		                FsFolder folder = new FsFolder(LocalFileProvider.getInstance(), null);
		                // Every temp file joins the folder with the vCard format type.
		                for (File file : tempFiles) {
		                    addFile(folder, file.getPath(), FormatType.VCARD);
	                    }
		                // Stored under the key onConnected reads, so the contact export is sent
		                // like any shared file.
		                ClipboardState.put(12816, folder);
                	} catch (Throwable e) {
                		// On an export failure the temp files are dropped and 19 is posted, so the
                		// session is closed on the handler's thread.
                		deleteTempFiles();
                		postWithObj(19, e);
                		return;
                	}
                }
                // Message 20 reaches onConnected only after any export has finished.
                post(20);
			} catch (Throwable e) {
				// Ignore.
	    	} finally {
	    		// Released in finally so that every exit path, early returns included, drops the
	    		// hold.
	    		WakeLockManager.releaseHold();
	    	}
		}
    }
	/**
	 * Moves a license denial from the binder thread to the thread that created it. Code 12259593
	 * shows the ad views, loads an ad and clears adsLocked, so adsUnavailable applies again.
	 */
	private final class AdHandler extends MessageHandler {
		public void postAdShown() {
	    	post(12259593);
	    }
	    @Override
	    public void handleMessage(Message message) {
	    	if (message.what == 12259593) {
	    		if (adForcedView != null) {
					adForcedView.setVisibility(View.VISIBLE);
				}
				if (adView != null) {
					adView.setVisibility(View.VISIBLE);
					loadAd();
				}
				adsLocked = false;
	    	}
	    }
	}
	/**
	 * Callback registered with the license service: a grant only logs, while a denial makes the
	 * ads visible.
	 */
	private final class DoneNoneCallback extends ILicenseCallback.Stub {
        
        public DoneNoneCallback() {
            super();
        }
        @Override
        public void onGranted() {
            Logger.info("DONE callback received...");
        }
        @Override
        public void onDenied() {
            Logger.warn("NONE callback received...");
            if (adHandler != null) {
				adHandler.postAdShown();
			}
        } 
    }
	/**
	 * On connection, registers a DoneNoneCallback with the service; if registration fails, ads are
	 * shown as though the license were denied. A disconnection changes nothing.
	 */
	private final class LicenseConnection implements ServiceConnection {
        
        public LicenseConnection() {
            super();
        }
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
            	ILicenseService.Stub.asInterface(service)
				                    .register(new DoneNoneCallback()); 
            } catch (Throwable e) {
                Logger.error("onServiceConnected error: " + e.toString()); 
            	if (adHandler != null) {
					adHandler.postAdShown();
				}
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Nothing to do.
        }  
    }
	/**
	 * adsLocked, set when the license bind succeeds, makes adsUnavailable return false. licensed
	 * hides the purchase item, and licenseBound decides whether onDestroy unbinds.
	 */
	private      boolean adsLocked, licensed, licenseBound;
    private      LicenseConnection licenseConnection;
	private      AdHandler adHandler;
	private      AdView adView;
	private      View adForcedView;
	private      AdRequest adRequest;
	
    /**
     * Base class for the handlers here. Message.obtain(this) takes a pooled message aimed at this
     * handler, delivered on the looper of the thread that created it.
     */
    private class MessageHandler extends Handler {
	    protected final void post(int messageCode) {
	        postWithObj(messageCode, null);
	    }
	    protected final void postWithObj(int messageCode, Object p) {
            Message m = Message.obtain(this);
            m.what = messageCode;
            m.obj = p;
            sendMessage(m);
        }
    }
    /**
     * A loaded ad hides the placeholder but keeps its space (INVISIBLE). A failed load shows the
     * placeholder again, and tapping it opens About through onClick.
     */
    private final class AdStateListener extends AdListener {

        @Override
        public void onAdLoaded() {
            if (adForcedView != null) {
            	adForcedView.setVisibility(View.INVISIBLE);
            }
        }
	    @Override
	    public void onAdFailedToLoad(int error) {
		    if (adForcedView != null) {
				adForcedView.setVisibility(View.VISIBLE);
			}
	    }
    }


}
