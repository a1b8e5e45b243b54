/*
 * Binder IPC plumbing for a service with one call, register, which hands a callback binder to the
 * service side. The Proxy writes the descriptor token and the callback's binder under transaction
 * code 1. Stub.onTransact verifies the token, wraps the received binder with
 * ILicenseCallback.Stub.asInterface and passes the result to the implementation's register.
 */
package it.medieval;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ILicenseService extends IInterface {
	abstract public static class Stub extends android.os.Binder implements
			ILicenseService {
		public Stub() {
		}

		public static ILicenseService asInterface(android.os.IBinder obj) {
			ILicenseService result = null;
			if (obj != null) {
				// This descriptor differs from the callback's. Both sides must use the same string
				// or enforceInterface rejects the call.
				IInterface iface = obj
						.queryLocalInterface("it.medieval.ILicense");
				if (iface != null && iface instanceof ILicenseService) {
					result = (ILicenseService) iface;
				} else {
					result = new ILicenseService.Stub.Proxy(obj);
				}
			}
			return result;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply,
				int flags) throws RemoteException {
			boolean result = true;
			switch (code) {
			case INTERFACE_TRANSACTION:
				reply.writeString("it.medieval.ILicense");
				break;
			case 1:
				data.enforceInterface("it.medieval.ILicense");
				// A null binder read here reaches register as a null callback, because asInterface
				// returns null for null.
				register(ILicenseCallback.Stub.asInterface(data.readStrongBinder()));
				reply.writeNoException();
				break;
			default:
				result = super.onTransact(code, data, reply, flags);
				break;
			}
			return result;
		}

		private static class Proxy implements ILicenseService {
			private android.os.IBinder remote;

			Proxy(android.os.IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}

			@Override
			public void register(ILicenseCallback callback)
					throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken("it.medieval.ILicense");
					// A null callback is sent as a null binder.
					data.writeStrongBinder((callback != null ? callback
							.asBinder() : null));
					remote.transact(1, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}
	}

	void register(ILicenseCallback callback) throws RemoteException;
}
