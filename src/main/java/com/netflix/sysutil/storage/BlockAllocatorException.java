package com.netflix.sysutil.storage;

class BlockAllocatorException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * The message is printed to standard error and not passed to Exception, so getMessage returns
     * null.
     */
    public BlockAllocatorException(String s) {
        System.err.println(s);
    }
}
