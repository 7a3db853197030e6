/*
 * Wraps a JNDI naming context and uses it to look up JMS destinations and connection factories,
 * then creates queue, topic or generic connections from the factory bound under the stored name.
 * Instances come only from three static builders. The plain one builds an InitialContext from
 * caller properties. The secure one switches the provider URL to t3s and can load client
 * certificate and key files. The SAF one wraps the context supplied by SAFManager. Callers then
 * use the lookup methods, and close() releases the context and drops the name from the shared
 * factories map, whose access is guarded by locking on the map itself.
 */
package com.netflix.messaging;

import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Properties;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import weblogic.jndi.Environment;

/** 
 * INTERNAL (NON-PUBLIC API): EsbFactory instantiation is done based on the connection factory name
 */
final class ESBFactory {
    private static final ILog LOGGER = LogManager.getLogger(ESBFactory.class);

    //HashMap keys: name of the connection factory, one per jndi target and
    //HashMap valules: ESBFactory one per factory configured (pool i.e.)
    private static final HashMap<String, ESBFactory> factories = new HashMap<String, ESBFactory>();

    //Context used for connections
    private javax.naming.Context context = null;

    /**
     * Name of the JMS connection factory bound in JNDI; both constructors overwrite this default,
     * and each connection method looks it up again.
     */
    private String factoryName = "/ConnectionFactory";

    private static final String SECURE_FACTORY_PREFIX = "secure.";
    /**
     * Prepended by removeFactory when its SAF flag is set, so SAF and non-SAF entries for the same
     * name use different keys.
     */
    private static final String SAF_FACTORY_PREFIX = "saf.";

    //Get the factory. Must always call this method
    protected static ESBFactory getFactory(String factoryName, Properties properties) {
        // Logs the name and a masked copy of the properties, then builds a fresh instance whose
        // InitialContext comes from them; a naming failure surfaces as RuntimeException from the
        // constructor.
        LOGGER.info("Factory Name: " + factoryName);
        LOGGER.info("Properties in ESB handle: " + maskSecrets(properties));
        return new ESBFactory(factoryName, properties);
    }

    //Get the secure factory. Must always call this method
    protected static ESBFactory getSecureFactory(String factoryName, Properties properties) {
       
        String secureURL = properties.getProperty(InitialContext.PROVIDER_URL); 
        secureURL = secureURL.replaceFirst("t3:", "t3s:");
        String secureNamingFactory = properties.getProperty(InitialContext.INITIAL_CONTEXT_FACTORY);
         
        LOGGER.info("Properties during security factory initialization :" + maskSecrets(properties));
       
        // These are JVM-wide system properties, so they apply to every SSL connection in the
        // process, not only to this factory.
        System.setProperty("weblogic.security.SSL.trustedCAKeyStore", 
                NFMessagingPreferences.getProperty("netflix.messaging.ssl.trustedCAKeystore"));
        System.setProperty("weblogic.security.SSL.ignoreHostnameVerification", 
                NFMessagingPreferences.getBooleanProperty("weblogic.security.SSL.ignoreHostnameVerification",false) + "");
        
        // SSL does not support the UTF8 file encoding
        if ("UTF8".equals(System.getProperty("file.encoding"))) {
            // Only the exact value "UTF8" is rejected, and the check runs before any file is
            // opened or context built.
            throw new RuntimeException("Unsupported encoding : UTF-8, SSL requires IS0-8859-1");
        }

        
        // WebLogic's Environment builds the SSL context from the rewritten URL and the caller's
        // naming factory.
        Environment env = new Environment();
        //Use the SSL JNDI url (t3 replaced with t3s)
        env.setProviderUrl(secureURL);
        env.setInitialContextFactory(secureNamingFactory);
        InputStream cert = null;
        InputStream key = null;
        Context ctx = null;
       
        try {
           //For two way SSL connections
           if (Boolean.parseBoolean(properties.getProperty("ssl.twoway"))) {
             // Two-way SSL is on only when ssl.twoway parses as true; a missing value parses as
             // false, so no files are opened.
             LOGGER.info("Populating the certificates");
             cert = new FileInputStream(properties.getProperty("ssl.clientCertificate"));
             key = new FileInputStream(properties.getProperty("ssl.clientKey"));
             LOGGER.info("Certificate path: " +  properties.getProperty("ssl.clientCertificate"));
             LOGGER.info("Client Key path: " +  properties.getProperty("ssl.clientKey"));
             // The key stream is placed before the certificate stream in the array handed to
             // WebLogic.
             env.setSSLClientCertificate(new InputStream[] { key, cert });
             env.setSSLClientKeyPassword(properties.getProperty("ssl.clientKeyPassword"));
           }
        } catch (FileNotFoundException e) {
           // Only cert can be open here: if opening the certificate failed, key was never opened,
           // and if opening the key failed, only cert is open.
           try {
               if(cert !=null)
                  cert.close();
           } catch(Exception ex) {
               LOGGER.error(ex);
           }
           throw new RuntimeException("The two way ssl is turned on and so ssl.clientCertificate and ssl.clientKey should be supplied. If you do not intend to use two way ssl, then you can  turn it by settting ssl.twoway to false");
        }
        try {
            // The streams stay open until the context is built, since getContext reads them; any
            // failure is wrapped in RuntimeException.
            ctx = env.getContext();

        } catch(Exception e) {
            throw new RuntimeException(e);
        }
        finally {

            // Runs whether or not the context was created; close errors are logged so they do not
            // replace the result or the original exception.
            try {
                if(key !=null)
                   key.close();
                if(cert !=null)
                   cert.close();
            } catch(Exception e) {
                LOGGER.error(e);
            }
        }
        return new ESBFactory(factoryName, ctx);
    }

    //Get the SAF client factory
    //Must always call this method
    protected static ESBFactory getSAFFactory(String factoryName) {
        String tmpFactoryName = SAF_FACTORY_PREFIX + factoryName;
        // Wraps the client SAF context from SAFManager instead of building one from properties, so
        // no JNDI URL or credentials are used.
        return new ESBFactory(factoryName, SAFManager.getClientSAFContext());
    }

    //Remove the ESBSAFFactory
    //Must always call this method
    protected static void removeFactory(String factoryName, boolean saf) {
        // The flag decides the key: for a name X, SAF removal uses "saf.X" and otherwise X itself;
        // removing a key that is absent changes nothing.
        String tmpFactoryName = null;
        if (saf)
            tmpFactoryName = SAF_FACTORY_PREFIX + factoryName;
        else
            tmpFactoryName = factoryName;

        synchronized(factories) {

            factories.remove(tmpFactoryName);
        }
    }

    protected final void close() {
        // Closes the naming context, ignoring NamingException, and removes the entry under the
        // unprefixed factory name, all while holding the map lock.
        synchronized(factories) {
            try {
                this.context.close();
            } catch(NamingException ex) {

            }
            factories.remove(this.factoryName);
        }
    }


    //Always use the factory to get new instances
    private ESBFactory(String sFactoryName, Context context) {
        this.factoryName = sFactoryName;
        this.context = context;
    }

    //Always use the factory to get new instances
    private ESBFactory(String sFactoryName, Properties properties) {
        this.factoryName = sFactoryName;

        // The properties go straight to InitialContext, so provider URL, factory class,
        // credentials and any WebLogic keys such as a request timeout all come from the caller;
        // any failure is rethrown unchecked.
        try {
             LOGGER.info("Properties during Initial context:" + maskSecrets(properties));
             LOGGER.info("JNDI Url during initial Context: " + properties.getProperty(InitialContext.PROVIDER_URL));
            this.context = new InitialContext(properties);
        }

        catch(Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    //Copy of the properties with the credentials masked, for logging
    private static Properties maskSecrets(Properties properties) {
        // A null argument returns null, which the log calls then print as "null".
        if (properties == null) {
            return null;
        }
        // Masking a copy leaves the caller's properties untouched, so the real credentials still
        // reach InitialContext and the SSL setup.
        Properties masked = new Properties();
        masked.putAll(properties);
        // Only the JNDI credentials and the client key password become "****"; usernames and file
        // paths remain visible in logs.
        if (masked.containsKey(Context.SECURITY_CREDENTIALS)) {
            masked.setProperty(Context.SECURITY_CREDENTIALS, "****");
        }
        if (masked.containsKey("ssl.clientKeyPassword")) {
            masked.setProperty("ssl.clientKeyPassword", "****");
        }
        return masked;
    }


    //------------- API methods-----
    protected final Destination getDestination(String destinationName)
    throws NamingException {

        // The bound object is cast to Destination, so a name bound to anything else fails with
        // ClassCastException.
        return (Destination) this.context.lookup(destinationName);
    }

    protected final QueueConnection getQueueConnection()
    throws JMSException, NamingException {
         
        // The connection factory is looked up afresh on every call rather than cached.
        QueueConnectionFactory qcf = (QueueConnectionFactory) this.context.lookup(this.factoryName);
        return qcf.createQueueConnection();
    }
    
    protected final Connection getConnection()
    throws JMSException, NamingException {
        
        // Generic JMS ConnectionFactory; this is the method ESBHandle calls for every connection
        // it creates.
        ConnectionFactory qcf = (ConnectionFactory) this.context.lookup(this.factoryName);
        return qcf.createConnection();
    }

    protected final TopicConnection getTopicConnection()
    throws JMSException, NamingException {

        TopicConnectionFactory cf =  (TopicConnectionFactory) this.context.lookup(this.factoryName);
        return cf.createTopicConnection();
    }
}
