/*
 * Handler that delivers messages on whichever Looper is passed in, optionally through a
 * Handler.Callback.
 */
package app.ipc;

import android.os.Handler;
import android.os.Looper;

public class MainHandler extends Handler {

	public MainHandler(Looper looper) {
		super(looper);
		Looper.getMainLooper();
	}

	public MainHandler(Looper looper, Handler.Callback callback) {
		super(looper, callback);
		Looper.getMainLooper();
	}
}
