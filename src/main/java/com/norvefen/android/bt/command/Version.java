/*
 * A lazily created singleton whose toString reports the version labels of the bundled framework,
 * command and decoder libraries.
 */
package com.norvefen.android.bt.command;

public class Version {
	private static Version aVersion;
	
	private Version()
	{
		
	}
	
	public static Version getInstance()
	{
		if (aVersion==null)
			aVersion = new Version();
		return aVersion;
	}

	public String toString()
	{
		return "InMethod AndroidBlueToothFramework_5.2.1\nHL-BTCommands_4.5b2\nHL-DataDecoderLib_2.4b1";
	}
}
