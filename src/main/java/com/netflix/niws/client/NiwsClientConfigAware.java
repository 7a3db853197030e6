/*
 * Deprecated interface that only re-exposes IClientConfigAware under this package name.
 */
package com.netflix.niws.client;

import com.netflix.client.IClientConfigAware;

@Deprecated
public interface NiwsClientConfigAware extends IClientConfigAware {

}
