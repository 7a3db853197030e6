/*
 * Names the two sources a bootstrap payload can record as its datacenter.
 */
package com.netflix.cryptexclient.bootstrap.data;

public enum BootstrapDatacenterEnum {
    DC_CRYPTEX_PGO,
    CLOUD_BAKERY
}
