/*
 * Builds an XML client JMS configuration and returns it as an in-memory stream. The document names
 * a persistent store directory and one connection factory per given name. For each JNDI URL entry
 * it adds a pair of imported-destination groups, placing each queue in the plain or SSL group by
 * its producer's secure setting. It also adds a pair of remote login contexts per URL, with the
 * credentials and the store directory taken from NFMessagingPreferences.
 */
package com.netflix.messaging;

import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Map;
import java.util.Set;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

public class SAFContext {
      
    private static final ILog LOGGER = LogManager.getLogger(SAFContext.class);
    

    private static final String SAF_USERNAME = "netflix.messaging.saf.userName";
    private static final String SAF_PASSWORD = "netflix.messaging.saf.encryptedPassword";
    public static final String SAF_STORE_DIR_PROPERTY = "netflix.messaging.saf.dataStoreDir";
   

    public static InputStream createSAFContext(Set<String> connectionFactories, Map<String,Set<String>> jndiUrlDestinationsMap) {
        String REMOTE_CONTEXT = "Remote_Context";
        String REMOTE_CONTEXT_SSL = "Remote_Context_SSL";
        
        ByteArrayOutputStream outputStream = null;
        
        //  creating the root element
        Element root = new Element("weblogic-client-jms");
        // The store directory preference is resolved to an absolute path, so a relative value
        // depends on the working directory.
        root.addContent( new Element("persistent-store").addContent( 
                new Element("directory-path").addContent(new File(NFMessagingPreferences.getProperty(SAF_STORE_DIR_PROPERTY)).getAbsolutePath()
         )));
        // Each factory name serves as both the element's name attribute and its JNDI name.
        for(String connectionFactory : connectionFactories) {
            root.addContent( new Element("connection-factory").setAttribute(
                    new Attribute("name", connectionFactory)).addContent(
                     new Element("jndi-name").setText(connectionFactory)
            ));
        }
        
        int ctr = 1;
        int destinationNumber = 0; 
        
        for(Map.Entry<String,Set<String>> mapEntry : jndiUrlDestinationsMap.entrySet()) {
           // Entries are numbered from 1 in map iteration order, so the first gets groups named
           // Destination_1 and Destination_ssl1; the numbers follow the map's own ordering.
           destinationNumber = ctr++;

           Element safImportedDestination = new Element("saf-imported-destinations").setAttribute(new Attribute("name", "Destination_" + destinationNumber));
           Element safImportedDestinationSSL = new Element("saf-imported-destinations").setAttribute(new Attribute("name", "Destination_ssl" + destinationNumber));
           String producerName = null;
           boolean sslEnabled = false;
           
           for(String destinationName : mapEntry.getValue()) {
             producerName = NFMessagingPreferences.getProducerName(destinationName);
             // Whether a queue goes to the SSL group depends on the secure flag of the producer
             // configured for that destination, which defaults to false.
             sslEnabled = NFMessagingPreferences.getBooleanProperty("secure", NFMessagingPreferences.CMPNT_TYPE_PRODUCER, producerName, false);
             if (sslEnabled == false) {
                safImportedDestination.addContent(
                 new Element("saf-queue").setAttribute(new Attribute("name", destinationName))
                  .addContent(new Element("remote-jndi-name").setText(destinationName))
                  .addContent(new Element("local-jndi-name").setText(destinationName))
                  );
             } else {
                 safImportedDestinationSSL.addContent(
                 new Element("saf-queue").setAttribute(new Attribute("name", destinationName))
                  .addContent(new Element("remote-jndi-name").setText(destinationName))
                  .addContent(new Element("local-jndi-name").setText(destinationName))
                  );  
             }
             
           }

           // The reference joins the context prefix with the JNDI URL looked up for the last
           // producer name seen in the loop, so it matches a saf-remote-context name added below
           // when that lookup yields the map key. Both groups are appended for every entry, even
           // if one holds no queues.
           safImportedDestination.addContent(new Element("saf-remote-context").setText(REMOTE_CONTEXT + NFMessagingPreferences.getJNDIUrl(producerName, NFMessagingPreferences.CMPNT_TYPE_PRODUCER)));
           safImportedDestinationSSL.addContent(new Element("saf-remote-context").setText(REMOTE_CONTEXT_SSL + NFMessagingPreferences.getJNDIUrl(producerName, NFMessagingPreferences.CMPNT_TYPE_PRODUCER)));
           root.addContent(safImportedDestination);
           root.addContent(safImportedDestinationSSL);
        }
        
        
        Set<String> jndiUrls = jndiUrlDestinationsMap.keySet();
        // Each URL gets a plain context named Remote_Context plus the URL and an SSL context named
        // Remote_Context_SSL plus the URL, and both use the same username and encrypted password.
        for(String jndiUrl : jndiUrls) {
          root.addContent(new Element("saf-remote-context").setAttribute(new Attribute("name", REMOTE_CONTEXT+jndiUrl))
          .addContent(new Element("saf-login-context")
           .addContent(new Element("loginURL").setText(jndiUrl))
           .addContent(new Element("username").setText(NFMessagingPreferences.getProperty(SAF_USERNAME)))
           .addContent(new Element("password-encrypted").setText(NFMessagingPreferences.getProperty(SAF_PASSWORD)))
          ));
          
          // create a url for SSL
          String sslUrl = jndiUrl.replaceAll("t3:", "t3s:");
          root.addContent(new Element("saf-remote-context").setAttribute(new Attribute("name", REMOTE_CONTEXT_SSL+jndiUrl))
          .addContent(new Element("saf-login-context")
           .addContent(new Element("loginURL").setText(sslUrl))
           .addContent(new Element("username").setText(NFMessagingPreferences.getProperty(SAF_USERNAME)))
           .addContent(new Element("password-encrypted").setText(NFMessagingPreferences.getProperty(SAF_PASSWORD)))
          ));
        }
        
        //creating the XML document
        Document doc = new Document(root);
        // create XMLOutputter to output
        XMLOutputter serializer = new XMLOutputter();
        
        // The serialized bytes are copied into a new input stream, so the returned stream does not
        // depend on outputStream once that is closed.
        outputStream = new ByteArrayOutputStream();  
        try {
            serializer.output(doc, outputStream);   
            // the XML carries the login credentials, so its content is not logged
            LOGGER.info("SAF XML created");
            return new ByteArrayInputStream(outputStream.toByteArray());
        } catch (Exception e) {
           // Any serialization failure is rethrown unchecked, with the cause attached.
           throw new RuntimeException("Cannot create SAF xml content:", e);
        } finally {
            if(outputStream != null) {
                try {
                    outputStream.close();
                }   
                catch(Exception e)
                {
                    LOGGER.error(e);
                }
            }
        } 
    
    }
}
