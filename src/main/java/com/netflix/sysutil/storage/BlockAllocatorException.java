package com.netflix.sysutil.storage;

class BlockAllocatorException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * The message is printed to standard error and passed to Exception, so getMessage returns
     * it.
     */
    public BlockAllocatorException(String s) {
        super(s);
        System.err.println(s);
    }
}
