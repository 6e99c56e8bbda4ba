// Stand-in for the inmethod Bluetooth library's BTCommands (not available): a command sequence sent
// through DeviceConnection.sendBTCommands; every notified or read byte goes to getData until the
// sequence says it is finished, and handleTimeout runs when the timeout passes unfinished.
package inmethod.android.bt.command;

import inmethod.android.bt.DeviceConnection;
import inmethod.android.bt.handler.CommandCallbackHandler;

import java.util.ArrayList;
import java.util.List;

public abstract class BTCommands {
	private final List<BTCommand> aCommandList = new ArrayList<BTCommand>();
	private long lTimeout = 5000;
	private CommandCallbackHandler aCallBackHandler;
	private DeviceConnection aCurrentConnection;
	private volatile boolean bFinished = false;

	public void addCommand(BTCommand command) { aCommandList.add(command); }
	public List<BTCommand> getCommandList() { return aCommandList; }
	public void setTimeout(long timeout) { lTimeout = timeout; }
	public long getTimeout() { return lTimeout; }
	public void setCallBackHandler(CommandCallbackHandler handler) { aCallBackHandler = handler; }
	public CommandCallbackHandler getCallBackHandler() { return aCallBackHandler; }
	public void setCurrentConnection(DeviceConnection connection) { aCurrentConnection = connection; }
	public DeviceConnection getCurrentConnection() { return aCurrentConnection; }
	public void setFinished(boolean finished) { bFinished = finished; }
	public boolean isFinished() { return bFinished; }

	/** One byte the device sent, with the UUID of the characteristic it came from. */
	public abstract void getData(byte bData, Object uuid) throws Exception;

	public abstract void handleTimeout() throws Exception;
}
