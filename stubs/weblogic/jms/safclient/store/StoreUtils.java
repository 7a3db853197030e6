/*
 * Stand-in for the WebLogic client store-and-forward store utilities (WebLogic is not on Maven
 * Central): only the store counter that the messaging code resets by reflection.
 */
package weblogic.jms.safclient.store;

public class StoreUtils {

    static Integer storeNum = 0;
}
