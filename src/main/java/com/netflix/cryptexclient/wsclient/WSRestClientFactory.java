/*
 * Declares an empty factory class with no fields or methods.
 */
package com.netflix.cryptexclient.wsclient;

public class WSRestClientFactory {
}
