/*
 * Builds request ids as a random UUID prefix fixed at class load plus a counter from 0, such as
 * "<uuid>-0" then "<uuid>-1"; getAndIncrement keeps ids distinct across threads.
 */
package com.netflix.niws.client.log;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

public class NIWSRequestGUID {

    private NIWSRequestGUID(){

    }

    private static final String PREFIX = UUID.randomUUID().toString() + "-";
    private static final AtomicLong COUNT = new AtomicLong();

    public static String getGUID() {
        return PREFIX + COUNT.getAndIncrement();
    }
}
