package com.netflix.apputils;

/**
 * Interface that is implemented by (optionally) charter or test processes that wish to be notified
 * of current flag changes
 *
 *
 */
public interface ICurrentFlagsListener {
    /**
     * Called with the previous and the new current flags.
     * @param oldFlags
     * @param newFlags
     */
    public abstract void noticeCurrentFlags(CurrentFlags oldFlags, CurrentFlags newFlags);
}
