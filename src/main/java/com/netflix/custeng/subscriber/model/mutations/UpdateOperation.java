/*
 * Write kinds; CustomerUpdates queues IDs on INSERT and checks DELETE requests.
 */
package com.netflix.custeng.subscriber.model.mutations;

import javax.xml.bind.annotation.XmlEnum;

@XmlEnum
public enum UpdateOperation {
    UPDATE, INSERT, DELETE
}
