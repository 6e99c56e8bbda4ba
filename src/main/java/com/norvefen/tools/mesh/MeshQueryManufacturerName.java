/*
 * Holds the fifteen-character manufacturer name decoded by
 * MeshRawDataParser.decodeManufacturerName. It is null until set.
 */
package com.norvefen.tools.mesh;

public class MeshQueryManufacturerName {
   
	private String sManufacturerName;

    public void setManufacturerName(String sValue)
    {
        sManufacturerName = sValue;
    }

    public String getManufacturerName()
    {
        return sManufacturerName;
    }
}
