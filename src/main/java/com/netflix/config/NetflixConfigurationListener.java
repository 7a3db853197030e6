package com.netflix.config;

import org.apache.commons.configuration.event.ConfigurationListener;

/**
 * Interface for listening to changes in a Netflix configuration.
 *
 * @deprecated use PropertyListener
 * @see PropertyListener
 */
@Deprecated
public interface NetflixConfigurationListener extends PropertyListener, ConfigurationListener {
}
