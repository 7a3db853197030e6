package com.netflix.sysutil;

@Deprecated
public class CountriesDefs 
{
    public final static int COUNTRY_OTHER =    -1;

    /*
     * Used when accessing data across all countries
     */
    public final static int COUNTRY_ALL =      0;

    /*
     * Default country when nothing is set explicitly.
     */
    public final static int COUNTRY_US =       1;    
    
    /**
     * DateUtils switches only UK to the London zone; CA and other values use Los Angeles.
     */
    public final static int COUNTRY_UK =       2;
    public final static int COUNTRY_CA =       3;
}
