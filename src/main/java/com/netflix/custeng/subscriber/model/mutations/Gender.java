/*
 * Gender codes, stored by constant name through CustomerUpdates.updateGender.
 */
package com.netflix.custeng.subscriber.model.mutations;

public enum Gender {
    M,
    F,
    U,
    N
}
