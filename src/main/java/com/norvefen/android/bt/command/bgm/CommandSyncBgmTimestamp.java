/*
 * Gives the BPM timestamp-sync command a BGM name and inherits all of its behaviour unchanged.
 */
package com.norvefen.android.bt.command.bgm;

import com.norvefen.android.bt.command.bpm.CommandSyncBpmTimestamp;

public class CommandSyncBgmTimestamp extends CommandSyncBpmTimestamp {

	public CommandSyncBgmTimestamp() {
		super();
	}
	
}
