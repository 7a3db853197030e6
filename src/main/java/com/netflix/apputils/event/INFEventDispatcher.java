/*
 * Declares posting an event and adding or removing listeners; it holds no delivery logic.
 */
package com.netflix.apputils.event;

public interface INFEventDispatcher {

    public void postEvent(INFEvent e);
    public void addListener(INFEventListener l);
    public void removeListener(INFEventListener l);
}
