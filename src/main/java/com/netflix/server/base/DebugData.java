package com.netflix.server.base;

import com.netflix.appinfo.ApplicationInfoManager;
import com.netflix.config.FastProperty;
import com.netflix.lang.ThreadVariable;
import com.netflix.logging.Counter;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.server.context.CurrentRequest;
import com.netflix.server.context.CurrentRequestInfo;
import com.netflix.server.context.RequestInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Manager for debug data.  Maintains a list of recent DebugData objects and allows unique thread local usage of
 * the DEBUG_DATA objects by calling {@link #getDebugData()} for appending custom debug data.
 *
 * Stored DebugData can be read back using {@link #getDebugData(long)}.
 */
public final class DebugData implements Comparable<DebugData>
{
    private static final ILog LOGGER = LogManager.getLogger(DebugData.class);
    private static final String PROP_PREFIX = "com.netflix.server.base.debug_data";
    private static final FastProperty.IntProperty RING_BUFFER_SIZE = new FastProperty.IntProperty(PROP_PREFIX + ".count", 100);
    private static final FastProperty.IntProperty MAX_DEBUG_DATA = new FastProperty.IntProperty(PROP_PREFIX + ".max_size", 1000000);
    private static final Object RING_LOCK = new Object();

    private static DebugData[] ringBuffer = null;
    private static int pos = 0;
    private static long nextId = 0;
    private static String urlRoot;

    /**
     * Lazily creates the ring buffer and the url root used for links to debug data.
     */
    private static DebugData[] getRingBuffer()
    {
        if (ringBuffer == null)
        {
            // The size is read once, on first use. Later changes to the count property do not
            // resize the ring.
            ringBuffer = new DebugData[RING_BUFFER_SIZE.get()];
            // urlRoot is set together with the ring under RING_LOCK, which happens before the link
            // below is built.
            urlRoot = ApplicationInfoManager.getInstance().getInfo().getStatusPageUrl() + "?debug=";
        }

        return ringBuffer;
    }

    private static final ThreadVariable<DebugData> DEBUG_DATA = new ThreadVariable<DebugData>()
    {
        @Override
        protected DebugData initialValue()
        {
            return new DebugData();
        }
    };

    static void initialize()
    {
        // Instantiates the static members.
    }

    static void noteNewRequest()
    {
        // This only forces the thread's DebugData to exist; nothing is appended.
        DEBUG_DATA.get();
    }

    private long id = -1;
    private final StringBuilder sb = new StringBuilder();

    private DebugData()
    {
    }

    public long getId()
    {
        return id;
    }

    @Override
    public String toString()
    {
        synchronized (sb)
        {
            return sb.toString();
        }
    }

    /**
     * Get the debug data for this thread, without appending to it.
     *
     * @return the debug data of the current thread
     */
    public static DebugData getDebugData()
    {
        return DEBUG_DATA.get();
    }

    /**
     * Append a string to this thread's DebugData.
     *
     * @param msg the text to append
     */
    public static void append(String msg)
    {
        if ((msg != null) && (msg.length() > 0))
        {
            DEBUG_DATA.get().doAppend(msg);
        }
    }

    private void doAppend(String msg) {
        boolean wasEmpty;

        // The lock is used for protection between this.toString() and the appender.
        synchronized (sb) {
            wasEmpty = sb.length() == 0;
            // The cap is checked before appending, so a single message can take the buffer past
            // max_size. After that, each append is dropped and counted, and the warning is logged
            // only when the counter first reaches 1.
            if (MAX_DEBUG_DATA.get() > sb.length()) {
                sb.append(msg);
            } else {
                if (Counter.increment("DebugDataOverflow") == 1) {
                    LOGGER.warn("Debug data overflowed");
                }
            }
        }

        // Only the first append that lands in an empty buffer puts the object in the ring and
        // assigns its id. Until then getId returns -1 and lookups by id cannot find it.
        if (wasEmpty)
        {
            // This occurs on the first append to this object.

            // Place this DebugData object in the ring buffer for later retrieval.  Use coarse grained locking on
            // the ring buffer.
            synchronized (RING_LOCK)
            {
                DebugData[] ring = getRingBuffer();

                this.id = nextId++;
                // The ring overwrites the oldest entry. With count 100, the 101st object goes to
                // slot 0 and replaces id 0.
                ring[pos++] = this;
                if (pos >= ring.length)
                {
                    pos = 0;
                }
            }

            // Create a link so a human can find this later.
            StringBuilder ref = new StringBuilder();
            RequestInfo info = CurrentRequestInfo.get();

            // The link text is appName.requestName, or appName.unknown when there is no current
            // request info.
            ref.append("<a href='").append(urlRoot).append(this.id).append("'>").append(ApplicationInfoManager.getInstance().getInfo().getAppName()).append(".").append(info == null ? "unknown" : info.getName()).append("</a> ");

            // Append a link to this debug data to the current request for later navigation.
            CurrentRequest.appendDebugData(ref.toString());
        }
    }

    /**
     * Get the specific DebugData object.
     *
     * @param id the id of the debug data
     * @return the matching debug data, or null if it is not cached
     */
    public static DebugData getDebugData(long id)
    {
        synchronized (RING_LOCK)
        {
            DebugData[] ring = getRingBuffer();

            for (DebugData d : ring)
            {
                if ((d != null) && (d.getId() == id))
                {
                    return d;
                }
            }

            return null;
        }
    }

    /**
     * @return All of the debug data that is cached, sorted by id.
     */
    public static List<DebugData> getAllDebugData()
    {
        List<DebugData> list;

        synchronized (RING_LOCK)
        {
            DebugData[] ring = getRingBuffer();

            list = new ArrayList<DebugData>(ring.length);

            for (DebugData data : ring)
            {
                if (data != null)
                {
                    list.add(data);
                }
            }
        }

        // Sorting by id gives the order in which objects were first appended to.
        Collections.sort(list);

        return list;
    }

    @Override
    public int compareTo(DebugData other)
    {
        if (this.id < other.id)
            return -1;

        if (this.id > other.id)
            return 1;

        return 0;
    }

    @edu.umd.cs.findbugs.annotations.SuppressWarnings("EQ_UNUSUAL")
    @Override
    public boolean equals(Object other)
    {
        if (!DebugData.class.isInstance(other))
        {
            return false;
        }

        // Equality and hashCode use only the id, so objects that were never stored all share -1.
        // The hash truncates the long id to an int.
        return id == DebugData.class.cast(other).getId();
    }

    @Override
    public int hashCode()
    {
        return (int) id;
    }
}
