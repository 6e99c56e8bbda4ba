/*
 * Carries the three strings that MeshRawDataParser.decodeContainerInfo decodes: a four-character
 * model name, an eight-character serial number and a lifetime text. All three stay null until set.
 */
package com.norvefen.tools.mesh;

public class MeshQueryContainerInfo {
		
	    private String sModelName;
	    private String sSerialNumber;
	    /**
	     * Stored as text such as 300:5:9, not as a number, so a caller that needs arithmetic must
	     * parse it.
	     */
	    private String sLifeTime;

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

	    public void setLifeTime(String sValue)
	    {
	        sLifeTime = sValue;
	    }

	    public String getLifeTime()
	    {
	        return sLifeTime;
	    }
}
