/*
 * Keeps service UUIDs by record handle so that isServiceAvailable can tell whether a UUID is in
 * use. The single, lazily created instance preloads the platform's reserved UUIDs under negative
 * handles. addServiceRecord registers a record with the adapter's service object through
 * IBluetoothWrapper and keeps it under the non-negative handle returned, and removeServiceRecord
 * unregisters it and drops it again.
 */
package it.medieval.bluetooth2;

import it.medieval.bluetooth.SdpService;

import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.Map;
import java.util.UUID;

final class ServiceRecordRegistry implements SdpService {
	
	private static ServiceRecordRegistry instance = null;
	
	private final Hashtable<Integer, UUID> recordsByHandle;
	
	private ServiceRecordRegistry() {
		
		/* Each reserved UUID of the platform is stored under a negative
		 * handle. */
		recordsByHandle = new Hashtable<Integer, UUID>();
		try {
		
			final Class<?> c =
					Class.forName("android.bluetooth.BluetoothUuid");
			final Field f = c.getDeclaredField("RESERVED_UUIDS");
			f.setAccessible(true);
	
			// Handles count down from -1 and are used only by non-null entries, so [A, null, B]
			// gives A at -1 and B at -2; if a step fails partway, the entries already stored are
			// kept.
			int handle = -1;
			
			final Object[] uuids = (Object[])f.get(null);
			if(uuids != null) {
				
				for(Object o : uuids) {
					
					if(o != null) {
						final UUID uuid = ParcelUuidBridge.getInstance().getUuid(o);
						recordsByHandle.put(Integer.valueOf(handle--), uuid);
					}
				}
			}
		}
		catch(final Throwable t) {
			/* Reserved UUIDs not available. */
		}
	}
	
	public static final synchronized ServiceRecordRegistry getInstance() {
		
		if(instance == null) {
			instance = new ServiceRecordRegistry();
		}
		
		return instance;
	}

	@Override
	public final int addServiceRecord(String name, UUID uuid, int port)
			throws Throwable {
		
		final int handle = 
			IBluetoothWrapper.getInstance().addRfcommServiceRecord(
					AdapterWrapper.getInstance().getService(), name, uuid, port);
		// A negative handle is returned to the caller but not stored, so the negative range holds
		// only the preloaded reserved UUIDs.
		if(handle >= 0) {
			recordsByHandle.put(Integer.valueOf(handle), uuid);
		}
		
		return handle;
	}

	@Override
	public final void removeServiceRecord(int handle) throws Throwable {
		
		IBluetoothWrapper.getInstance().removeServiceRecord(
				AdapterWrapper.getInstance().getService(), handle);
		
		// Runs only after the service call returns; if that call throws, the entry stays in the
		// table.
		recordsByHandle.remove(Integer.valueOf(handle));
	}

	@Override
	public final boolean isRegistered() {
		return IBluetoothWrapper.getInstance().isAddRfcommServiceRecordAvailable();
	}
	
	@Override
	public final boolean isServiceAvailable(final UUID uuid, final boolean reserved) {
	
		// Hashtable's put and remove lock on the table itself, so holding that lock here keeps
		// entries from changing during the loop.
		synchronized(recordsByHandle) {

			/* Query the internal hash table. */
			if(uuid != null) {
				
				UUID check;
				for(Map.Entry<Integer, UUID> entry : recordsByHandle.entrySet()) {
					
					check = entry.getValue();
					if(uuid.equals(check)) {
						// reserved selects the negative, preloaded handles, otherwise the
						// non-negative handles from addServiceRecord; a null uuid, or no match of
						// the requested kind, gives false.
						if(reserved && entry.getKey().intValue() < 0) {
							return true;
						}
						else
						if(!reserved && entry.getKey().intValue() >= 0) {
							return true;
						}
					}
				}
			}
		}
		
		return false;
	}
}
