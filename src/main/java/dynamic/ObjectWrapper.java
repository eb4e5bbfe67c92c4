/*
 * Binder interface for a wrapped object, with a stub whose asInterface turns an IBinder into an
 * ObjectWrapper: null stays null, an object in the same process registered under the descriptor is
 * returned as is, and any other binder is wrapped in an ObjectWrapperProxy.
 */
package dynamic;

import android.os.IBinder;
import android.os.IInterface;

import app.ipc.StubBinder;

public interface ObjectWrapper extends IInterface {

    public static abstract class ObjectWrapperStub extends StubBinder implements ObjectWrapper {

        public ObjectWrapperStub() {
            super("com.google.android.gms.dynamic.IObjectWrapper", 1);
        }

        public static ObjectWrapper asInterface(IBinder b) {
            if (b == null) return null;
            IInterface iface = b.queryLocalInterface("com.google.android.gms.dynamic.IObjectWrapper");
            if (iface instanceof ObjectWrapper) return (ObjectWrapper) iface;
            return new ObjectWrapperProxy(b);
        }
    }
}
