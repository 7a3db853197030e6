/*
 * Pairs a client type with its integer width, as parsed from a spec entry like "udp=3"; it
 * compares by value.
 */
package com.netflix.geoclient.dao.pipeline;

class IterationItem {
    private final ClientTypes clientType;
    private final int width;

    IterationItem(ClientTypes clientType, int width) {
        this.clientType = clientType;
        this.width = width;
    }

    ClientTypes getClientType() {
        return clientType;
    }

    int getWidth() {
        return width;
    }

    @Override
    public boolean equals(Object o) {
        if ( this == o )
        {
            return true;
        }
        if ( (o == null) || (getClass() != o.getClass()) )
        {
            return false;
        }

        IterationItem that = (IterationItem) o;

        if ( width != that.width )
        {
            return false;
        }
        if ( clientType != that.clientType )
        {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the two fields in the usual way: for UDP with width 3, the hash is 31 *
        // UDP.hashCode() + 3.
        int result = clientType.hashCode();
        result = 31 * result + width;
        return result;
    }
}
