/*
 * Binder IPC plumbing for a callback with two events. A receiving process extends Stub and
 * implements onGranted and onDenied. A sender wraps the remote binder with asInterface and calls
 * the same methods on the returned Proxy. Each Proxy call writes the interface token, sends
 * transaction code 1 or 2, and rethrows any exception the receiver reported. Stub.onTransact
 * checks the token and dispatches the code to the matching method.
 */
package it.medieval;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ILicenseCallback extends IInterface {
	abstract public static class Stub extends Binder implements
			ILicenseCallback {
		public Stub() {
			// Registering this object under the descriptor lets asInterface in the same process
			// return it directly instead of wrapping it in a Proxy.
			this.attachInterface(this, "it.medieval.ILicenseCallback");
		}

		/**
		 * Returns null for a null binder, the local implementation when the binder lives in this
		 * process, and a Proxy otherwise.
		 */
		public static ILicenseCallback asInterface(android.os.IBinder obj) {
			ILicenseCallback result = null;
			if (obj != null) {
				IInterface iface = obj.queryLocalInterface("it.medieval.ILicenseCallback");
				if (iface != null && iface instanceof ILicenseCallback) {
					result = (ILicenseCallback) iface;
				} else {
					result = new ILicenseCallback.Stub.Proxy(obj);
				}
			}
			return result;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply,
				int flags) throws RemoteException {
			boolean result = true;
			// Codes must match the Proxy methods: 1 is onGranted and 2 is onDenied. Any other code
			// falls through to Binder's default handling.
			switch (code) {
			case INTERFACE_TRANSACTION:
				reply.writeString("it.medieval.ILicenseCallback");
				break;
			case 1:
				data.enforceInterface("it.medieval.ILicenseCallback");
				onGranted();
				reply.writeNoException();
				break;
			case 2:
				data.enforceInterface("it.medieval.ILicenseCallback");
				onDenied();
				reply.writeNoException();
				break;
			default:
				result = super.onTransact(code, data, reply, flags);
				break;
			}
			return result;
		}

		private static class Proxy implements ILicenseCallback {
			private android.os.IBinder remote;

			Proxy(android.os.IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}

			@Override
			public void onGranted() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken("it.medieval.ILicenseCallback");
					// Flags of 0 make this a two-way call that waits until the receiver's
					// onTransact returns.
					remote.transact(1, data, reply, 0);
					reply.readException();
				} finally {
					// The finally block recycles both parcels even when transact or readException
					// throws.
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void onDenied() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken("it.medieval.ILicenseCallback");
					remote.transact(2, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}
	}

	void onGranted() throws RemoteException;

	void onDenied() throws RemoteException;
}
