package com.netflix.discovery;

import com.netflix.discovery.shared.Applications;

/**
 * Supplies the registry when the discovery service cannot be reached.
 */
public interface BackupRegistry {

    Applications fetchRegistry();
}
