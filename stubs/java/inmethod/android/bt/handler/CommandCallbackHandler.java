// Stand-in for the inmethod Bluetooth library's CommandCallbackHandler (not available): commands send
// their results to it as Messages (what or obj = result code; Bundle "Data", "BTInfo",
// "data format error"), handled on the main looper.
package inmethod.android.bt.handler;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public abstract class CommandCallbackHandler extends Handler {
	protected static final String TAG = "InMethod-CommandCallbackHandler";

	public CommandCallbackHandler() {
		super(Looper.getMainLooper());
	}

	@Override
	public void handleMessage(Message msg) {
		handleCommandResponsedMessage(msg);
	}

	public abstract void handleCommandResponsedMessage(Message msg);
}
