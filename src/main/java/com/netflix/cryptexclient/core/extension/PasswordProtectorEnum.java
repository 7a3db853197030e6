/*
 * Password protection modes; NdcIngrianHelper accepts only PGO_SRWRAPPER_PROTECTION.
 */
package com.netflix.cryptexclient.core.extension;

public enum PasswordProtectorEnum {
    PGO_SRWRAPPER_PROTECTION,
    NULL_PROTECTION;

}
