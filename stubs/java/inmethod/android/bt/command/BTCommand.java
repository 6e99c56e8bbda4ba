// Stand-in for the inmethod Bluetooth library's BTCommand (not available): one write to a characteristic.
package inmethod.android.bt.command;

public class BTCommand {
	private final String sUUID;
	private byte[] byteCommand;
	private long lDelayTime = 0;

	public BTCommand(String uuid, byte[] command) {
		sUUID = uuid;
		byteCommand = command;
	}

	public String getUUID() { return sUUID; }
	public byte[] getCommandString() { return byteCommand; }
	public void setCommandString(byte[] command) { byteCommand = command; }
	/** Milliseconds to wait after this command before the next one is sent. */
	public long getDelayTime() { return lDelayTime; }
	public void setDelayTime(long delay) { lDelayTime = delay; }
}
