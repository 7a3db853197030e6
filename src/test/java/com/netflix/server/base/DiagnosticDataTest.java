package com.netflix.server.base;

import static org.junit.Assert.assertEquals;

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
        assertEquals("[{request URL=/a}, {request body=b}]", recorded.toString());
    }
}
