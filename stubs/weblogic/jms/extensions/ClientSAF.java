/*
 * Stand-in for the WebLogic client store-and-forward agent (WebLogic is not on Maven Central).
 * It reads the weblogic-client-jms configuration, keeps its store directory and the imported
 * destinations with their statistics, and hands out the JNDI context of the remote broker named
 * by the first saf-remote-context: an ActiveMQ broker, unless java.naming.factory.initial names
 * another provider. It stores nothing itself: sends go straight to the broker.
 * The messaging code reads the agent number, destinations and store files by reflection through
 * the field path delegate.agentManager.agent...; the nested classes give that path.
 */
package weblogic.jms.extensions;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import weblogic.messaging.kernel.Statistics;

public class ClientSAF {

    private final Delegate delegate = new Delegate();
    private final String storeDirectory;
    private final String remoteUrl;
    private boolean open = false;

    ClientSAF(String storeDirectory, List<String> destinations, String remoteUrl) {
        this.storeDirectory = storeDirectory;
        this.remoteUrl = remoteUrl;
        for (String name : destinations) {
            delegate.agentManager.agent.destinations.put(name, new Destination());
        }
    }

    public synchronized void open(char[] password) throws JMSException {
        File dir = new File(storeDirectory);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new JMSException("cannot create the store directory " + storeDirectory);
        }
        File store = new File(dir, "saf-store.dat");
        try {
            store.createNewFile();
        } catch (java.io.IOException e) {
            throw new JMSException("cannot create the store file " + store + ": " + e);
        }
        delegate.agentManager.agent.kernel.persistence.store.ios.heap.dir.files.add(new StoreFile(store.getPath()));
        open = true;
    }

    public synchronized boolean isOpen() {
        return open;
    }

    public synchronized Context getContext() throws NamingException {
        Hashtable<String, Object> env = new Hashtable<String, Object>();
        if (remoteUrl != null) {
            env.put(Context.PROVIDER_URL, remoteUrl);
        }
        env.put(Context.INITIAL_CONTEXT_FACTORY,
                System.getProperty(Context.INITIAL_CONTEXT_FACTORY, "org.apache.activemq.jndi.ActiveMQInitialContextFactory"));
        return new InitialContext(env);
    }

    public synchronized void close() {
        open = false;
        delegate.agentManager.agent.kernel.persistence.store.ios.heap.dir.files.clear();
    }

    /** Checked exception of the store-and-forward client. */
    public static class JMSException extends javax.jms.JMSException {
        private static final long serialVersionUID = 1L;

        public JMSException(String reason) {
            super(reason);
        }
    }

    static class Delegate {
        final AgentManager agentManager = new AgentManager();
    }

    static class AgentManager {
        Integer agentNumber = 0;
        final Agent agent = new Agent();
    }

    static class Agent {
        final Map<String, Object> destinations = new LinkedHashMap<String, Object>();
        final Kernel kernel = new Kernel();
    }

    static class Kernel {
        final Kernel persistence = this;
        final Kernel store = this;
        final Kernel ios = this;
        final Kernel heap = this;
        final Kernel dir = this;
        final List<Object> files = new ArrayList<Object>();
    }

    static class StoreFile {
        final StorePath file;

        StoreFile(String path) {
            file = new StorePath(path);
        }
    }

    static class StorePath {
        final String path;

        StorePath(String path) {
            this.path = path;
        }
    }

    /** One imported destination; nothing is held locally, so its counts stay at zero. */
    static class Destination {
        final Statistics statistics = new Statistics() {
            public long getMessagesCurrent() { return 0; }
            public long getMessagesPending() { return 0; }
            public long getMessagesHigh() { return 0; }
            public long getMessagesLow() { return 0; }
            public long getMessagesReceived() { return 0; }
            public long getBytesCurrent() { return 0; }
            public long getBytesPending() { return 0; }
            public long getBytesHigh() { return 0; }
            public long getBytesLow() { return 0; }
            public long getBytesReceived() { return 0; }
        };
    }
}
