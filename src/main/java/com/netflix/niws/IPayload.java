/*
 * Marker type for payload objects; it declares no methods.
 */
package com.netflix.niws;

public interface IPayload {

}
