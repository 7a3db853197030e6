// Stand-in for the outside SLA library's registry: one SLA per alias, recorded while SLA
// tracking is on (it is, unless the system property sla.enabled is "false").
package com.netflix.sla;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SLAManager {

    private static final Map<String, SLA> slas = new ConcurrentHashMap<String, SLA>();

    public static boolean isSLAEnabled() {
        return !"false".equalsIgnoreCase(System.getProperty("sla.enabled"));
    }

    public static SLA getSLA(String alias) {
        return slas.get(alias);
    }

    static SLA getOrCreateSLA(String alias) {
        SLA sla = slas.get(alias);
        if (sla == null) {
            synchronized (slas) {
                sla = slas.get(alias);
                if (sla == null) {
                    sla = new SLA();
                    slas.put(alias, sla);
                }
            }
        }
        return sla;
    }
}
