package com.netflix.apputils;

import com.netflix.apputils.property.INFProperties;

/**
 * Use this as a fascade to allow users to get to netflix system information
 *
 *
 */
public final class NFSystem
{

    private NFSystem() {
    }

    private static INFProperties properties = null;

    public static INFProperties getProperies()
    {
        return properties;
    }

    /**
     * want this synched in case multi-processes wants to register
     * @param toRegister
     */
    public synchronized static void registerProperties(INFProperties toRegister)
    {
        if (properties == null)
        {
            properties = toRegister;
        }
    }

}
