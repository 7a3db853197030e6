/*
 * Checks that each record call files the data put since the previous record as its own entry under
 * the category. It also pins the ring buffer's contents after its size property is lowered at
 * runtime.
 */
package com.netflix.server.base;

import static org.junit.Assert.assertEquals;

import com.netflix.config.ConfigurationManager;

import java.util.Map;

import org.junit.Test;

public class DiagnosticDataTest {

    @Test
    public void eachRecordKeepsItsOwnData() {
        DiagnosticData.get().put("request URL", "/a");
        DiagnosticData.get().record("diagnosticdatatest");
        DiagnosticData.get().put("request body", "b");
        DiagnosticData.get().record("diagnosticdatatest");
        RingBuffer<Map<String, String>> recorded = DiagnosticData.getCategoryMap().get("diagnosticdatatest");
        // The second entry holds only the request body, so record starts a fresh map after filing
        // the current one.
        assertEquals("[{request URL=/a}, {request body=b}]", recorded.toString());
    }

    @Test
    public void aSmallerSizeAtRuntimeStillTakesElements() {
        RingBuffer<String> ring = new RingBuffer<String>();
        for (String e : new String[] {"a", "b", "c", "d", "e", "f", "g", "h", "i"}) {
            ring.add(e);
        }
        // Lowering the size after nine elements affects only the next two adds. The property is
        // cleared in finally so that other tests see the default.
        ConfigurationManager.getConfigInstance().setProperty("netflix.server.base.diagnostic_data.count", "1");
        try {
            ring.add("j");
            ring.add("k");
        } finally {
            ConfigurationManager.getConfigInstance().clearProperty("netflix.server.base.diagnostic_data.count");
        }
        assertEquals("[g, h, i, e, k]", ring.toString());
    }
}
