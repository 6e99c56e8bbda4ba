/*
 * Holds the ten-character device name decoded by MeshRawDataParser.decodeDeviceName. It is null
 * until set.
 */
package com.norvefen.tools.mesh;

public class MeshQueryDeviceName {
	private String sDeviceName;

    public void setDeviceName(String sValue)
    {
        sDeviceName = sValue;
    }

    public String getDeviceName()
    {
        return sDeviceName;
    }
}
