/*
 * Checked exception that ObjectStore throws when given a null or empty store name.
 */
package com.netflix.sysutil.storage;

public class StorageException extends Exception {

    private static final long serialVersionUID = 1L;

}
