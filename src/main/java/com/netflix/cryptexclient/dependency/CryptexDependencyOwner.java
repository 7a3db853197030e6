package com.netflix.cryptexclient.dependency;

import com.netflix.platform.dependencycommand.NFDependencyOwner;

/**
 * Owner associated with all Cryptex commands defined for Cryptex Client. Dependencies (services) which own this
 * command.
 */
public enum CryptexDependencyOwner implements NFDependencyOwner
{
    /**
     * This is the single owner passed to every Cryptex command and to each exception it raises.
     */
    CRYPTEX;

}
