package it.medieval.bluetooth2;

import android.bluetooth.IBluetoothCallback;

import it.medieval.bluetooth.BluetoothAdapter;
import it.medieval.bluetooth.BluetoothDevice;
import it.medieval.bluetooth.BluetoothUtils;
import it.medieval.bluetooth.ClientSocket;
import it.medieval.bluetooth.DeviceListener;
import it.medieval.bluetooth.DiscoveryListener;
import it.medieval.bluetooth.SdpService;
import it.medieval.bluetooth.ServerChannel;
import it.medieval.bluetooth.ServiceSearchCallback;
import it.medieval.bluetooth.StateListener;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implementation of the {@link it.medieval.bluetooth.BluetoothAdapter}
 * interface that implements all methods calling the proper wrappers
 * of the Android functions.
 */
final class DefaultBluetooth implements BluetoothAdapter {

	/** Only one instance allowed for this class in the virtual machine. */
	private static DefaultBluetooth instance = null;

	/**
	 * Private constructor for this singleton adapter class:
	 * the {@link #getInstance()} method should be invoked instead.
	 */
	private DefaultBluetooth() {
	}

	/**
	 * Accessor method that returns the only one instance of this class
	 * running in the virtual machine, creating it on the first call.
	 * @return the only one instance allowed in the virtual machine.
	 */
	public static final synchronized DefaultBluetooth getInstance() {
		if (instance == null) {
			instance = new DefaultBluetooth();
		}
		return instance;
	}

	/** Default RSSI value for devices whose RSSI is unknown. */
	static final int DEFAULT_RSSI = -1;

	/** Class of device code for a device whose class of device is unknown. */
	static final int DEFAULT_CLASS_CODE = -16777216;

	@Override
	public final BluetoothDevice createRemoteDevice(final String address, final String name, final int classOfDevice) throws Throwable {
		return createRemoteDevice(address,name,classOfDevice,DEFAULT_RSSI);
	}

	public final BluetoothDevice createRemoteDevice(final String address, final String name, final int classOfDevice, final int rssi) throws Throwable {
		// basic sanity check for input parameter
		if (address==null) {
			throw new NullPointerException(
				"bt_api->version2->al_LocalDevice->createRemoteDevice)"+
				" Given Bluetooth address is null!");
		} else if (!BluetoothUtils.isValidAddress(address)) {
			throw new Exception(
				"bt_api->version2->al_LocalDevice->createRemoteDevice)"+
				" Invalid Bluetooth address format given ("+address+").");
		}
		// obtains the remote device from the list maintained by the
		// BluetoothEventReceiver and returns this result
		return BluetoothEventReceiver.getInstance().obtainDevice(
			address,name,classOfDevice,rssi
		);
	}

	@Override
	public final ClientSocket openSocket(final BluetoothDevice device, final UUID uuid) {
		final Object socket = BluetoothDeviceWrapper.getInstance().createRfcommSocketToServiceRecord(((RemoteDevice) device).getDevice(), uuid);
		return new SocketConnection(socket, -1);
	}

	@Override
	public final ClientSocket connectRfcommChannel(final BluetoothDevice device, final boolean secure, final int channel) {
		final BluetoothDeviceWrapper dev = BluetoothDeviceWrapper.getInstance();
		final Object socket = secure
				? dev.createRfcommSocket(((RemoteDevice) device).getDevice(), channel)
				: dev.createInsecureRfcommSocket(((RemoteDevice) device).getDevice(), channel);
		return new SocketConnection(socket, channel);
	}

	@Override
	public final ServerChannel listenService(final String name, final UUID uuid) throws Throwable {
		final Object serverSocket = AdapterWrapper.getInstance().listenWithServiceRecord(name, uuid);
		return new ServerSocketConnection(serverSocket, -1);
	}

	@Override
	public final ServerChannel listenChannel(final boolean secure, final int channel) throws Throwable {
		// open the server channel with the specified security level and channel
		final AdapterWrapper adp = AdapterWrapper.getInstance();
		final Object serverSocket = secure
				? adp.listenRfcomm(channel)
				: adp.listenRfcommInsecure(channel);
		return new ServerSocketConnection(serverSocket, channel);
	}

	@Override
	public final String getAddress() throws Throwable {
		return AdapterWrapper.getInstance().getAddress();
	}

	@Override
	public final void addDiscoveryListener(final DiscoveryListener listener) {
		BluetoothEventReceiver.getInstance().addScanListener(listener);
	}

	@Override
	public final void addDeviceListener(final DeviceListener listener) {
		BluetoothEventReceiver.getInstance().addConnectionListener(listener);
	}

	@Override
	public final void addStateListener(final StateListener listener) {
		BluetoothEventReceiver.getInstance().addAdapterListener(listener);
	}

	@Override
	public final boolean setEnabled(final boolean enabled) throws Throwable {
		return enabled
				? AdapterWrapper.getInstance().enable()
				: AdapterWrapper.getInstance().disable();
	}

	@Override
	public final boolean setScanMode(final int mode) throws Throwable {
		return AdapterWrapper.getInstance().setScanMode(mode);
	}

	/**
	 * Runnable that waits for the RFCOMM channel of a service on a
	 * {@link BluetoothDevice} to be reported by the system, for at most
	 * 12.5 seconds, and then notifies the listener given to
	 * {@link DefaultBluetooth#searchServices(BluetoothDevice,
	 * UUID,it.medieval.bluetooth.ServiceSearchCallback)}
	 * while the lookup is still marked as waiting.
	 */
	private final class PendingLookup extends IBluetoothCallback.Stub implements Runnable {

		/** Device whose services are being discovered right now. */
		private final BluetoothDevice device;

		/** UUID that describes the service that has to be discovered. */
		private final UUID uuid;

		/** Listener that will be called when results of the discovery task are available. */
		private final ServiceSearchCallback listener;

		/** Whether the listener still has to be notified. */
		private final AtomicBoolean waiting;

		/** RFCOMM channel found for the {@link #uuid} service. */
		private int channel;

		/**
		 * Initializes the parameters of this {@link Runnable}.
		 * @param dev the remote device that owns the service.
		 * @param id the UUID that describes the service that should
		 * 			 be discovered on the given device.
		 * @param notifyAt the {@link ServiceSearchCallback} object that
		 * 				   will be notified with the service discovered.
		 */
		public PendingLookup(final BluetoothDevice dev, final UUID id, final ServiceSearchCallback notifyAt) {
			waiting = new AtomicBoolean(true);
			device = dev;
			uuid = id;
			listener = notifyAt;
			channel = -256;
		}

		/**
		 * Sets whether the listener still has to be notified.
		 * @param waiting <code>TRUE</code> to notify the listener,
		 * 				  <code>FALSE</code> otherwise.
		 */
		public final void setWaiting(final boolean waiting) {
			this.waiting.set(waiting);
		}

		/**
		 * Called by the system with the RFCOMM channel found for the
		 * service. If the channel is not valid, it tries to resolve the
		 * channel through the remote device; then the waiting thread
		 * is woken up.
		 * @param channel the RFCOMM channel reported by the system.
		 */
		public final void onRfcommChannelFound(int channel) {
			// if an invalid channel is given, try to recover the service channel
			if ((!BluetoothUtils.isValidChannel(channel)) && (device!=null) && (device instanceof RemoteDevice)) {
				try {
					final Object parcelUuid = ParcelUuidBridge.getInstance().newParcelUuid(uuid);
					final Object remote = ((RemoteDevice) device).getDevice();
					channel = BluetoothDeviceWrapper.getInstance().getServiceChannel(remote,parcelUuid);
				} catch (final Throwable t) {
				}
			}
			// notifies this instance about the results of the operation
			synchronized (this) {
				this.channel = channel;
				notify();
			}
		}

		/** Adapter state changes are not part of the lookup. */
		@Override
		public final void onBluetoothStateChange(int prevState, int newState) {
		}

		@Override
		public final void run() {

			// waits for the channel to be reported or for the timeout
			synchronized (this) {
				try {
					wait(12500L);
				} catch (final InterruptedException ie) {
				}
			}

			// notifies the listener if the lookup is still waiting
			if ((listener!=null) && (waiting.get())) {
				try {
					listener.onServiceDiscovered(device,uuid,channel);
				} catch (final Throwable t) {
				}
			}
		}
	}

	public final boolean searchServices(final BluetoothDevice device, final UUID uuid, final ServiceSearchCallback listener) throws Throwable {
		// starts a new Runnable that waits for the result of the lookup
		final PendingLookup pl = new PendingLookup(device, uuid, listener);
		new Thread(pl).start();

		// requests the service lookup to the OS, which reports the
		// result to the waiting Runnable
		try {
			final boolean waiting = IBluetoothWrapper.getInstance().fetchRemoteUuids(AdapterWrapper.getInstance().getService(), (RemoteDevice) device, uuid, pl);
			pl.setWaiting(waiting);
			return waiting;
		} catch (final Throwable t) {
			pl.setWaiting(false);
			throw t;
		}
	}

	@Override
	public final boolean searchServices(final BluetoothDevice device, final short uuid, final ServiceSearchCallback listener) throws Throwable {
		// invokes the method expecting a UUID object for the conversion
		return searchServices(device,BluetoothUtils.uuidFromShort(uuid),listener);
	}

	@Override
	public final boolean setName(final String name) throws Throwable {
		return AdapterWrapper.getInstance().setName(name);
	}

	@Override
	public final BluetoothDevice getRemoteDevice(final String address) throws Throwable {
		return createRemoteDevice(address,null,DEFAULT_CLASS_CODE,DEFAULT_RSSI);
	}

	@Override
	public final String getName() throws Throwable {
		return AdapterWrapper.getInstance().getName();
	}

	@Override
	public final void removeDiscoveryListener(final DiscoveryListener listener) {
		BluetoothEventReceiver.getInstance().removeScanListener(listener);
	}

	@Override
	public final void removeDeviceListener(final DeviceListener listener) {
		BluetoothEventReceiver.getInstance().removeConnectionListener(listener);
	}

	@Override
	public final void removeStateListener(final StateListener listener) {
		BluetoothEventReceiver.getInstance().removeAdapterListener(listener);
	}

	@Override
	public final synchronized boolean startDiscovery(final boolean discoverable) throws Throwable {
		final BluetoothEventReceiver br = BluetoothEventReceiver.getInstance();
		final boolean value;
		synchronized (br.listening) {
			value = AdapterWrapper.getInstance().startDiscovery();
			if (value) {
				br.listening.set(false);
				br.notifyAdapterDisabled();
			}
		}
		return value;
	}

	@Override
	public final String getDescription() {
		return null;
	}

	@Override
	public final SdpService getSdpService() {
		return ServiceRecordRegistry.getInstance();
	}

	@Override
	public final int getState() throws Throwable {
		return AdapterWrapper.getInstance().getState();
	}

	@Override
	public final boolean isEnabled() throws Throwable {
		return AdapterWrapper.getInstance().isEnabled();
	}

	@Override
	public final boolean wasEnabledByApp() {
		return AdapterWrapper.getInstance().wasEnabledByApp();
	}

	@Override
	public final int getScanMode() throws Throwable {
		return AdapterWrapper.getInstance().getScanMode();
	}

	@Override
	public final boolean cancelDiscovery() throws Throwable {
		final BluetoothEventReceiver br = BluetoothEventReceiver.getInstance();
		final boolean value;
		synchronized (br.listening) {
			value = AdapterWrapper.getInstance().cancelDiscovery();
			if (value) br.listening.set(true);
		}
		return value;
	}

	@Override
	public final boolean isDiscovering() throws Throwable {
		return BluetoothEventReceiver.getInstance().dispatching.get() || AdapterWrapper.getInstance().isDiscovering();
	}

	@Override
	public final BluetoothDevice[] getBondedDevices() {
		return BluetoothEventReceiver.getInstance().getDevices();
	}

	@Override
	public final BluetoothDevice[] getConnectedDevices() throws Throwable {
		final BluetoothDevice[] sv;
		final AdapterWrapper wr = AdapterWrapper.getInstance();
		final Set<Object> set = wr.getBondedDevices();
		int index = 0;
		sv = new BluetoothDevice[set.size()];
		for (final Object device : set) {
			sv[index++] = BluetoothEventReceiver.getInstance().obtainDevice(device);
		}
		return sv;
	}
}
