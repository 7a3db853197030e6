/*
 * Hands out byte arrays whose sizes are powers of two, at least 1024 bytes and at most 2^max, and
 * grows an array by copying it into a larger one once its fill ratio reaches a threshold. Both
 * alloc and realloc round sizes through next_po2, which uses the loop in next_po2_it; next_po2_log
 * is a Math.log version called only by the self-test. main checks both exponent functions against
 * expected values, times each over a million random inputs, and then runs a set of realloc size
 * cases.
 */
package com.netflix.sysutil.storage;

public class BlockAllocator {

    public static final int MIN_BLOCK_SIZE = 1024;
    public static final int MAX_POWER_OF_2 = 24; // We can only handle blocks that are at most 16mb in size    
    private static final long serialVersionUID = 1L;
    private static final int DEFAULT_POWER_OF_2 = 16;
    private static final float DEFAULT_RESIZE_RATIO = 0.75f;
    private static final double LN_2 = 0.693147180559945;
    
    /**
     * Largest exponent allowed, between 1 and 24, fixed at construction.
     */
    private int _max_po2;
    
    public BlockAllocator(int max_power_of_2) {
        if (max_power_of_2 <= 0 || max_power_of_2 > MAX_POWER_OF_2) throw new IllegalArgumentException("Invalid block size: 2 ^ " + max_power_of_2);
        _max_po2 = max_power_of_2;
    }

    public BlockAllocator() {
        this(DEFAULT_POWER_OF_2);
    }

    /**
     * Rounds the request up: l = 1500 gives exponent 11 and a 2048-byte array, and anything under
     * 1024, zero or negative included, gets 1024.
     */
    public byte[] alloc(int l) throws BlockAllocatorException {
        if (l < MIN_BLOCK_SIZE) l = MIN_BLOCK_SIZE;
        int po2 = next_po2(l);
        // With the default maximum of 16, any request above 65536 bytes throws.
        if (po2 > _max_po2) throw new BlockAllocatorException("Maximum block size power of two exceeded: " + po2 + "(" + _max_po2 + " max)");
        return new byte[1 << po2];
    }
    
    /**
     * s is the current block, cl the number of bytes in use and fr the fill ratio that triggers
     * growth. The new size is the block length rounded up to a power of two, doubled when cl/l
     * reaches fr. For example, length 2000 with cl 1500 and fr 0.75 gives a ratio of 0.75, so the
     * result is 4096 instead of 2048, while cl 1449 keeps 2048.
     */
    public byte[] realloc(byte[] s, int cl, float fr) throws BlockAllocatorException {
        if (s == null) throw new IllegalArgumentException("Byte array cannot be null");
        int l = s.length;
        // Short arrays are measured as 1024, which also serves as the ratio's denominator: length
        // 500 with cl 500 gives about 0.49, so the block stays at 1024.
        if (l < MIN_BLOCK_SIZE) l = MIN_BLOCK_SIZE;
        int po2 = next_po2(l);
        float afr = (float)cl/(float)l;
        // Grows by one step only, even when cl is far above the block length.
        if (afr >= fr) po2++;
        if (po2 > _max_po2) throw new BlockAllocatorException("Maximum block size power of two exceeded: " + po2 + "(" + _max_po2 + " max)");
        byte d[] = new byte[1 << po2];
        assert d.length >= s.length : "Destination must be at least as big as the source";
        // The new array is never shorter than s, so the copy fits, and bytes past s.length stay
        // zero.
        System.arraycopy(s, 0, d, 0, s.length);
        return d;
    }
    
    /**
     * Counts the whole array as filled, so for lengths of 1024 or more the ratio is 1 and any fr
     * up to 1 makes it grow.
     */
    public byte[] realloc(byte[] s, float fr) throws BlockAllocatorException {
        return realloc(s, s.length, fr);
    }
    
    /**
     * At the default ratio of 0.75, a 4096-byte array becomes 8192.
     */
    public byte[] realloc(byte[] s) throws BlockAllocatorException {
        return realloc(s, s.length, DEFAULT_RESIZE_RATIO);
    }
    
    /**
     * All allocation goes through the loop version.
     */
    private int next_po2(int n) {
        return next_po2_it(n);
    }
    
    private int next_po2_log(int n) {
        if (n <= 0) throw new IllegalArgumentException("Input must be a positive integer");
        // Computes ceil(log2 n) from the natural log; n = 5 gives ceil(2.32) = 3, and n = 1 gives
        // 0.
        return (int)Math.ceil(Math.log(n)/LN_2);
    }
    
    /**
     * Finds the smallest i with 2^i >= n by doubling v: for n = 5, v runs 1, 2, 4, 8 and 3 is
     * returned, while an exact power such as 64 returns 6.
     */
    private int next_po2_it(int n) {
        if (n <= 0) throw new IllegalArgumentException("Input must be a positive integer");
        int i = 0;
        int v = 1;
        while (n > v) {
            v = v << 1;
            i++;
        }
        return i;
    }
        
    public static void main(String[] args) {
        po2_compare();
        size_tests();
    }
    
    private static void po2_compare() {
        // Test inputs and their expected exponents, paired by index.
        int v[] = {1, 2, 5, 10, 16, 20, 32, 50, 63, 64, 65, 100, 127, 128, 129, 200, 500, 1000, 2000, 2047, 2048, 2049, 5000, 10000, 20000, 50000, 100000, 131071, 131072, 131073};
        int r[] = {0, 1, 3,  4,  4,  5,  5,  6,  6 , 6,  7,   7,   7,   7,   8,   8,   9,   10,  11,   11,   11,   12,   13,   14,    15,    16,    17,     17,     17,     18 };
        BlockAllocator b = new BlockAllocator();
        for (int i = 0; i < v.length; i++) {
            int o = b.next_po2_log(v[i]);
            if (o == r[i]) System.out.println("next_po2_log okay for: " + v[i] + " -> " + r[i]);
            else System.err.println("next_po2_log failed for: " + v[i] + " -> " + o + "(" +  r[i] + ")");
            o = b.next_po2_it(v[i]);
            if (o == r[i]) System.out.println("next_po2_it okay for: " + v[i] + " -> " + r[i]);
            else System.err.println("next_po2_it failed for: " + v[i] + " -> " + o + "(" +  r[i] + ")");
        }
        System.out.println("Building performance test data ...");
        int td[] = new int[1000000];
        // Random values from 1 to one million; the array length is a multiple of 16, so the
        // unrolled loops below never run past the end.
        for (int i = 0; i < td.length; i++) td[i] = (int)Math.floor(Math.random() * (double)td.length + 1);
        System.out.println("Done building performance test data");
        System.out.println("Running performance tests for log based device ... ");
        long start = System.currentTimeMillis();
        // Sixteen calls per pass, with results discarded; only the elapsed time matters.
        for (int i = 0; i < td.length;) {
            b.next_po2_log(td[i++]);
            b.next_po2_log(td[i++]);
            b.next_po2_log(td[i++]);
            b.next_po2_log(td[i++]);
            b.next_po2_log(td[i++]);
            b.next_po2_log(td[i++]);
            b.next_po2_log(td[i++]);
            b.next_po2_log(td[i++]);
            b.next_po2_log(td[i++]);
            b.next_po2_log(td[i++]);
            b.next_po2_log(td[i++]);
            b.next_po2_log(td[i++]);
            b.next_po2_log(td[i++]);
            b.next_po2_log(td[i++]);
            b.next_po2_log(td[i++]);
            b.next_po2_log(td[i++]);
        }
        double duration = System.currentTimeMillis() - start;
        // Duration is in milliseconds, so the factor 1000 gives calculations per second.
        double rate = ((double)td.length * 1000D)/duration;
        System.out.println("Log version rate = " + rate + " calculations/sec\n");
        System.out.println("Running performance tests for iterative based device ... ");
        start = System.currentTimeMillis();
        for (int i = 0; i < td.length;) {
            b.next_po2_it(td[i++]);
            b.next_po2_it(td[i++]);
            b.next_po2_it(td[i++]);
            b.next_po2_it(td[i++]);
            b.next_po2_it(td[i++]);
            b.next_po2_it(td[i++]);
            b.next_po2_it(td[i++]);
            b.next_po2_it(td[i++]);
            b.next_po2_it(td[i++]);
            b.next_po2_it(td[i++]);
            b.next_po2_it(td[i++]);
            b.next_po2_it(td[i++]);
            b.next_po2_it(td[i++]);
            b.next_po2_it(td[i++]);
            b.next_po2_it(td[i++]);
            b.next_po2_it(td[i++]);
        }
        duration = System.currentTimeMillis() - start;
        rate = ((double)td.length * 1000D)/duration;
        System.out.println("Iterative version rate = " + rate + " calculations/sec\n");
    }
    
    /**
     * Each case gives block size, bytes filled and expected new size at the default 0.75 ratio;
     * for example 1000000 with 750000 reaches exactly 0.75 and doubles 2^20 to 2^21.
     */
    private static boolean size_tests() {
        sz_test(0, 0, 1024);
        sz_test(1, 0, 1024);
        sz_test(1, 1, 1024);
        sz_test(500, 0, 1024);
        sz_test(500, 250, 1024);
        sz_test(500, 374, 1024);
        sz_test(500, 375, 1024);
        sz_test(500, 376, 1024);
        sz_test(500, 500, 1024);
        sz_test(512, 500, 1024);
        sz_test(512, 512, 1024);
        sz_test(2000, 10, 2048);
        sz_test(2000, 512, 2048);
        sz_test(2000, 1449, 2048);
        sz_test(2000, 1500, 4096);
        sz_test(2000, 2000, 4096);
        sz_test(2048, 2000, 4096);
        sz_test(1000000, 2000, 1048576);
        sz_test(1000000, 750000, 2097152);
        return true;
    }
    
    private static void sz_test(int size, int bytesfilled, int newsize) {
        System.out.println("Trying a block size: " + size + ", current fill: " + bytesfilled);
        // The maximum of 24 lets the cases above a million bytes pass.
        BlockAllocator b = new BlockAllocator(MAX_POWER_OF_2);
        byte[] s = new byte[size];
        byte[] d = null;
        try {
            d = b.realloc(s, bytesfilled, DEFAULT_RESIZE_RATIO);
            if (d == null) System.err.println("Resize returned null");
            else if (d.length != newsize) System.err.println("Resize is incorrect: " + d.length);
            else System.out.println("SUCCESS: for block size: " + size + " --> "+ d.length);
        } catch (BlockAllocatorException e) {
            e.printStackTrace();
        }
    }
}
