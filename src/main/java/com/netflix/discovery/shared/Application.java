/*
 * Holds an application's name and its instances in a list guarded by the object's monitor. Callers
 * read through copies, so they never iterate the live list while instances are being added.
 */
package com.netflix.discovery.shared;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.netflix.appinfo.InstanceInfo;

/**
 * A registered application: its name and its instances.
 */
public class Application {

    private final String name;
    private final List<InstanceInfo> instances = new ArrayList<InstanceInfo>();

    public Application(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public synchronized void addInstance(InstanceInfo info) {
        instances.add(info);
    }

    /**
     * The copy is taken under the lock and wrapped as unmodifiable, so later addInstance calls do
     * not show in a list already returned.
     */
    public synchronized List<InstanceInfo> getInstances() {
        return Collections.unmodifiableList(new ArrayList<InstanceInfo>(instances));
    }

    /**
     * Scans the instances in insertion order and returns the first with that id, or null if there
     * is none. addInstance does not check for duplicates.
     */
    public synchronized InstanceInfo getByInstanceId(String id) {
        for (InstanceInfo info : instances) {
            if (info.getId().equals(id)) {
                return info;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "Application[" + name + ", " + getInstances() + "]";
    }
}
