/*
 * Stand-in for the WebLogic JMS connection extension (WebLogic is not on Maven Central). No
 * broker used here implements it; the messaging code sets the policy only on connections that do.
 */
package weblogic.jms.extensions;

import javax.jms.Connection;

public interface WLConnection extends Connection {

    void setReconnectPolicy(String policy);
}
