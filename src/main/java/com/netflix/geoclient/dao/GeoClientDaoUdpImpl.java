/*
 * Resolves an IP address to geo attributes by sending UDP queries to a geo lookup server and
 * turning the reply into a tab-separated "name=value" string. Callers go through get, which times
 * the call, builds a GeoData from the raw string and rejects default answers. getRawResponse maps
 * IPv6 forms that embed an IPv4 address onto that address and sends them, like plain IPv4, as a
 * binary 12-byte header query. Other IPv6 addresses go through AkaData instead. The target server
 * is a fixed override address if one is set, otherwise whatever the load balancer chooses.
 */
package com.netflix.geoclient.dao;

import com.google.common.net.InetAddresses;
import com.netflix.client.ClientFactory;
import com.netflix.config.FastProperty;
import com.netflix.discovery.DiscoveryManager;
import com.netflix.geoclient.GeoClientError;
import com.netflix.geoclient.GeoClientException;
import com.netflix.geoclient.GeoData;
import com.netflix.geoclient.GeoDataImpl;
import com.netflix.geoclient.GeoRequest;
import com.netflix.geoclient.utils.InetAddressUtils;
import com.netflix.loadbalancer.ILoadBalancer;
import com.netflix.loadbalancer.Server;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.niws.client.NiwsClientConfig;
import com.netflix.servo.annotations.DataSourceType;
import com.netflix.servo.annotations.Monitor;
import com.netflix.servo.monitor.Counter;
import com.netflix.servo.monitor.DynamicCounter;
import com.netflix.servo.monitor.DynamicTimer;
import com.netflix.servo.monitor.Monitors;
import com.netflix.servo.monitor.Stopwatch;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.concurrent.atomic.AtomicLong;

public class GeoClientDaoUdpImpl implements GeoClientDao {
    private static final ILog LOGGER = LogManager.getLogger(GeoClientDaoUdpImpl.class);

    public static final int RC_OK                   = 0; /* everything worked fine */
    public static final int RC_DEFAULT              = 1; /* we returned completely useless info (default data) */
    public static final int RC_GENERIC_ERROR        = 2; /* unspecified error (not used) */
    public static final int RC_SMALL_BUFFER         = 3; /* client's buffer is too small - you lost data */
    public static final int RC_TRY_AGAIN            = 4; /* server temporarily overloaded */
    public static final int RC_PERMISSION_DENIED    = 5; /* server won't tell you anything */
    public static final int RC_NOT_FOUND            = 6; /* didn't know you */
    public static final int RC_GO_AWAY              = 7; /* you are forbidden on the server */
    public static final int RC_LATEST               = 8; /* ask for the latest data, not cached data */
    public static final int RC_CORRUPTION           = 100; /* there was a corruption in the response */

    /**
     * Request and reply headers share this layout: byte 0 version, byte 1 flags, bytes 2-3 query
     * number, bytes 4-5 length, byte 6 error code, bytes 8-11 the IPv4 address, with 16-bit fields
     * big-endian.
     */
    public static final int HEADER_SZ = 12;
    public static final int BUFFER_SZ = 1024;

    private static final String TRACER_NATIVE_GET = "geoclient: edgescape: native";

    /**
     * Supplies the random query number stamped into each request header, which the reply must
     * echo.
     */
    private static final SecureRandom QUERY_RANDOM = new SecureRandom();

    public static final String COUNTER_ILLEGAL_ADDR = "geoclient: illegal addr";
    public static final String COUNTER_NO_SERVERS = "geoclient: edgescape: no-servers";

    public static final String COUNTER_IPV6_6TO4 = "geoclient: ipv6: 6to4";
    public static final String COUNTER_IPV6_COMPAT_IPV4 = "geoclient: ipv6: compat ipv4";
    public static final String COUNTER_IPV6_TEREDO = "geoclient: ipv6: teredo";
    public static final String COUNTER_IPV6 = "geoclient: ipv6: standard";

    // common to ipv4 and ipv6
    public static final FastProperty.IntProperty EDGESCAPE_SERVER_PORT =
            new FastProperty.IntProperty("netflix.geoclient.edgescape.port", 2001);
    /**
     * Socket read timeout in milliseconds, used whenever the caller passes a null timeout.
     */
    private static final FastProperty.IntProperty EDGESCAPE_READ_TIMEOUT =
            new FastProperty.IntProperty("netflix.geoclient.edgescape.max_read_timeout", 1000);

    private static final Counter counterClientDefaultAnswer = Monitors.newCounter("geoclient: udp: defaultAnswer: client");
    private static final Counter counterFacilitatorDefaultAnswer = Monitors.newCounter("geoclient: udp: defaultAnswer: facilitator");

    public static final FastProperty.IntProperty PROP_SERVER_PORT =
            new FastProperty.IntProperty("netflix.geoclient.edgescape.port", 2001);
    private static final FastProperty.IntProperty PROP_MAX_READ_TIMEOUT =
            new FastProperty.IntProperty("netflix.geoclient.edgescape.max_read_timeout", 1000);

    private final AtomicLong _numReadTimeouts = new AtomicLong(0);
    private final AtomicLong _numErrors = new AtomicLong(0);
    private final AtomicLong _numSuccess = new AtomicLong(0);

    /**
     * Volatile so that a server or load balancer set on one thread is seen by lookup threads;
     * getServer checks the override before the load balancer.
     */
    private volatile ILoadBalancer _geoloadbalancer;
    private volatile InetAddress _overrideServerInetAddr = null;

    /**
     * Builds the shared remote-mode instance only on the first getInstance call, relying on JVM
     * class initialisation for one-time, thread-safe creation.
     */
    private static final class Holder
    {
        private static GeoClientDao s_instance = new GeoClientDaoUdpImpl(false);

        static GeoClientDao getInstance() {return s_instance;}
    }

    public static GeoClientDao getInstance()
    {
        return Holder.getInstance();
    }

    /**
     * Returns a new instance on each call that queries the local host and never uses a load
     * balancer.
     */
    public static GeoClientDao createLocalDao() {
        return new GeoClientDaoUdpImpl(true);
    }

    public ILoadBalancer getLoadBalancer()
    {
        return _geoloadbalancer;
    }

    /**
     * The given address becomes the override, so no load balancer is created or consulted.
     */
    public GeoClientDaoUdpImpl(InetAddress serverInetAddr)
    {
        _overrideServerInetAddr = serverInetAddr;
    }

    /**
     * In local mode a failed local-host lookup is only logged, leaving both the override and the
     * load balancer null.
     */
    private GeoClientDaoUdpImpl(boolean isLocalMode)
    {
        if (isLocalMode) {
            try {
                _overrideServerInetAddr = InetAddress.getLocalHost();
            } catch (UnknownHostException e) {
                LOGGER.error(e);
            }
        } else {
            initRemoteMode();
        }
    }

    /**
     * Failures here, including missing Discovery, are logged and swallowed, so construction still
     * succeeds with _geoloadbalancer left null.
     */
    private void initRemoteMode()
    {
        try {
            if (DiscoveryManager.getInstance().getDiscoveryClient() == null) {
                throw new IllegalArgumentException("geoip-client can't be initialized w/o Discovery enabled!");
            }
            _geoloadbalancer = ClientFactory.getNamedLoadBalancer("geoloadbalancer", NiwsClientConfig.class);
        } catch (Exception e) {
            LOGGER.error("Failed to initialize GeoClientDaoUdpImpl", e);
        }
    }

    @Override
    public GeoData get(String ipAddress) throws GeoClientException {
        return get(ipAddress, GeoRequest.Settings.BLANK_SETTINGS);
    }

    /**
     * Returns null without querying when a load balancer exists but lists no servers; with no load
     * balancer this check is skipped.
     */
    @Override
    public GeoData get(String ipAddress, GeoRequest.Settings settings) throws GeoClientException {
        if (_geoloadbalancer != null && _geoloadbalancer.getServerList(true).size() == 0) {
            DynamicCounter.increment(COUNTER_NO_SERVERS);
            return null;
        }

        final Stopwatch tracer = DynamicTimer.start(TRACER_NATIVE_GET);
        try {
            GeoData geoData = GeoDataImpl.buildFromRawResponse(
                    ipAddress,
                    getRawResponse(ipAddress, settings.getReadTimeoutInMillis()));
            // A default answer counts as a client default only when "default_source" is exactly
            // "client"; a missing or different source counts as a facilitator default. It then
            // throws, so _numSuccess is not incremented.
            if (geoData.isDefaultAnswer()) {
                final String defaultSource = geoData.getAttributeMap().get("default_source");
                if ((defaultSource != null) && defaultSource.equals("client")) {
                    counterClientDefaultAnswer.increment();
                } else {
                    counterFacilitatorDefaultAnswer.increment();
                }

                throw new GeoClientException(GeoClientError.DEFAULT_ANSWER);
            }

            _numSuccess.incrementAndGet();
            return geoData;
        } finally {
            // Stops the timer on both the success and the exception path.
            tracer.stop();
        }
    }

    /**
     * Passing null makes the UDP paths fall back to the configured read timeout.
     */
    public String getRawResponse(String ipAddress) throws GeoClientException {
        return getRawResponse(ipAddress, null);
    }

    /**
     * Example: a 6to4 address is rewritten to its embedded IPv4 text and tagged "ipv6-6to4", then
     * answered by the IPv4 path below. Text that is not IPv6, or for which getInet6Address returns
     * null, keeps the tag "ipv4".
     */
    private String getRawResponse(String ipAddress, Integer readTimeout) throws GeoClientException {
        String ipType = "ipv4";

        String rawResponse = null;
        if (InetAddressUtils.isIPv6Address(ipAddress)) {
            final Inet6Address inet6Address = InetAddressUtils.getInet6Address(ipAddress);
            if (inet6Address != null) {
                if (InetAddresses.is6to4Address(inet6Address)) {
                    ipType = "ipv6-6to4";
                    ipAddress = InetAddresses.get6to4IPv4Address(inet6Address).getHostAddress();
                    DynamicCounter.increment(COUNTER_IPV6_6TO4);
                } else if (InetAddresses.isCompatIPv4Address(inet6Address)) {
                    ipType = "ipv6-compat-ipv4";
                    ipAddress = InetAddresses.getCompatIPv4Address(inet6Address).getHostAddress();
                    DynamicCounter.increment(COUNTER_IPV6_COMPAT_IPV4);
                } else if (InetAddresses.isTeredoAddress(inet6Address)) {
                    ipType = "ipv6-teredo";
                    ipAddress = InetAddresses.getTeredoInfo(inet6Address).getClient().getHostAddress();
                    DynamicCounter.increment(COUNTER_IPV6_TEREDO);
                } else {
                    ipType = "ipv6";
                    // Only native IPv6 addresses use this path; a non-null result skips the IPv4
                    // query below.
                    rawResponse = getRawResponseEdgescape3(ipAddress, readTimeout);
                    DynamicCounter.increment(COUNTER_IPV6);
                }
            }
        }

        // Handles plain IPv4 and the IPv4 addresses pulled out of 6to4, compat and Teredo
        // addresses.
        if (rawResponse == null) {
            rawResponse = getRawResponseEdgescape2(ipAddress, readTimeout);
        }
        // Appends the address type and a fixed provider tag as two more tab-separated pairs; a
        // null response stays null.
        if (rawResponse != null) {
            rawResponse += "\tnf_ip_type=" + ipType;
            rawResponse += "\tnf_ip_provider=akamai";
        }

        return rawResponse;
    }

    /**
     * Timeouts become READ_TIMEOUT and anything else, including GeoClientException from getServer,
     * becomes GENERIC, each bumping its own counter.
     */
    private String getRawResponseEdgescape3(String ipAddress, Integer readTimeout) throws GeoClientException {
        try {
            final AkaData akaData = new AkaData(
                    ipAddress,
                    (readTimeout != null) ? readTimeout : EDGESCAPE_READ_TIMEOUT.get(),
                    getServer(),
                    EDGESCAPE_SERVER_PORT.get());
            return parseIpv6Data(akaData.results);
        } catch (SocketTimeoutException e) {
            _numReadTimeouts.incrementAndGet();
            throw new GeoClientException(GeoClientError.READ_TIMEOUT, e);
        } catch (Throwable t) {
            _numErrors.incrementAndGet();
            throw new GeoClientException(GeoClientError.GENERIC, t);
        }
    }

    /**
     * Throws NO_SERVERS_AVAILABLE when the load balancer chooses no server; the chosen host name
     * is resolved through DNS on every call.
     */
    private InetAddress getServer() throws UnknownHostException, GeoClientException {
        if (_overrideServerInetAddr != null) {
            return _overrideServerInetAddr;
        } else {
            final Server server = _geoloadbalancer.chooseServer(null);
            if (server == null) {
                throw new GeoClientException(GeoClientError.NO_SERVERS_AVAILABLE);
            } else {
                return InetAddress.getByName(server.getHost());
            }
        }
    }

    /**
     * Skips rows with fewer than two entries, uses the first entry as the name and joins the rest
     * with commas. Example: {{"country","US"},{"x"},{"zip","1","2"}} gives "country=US\tzip=1,2".
     */
    public static String parseIpv6Data(String[][] akaDataResults) {
        StringBuilder result = new StringBuilder();
        for (String[] spec : akaDataResults) {
            if (spec.length > 1) {
                if (result.length() > 0) {
                    result.append("\t");
                }

                result.append(spec[0]).append("=");
                for (int i = 1; i < spec.length; i++) {
                    if (i > 1) {
                        result.append(",");
                    }
                    result.append(spec[i]);
                }
            }
        }

        return result.toString();
    }

    private String getRawResponseEdgescape2(String ipAddress, Integer readTimeout) throws GeoClientException {
        byte addr[] = textToNumericFormatV4(ipAddress);
        if (addr == null) {
            DynamicCounter.increment(COUNTER_ILLEGAL_ADDR);
            LOGGER.warn("Illegal ipaddress: " + ipAddress + " defaulting to 127.0.0.1");
            addr = textToNumericFormatV4("127.0.0.1");
        }
        LatencyAwareDatagramSocket socket = null;

        try {
            // Builds a fresh request with a new random query number; the same header object is
            // later used to check the reply.
            final HeaderData header = new HeaderData(new byte[HEADER_SZ], addr);
            socket = new LatencyAwareDatagramSocket(new DatagramSocket());
            socket.setSoTimeout((readTimeout != null) ? readTimeout : EDGESCAPE_READ_TIMEOUT.get());
            // Exactly HEADER_SZ bytes are sent; the reply is read into a BUFFER_SZ buffer, so
            // anything longer is cut off and fails the length check in parseIpv4Data.
            socket.send(new DatagramPacket(header.getBytes(), HEADER_SZ, getServer(), EDGESCAPE_SERVER_PORT.get()));

            final DatagramPacket responsePacket = new DatagramPacket(new byte[BUFFER_SZ], BUFFER_SZ);
            socket.receive(responsePacket);

            final byte[] result = responsePacket.getData();
            final int resultLen = responsePacket.getLength();

            return parseIpv4Data(result, resultLen, header);
        } catch (GeoClientException e) {
            _numErrors.incrementAndGet();
            throw e;
        } catch (SocketTimeoutException e) {
            _numReadTimeouts.incrementAndGet();
            throw new GeoClientException(GeoClientError.READ_TIMEOUT, e);
        } catch (Throwable t) {
            _numErrors.incrementAndGet();
            throw new GeoClientException(GeoClientError.GENERIC, t);
        } finally {
            // Closes the socket on every path, including send and receive failures.
            if (socket != null) {
                socket.close();
            }
        }
    }

    /**
     * Checks the reply header against the request, then reads the body as NUL-terminated
     * "name=value" entries. Example: header plus "country=US\0" gives "country=US\t".
     */
    public static String parseIpv4Data(byte[] data, int len, HeaderData requestHeader)
            throws GeoClientException {
        // A reply shorter than the header yields null instead of an exception.
        if (len < HEADER_SZ) {
            return null; // such response is unlikely
        }

        final HeaderData responseHeader = new HeaderData(data);
        // RC_DEFAULT is accepted here so get can recognise and count default answers; every other
        // code becomes VENDOR_ERROR carrying the numeric code.
        if ((responseHeader.getErrCode() != RC_OK)
                && (responseHeader.getErrCode() != RC_DEFAULT)) {
            throw new GeoClientException(GeoClientError.VENDOR_ERROR, "rc=" + responseHeader.getErrCode());
        }

        // verify the response
        if ((responseHeader.getVersion() != requestHeader.getVersion())
                || (responseHeader.getQueryNo() != requestHeader.getQueryNo())
                || (responseHeader.getLen() != len)
                || (getAddrAsInt(responseHeader.getIPAddr()) != getAddrAsInt(requestHeader.getIPAddr()))) {
            // A reply whose version, query number, stated length or address differs from the
            // request is rejected, so stray or stale packets on the socket are not used.
            throw new GeoClientException(GeoClientError.CORRUPTION_IN_RESPONSE);
        }

        int offset = HEADER_SZ;
        final StringBuilder result = new StringBuilder();
        // Stops once fewer than two bytes remain, so a single trailing byte after the last entry
        // is ignored.
        while (offset < len - 1) {
            int l = 0;

            // Scans for '=', failing if a NUL or the end of the data comes first; the name is then
            // copied with its '='.
            for (; ; ) {
                if ((offset + l >= len) || (data[offset + l] == '\000')) {
                    throw new GeoClientException(GeoClientError.CORRUPTION_IN_RESPONSE, "Couldn't find attribute name");
                }
                if (data[offset + l] == '=') {
                    break;
                }
                l++;
            }
            result.append(new String(data, offset, l + 1));

            offset += l + 1;
            l = 0;
            int e = 0;
            // Scans the value up to its NUL terminator, failing if the data ends first; the NUL
            // itself is not copied.
            for (; ; ) {
                if (offset + l >= len) {
                    throw new GeoClientException(GeoClientError.CORRUPTION_IN_RESPONSE, "Couldn't find attribute value");
                }
                if (data[offset + l] == '\000') {
                    break;
                }
                if (data[offset + e] < 128) {
                    e++;
                }
                l++;
            }
            result.append(new String(data, offset, e)).append('\t');

            // Skips past the value and its NUL to the start of the next entry.
            offset += l + 1;
        }

        return result.toString();
    }

    /**
     * Packs four bytes big-endian; the masks drop sign extension from negative bytes. Example:
     * {10,0,0,1} gives 0x0A000001, which is 167772161.
     */
    public static int getAddrAsInt(byte[] addr) {
        int address = (addr[3] & 0xFF);
        address |= ((addr[2] << 8) & 0xFF00);
        address |= ((addr[1] << 16) & 0xFF0000);
        address |= ((addr[0] << 24) & 0xFF000000);
        return address;
    }

    /**
     * Wraps a byte array in place, so setters write straight into the buffer that is sent and
     * getters read the received buffer.
     */
    public static class HeaderData {
        private final byte[] _rawBytes;

        public HeaderData(byte[] bytes) {
            this(bytes, null);
        }

        public HeaderData(byte[] bytes, byte[] ipAddr) {
            _rawBytes = bytes;

            // A non-null address marks a request: version 1, no flags, a random query number,
            // BUFFER_SZ as the length and the target address. A reply header is only read.
            if (ipAddr != null) { // request
                setVersion((byte) 1);
                setFlags((byte) 0);
                // set16 keeps only the low 16 bits of this value.
                setQuery(QUERY_RANDOM.nextInt(131072));
                setLen(BUFFER_SZ);
                setIPAddr(ipAddr);
            }
        }

        public byte[] getBytes() {
            return _rawBytes;
        }

        public int getVersion() {
            return _rawBytes[0];
        }

        public int getQueryNo() {
            return (get16(2));
        }

        int getLen() {
            return get16(4);
        }

        int getErrCode() {
            return _rawBytes[6];
        }

        /**
         * Returns a copy, so changing the result does not alter the header.
         */
        public byte[] getIPAddr() {
            return new byte[]{_rawBytes[8], _rawBytes[9], _rawBytes[10], _rawBytes[11]};
        }

        void setVersion(byte version) {
            _rawBytes[0] = version;
        }

        void setFlags(byte flags) {
            _rawBytes[1] = flags;
        }

        void setQuery(int query) {
            set16(2, query);
        }

        void setLen(int len) {
            set16(4, len);
        }

        void setIPAddr(byte[] ipAddr) {
            _rawBytes[8] = ipAddr[0];
            _rawBytes[9] = ipAddr[1];
            _rawBytes[10] = ipAddr[2];
            _rawBytes[11] = ipAddr[3];
        }

        /**
         * Big-endian unsigned read: bytes 0x04,0x00 give 1024.
         */
        private int get16(int offset) {
            return ((((_rawBytes[offset] & 0xFF) << 8) | (_rawBytes[offset + 1] & 0xFF)));
        }

        private void set16(int offset, int value) {
            _rawBytes[offset] = (byte) ((value >>> 8) & 0xFF);
            _rawBytes[offset + 1] = (byte) (value & 0xFF);
        }
    }

    /**
     * Accepts one to four dot-separated decimal parts in the classic inet_aton forms; empty input,
     * too many parts, non-numeric or out-of-range parts all give null. Examples: "10.1" gives
     * {10,0,0,1}, "1.2.3" gives {1,2,0,3}, "167772161" gives {10,0,0,1}.
     */
    public static byte[] textToNumericFormatV4(String src) {
        if (src.length() == 0) {
            return null;
        }

        byte[] res = new byte[4];

        // The -1 limit keeps trailing empty parts, so "1.2.3.4." has five parts and returns null.
        String[] parts = src.split("\\.", -1);
        long val;
        try {
            switch (parts.length) {
                case 1:
                    /*
                     * When only one part is given, the value is stored direct in
                     * the network address without any byte rearrangement.
                     */

                    val = Long.parseLong(parts[0]);
                    // A single part may hold the full unsigned 32-bit range, hence parseLong here
                    // while the other cases use parseInt.
                    if (val < 0 || val > 0xffffffffL) {
                        return null;
                    }
                    res[0] = (byte) ((val >> 24) & 0xff);
                    res[1] = (byte) (((val & 0xffffff) >> 16) & 0xff);
                    res[2] = (byte) (((val & 0xffff) >> 8) & 0xff);
                    res[3] = (byte) (val & 0xff);
                    break;
                case 2:
                    /*
                     * When a two part address is supplied, the last part is
                     * interpreted as a 24-bit quantity and placed in the right
                     * most three bytes of the network address. This makes the
                     * two part address format convenient for specifying Class A
                     * network addresses as net.host.
                     */

                    val = Integer.parseInt(parts[0]);
                    if (val < 0 || val > 0xff) {
                        return null;
                    }
                    res[0] = (byte) (val & 0xff);
                    val = Integer.parseInt(parts[1]);
                    if (val < 0 || val > 0xffffff) {
                        return null;
                    }
                    // The second part fills the low three bytes: "10.257" gives {10,0,1,1}.
                    res[1] = (byte) ((val >> 16) & 0xff);
                    res[2] = (byte) (((val & 0xffff) >> 8) & 0xff);
                    res[3] = (byte) (val & 0xff);
                    break;
                case 3:
                    /*
                     * When a three part address is specified, the last part is
                     * interpreted as a 16-bit quantity and placed in the right
                     * most two bytes of the network address. This makes the
                     * three part address format convenient for specifying
                     * Class B net- work addresses as 128.net.host.
                     */

                    for (int i = 0; i < 2; i++) {
                        val = Integer.parseInt(parts[i]);
                        if (val < 0 || val > 0xff) {
                            return null;
                        }
                        res[i] = (byte) (val & 0xff);
                    }
                    val = Integer.parseInt(parts[2]);
                    if (val < 0 || val > 0xffff) {
                        return null;
                    }
                    // The last part fills the low two bytes: "1.2.258" gives {1,2,1,2}.
                    res[2] = (byte) ((val >> 8) & 0xff);
                    res[3] = (byte) (val & 0xff);
                    break;
                case 4:
                    /*
                     * When four parts are specified, each is interpreted as a
                     * byte of data and assigned, from left to right, to the
                     * four bytes of an Internet address.
                     */

                    for (int i = 0; i < 4; i++) {
                        val = Integer.parseInt(parts[i]);
                        if (val < 0 || val > 0xff) {
                            return null;
                        }
                        res[i] = (byte) (val & 0xff);
                    }
                    break;
                default:
                    return null;
            }
        } catch (NumberFormatException e) {
            // Empty parts, as in "1..2.3", and signs or letters end up here as null.
            return null;
        }
        return res;
    }

    /**
     * Once set, the override takes precedence over the load balancer for every later query from
     * this instance.
     */
    public void setCurrentServerInetAddr(InetAddress addr) {
        this._overrideServerInetAddr = addr;
    }

    @Override
    public void shutdown() {
    }

    /**
     * Counts only get calls that produced a non-default answer.
     */
    @Monitor(name = "NumSuccess", type = DataSourceType.COUNTER, description = "Number of calls completed successfully")
    public long getNumSuccess() {
        return _numSuccess.get();
    }

    @Monitor(name = "NumReadTimeouts", type = DataSourceType.COUNTER, description = "Number of read timeouts")
    public long getNumReadTimeouts() {
        return _numReadTimeouts.get();
    }

    @Monitor(name = "NumErrors", type = DataSourceType.COUNTER, description = "Number of errors excluding timeouts")
    public long getNumErrors() {
        return _numErrors.get();
    }
}
