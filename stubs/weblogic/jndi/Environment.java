/*
 * Stand-in for the WebLogic JNDI environment builder (WebLogic is not on Maven Central): collects
 * the provider URL, context factory and SSL client credentials and opens a plain InitialContext
 * with them.
 */
package weblogic.jndi;

import java.io.InputStream;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public class Environment {

    private final Hashtable<String, Object> env = new Hashtable<String, Object>();

    public void setProviderUrl(String url) {
        env.put(Context.PROVIDER_URL, url);
    }

    public void setInitialContextFactory(String factory) {
        if (factory != null) {
            env.put(Context.INITIAL_CONTEXT_FACTORY, factory);
        }
    }

    public void setSSLClientCertificate(InputStream[] keyAndCertificates) {
        env.put("weblogic.jndi.SSLClientCertificate", keyAndCertificates);
    }

    public void setSSLClientKeyPassword(String password) {
        if (password != null) {
            env.put("weblogic.jndi.SSLClientKeyPassword", password);
        }
    }

    public Context getContext() throws NamingException {
        return new InitialContext(env);
    }
}
