/*
 * Connection states whose constant names updateFBConnectionStatus writes to fb_connection_status.
 */
package com.netflix.custeng.subscriber.model.mutations;

public enum FBConnectionStatus {
    connected,
    not_connected,
    needs_authentication,
    needs_authorization,
    was_connected,
    not_authorized,
    missing_permission,
    connecting,
    identified,
    disconnecting
}
