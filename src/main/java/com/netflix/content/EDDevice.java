/*
 * Maps the two device kinds to a database id, a device name and a stream device name, with reverse
 * lookups by either name.
 */
package com.netflix.content;

public enum EDDevice {
    NETFLIX_STB(1, "NETFLIX-STB", "STB"),
    PC(2, "PC", "PC");
    private final Integer _dbID;
    private final String _deviceName;
    private final String _streamDevice;
    
    EDDevice(int dbID, String name, String streamDeviceName) {
        _dbID = dbID;
        _deviceName = name;
        _streamDevice = streamDeviceName;
    }
    
    public int getID() {
        return _dbID.intValue();
    }
    
    public Integer getIDObject() {
        return _dbID;
    }

    public String getName() {
        return _deviceName;
    }

    public String getStreamDeviceName() {
        return _streamDevice;
    }
    
    /**
     * Uses an exact string match. Any name other than "PC" or "NETFLIX-STB", including null,
     * returns null.
     */
    public static EDDevice fromName(String name) {
    	if (PC.getName().equals(name))
    		return PC;
    	else if (NETFLIX_STB.getName().equals(name))
    		return NETFLIX_STB;
    	return null;
    }
    
    /**
     * Works like fromName but is keyed on "PC" or "STB". Anything else, including null, returns
     * null.
     */
    public static EDDevice fromStreamDeviceName(String name) {
    	if (PC.getStreamDeviceName().equals(name))
    		return PC;
    	else if (NETFLIX_STB.getStreamDeviceName().equals(name))
    		return NETFLIX_STB;
    	return null;
    }
}
