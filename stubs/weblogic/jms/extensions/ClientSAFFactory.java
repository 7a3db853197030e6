/*
 * Stand-in for the WebLogic client store-and-forward factory (WebLogic is not on Maven Central):
 * reads the weblogic-client-jms XML the messaging code builds and makes a ClientSAF of it.
 */
package weblogic.jms.extensions;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class ClientSAFFactory {

    public static ClientSAF getClientSAF(InputStream configuration) throws javax.jms.JMSException {
        try {
            Document doc = new SAXBuilder().build(configuration);
            Element root = doc.getRootElement();
            String storeDir = root.getChild("persistent-store").getChildText("directory-path");
            List<String> destinations = new ArrayList<String>();
            // Each destination is known by its group's name and its own, as "group!queue".
            for (Object group : root.getChildren("saf-imported-destinations")) {
                String groupName = ((Element) group).getAttributeValue("name");
                for (Object queue : ((Element) group).getChildren("saf-queue")) {
                    destinations.add(groupName + "!" + ((Element) queue).getAttributeValue("name"));
                }
            }
            String remoteUrl = null;
            Element remote = root.getChild("saf-remote-context");
            if (remote != null) {
                remoteUrl = remote.getChild("saf-login-context").getChildText("loginURL");
            }
            return new ClientSAF(storeDir, destinations, remoteUrl);
        } catch (Exception e) {
            javax.jms.JMSException ex = new javax.jms.JMSException("bad store-and-forward configuration: " + e);
            ex.setLinkedException(e);
            throw ex;
        }
    }
}
