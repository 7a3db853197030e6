/*
 * Possible verification outcomes that the verified summary can report for a payload.
 */
package com.netflix.cryptexclient.bootstrap.data;

public enum TokenPayloadVerificationStatus {
    VERIFIED_OK, VERIFIED_FALSE, VERIFIED_FAILURE, UNVERIFIED;
}
