// Stand-in for the inmethod Bluetooth library's DeviceConnection (not available): connects through an
// IChatService and runs the BTCommands given to sendBTCommands one at a time on the main looper:
// the writes and reads in order (each followed by its delay), every received byte to getData until
// the command is finished, handleTimeout when its timeout passes unfinished.
package inmethod.android.bt;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import inmethod.android.bt.command.BTCommand;
import inmethod.android.bt.command.BTCommands;
import inmethod.android.bt.command.BTReadCommand;
import inmethod.android.bt.handler.ConnectionCallbackHandler;
import inmethod.android.bt.interfaces.IChatService;

import java.util.LinkedList;

public class DeviceConnection {
	private static final String TAG = "InMethod-DeviceConnection";

	private final BTInfo aInfo;
	private final Context aContext;
	private final IChatService aChatService;
	private final ConnectionCallbackHandler aCallBackHandler;
	private final Handler aMain = new Handler(Looper.getMainLooper());
	private final LinkedList<BTCommands> aQueue = new LinkedList<BTCommands>();
	private BTCommands aCurrent;

	public DeviceConnection(BTInfo info, Context context, IChatService chatService, ConnectionCallbackHandler handler) {
		aInfo = info;
		aContext = context;
		aChatService = chatService;
		aCallBackHandler = handler;
	}

	public BTInfo getBTInfo() {
		return aInfo;
	}

	public void connect() {
		aChatService.connect(aInfo.getDeviceAddress(), new IChatService.Listener() {
			public void onConnectionStatus(final boolean connected) {
				aCallBackHandler.post(new Runnable() {
					public void run() {
						aCallBackHandler.DeviceConnectionStatus(connected, aInfo);
					}
				});
			}

			public void onNotificationStatus(final boolean ok, final String uuid) {
				aCallBackHandler.post(new Runnable() {
					public void run() {
						aCallBackHandler.NotificationStatus(ok, aInfo, uuid);
					}
				});
			}

			public void onData(final String uuid, final byte[] data) {
				aMain.post(new Runnable() {
					public void run() {
						deliver(uuid, data);
					}
				});
			}
		});
	}

	public boolean isConnected() {
		return aChatService.isConnected();
	}

	public void stop() {
		aMain.removeCallbacksAndMessages(null);
		aQueue.clear();
		aCurrent = null;
		aChatService.stop();
	}

	public void sendBTCommands(BTCommands commands) {
		commands.setCurrentConnection(this);
		aQueue.add(commands);
		if (aCurrent == null) next();
	}

	private void next() {
		aCurrent = aQueue.poll();
		if (aCurrent == null) return;
		final BTCommands commands = aCurrent;
		long at = SystemClock.uptimeMillis();
		for (final BTCommand c : commands.getCommandList()) {
			aMain.postAtTime(new Runnable() {
				public void run() {
					boolean sent = c instanceof BTReadCommand ? aChatService.read(c.getUUID())
							: aChatService.write(c.getUUID(), c.getCommandString());
					if (!sent) Log.w(TAG, "not sent to " + c.getUUID());
				}
			}, commands, at);
			at += c.getDelayTime();
		}
		aMain.postAtTime(new Runnable() {
			public void run() {
				if (aCurrent != commands) return;
				try {
					if (!commands.isFinished()) commands.handleTimeout();
				} catch (Exception e) {
					Log.e(TAG, "handleTimeout", e);
				}
				commands.setFinished(true);
				done();
			}
		}, commands, SystemClock.uptimeMillis() + commands.getTimeout());
	}

	private void deliver(String uuid, byte[] data) {
		BTCommands commands = aCurrent;
		if (commands == null || data == null) return;
		for (byte b : data) {
			if (commands.isFinished()) break;
			try {
				commands.getData(b, uuid);
			} catch (Exception e) {
				Log.e(TAG, "getData", e);
			}
		}
		if (commands.isFinished() && aCurrent == commands) done();
	}

	private void done() {
		aMain.removeCallbacksAndMessages(aCurrent);
		aCurrent = null;
		next();
	}
}
