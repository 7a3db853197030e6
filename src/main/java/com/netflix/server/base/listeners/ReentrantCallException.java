package com.netflix.server.base.listeners;

/**
 * An exception that is thrown when a {@link ResponseChangeListener} is not reentrant but can be invoked
 * directly or indirectly (indirectly by the listener causing a mutation) again.
 */
public class ReentrantCallException extends RuntimeException {

    /**
     * Unchecked, so it needs no throws clause on the call paths it crosses.
     */
    private final String listenerName;
    private final MutatedEntity entity;
    private MutationType type;
    /**
     * Creates an instance for the non-reentrant listener that caused the exception.
     *
     * @param listenerName Name of the listener
     * @param entity       Entity whose change caused the reentrant call.
     * @param type         Type of the change.
     */
    public ReentrantCallException(String listenerName, MutatedEntity entity, MutationType type) {
        // Example: "Reentrant call detected for change of type Add for entity Header in listener:
        // L".
        super(String.format("Reentrant call detected for change of type %s for entity %s in listener: %s",
                            type, entity, listenerName));
        this.listenerName = listenerName;
        this.entity = entity;
        this.type = type;
    }
    public String getListenerName() {
        return listenerName;
    }

    public MutatedEntity getEntity(){
        return this.entity;
    }

    public MutationType getType(){
        return this.type;
    }
}
