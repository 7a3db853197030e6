/*
 * Declares lookups by key for string, int, long, float and boolean properties; all but one string
 * lookup take a default value.
 */
package com.netflix.apputils.property;

public interface INFProperties {
	
	public String getStringProperty(String key);
	
	public String getStringProperty(String key, String defaultValue);
	
	public int getIntProperty(String key, int defaultValue);
	
	public long getLongProperty(String key, long defaultValue);

	public float getFloatProperty(String key, float defaultValue);
	
	public boolean getBooleanProperty(String key, boolean defaultValue);

}
