package com.netflix.server.context;

import com.netflix.lang.ThreadVariable;
import com.netflix.type.Visitor;

/**
 * The visitor (customer) of the request this thread works on, or null; set by the application
 * once it knows who the visitor is.
 */
public final class CurrentVisitor {

    private static final ThreadVariable<Visitor> CURRENT = new ThreadVariable<Visitor>();

    private CurrentVisitor() {
    }

    public static Visitor get() {
        return CURRENT.get();
    }

    public static void set(Visitor visitor) {
        CURRENT.set(visitor);
    }
}
