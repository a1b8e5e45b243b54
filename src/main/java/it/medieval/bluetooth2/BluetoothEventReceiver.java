package it.medieval.bluetooth2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcelable;

import it.medieval.bluetooth.BluetoothDevice;
import it.medieval.bluetooth.DeviceClass;
import it.medieval.bluetooth.DeviceListener;
import it.medieval.bluetooth.DiscoveryListener;
import it.medieval.bluetooth.StateListener;

import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Broadcast receiver that turns the Bluetooth intents of the system into
 * calls to the registered listeners.
 */
final class BluetoothEventReceiver extends BroadcastReceiver {

	/** Holds the only one instance of this class in the system. */
	private static BluetoothEventReceiver instance;

	/**
	 * Global state variable indicating that the only instance of this class
	 * has been registered as a broadcast receiver for the Bluetooth events.
	 */
	private static boolean registered;

	/** Holds the events to listen to this class to start working. */
	private final IntentFilter filter;

	/** Holds the remote devices known to this class. */
	private final Vector<RemoteDevice> devices;

	/**
	 * Flag reported to the adapter listeners when a discovery finishes.
	 */
	final AtomicBoolean listening;

	/** Global synchronization measure to realize if a scan is running right now. */
	final AtomicBoolean dispatching;

	/** Last adapter state notified to the listeners. */
	private int lastMode;

	/** Last scan mode notified to the listeners. */
	private int lastLevel;

	/** Last name found for the Bluetooth adapter. */
	private String lastName;

	/** Holds the listeners for adapter state, scan mode and name changes. */
	private final Vector<DiscoveryListener> scanListeners;

	/** Holds the implementations to listen to device connection events for devices. */
	private final Vector<DeviceListener> connectionListeners;

	/** Holds the listeners for discovery events. */
	private final Vector<StateListener> adapterListeners;

	/**
	 * Default constructor, that creates a new instance of this Intent broadcast
	 * receiver object. Private access scope, because this class is
	 * instantiated only by {@link #initialize(Context)}.
	 */
	private BluetoothEventReceiver() {

		// holds the constants to use for the parsing process
		final BluetoothConstants bc;
		bc = BluetoothConstants.getInstance();

		// holds the filters for this class
		filter = new IntentFilter();
		filter.addAction(bc.actionStateChanged);
		filter.addAction(bc.actionScanModeChanged);
		filter.addAction(bc.actionLocalNameChanged);
		filter.addAction(bc.actionDiscoveryStarted);
		filter.addAction(bc.actionFound);
		filter.addAction(bc.actionDiscoveryFinished);
		filter.addAction(bc.actionNameChanged);
		filter.addAction(bc.actionPairingRequest);
		filter.addAction(bc.actionPairingCancel);
		filter.addAction(bc.actionBondStateChanged);
		filter.addAction(bc.actionAclConnected);
		filter.addAction(bc.actionAclDisconnected);
		filter.addAction(bc.actionAclDisconnectRequested);
		if (bc.actionDisappeared != null)
			filter.addAction(bc.actionDisappeared);
		filter.addAction(bc.actionClassChanged);

		// creates the empty vectors for devices and listeners
		devices = new Vector<RemoteDevice>();
		scanListeners = new Vector<DiscoveryListener>();
		connectionListeners = new Vector<DeviceListener>();
		adapterListeners = new Vector<StateListener>();

		// sets the initial values for the Bluetooth status
		listening = new AtomicBoolean();
		dispatching = new AtomicBoolean();
		lastMode = Integer.MAX_VALUE;
		lastLevel = Integer.MAX_VALUE;
		lastName = null;
	}

	/**
	 * Factory method to be called in order to initialize this
	 * class and build the only one instance allowed in this class.
	 * If the instance already exists, nothing happens.
	 * @param c the context to be used to register in the
	 * 		  system this class as a broadcast receiver.
	 */
	public static final synchronized void initialize(final Context c) {
		if (instance==null) {
			if (c==null) {
				throw new NullPointerException(
					"bt_api->version2->al_Callback->register)"+
					" Context is null!");
			} else {
				// holds the only unique instance of this class
				instance = new BluetoothEventReceiver();
				// registers this receiver in the system
				registerReceiver2(c);
			}
		}
	}

	/**
	 * Checks if the only instance of this class has been created.
	 * @return <code>TRUE</code> if and only if the instance exists,
	 *         <code>FALSE</code> otherwise.
	 */
	public static final synchronized boolean isRegistered() {
		return (instance!=null);
	}

	/**
	 * Static accessor for the only one instance allowed in the system
	 * of this class.
	 * @return the only one instance of this class, or null if none.
	 */
	public static final synchronized BluetoothEventReceiver getInstance() {
		return instance;
	}

	/**
	 * Looks up the vector of devices this class has currently stored.
	 * @param obj the object the stored device has to be equal to.
	 * @return the RemoteDevice found or null if it has not been found.
	 */
	private final RemoteDevice findDevice(final Object obj) {
		final RemoteDevice rd;
		synchronized (devices) {
			rd = null;
			for (final RemoteDevice item : devices) {
				if ((item!=null) && (item.equals(obj))) {
					return item;
				}
			}
		}
		return rd;
	}

	/**
	 * Unregisters this receiver and drops the only instance of this class.
	 * If the library was not initialized previously, nothing happens.
	 * @param context the context to be used to unregister this receiver.
	 */
	public static final synchronized void shutdown(final Context context) {
		if (instance!=null) {
			// sanity check for parameter
			if (context==null) {
				throw new NullPointerException(
					"bt_api->version2->al_Callback->unregister)"+
					" Context is null!");
			}

			// unregisters the receiver and deinitializes the instance
			unregisterReceiver2(context);
			instance = null;
		}
	}

	/**
	 * Method used to resolve a Bluetooth class of device code.
	 * @param cls the class of device object received from the system.
	 * @return the class of device code, or -16777216 if it could
	 * 		   not be resolved.
	 */
	private static final int resolveCode(final Object cls) {
		int clsCode;

		// uses the wrapper to resolve device class code
		try {
			clsCode = ClassOfDevice.getInstance().getClassValue(cls);
		} catch (final Throwable t) {
			clsCode = DefaultBluetooth.DEFAULT_CLASS_CODE;
		}

		return clsCode;
	}

	/**
	 * Registers the only instance of this class as a broadcast receiver
	 * in the application context, if it is not registered yet.
	 * @param c the context whose application context will hold the
	 *        receiver; a null context is ignored.
	 */
	public static final synchronized void registerReceiver2(final Context c) {
		// tries to register the receiver in the system providing
		// some sanity checks before that
		if ((!registered) && (c!=null) && (instance!=null)) {
			c.getApplicationContext().registerReceiver(instance,instance.filter);
			registered = true;
		}
	}

	/**
	 * Unregisters the only instance of this class from the application
	 * context, if it is registered, and clears both state flags.
	 * @param c the context whose application context holds the
	 *        receiver; a null context is ignored.
	 */
	public static final synchronized void unregisterReceiver2(final Context c) {
		// tries to unregister the receiver in the system providing
		// some sanity checks before that
		if (registered && (c!=null) && (instance!=null)) {
			// unregisters the receiver
			c.getApplicationContext().unregisterReceiver(instance);
			// resets the state flags
			instance.listening.set(false);
			instance.dispatching.set(false);
			registered = false;
		}
	}

	/**
	 * Obtains the remote device for the given object, with no name,
	 * class of device code -16777216 and RSSI -1.
	 * @param address the Bluetooth address as a String or the system
	 * 			      object of the remote device.
	 * @return the stored or newly created RemoteDevice.
	 */
	final RemoteDevice obtainDevice(final Object address) throws Throwable {
		return obtainDevice(address,null,DefaultBluetooth.DEFAULT_CLASS_CODE,DefaultBluetooth.DEFAULT_RSSI);
	}

	/**
	 * Obtains the remote device for the given object: if it is already
	 * stored, its values are updated, otherwise a new one is created and
	 * stored in the devices vector.
	 * @param address the Bluetooth address as a String or the system
	 * 			      object of the remote device.
	 * @param name the Bluetooth name of the remote device, may be null.
	 * @param clsCode the Bluetooth class of device code.
	 * @param rssi the Received Signal Strength Indicator.
	 * @return the stored or newly created RemoteDevice.
	 */
	final RemoteDevice obtainDevice(
			final Object address, final String name,
			final int clsCode, final int rssi) throws Throwable {
		RemoteDevice rd;
		synchronized (devices) {
			rd = findDevice(address);
			if (rd==null) {
				// if the device does not exists in the
				// devices vector yet, the function creates
				// it and adds it to the vector
				if (address instanceof String) {
					rd = new RemoteDevice(
						((String) address),name,clsCode,rssi
					);
				} else {
					rd = new RemoteDevice(
						address,name,clsCode,rssi
					);
				}
				devices.add(rd);
			} else {
				// if the device has already been stored in
				// the devices vector, the function updates
				// its values with up-to-date ones
				rd.update(name,clsCode,rssi);
			}
		}
		return rd;
	}

	/**
	 * Adds a listener for adapter state, scan mode and name changes.
	 * A null value or a listener already added is ignored.
	 * @param listener the listener to be added.
	 */
	public final void addScanListener(final DiscoveryListener listener) {
		if (listener!=null) {
			synchronized (scanListeners) {
				if (!scanListeners.contains(listener)) {
					scanListeners.add(listener);
				}
			}
		}
	}

	/**
	 * Adds a listener for remote device events.
	 * A null value or a listener already added is ignored.
	 * @param listener the listener to be added.
	 */
	public final void addConnectionListener(final DeviceListener listener) {
		if (listener!=null) {
			synchronized (connectionListeners) {
				if (!connectionListeners.contains(listener)) {
					connectionListeners.add(listener);
				}
			}
		}
	}

	/**
	 * Adds a listener for discovery events.
	 * A null value or a listener already added is ignored.
	 * @param listener the listener to be added.
	 */
	public final void addAdapterListener(final StateListener listener) {
		if (listener!=null) {
			synchronized (adapterListeners) {
				if (!adapterListeners.contains(listener)) {
					adapterListeners.add(listener);
				}
			}
		}
	}

	/**
	 * Removes a listener added with addScanListener().
	 * Every time a null value is passed as parameter, nothing happens.
	 * @param listener the listener to be removed.
	 * @see #addScanListener(DiscoveryListener)
	 */
	public final void removeScanListener(final DiscoveryListener listener) {
		if (listener!=null) {
			synchronized (scanListeners) {
				scanListeners.remove(listener);
			}
		}
	}

	/**
	 * Removes a listener added with addConnectionListener().
	 * Every time a null value is passed as parameter, nothing happens.
	 * @param listener the listener to be removed.
	 * @see #addConnectionListener(DeviceListener)
	 */
	public final void removeConnectionListener(final DeviceListener listener) {
		if (listener!=null) {
			synchronized (connectionListeners) {
				connectionListeners.remove(listener);
			}
		}
	}

	/**
	 * Removes a listener added with addAdapterListener().
	 * Every time a null value is passed as parameter, nothing happens.
	 * @param listener the listener to be removed.
	 * @see #addAdapterListener(StateListener)
	 */
	public final void removeAdapterListener(final StateListener listener) {
		if (listener!=null) {
			synchronized (adapterListeners) {
				adapterListeners.remove(listener);
			}
		}
	}

	/**
	 * Sets the {@link #dispatching} measure to true and, only if it was
	 * false before, notifies the adapter listeners.
	 */
	final void notifyAdapterDisabled() {
		if (dispatching.compareAndSet(false,true)) {
			synchronized (adapterListeners) {
				for (final StateListener adapterListener : adapterListeners) {
					if (adapterListener!=null) {
						try {
							adapterListener.onDiscoveryFinished();
						} catch (final Throwable t) {
						}
					}
				}
			}
		}
	}

	/**
	 * Gets the devices stored in this receiver.
	 * @return an array with the stored devices, in the order they were stored.
	 */
	final BluetoothDevice[] getDevices() {
		synchronized (devices) {
			int index = 0;
			final BluetoothDevice[] result = new BluetoothDevice[devices.size()];
			for (final RemoteDevice device : devices) {
				result[index++] = device;
			}
			return result;
		}
	}

	/**
	 * Parses the received intent and notifies the proper listeners.
	 * @param context the context in which the receiver is running.
	 * @param in the intent that has been broadcasted to this receiver.
	 */
	@Override
	public final void onReceive(final Context context, final Intent in) {

		// basic sanity check before parsing the intent
		if (in==null) {
			return;
		}

		// basic sanity check before parsing the intent
		final String act = in.getAction();
		if (act==null) {
			return;
		}

		// basic sanity check before parsing the intent
		final BluetoothConstants bc;
		bc = BluetoothConstants.getInstance();
		if (bc==null) {
			return;
		}

		if (act.equals(bc.actionStateChanged)) {
			final int value = bc.mapAdapterState(in.getIntExtra(bc.extraState,bc.adapterError));
			final int ovalue = bc.mapAdapterState(in.getIntExtra(bc.extraPreviousState,bc.adapterError));
			synchronized (scanListeners) {
				if (lastMode!=value) {
					lastMode = value;
					for (final DiscoveryListener scanListener : scanListeners) {
						if (scanListener!=null) {
							try {
								scanListener.onScanModeChanged(value,ovalue);
							} catch (final Throwable t1) {
							}
						}
					}
				}
			}
		} else if (act.equals(bc.actionScanModeChanged)) {
			final int value = bc.scanModeIndex(in.getIntExtra(bc.extraScanMode,bc.adapterErrorDefault));
			final int ovalue = bc.scanModeIndex(in.getIntExtra(bc.extraPreviousScanMode,bc.adapterErrorDefault));
			synchronized (scanListeners) {
				if (lastLevel!=value) {
					lastLevel = value;
					for (final DiscoveryListener scanListener : scanListeners) {
						if (scanListener!=null) {
							try {
								scanListener.onStateChanged(value,ovalue);
							} catch (final Throwable t2) {
							}
						}
					}
				}
			}
		} else if (act.equals(bc.actionLocalNameChanged)) {
			// notifies the listeners of the new local name
			final String name = in.getStringExtra(bc.extraLocalName);
			synchronized (scanListeners) {
				if ((lastName==null) || (!lastName.equals(name))) {
					lastName = name;
					for (final DiscoveryListener scanListener : scanListeners) {
						if (scanListener!=null) {
							try {
								scanListener.onDeviceFound(name);
							} catch (final Throwable t3) {
							}
						}
					}
				}
			}
		} else if (act.equals(bc.actionDiscoveryStarted)) {
			// notifies the listeners that the discovery has started
			notifyAdapterDisabled();
		} else if (act.equals(bc.actionFound)) {
			// gets the contained packet by the intent
			final String name = in.getStringExtra(bc.extraName);
			final Parcelable cls = in.getParcelableExtra(bc.extraClass);
			final Parcelable dev = in.getParcelableExtra(bc.extraDevice);
			final short rssi = in.getShortExtra(bc.extraRssi,(short) -1);
			// obtains device and notifies listeners
			if (dev!=null) {
				try {
					final RemoteDevice rd = obtainDevice(dev,name,resolveCode(cls),rssi);
					synchronized (adapterListeners) {
						for (final StateListener adapterListener : adapterListeners) {
							if (adapterListener!=null) {
								try {
									adapterListener.onConnectionRequest(rd);
								} catch (final Throwable t4) {
								}
							}
						}
					}
				} catch (final Throwable t5) {
				}
			}
		} else if (act.equals(bc.actionDiscoveryFinished)) {
			// notifies the listeners that the discovery has finished
			final boolean biges = listening.get();
			dispatching.set(false);
			synchronized (adapterListeners) {
				for (final StateListener adapterListener : adapterListeners) {
					if (adapterListener!=null) {
						try {
							adapterListener.onPowerChanged(biges);
						} catch (final Throwable t) {
						}
					}
				}
			}
		} else if (act.equals(bc.actionNameChanged)) {
			// gets the contained packet by the intent
			final Parcelable dev = in.getParcelableExtra(bc.extraDevice);
			final String name = in.getStringExtra(bc.extraName);
			// updates a remote device already stored in the vector
			if ((dev!=null) && (name!=null)) {
				final RemoteDevice rd = findDevice(dev);
				if (rd!=null) {
					final String name2;
					synchronized (rd) {
						name2 = rd.getStoredName();
						if ((name2!=null) && (name2.equals(name))) {
							return;
						}
						rd.storeName(name);
					}
					synchronized (connectionListeners) {
						for (final DeviceListener connectionListener : connectionListeners) {
							if (connectionListener!=null) {
								try {
									connectionListener.onNameChanged(rd,name,name2);
								} catch (final Throwable t5) {
								}
							}
						}
					}
				}
			}
		} else if (act.equals(bc.actionPairingRequest)) {
			// gets the contained packet by the intent
			final Parcelable dev = in.getParcelableExtra(bc.extraDevice);
			final int var = bc.pairingVariantIndex(in.getIntExtra(bc.extraPairingVariant,bc.pairingVariantPin));
			final int passkey = in.getIntExtra(bc.extraPasskey,Integer.MIN_VALUE);
			// fires an event to connection listeners
			if (dev!=null) {
				try {
					final RemoteDevice rd = obtainDevice(dev);
					synchronized (connectionListeners) {
						for (final DeviceListener connectionListener : connectionListeners) {
							if (connectionListener!=null) {
								try {
									connectionListener.onBondStateChanged(rd,var,passkey);
								} catch (final Throwable t6) {
								}
							}
						}
					}
				} catch (final Throwable t7) {
				}
			}
		} else if (act.equals(bc.actionPairingCancel)) {
			// gets the contained packet by the intent
			final Parcelable dev = in.getParcelableExtra(bc.extraDevice);
			// fires an event to connection listeners
			if (dev!=null) {
				try {
					final RemoteDevice rd = obtainDevice(dev);
					synchronized (connectionListeners) {
						for (final DeviceListener connectionListener : connectionListeners) {
							if (connectionListener!=null) {
								try {
									connectionListener.onDeviceBonded(rd);
								} catch (final Throwable t8) {
								}
							}
						}
					}
				} catch (final Throwable t9) {
				}
			}
		} else if (act.equals(bc.actionBondStateChanged)) {
			// gets the contained packet by the intent
			final int value = bc.bondStateIndex(in.getIntExtra(bc.extraBondState,bc.deviceError));
			final int ovalue = bc.bondStateIndex(in.getIntExtra(bc.extraPreviousBondState,bc.deviceError));
			final int reason = in.getIntExtra(bc.extraReason,0);
			final Parcelable dev = in.getParcelableExtra(bc.extraDevice);
			// fires the bonding event to all connection listeners
			if (dev!=null) {
				try {
					final RemoteDevice rd = obtainDevice(dev);
					synchronized (connectionListeners) {
						for (final DeviceListener connectionListener : connectionListeners) {
							if (connectionListener!=null) {
								try {
									connectionListener.onConnectionChanged(rd,value,ovalue,reason);
								} catch (final Throwable t7) {
								}
							}
						}
					}
				} catch (final Throwable t8) {
				}
			}
		} else if (act.equals(bc.actionAclConnected)) {
			// gets the contained packet by the intent
			final Parcelable dev = in.getParcelableExtra(bc.extraDevice);
			// fires a simple device connection event
			if (dev!=null) {
				try {
					final RemoteDevice rd = obtainDevice(dev);
					synchronized (connectionListeners) {
						for (final DeviceListener connectionListener : connectionListeners) {
							if (connectionListener!=null) {
								try {
									connectionListener.onDeviceConnected(rd);
								} catch (final Throwable t9) {
								}
							}
						}
					}
				} catch (final Throwable t10) {
				}
			}
		} else if (act.equals(bc.actionAclDisconnected)) {
			// gets the contained packet by the intent
			final Parcelable dev = in.getParcelableExtra(bc.extraDevice);
			// fires a simple device disconnection event
			if (dev!=null) {
				try {
					final RemoteDevice rd = obtainDevice(dev);
					synchronized (connectionListeners) {
						for (final DeviceListener connectionListener : connectionListeners) {
							if (connectionListener!=null) {
								try {
									connectionListener.onPairingRequested(rd);
								} catch (final Throwable t11) {
								}
							}
						}
					}
				} catch (final Throwable t12) {
				}
			}
		} else if (act.equals(bc.actionAclDisconnectRequested)) {
			// gets the contained packet by the intent
			final Parcelable dev = in.getParcelableExtra(bc.extraDevice);
			// fires a disconnection request event
			if (dev!=null) {
				try {
					final RemoteDevice rd = obtainDevice(dev);
					synchronized (connectionListeners) {
						for (final DeviceListener connectionListener : connectionListeners) {
							if (connectionListener!=null) {
								try {
									connectionListener.onDeviceDisconnected(rd);
								} catch (final Throwable t11) {
								}
							}
						}
					}
				} catch (final Throwable t12) {
				}
			}
		} else if (act.equals(bc.actionDisappeared)) {
			// gets the contained packet by the intent
			final Parcelable dev = in.getParcelableExtra(bc.extraDevice);
			// fires a device disappeared event
			if (dev!=null) {
				try {
					final RemoteDevice rd = obtainDevice(dev);
					synchronized (connectionListeners) {
						for (final DeviceListener connectionListener : connectionListeners) {
							if (connectionListener!=null) {
								try {
									connectionListener.onDeviceLost(rd);
								} catch (final Throwable t13) {
								}
							}
						}
					}
				} catch (final Throwable t14) {
				}
			}
		} else if (act.equals(bc.actionClassChanged)) {
			// gets the contained packet by the intent
			final Parcelable dev = in.getParcelableExtra(bc.extraDevice);
			final Parcelable cls = in.getParcelableExtra(bc.extraClass);
			// resolves the new class of device and notifies it
			if (dev!=null) {
				final int clsCode = resolveCode(cls);
				final DeviceClass sv = new DeviceClass(clsCode);
				try {
					final RemoteDevice rd = obtainDevice(dev,null,clsCode,-1);
					synchronized (connectionListeners) {
						for (final DeviceListener connectionListener : connectionListeners) {
							if (connectionListener!=null) {
								try {
									connectionListener.onDeviceClassChanged(rd,sv);
								} catch (final Throwable t15) {
								}
							}
						}
					}
				} catch (final Throwable t16) {
				}
			}
		}
	}
}
