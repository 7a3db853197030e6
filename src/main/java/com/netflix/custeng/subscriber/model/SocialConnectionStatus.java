/*
 * Connection states; Social.getConnectionStatus parses stored text against these constant names
 * exactly.
 */
package com.netflix.custeng.subscriber.model;

public enum SocialConnectionStatus {

	connected, 
	not_connected, 
	was_connected, 
	not_authorized, 
	missing_permission, 
	connecting,
	needs_authentication,
	needs_authorization,
	identified,
	disconnecting,
}
