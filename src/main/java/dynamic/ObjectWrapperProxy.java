/*
 * Client-side proxy that hands the remote binder, the interface descriptor and the value 1 to
 * RemoteProxy.
 */
package dynamic;

import android.os.IBinder;

import app.ipc.RemoteProxy;

public final class ObjectWrapperProxy extends RemoteProxy implements ObjectWrapper {
    public ObjectWrapperProxy(IBinder remote) {
        super(remote, "com.google.android.gms.dynamic.IObjectWrapper", 1);
    }
}
