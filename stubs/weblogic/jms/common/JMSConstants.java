/*
 * Stand-in for the WebLogic JMS client constants (WebLogic is not on Maven Central): only the
 * reconnect policy the messaging code sets.
 */
package weblogic.jms.common;

public interface JMSConstants {

    /** Reconnect connections, sessions, producers and consumers after a network failure. */
    String RECONNECT_POLICY_ALL = "all";
}
