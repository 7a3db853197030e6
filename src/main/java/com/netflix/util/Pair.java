/*
 * A mutable pair of two values whose equality and hashing depend on both values.
 */
package com.netflix.util;

/**
 * A pair of values; equal when both values are equal.
 */
public class Pair<E1, E2> {
    private E1 first;
    private E2 second;

    public Pair(E1 first, E2 second) {
        this.first = first;
        this.second = second;
    }

    public E1 first() {
        return first;
    }

    public E2 second() {
        return second;
    }

    public void setFirst(E1 first) {
        this.first = first;
    }

    public void setSecond(E2 second) {
        this.second = second;
    }

    /**
     * Objects.equal treats two nulls as equal, so (null, 1) equals another (null, 1); any
     * non-Pair, including null, is unequal.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof Pair)) {
            return false;
        }
        Pair<?, ?> other = (Pair<?, ?>) obj;
        return com.google.common.base.Objects.equal(first, other.first) && com.google.common.base.Objects.equal(second, other.second);
    }

    /**
     * Matches equals. Because the setters change the hash, a pair must not be changed while it is
     * a key in a hash-based collection.
     */
    @Override
    public int hashCode() {
        return com.google.common.base.Objects.hashCode(first, second);
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ")";
    }
}
