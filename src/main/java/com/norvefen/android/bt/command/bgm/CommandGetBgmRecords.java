/*
 * Reuses the BPM record-fetch command unchanged, defaulting to user zone 0.
 */
package com.norvefen.android.bt.command.bgm;

import com.norvefen.android.bt.command.bpm.CommandGetBpmRecords;

public class CommandGetBgmRecords extends CommandGetBpmRecords{

	public CommandGetBgmRecords() {
		super();
	}
	
}
