// Stand-in for the outside SLA library's data point: times one call of an SLA alias and records
// its latency and outcome into the alias's SLA.
package com.netflix.sla;

public class SLADataPoint {

    private final String alias;
    private final boolean record;
    private final long start = System.currentTimeMillis();

    private SLADataPoint(String alias, boolean record) {
        this.alias = alias;
        this.record = record;
    }

    public static SLADataPoint startNew(String alias, boolean shouldBeRecorded) {
        return new SLADataPoint(alias, shouldBeRecorded);
    }

    public void endAndRecord(boolean success) {
        if (record && SLAManager.isSLAEnabled()) {
            SLAManager.getOrCreateSLA(alias).record(System.currentTimeMillis() - start, success);
        }
    }
}
