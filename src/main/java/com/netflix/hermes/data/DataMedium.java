package com.netflix.hermes.data;

/**
 * an enum to indicate which medium will be used as the container of data during
 * data transfers
 */

public enum DataMedium {

    /**
     * means there's no data should be carried
     */
    empty,

    /**
     * means the data will be stored in byte[]
     */
    byteArray,

    /**
     * means the data will be stored in a file
     */
    file

}
