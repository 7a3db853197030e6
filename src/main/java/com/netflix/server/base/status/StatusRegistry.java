package com.netflix.server.base.status;

import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * The renderers of the status page, by name. A renderer registered under a name already taken
 * replaces the earlier one.
 */
public class StatusRegistry {

    private static final StatusRegistry INSTANCE = new StatusRegistry();

    private final Map<String, IStatusRenderer> renderers = new ConcurrentSkipListMap<String, IStatusRenderer>();

    public static StatusRegistry getInstance() {
        return INSTANCE;
    }

    public void registerStatusRenderer(IStatusRenderer renderer) {
        renderers.put(renderer.getName(), renderer);
    }

    public IStatusRenderer getStatusRenderer(String name) {
        return null == name ? null : renderers.get(name);
    }

    /**
     * @return the renderers, ordered by name.
     */
    public IStatusRenderer[] getRenderers() {
        return renderers.values().toArray(new IStatusRenderer[0]);
    }
}
