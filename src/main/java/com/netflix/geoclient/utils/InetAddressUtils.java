/*
 * Address classification helpers built on Guava's InetAddresses parsing. IpRangePredicate turns a
 * CIDR string into a precomputed masked value and tests other addresses against it, and
 * PRIVATE_IPV4 and NETFLIX_IP combine such predicates with Predicates.or. extractValidIp splits a
 * delimited address list and scans it from either end. It returns the first entry that survives
 * the proxy, validity, private-range and NETFLIX_IP checks. The family tests all reduce to the
 * byte length that getIpLength reports.
 */
package com.netflix.geoclient.utils;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.net.InetAddresses;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;

import java.math.BigInteger;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.regex.Pattern;

public class InetAddressUtils {
    
    private static final ILog logger = LogManager.getLogger(InetAddressUtils.class);

    /**
     * Any run of commas and spaces counts as one separator, so "a, b" and "a,b" split alike; a
     * leading separator yields an empty first token.
     */
    private static final Pattern COMMA_PATTERN = Pattern.compile("[, ]+");

    /**
     * The private and loopback IPv4 blocks; matching any one of them makes an address private.
     */
    private static final Predicate<String> PRIVATE_IPV4 = Predicates.or(
            new IpRangePredicate("10.0.0.0/8"),
            new IpRangePredicate("127.0.0.0/8"),
            new IpRangePredicate("172.16.0.0/12"),
            new IpRangePredicate("192.168.0.0/16")
    );
    
    private static final Predicate<String> NETFLIX_IP = Predicates.or(
            new IpRangePredicate("208.75.76.0/22"),
            new IpRangePredicate("69.53.224.0/19"),
            new IpRangePredicate("50.18.195.185/32"),
            new IpRangePredicate("2607:FB10::/32")
    );

    /**
     * Predicate to test IP addresses for a specific range.
     */
    @VisibleForTesting
    static class IpRangePredicate implements Predicate<String> {

        private final BigInteger mask;
        private final BigInteger maskedIp;
        private final boolean isIPv6;

        private static final BigInteger BIG_16 = new BigInteger("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF", 16);
        private static final BigInteger BIG_4 = new BigInteger("FFFFFFFF", 16);

        /**
         * Parses "address/prefix". Text without exactly one slash throws IllegalArgumentException,
         * and a non-numeric prefix throws NumberFormatException.
         */
        IpRangePredicate(String cidr) {
            String[] parts = cidr.split("/");
            if (parts.length != 2) {
                throw new IllegalArgumentException(cidr);
            }

            String ip = parts[0];
            String maskStr = parts[1];
            int mask = Integer.parseInt(maskStr);

            isIPv6 = isIPv6Address(ip);
            final BigInteger localMask;
            if (isIPv6) {
                localMask = BIG_16.shiftLeft(128 - mask);
            } else {
                localMask = BIG_4.shiftLeft(32 - mask);
            }
            this.mask = localMask;

            maskedIp = parseAndMask(ip);
        }

        @Override
        public boolean apply(String ip) {
            return isIPv6Address(ip) == isIPv6 &&
                    maskedIp.equals(parseAndMask(ip));
        }

        private BigInteger parseAndMask(String ip) {
            InetAddress address = InetAddresses.forString(ip);
            BigInteger ipInt = BigInteger.ZERO;
            // Bytes are folded in network order into an unsigned integer; & 0xFF keeps a byte of
            // -1 as 255 instead of sign-extending it.
            for (byte b : address.getAddress()) {
                ipInt = ipInt.shiftLeft(8);
                ipInt = ipInt.or(BigInteger.valueOf(b & 0x000000FF));
            }
            return ipInt.and(mask);
        }
    }

    public static boolean isIPv4Address(String input) {
        return getIpLength(input) == 4;
    }

    /**
     * Same 16-byte test as isIPv6Address, so any IPv6 text Guava parses passes, full or
     * compressed.
     */
    public static boolean isIPv6StdAddress(String input) {
        return getIpLength(input) == 16;
    }

    public static boolean isIPv6HexCompressedAddress(String input) {
        return getIpLength(input) == 16;
    }

    public static boolean isIPv6Address(String input) {
        return getIpLength(input) == 16;
    }

    public static boolean isPrivateIPv4Address(String input) {
        return PRIVATE_IPV4.apply(input);
    }

    public static boolean isNetflixIPAddress(String input) {
        return NETFLIX_IP.apply(input);
    }


    /**
     * Given a comma- or space-separated list of IP addresses, remove the proxy IP,
     * return the first IPv6 address or the first valid IPv4 address that is not
     * in a private IP-space.
     *
     * @param proxyIpToIgnore
     * @param input
     * @return
     */
    public static String extractValidIp(String proxyIpToIgnore, String input, boolean leftToRight) {
        if (Strings.isNullOrEmpty(input)) {
            return null;
        }
        List<String> ipList = Lists.newArrayList(COMMA_PATTERN.split(input));
        if (!leftToRight) {
            ipList = Lists.reverse(ipList);
        }
        // Counts the entries after the current one, so it is 0 for the last entry scanned.
        int remaining = ipList.size();
        for (String ip : ipList) {
            --remaining;
            if (proxyIpToIgnore != null && ip.equals(proxyIpToIgnore)) {
                if (logger.isDebugEnabled()) {
                    logger.debug("ignoring " + ip + " as it is the Netflix proxy ip");
                }
                continue;
            }
            // IPv6 entries are returned at once, without the private or NETFLIX_IP checks.
            if (isIPv6Address(ip)) {
                return ip;
            }
            if (!isIPv4Address(ip)) {
                if (logger.isDebugEnabled()) {
                    logger.debug("ignoring " + ip + " as it is not a valid IPv4 address");
                }
                continue;
            }
            if (isPrivateIPv4Address(ip)) {
                if (logger.isDebugEnabled()) {
                    logger.debug("ignoring " + ip + " as it is a private IP address");
                }
                continue;
            }
            // A NETFLIX_IP address is skipped only while other entries remain; if it is the last
            // entry scanned, it is returned.
            if (isNetflixIPAddress(ip) && remaining > 0) {
                if (logger.isDebugEnabled()) {
                    logger.debug("ignoring " + ip + " as it is an internal Netflix IP address");
                }
                continue;
            }
            if (logger.isDebugEnabled()) {
                logger.debug("return " + ip + " as the first non-private IP address");
            }
            return ip;
        }
        // Corner case - no usable IP address. Thus, return null to indicate a failure.
        return null;
    }

    /**
     * The two-argument form scans right to left.
     */
    public static String extractValidIp(String proxyIpToIgnore, String input) {
        return extractValidIp(proxyIpToIgnore, input, false);
    }
    /**
     * Parses the IP address string into an IPv6 address.
     *
     * @param ip the IP address to parse
     * @return null if the input isn't a valid 16-byte IPv6 address,
     *         otherwise returns the IPv6 address
     */
    public static Inet6Address getInet6Address(String ip) {
        try {
            InetAddress address = InetAddresses.forString(ip);
            return Inet6Address.getByAddress(null, address.getAddress(), -1);
        } catch (IllegalArgumentException dummy) {
            // handled below
        } catch (UnknownHostException ignored) {
            // address is not 16 bytes long
        }
       return null;
    }

    /**
     * Returns 4 for IPv4 text, 16 for IPv6 text, and 0 when the string does not parse.
     */
    private static int getIpLength(String ip) {
        try {
            InetAddress address = InetAddresses.forString(ip);
            return address.getAddress().length;
        } catch (IllegalArgumentException dummy) { }
        return 0;
    }

    private InetAddressUtils() {}
}
