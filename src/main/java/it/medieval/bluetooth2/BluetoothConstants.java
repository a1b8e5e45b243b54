package it.medieval.bluetooth2;

import it.medieval.bluetooth.ReflectionUtils;

/**
 * Wrapper for utilities to easily read all required and necessary Bluetooth constants. The
 * constants are read from the Android Bluetooth classes by reflection.
 * 
 */
final class BluetoothConstants {
	
	/**
	 * The registered and unique instance of the current service.
	 */
	private static BluetoothConstants instance = null;
	
	/**
	 * This instance is created and initialized.
	 * @param ads The selected {@link BluetoothAdapter} class.
	 * @param dev The selected {@link BluetoothDevice} class.
	 * @param soc The selected {@link BluetoothSocket} class.
	 * @throws Exception Thrown in case the instance initialization fails.
	 */
	private BluetoothConstants(Class<?> ads, Class<?> dev, Class<?> soc) throws Exception {
		
		/* Initialize the adapter (state related) constants by trying to get them from the fields
		 * themselves. This part is used to manage the adapter responses and actions. */
		try {
			
			/* Get the adapter effective and/or relative constants. */
			adapterError = ReflectionUtils.getStaticInt(ads, "ERROR");
			// Every adapter read shares one try, so a single missing field aborts the whole
			// constructor and no partial instance is published. These four state codes feed
			// mapAdapterState.
			stateOff = ReflectionUtils.getStaticInt(ads, "STATE_OFF");
			stateTurningOn = ReflectionUtils.getStaticInt(ads, "STATE_TURNING_ON");
			stateOn = ReflectionUtils.getStaticInt(ads, "STATE_ON");
			stateTurningOff = ReflectionUtils.getStaticInt(ads, "STATE_TURNING_OFF");
			// This reads the same "ERROR" field as adapterError, so the two always hold equal
			// values. This copy is the value scanModeConstant returns for an unsupported index.
			adapterErrorDefault = ReflectionUtils.getStaticInt(ads, "ERROR");
			// These three codes map to indexes 0, 1 and 3 in scanModeConstant and scanModeIndex.
			// Neither method uses index 2.
			scanModeNone = ReflectionUtils.getStaticInt(ads, "SCAN_MODE_NONE");
			scanModeConnectable = ReflectionUtils.getStaticInt(ads, "SCAN_MODE_CONNECTABLE");
			scanModeConnectableDiscoverable = ReflectionUtils.getStaticInt(ads,
					"SCAN_MODE_CONNECTABLE_DISCOVERABLE");
			// The action and extra names are read as whatever strings the platform class holds.
			// Receivers must match intents against these fields, not against literals.
			actionDiscoveryFinished = ReflectionUtils.getStaticString(ads, "ACTION_DISCOVERY_FINISHED");
			actionDiscoveryStarted = ReflectionUtils.getStaticString(ads, "ACTION_DISCOVERY_STARTED");
			actionLocalNameChanged = ReflectionUtils.getStaticString(ads, "ACTION_LOCAL_NAME_CHANGED");
			actionRequestDiscoverable = ReflectionUtils.getStaticString(ads, "ACTION_REQUEST_DISCOVERABLE");
			actionRequestEnable = ReflectionUtils.getStaticString(ads, "ACTION_REQUEST_ENABLE");
			actionScanModeChanged = ReflectionUtils.getStaticString(ads, "ACTION_SCAN_MODE_CHANGED");
			actionStateChanged = ReflectionUtils.getStaticString(ads, "ACTION_STATE_CHANGED");
			extraDiscoverableDuration = ReflectionUtils.getStaticString(ads, "EXTRA_DISCOVERABLE_DURATION");
			extraLocalName = ReflectionUtils.getStaticString(ads, "EXTRA_LOCAL_NAME");
			extraPreviousScanMode = ReflectionUtils.getStaticString(ads, "EXTRA_PREVIOUS_SCAN_MODE");
			extraPreviousState = ReflectionUtils.getStaticString(ads, "EXTRA_PREVIOUS_STATE");
			extraScanMode = ReflectionUtils.getStaticString(ads, "EXTRA_SCAN_MODE");
			extraState = ReflectionUtils.getStaticString(ads, "EXTRA_STATE");
			
		} catch (Throwable e) {
			
			/* At least one constant can't be correctly read. */
			throw new Exception("bt_api->version2->bt_constants->constructor)"
					+ " Can't correctly load the Bluetooth constants (adapter).\n\n"
					+ "Reason:\n" + e.toString());
		}
		
		/* Initialize the device (comms related) constants by trying to get them from the fields
		 * themselves. This part is used to manage the device actions and results. */
		try {
			
			/* Get the device related constants. */
			deviceError = ReflectionUtils.getStaticInt(dev, "ERROR");
			// bondSuccess is loaded but has no index in bondStateIndex, which maps only NONE,
			// BONDED and BONDING.
			bondSuccess = ReflectionUtils.getStaticInt(dev, "BOND_SUCCESS");
			bondNone = ReflectionUtils.getStaticInt(dev, "BOND_NONE");
			bondBonded = ReflectionUtils.getStaticInt(dev, "BOND_BONDED");
			bondBonding = ReflectionUtils.getStaticInt(dev, "BOND_BONDING");
			// pairingVariantPin has no index of its own in pairingVariantIndex, so it maps to 0
			// along with any unknown variant.
			pairingVariantPin = ReflectionUtils.getStaticInt(dev, "PAIRING_VARIANT_PIN");
			pairingVariantConsent = ReflectionUtils.getStaticInt(dev, "PAIRING_VARIANT_CONSENT");
			pairingVariantDisplayPasskey = ReflectionUtils.getStaticInt(dev, "PAIRING_VARIANT_DISPLAY_PASSKEY");
			pairingVariantPasskey = ReflectionUtils.getStaticInt(dev, "PAIRING_VARIANT_PASSKEY");
			pairingVariantPasskeyConfirmation = ReflectionUtils.getStaticInt(dev, "PAIRING_VARIANT_PASSKEY_CONFIRMATION");
			actionAclConnected = ReflectionUtils.getStaticString(dev, "ACTION_ACL_CONNECTED");
			actionAclDisconnected = ReflectionUtils.getStaticString(dev, "ACTION_ACL_DISCONNECTED");
			actionAclDisconnectRequested = ReflectionUtils.getStaticString(dev, "ACTION_ACL_DISCONNECT_REQUESTED");
			actionBondStateChanged = ReflectionUtils.getStaticString(dev, "ACTION_BOND_STATE_CHANGED");
			actionClassChanged = ReflectionUtils.getStaticString(dev, "ACTION_CLASS_CHANGED");
			// Optional: absent on newer platforms, where it stays null and is not listened for.
			final java.lang.reflect.Field disappeared = ReflectionUtils.findField(dev, false, "ACTION_DISAPPEARED");
			actionDisappeared = (disappeared != null) ? (String)disappeared.get(null) : null;
			actionFound = ReflectionUtils.getStaticString(dev, "ACTION_FOUND");
			actionNameChanged = ReflectionUtils.getStaticString(dev, "ACTION_NAME_CHANGED");
			actionNameFailed = ReflectionUtils.getStaticString(dev, "ACTION_NAME_FAILED");
			actionPairingCancel = ReflectionUtils.getStaticString(dev, "ACTION_PAIRING_CANCEL");
			actionPairingRequest = ReflectionUtils.getStaticString(dev, "ACTION_PAIRING_REQUEST");
			actionUuid = ReflectionUtils.getStaticString(dev, "ACTION_UUID");
			extraBondState = ReflectionUtils.getStaticString(dev, "EXTRA_BOND_STATE");
			extraClass = ReflectionUtils.getStaticString(dev, "EXTRA_CLASS");
			extraDevice = ReflectionUtils.getStaticString(dev, "EXTRA_DEVICE");
			extraName = ReflectionUtils.getStaticString(dev, "EXTRA_NAME");
			extraPairingVariant = ReflectionUtils.getStaticString(dev, "EXTRA_PAIRING_VARIANT");
			extraPreviousBondState = ReflectionUtils.getStaticString(dev, "EXTRA_PREVIOUS_BOND_STATE");
			extraReason = ReflectionUtils.getStaticString(dev, "EXTRA_REASON");
			extraRssi = ReflectionUtils.getStaticString(dev, "EXTRA_RSSI");
			extraUuid = ReflectionUtils.getStaticString(dev, "EXTRA_UUID");
			
			/* Get the passkey constant, falling back to the pairing key one. */
			String extra = null;
			// EXTRA_PASSKEY is tried first and EXTRA_PAIRING_KEY only if that read throws. If the
			// fallback also throws, the exception leaves this inner try and the outer catch
			// reports a device constants failure.
			try {
				extra = ReflectionUtils.getStaticString(dev, "EXTRA_PASSKEY");
			} catch (Throwable t) {
				extra = ReflectionUtils.getStaticString(dev, "EXTRA_PAIRING_KEY");
			} finally {
				// The final field is assigned exactly once on every path out of the inner try. It
				// is null only when both reads threw, and the constructor then fails anyway.
				extraPasskey = extra;
			}
			
		} catch (Throwable e) {
			
			/* At least one constant can't be correctly read. */
			throw new Exception("bt_api->version2->bt_constants->constructor)"
					+ " Can't correctly load the Bluetooth constants (device).\n\n"
					+ "Reason:\n" + e.toString());
		}
		
		/* Initialize the socket (connection related) constants by trying to get them from the
		 * fields themselves. This part is used to manage the socket status and functionalities. */
		int[] rfcomm = null;
		// The four socket ints are required. The reserved channel lookup nested below is optional:
		// its failures are swallowed and leave rfcomm null.
		try {
			
			/* Get the socket related constants. */
			socketTypeRfcomm = ReflectionUtils.getStaticInt(soc, "TYPE_RFCOMM");
			socketTypeL2cap = ReflectionUtils.getStaticInt(soc, "TYPE_L2CAP");
			socketTypeSco = ReflectionUtils.getStaticInt(soc, "TYPE_SCO");
			// The address-in-use code is read from the socket class, not from the adapter.
			socketAddressInUse = ReflectionUtils.getStaticInt(soc, "EADDRINUSE");
			
			/* Now get some optional information about reserved RFCOMM channels from the adapter. */
			try {
				
				/* Search for the reserved channels picker class. */
				Class<?> picker = null;
				// The nested class is matched by simple name on the adapter class, and the first
				// match wins. If it is missing, the lookup leaves rfcomm null and
				// reservedRfcommChannels becomes an empty array.
				for (Class<?> item : ads.getDeclaredClasses()) {
					if ("RfcommChannelPicker".equals(item.getSimpleName())) {
						picker = item;
						break;
					}
				}
				
				/* Check the class result, if avaliable read the channels array. */
				if (picker != null)
					rfcomm = (int[])
							ReflectionUtils.findField(picker, true, "RESERVED_RFCOMM_CHANNELS").
									get(null);
			} catch (Throwable e) {
				
				/* Optional constants load failed. */
			}
			
		} catch (Throwable e) {
			
			/* At least one constant can't be correctly read. */
			throw new Exception("bt_api->version2->bt_constants->constructor)"
					+ " Can't correctly load the Bluetooth constants (socket).\n\n"
					+ "Reason:\n" + e.toString());
		}
		
		/* Assign the RFCOMM reserved channels value, if any. */
		reservedRfcommChannels = (rfcomm == null) ? new int[0] : rfcomm;
	}
	
	/**
	 * Returns the singleton instance for this class. Notice that the initialization must be already
	 * in place.
	 */
	public static final synchronized BluetoothConstants getInstance() {
		// This returns null before initialize succeeds and after release. Every caller that
		// dereferences it, such as BluetoothDeviceWrapper.getBondState, depends on that order.
		return instance;
	}
	
	/**
	 * This method ensures the current service is correctly initialized, ready to be used.
	 * @param ads The selected {@link BluetoothAdapter} class.
	 * @param dev The selected {@link BluetoothDevice} class.
	 * @param soc The selected {@link BluetoothSocket} class.
	 * @throws Exception Thrown in case the service initialization fails.
	 */
	public static final synchronized void initialize(Class<?> ads, Class<?> dev,
			Class<?> soc) throws Exception {
		
		/* Initialize the service. */
		if (instance == null)
			instance = new BluetoothConstants(ads, dev, soc);
	}
	
	/**
	 * This method ensures the current service has been correctly initialized, ready to be used.
	 * @return A value of <code>true</code> represents the instance is ready for use, <code>false
	 * </code> means the instance is currently not initialized.
	 */
	public static final synchronized boolean isInitialized() {
		// This is true only after a successful initialize. A constructor that throws leaves the
		// instance null, so initialize can be retried.
		return instance != null;
	}
	
	/**
	 * This method releases the current service instance.
	 */
	public static final synchronized void release() {
		
		/* Ensure the service instance is initialized before releasing. */
		if (instance != null)
			instance = null;
	}
	
	/**
	 * Maps an adapter state value to a the method call parameter index.
	 * @param state The state value used to convert it to the index.
	 * @return The index corresponding to the read state code, if supported, <code>-1</code> is
	 * returned instead.
	 */
	public final int mapAdapterState(int state) {
		// Index layout is OFF 0, TURNING_ON 1, ON 2, TURNING_OFF 3; any other code gives -1. If
		// two platform codes were equal, the first test (ON) would win.
		return (state == stateOn ? 2 : state == stateOff ? 0 : state == stateTurningOn ? 1 : state ==
				stateTurningOff ? 3 : -1);
	}
	
	/**
	 * Returns the scan mode constant from the given index.
	 * @param index The requested constant index.
	 * @return The requested constant value. Notice that in the case this parameter is set to a
	 * wrong value the adapter default error is returned instead.
	 */
	public final int scanModeConstant(int index) {
		// Any index other than 0, 1 or 3, including 2 and negatives, falls through to
		// adapterErrorDefault.
		int mode = adapterErrorDefault;
		switch (index) {
			case 0:
				mode = scanModeNone;
				break;
			case 1:
				mode = scanModeConnectable;
				break;
			case 3:
				mode = scanModeConnectableDiscoverable;
				break;
		}
		return mode;
	}
	
	/**
	 * Returns the scan mode index from the given scan mode value.
	 * @param scanMode The scan mode value to map.
	 * @return The corresponding index. Notice that in the case this parameter is set to a
	 * wrong value <code>-1</code> is returned instead.
	 */
	public final int scanModeIndex(int scanMode) {
		// This is the inverse of scanModeConstant. For example, scanModeIndex(scanModeConstant(3))
		// gives 3, while an unknown mode gives -1.
		return (scanMode == scanModeNone ? 0 : scanMode == scanModeConnectable ? 1 : scanMode ==
				scanModeConnectableDiscoverable ? 3 : -1);
	}
	
	/**
	 * Maps a device bond state to a uniform and cross-SDK setted index.
	 * @param state The bond state to map.
	 * @return The corresponding index.
	 */
	public final int bondStateIndex(int state) {
		// Index layout is NONE 0, BONDED 1, BONDING 2. Any other code, including bondSuccess,
		// gives -1.
		return state == bondNone ? 0 : state == bondBonded ? 1 : state == bondBonding ? 2 : -1;
	}
	
	/**
	 * Maps a device pairing variant to a uniform and cross-SDK setted index.
	 * @param variant The pairing variant to map.
	 * @return The corresponding index.
	 */
	public final int pairingVariantIndex(int variant) {
		// Index layout is PASSKEY 1, CONFIRMATION 2, CONSENT 3, DISPLAY_PASSKEY 4. PIN and every
		// unknown variant share 0, so 0 is also the fallback.
		return (variant == pairingVariantPasskey ? 1 : variant ==
					pairingVariantPasskeyConfirmation ? 2 : variant ==
						pairingVariantConsent ? 3 : variant ==
							pairingVariantDisplayPasskey ? 4 : 0);
	}
	
	/* The constants used as return/state values from the device adapter to indicate the status
	 * and state for the Bluetooth status received from intents or function invocation. */
	
	/** The device adapter error code. */
	public final int adapterError;
	
	/** The device adapter OFF state code. */
	public final int stateOff;
	/** The device adapter turning ON state code. */
	public final int stateTurningOn;
	/** The device adapter ON state code. */
	public final int stateOn;
	/** The device adapter turning OFF state code. */
	public final int stateTurningOff;
	
	/* Some other device adapter scan modes as result code from the adapter and intents. */
	
	/** The device adapter default error code, returned for unknown scan mode indexes. */
	public final int adapterErrorDefault;
	
	/** The device adapter no scan mode code. */
	public final int scanModeNone;
	/** The device adapter connectable state masked code. */
	public final int scanModeConnectable;
	/** The device adapter connectable discoverable state masked code. */
	public final int scanModeConnectableDiscoverable;
	/** The device adapter discovery finished intent action. */
	public final String actionDiscoveryFinished;
	/** The device adapter discovery started intent action. */
	public final String actionDiscoveryStarted;
	/** The device adapter local name changed intent action. */
	public final String actionLocalNameChanged;
	/** The device adapter discoverable request intent action. */
	public final String actionRequestDiscoverable;
	/** The device adapter enable request intent action. */
	public final String actionRequestEnable;
	/** The device adapter scan mode changed intent action. */
	public final String actionScanModeChanged;
	/** The device adapter state changed intent action. */
	public final String actionStateChanged;
	/** The device adapter discoverable time set intent extra. */
	public final String extraDiscoverableDuration;
	/** The device adapter local name intent extra. */
	public final String extraLocalName;
	/** The device adapter previously configured scan mode intent extra. */
	public final String extraPreviousScanMode;
	/** The device adapter previous state intent extra. */
	public final String extraPreviousState;
	/** The device adapter scan mode intent extra. */
	public final String extraScanMode;
	/** The device adapter state intent extra. */
	public final String extraState;
	
	/* The constants used as return/state values from the device itself to indicate the different
	 * status for the Bluetooth devices received from intents or function invocation. */
	
	/** The device bond specific error code. */
	public final int deviceError;
	
	/** The device bond successful code. */
	public final int bondSuccess;
	/** The device unbonded (no bond) code. */
	public final int bondNone;
	/** The device full and complete bonded state. */
	public final int bondBonded;
	/** The device pairing state code. */
	public final int bondBonding;
	
	/** The generic PIN pairing variant. */
	public final int pairingVariantPin;
	/** The consent pairing variant. */
	public final int pairingVariantConsent;
	/** The passkey display pairing variant. */
	public final int pairingVariantDisplayPasskey;
	/** The simple passkey check pairing variant. */
	public final int pairingVariantPasskey;
	/** The checked passkey confirmation pairing variant. */
	public final int pairingVariantPasskeyConfirmation;
	
	/** The device ACL connected action name. */
	public final String actionAclConnected;
	/** The device ACL disconnected action name. */
	public final String actionAclDisconnected;
	/** The device ACL disconnect requested action name. */
	public final String actionAclDisconnectRequested;
	/** The device bond state changed action name. */
	public final String actionBondStateChanged;
	/** The device class changed action name. */
	public final String actionClassChanged;
	/** The device disappeared action name. */
	public final String actionDisappeared;
	/** The device discovery found action name. */
	public final String actionFound;
	/** The device name changed action name. */
	public final String actionNameChanged;
	/** The device name refresh failed action name. */
	public final String actionNameFailed;
	/** The device pairing cancel action name. */
	public final String actionPairingCancel;
	/** The device pairing request action name. */
	public final String actionPairingRequest;
	/** The device UUID found action name. */
	public final String actionUuid;
	/** The device bond state extra name. */
	public final String extraBondState;
	/** The device Bluetooth class extra name. */
	public final String extraClass;
	/** The device extra name. */
	public final String extraDevice;
	/** The device found name string extra name. */
	public final String extraName;
	/** The device pairing variant extra name. */
	public final String extraPairingVariant;
	/** The device previous bond state extra name. */
	public final String extraPreviousBondState;
	/** The device reason extra name. */
	public final String extraReason;
	/** The device detected signal strength extra name. */
	public final String extraRssi;
	/** The device service UUID extra name. */
	public final String extraUuid;
	/** The device passkey extra name. */
	public final String extraPasskey;
	
	/* The socket specific constants. */
	
	/** The RFCOMM socket type. */
	public final int socketTypeRfcomm;
	/** The L2CAP socket type. */
	public final int socketTypeL2cap;
	/** The SCO socket type. */
	public final int socketTypeSco;
	/** The address in use socket error. */
	public final int socketAddressInUse;
	/** The reserved RFCOMM channels, empty if not available. */
	public final int[] reservedRfcommChannels;
}
