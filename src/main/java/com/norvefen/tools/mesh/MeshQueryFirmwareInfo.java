/*
 * Holds the eight-character model name and eight-character serial number that
 * MeshRawDataParser.decodeFirmwareInfo reads from a reply. Both stay null until set.
 */
package com.norvefen.tools.mesh;

public class MeshQueryFirmwareInfo {
    private String sModelName;
    private String sSerialNumber;

    public void setModelName(String sName)
    {
        sModelName = sName;
    }

    public String getModelName()
    {
        return sModelName;
    }

    public void setSerialNumber(String sValue)
    {
        sSerialNumber = sValue;
    }

    public String getSerialNumber()
    {
        return sSerialNumber;
    }
}
