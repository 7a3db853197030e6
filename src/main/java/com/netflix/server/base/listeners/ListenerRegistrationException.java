package com.netflix.server.base.listeners;

/**
 * An exception that occurs when a {@link ResponseChangeListener} fails during registration or unregistration
 * with the {@link ResponseChangeListenerRegistry}.
 */
public class ListenerRegistrationException extends Exception {

    /**
     * The message reads "registration stage" for both stages; the stage name that follows tells
     * them apart.
     */
    public static enum FailureStage {Registration, Unregistration}
    private String listenerName;
    private FailureStage stage;

    /**
     * Creates an instance to signal an error with the passed listener.
     *
     * @param listenerName The name of the listener that caused the exception.
     * @param stage        The stage at which it failed.
     */
    public ListenerRegistrationException(String listenerName, FailureStage stage) {
        super(String.format("Response change listener %s failed at the registration stage %s", listenerName, stage));
        this.listenerName = listenerName;
        this.stage = stage;
    }

    /**
     * Same message as the two-argument form, with the underlying failure kept as the cause.
     */
    public ListenerRegistrationException(String listenerName, FailureStage stage, Throwable cause) {
        super(String.format("Response change listener %s failed at the registration stage %s", listenerName, stage), cause);
        this.listenerName = listenerName;
        this.stage = stage;
    }

    public String getListenerName() {
        return listenerName;
    }

    public FailureStage getStage() {
        return stage;
    }
}
