/*
 * Row kinds; CustomerUpdates refuses to delete an ACCOUNT row.
 */
package com.netflix.custeng.subscriber.model.mutations;

import javax.xml.bind.annotation.XmlEnum;

@XmlEnum
public enum UpdateRowType {
    CUSTOMER, ACCOUNT
}
