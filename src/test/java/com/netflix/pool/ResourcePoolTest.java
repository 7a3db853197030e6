/*
 * Drives a resource pool through borrowing, growth to its bound, return, invalidation, markdown,
 * markup and stop. The factory names each resource by a counter and records each one it is asked
 * to destroy. Every pool here is built from properties under the "test" prefix, with one resource
 * at start and between one and two managed. Each test ends by stopping all pools.
 */
package com.netflix.pool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;

public class ResourcePoolTest {

    private final AtomicInteger created = new AtomicInteger();
    /**
     * Filled by the factory's destroy callback, and read by the test to see which resources
     * markDown released.
     */
    private final List<Object> destroyed = new ArrayList<Object>();

    private final PoolableResourceFactory<StringBuilder> factory = new PoolableResourceFactory<StringBuilder>() {
        public StringBuilder createPoolableResource() {
            return new StringBuilder("r" + created.incrementAndGet());
        }

        // Synchronized because an ArrayList is not safe for concurrent adds.
        public synchronized void destroyPoolableResource(StringBuilder resource) {
            destroyed.add(resource);
        }
    };

    /**
     * Builds pool settings for the given growth strategy class name. The "other" prefix's maximum
     * of 100 must not reach a pool configured under "test"; if it did, the third borrow below
     * would succeed.
     */
    private static Properties props(String growth) {
        Properties p = new Properties();
        p.setProperty("test.ResourcePool.growthStrategy.name", growth);
        p.setProperty("test.ResourcePool.initial.numberActiveResources", "1");
        p.setProperty("test.ResourcePool.boundaries.minManagedResources", "1");
        p.setProperty("test.ResourcePool.boundaries.maxManagedResources", "2");
        p.setProperty("test.ResourcePool.idle.vacuumThreadSleep", "60");
        // Creation and destruction run on the calling thread, so markDown's destruction can be
        // checked right after it returns.
        p.setProperty("test.ResourcePool.CreateResourceOnSeparateThread", "false");
        p.setProperty("test.ResourcePool.DestroyResourceOnSeparateThread", "false");
        p.setProperty("other.ResourcePool.boundaries.maxManagedResources", "100");
        return p;
    }

    @After
    public void stopPools() {
        // Stops every pool after each test, so no pool outlives its test.
        ResourcePool.stopAll(true);
    }

    @Test
    public void borrowsGrowsToTheMaximumAndMarksDownAndUp() throws Exception {
        ResourcePool<StringBuilder> pool = ResourcePool.getResourcePool(factory, "pool-a", "test",
                props(PoolGrower.class.getName()));
        // Only the single initial resource exists before the first borrow. The second borrow grows
        // the pool to its maximum of two, so a third must fail with ResourceExcessDemandException.
        assertEquals(1, pool.getTotalPoolObjects());
        StringBuilder first = pool.borrowResource();
        StringBuilder second = pool.borrowResource();
        assertNotSame(first, second);
        assertEquals(2, pool.getObjectsInUse());
        try {
            pool.borrowResource();
            fail("the pool holds at most two");
        } catch (ResourceExcessDemandException expected) {
        }
        // Returning first makes it the one available object, while invalidating second moves it to
        // the invalid count instead.
        pool.returnResource(first);
        assertEquals(1, pool.getObjectsAvailable());
        pool.invalidateResource(second);
        assertEquals(1, pool.getObjectsInvalid());

        // Markdown destroys first, the available resource, and refuses borrows with reason
        // Markdown until markUp.
        pool.markDown();
        assertTrue("markDown destroys the available resources", destroyed.contains(first));
        try {
            pool.borrowResource();
            fail("marked down");
        } catch (ResourcePoolUnavailableException e) {
            assertEquals(ResourcePoolUnavailableException.Reason.Markdown, e.getReason());
        }
        pool.markUp();
        assertTrue(pool.borrowResource() != null);

        // After stop, borrows are refused with reason Shutdown rather than Markdown.
        pool.stop();
        try {
            pool.borrowResource();
            fail("stopped");
        } catch (ResourcePoolUnavailableException e) {
            assertEquals(ResourcePoolUnavailableException.Reason.Shutdown, e.getReason());
        }
    }

    @Test
    public void stopClosingTheResourcesRefusesLaterBorrows() throws Exception {
        ResourcePool<StringBuilder> pool = ResourcePool.getResourcePool(factory, "pool-d", "test",
                props(PoolGrower.class.getName()));
        pool.stop(true);
        try {
            pool.borrowResource();
            fail("stopped");
        } catch (ResourcePoolUnavailableException e) {
            assertEquals(ResourcePoolUnavailableException.Reason.Shutdown, e.getReason());
        }
    }

    @Test
    public void mainPrintsTheVersionAndBuild() {
        java.io.PrintStream old = System.out;
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        System.setOut(new java.io.PrintStream(out, true));
        try {
            ResourcePool.main(new String[0]);
        } finally {
            System.setOut(old);
        }
        // The output must start with the version line and also carry the build line.
        assertTrue(out.toString(), out.toString().startsWith("Version: " + ResourcePool.getVersion()));
        assertTrue(out.toString(), out.toString().contains("Built: " + ResourcePool.getBuildStr()));
    }

    @Test
    public void refusesAGrowthStrategyThatCannotBeLoaded() throws Exception {
        try {
            ResourcePool.getResourcePool(factory, "pool-b", "test", props("no.such.Grower"));
            fail("no grower");
        } catch (PoolGrowerClassLoadException expected) {
        }
        try {
            ResourcePool.getResourcePool(factory, "pool-c", "test", props(String.class.getName()));
            fail("not a grower");
        } catch (PoolGrowerClassLoadException expected) {
        }
    }
}
