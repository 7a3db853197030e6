package com.netflix.pool;

/**
 * Growth strategy of a {@link ResourcePool}, loaded by the name given in
 * ResourcePool.growthStrategy.name (this class or a subclass). It grows the pool to its minimum
 * size when below it, else by one resource, never past the maximum.
 */
public class PoolGrower {

    private int minimumPoolSize = 0;
    private int maximumPoolSize = Integer.MAX_VALUE;

    public void setProperties(TypedProperties properties) {
    }

    public String getConfig() {
        return getClass().getName() + ": min=" + minimumPoolSize + ", max=" + maximumPoolSize;
    }

    public void setMaximumPoolSize(int max) {
        maximumPoolSize = max;
    }

    public void setMinimumPoolSize(int min) {
        minimumPoolSize = min;
    }

    public int getNewPoolSize(int currentPoolSize, int maximumPoolSize) {
        int target = Math.max(minimumPoolSize, currentPoolSize + 1);
        return Math.min(target, Math.min(maximumPoolSize, this.maximumPoolSize));
    }
}
