/*
 * Returns a fixed version string, which loadProperties logs at debug level.
 */
package com.netflix.cryptexclient;

public class CryptexClientVersion
{
    public static String getVersion() {
        return "1.0.0";
    }
}
