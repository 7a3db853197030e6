/*
 * Checks that properties made under one name share a single value that changes when the
 * configuration changes, and that a contextual value is picked from the current request. Both
 * tests use the process-wide configuration and the current request context, so reset runs after
 * each test and clears both keys and the context.
 */
package com.netflix.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;

import com.netflix.server.context.CurrentRequestContext;
import com.netflix.server.context.RequestContext;

public class FastPropertyTest {

    private final NetflixConfiguration config = NetflixConfiguration.getConfigInstance();

    @After
    public void reset() {
        // The marker key is cleared too, or the contextual test would leave later reads of
        // fp.limit going through the rule list.
        config.clearProperty("fp.limit");
        config.clearProperty("@Contextual@.fp.limit");
        CurrentRequestContext.set(null);
    }

    @Test
    public void fastPropertiesOfOneNameShareTheValueSetAtRunTime() {
        FastProperty.IntProperty limit = new FastProperty.IntProperty("fp.limit", 3);
        FastProperty.StringProperty asText = new FastProperty.StringProperty("fp.limit", "none");
        FastProperty shared = FastProperty.getInstance("fp.limit");
        // getInstance hands back the same object on every call for a name, so the callback below
        // is attached to the state both typed properties read.
        assertSame(shared, FastProperty.getInstance("fp.limit"));
        final AtomicInteger calls = new AtomicInteger();
        shared.addCallback(new Runnable() {
            @Override
            public void run() {
                calls.incrementAndGet();
            }
        });
        // No value is set yet, so the IntProperty falls back to its own default of 3, and the
        // callback has not run.
        assertEquals(3, limit.get());

        config.setProperty("fp.limit", "8");
        assertEquals(8, limit.get());
        assertEquals("8", asText.get());
        assertEquals(Integer.valueOf(8), shared.getInteger(0));
        // One setProperty updates all three views and runs the callback exactly once.
        assertEquals(1, calls.get());
    }

    @Test
    public void contextualFastPropertyIsChosenPerRequest() {
        FastProperty.IntProperty limit = new FastProperty.IntProperty("fp.limit", 3);
        config.setProperty("fp.limit", "[{\"if\": {\"rc:cohort\": [\"beta\"]}, \"value\": 50}, {\"value\": 10}]");
        config.setProperty("@Contextual@.fp.limit", "true");

        RequestContext request = CurrentRequestContext.get();
        request.put("cohort", "beta");
        // "beta" matches the first rule's condition on the request's cohort, giving 50; with
        // "alpha" no condition matches and the rule without "if" gives 10.
        assertEquals(50, limit.get());
        request.put("cohort", "alpha");
        assertEquals(10, limit.get());

        config.clearProperty("@Contextual@.fp.limit");
        config.setProperty("fp.limit", "4");
        // With the marker cleared, the plain "4" is read as the value itself.
        assertEquals(4, limit.get());
    }
}
