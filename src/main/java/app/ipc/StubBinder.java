/*
 * Server side of a Binder interface: it registers itself under the descriptor and routes each
 * incoming transaction to dispatchRequest or dispatchFallback according to stubType.
 */
package app.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class StubBinder extends Binder implements IInterface {

	// 0 dispatches to dispatchRequest, any other value to dispatchFallback
	public final int stubType;

	public StubBinder(String descriptor, int type) {
		this.attachInterface(this, descriptor);
		stubType = type;
	}

	@Override
	public final IBinder asBinder() {
		return this;
	}

	public boolean dispatchRequest(int code, Parcel data, Parcel reply) {
		throw null;
	}

	public boolean dispatchFallback(int code, Parcel data, Parcel reply) {
		// Returning false reports the code as unhandled to the Binder framework.
		return false;
	}

	@Override
	public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
		switch (stubType) {
			case 0:
				// Codes above 0xFFFFFF are system transactions that Binder handles first; below
				// that, enforceInterface throws when the caller's interface token does not match
				// the descriptor.
				if (code > 0xFFFFFF) {
					if (super.onTransact(code, data, reply, flags)) return true;
				} else {
					data.enforceInterface(getInterfaceDescriptor());
				}
				return dispatchRequest(code, data, reply);
			default:
				if (code > 0xFFFFFF) {
					if (super.onTransact(code, data, reply, flags)) return true;
				} else {
					data.enforceInterface(getInterfaceDescriptor());
				}
				return dispatchFallback(code, data, reply);
		}
	}
}
