package com.netflix.server.base.listeners;

/**
 * Represents the type of mutation that an entity can undergo.
 *
 */
public enum MutationType {
    /**
     * Constant names become index node names via name(), so renaming one changes lookup keys.
     */
    Add, Update, Overwrite
}
