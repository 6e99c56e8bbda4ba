// Stand-in for the inmethod Bluetooth library's BTReadCommand (not available): one read of a characteristic.
package inmethod.android.bt.command;

public class BTReadCommand extends BTCommand {
	public BTReadCommand(String uuid) {
		super(uuid, null);
	}
}
