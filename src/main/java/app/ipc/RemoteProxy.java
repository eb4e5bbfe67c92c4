/*
 * Client side of a Binder interface. newRequest starts a Parcel with the interface token, the
 * caller writes its arguments, and transactForReply or transactChecked sends it and rethrows any
 * exception written in the reply.
 */
package app.ipc;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class RemoteProxy implements IInterface {

	public final IBinder remote;
	public final String descriptor;

	public RemoteProxy(IBinder remote, String descriptor, int unused) {
		this.remote = remote;
		this.descriptor = descriptor;
	}

	@Override
	public final IBinder asBinder() {
		return remote;
	}

	public final Parcel newRequest() {
		Parcel data = Parcel.obtain();
		data.writeInterfaceToken(descriptor);
		return data;
	}

	/**
	 * Data is recycled in every case, but the returned reply belongs to the caller, who must read
	 * and recycle it; on a RuntimeException, including one read from the reply, the reply is
	 * recycled here before rethrowing.
	 */
	public final Parcel transactForReply(int code, Parcel data) throws RemoteException {
		Parcel reply = Parcel.obtain();
		try {
			remote.transact(code, data, reply, 0);
			reply.readException();
			return reply;
		} catch (RuntimeException e) {
			reply.recycle();
			throw e;
		} finally {
			data.recycle();
		}
	}

	/**
	 * Both parcels are always recycled, and a RemoteException leaves as an undeclared checked
	 * exception.
	 */
	public final void transactChecked(int code, Parcel data) {
		Parcel reply = Parcel.obtain();
		try {
			remote.transact(code, data, reply, 0);
			reply.readException();
		} catch (RemoteException e) {
			// Propagates the RemoteException unwrapped without declaring it.
			throw RemoteProxy.<RuntimeException>sneakyThrow(e);
		} finally {
			data.recycle();
			reply.recycle();
		}
	}

	/**
	 * The cast to T is erased, so any Throwable is rethrown as is; the return type only lets
	 * callers write it after "throw".
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
