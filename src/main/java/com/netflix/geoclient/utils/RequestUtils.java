/*
 * Servlet request helpers that work out the client address. A static block fixes at class load
 * which of the NS-Client-IP and X-Forwarded-For headers is tried first. getRemoteAddrList returns
 * the first non-empty one, or else the socket address. getRemoteAddr narrows that list to one
 * address, by taking its first entry or through InetAddressUtils.extractValidIp, as two boolean
 * properties select. isInternalIP applies the NETFLIX_IP ranges to the result.
 */
package com.netflix.geoclient.utils;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.google.common.net.InetAddresses;
import com.netflix.config.FastProperty;
import com.netflix.config.NetflixConfiguration;

import javax.servlet.http.HttpServletRequest;

public class RequestUtils {

    @VisibleForTesting
    public static final String HEADER_X_FORWARDED_FOR = "X-Forwarded-For";
    @VisibleForTesting
    public static final String HEADER_NS_CLIENT_IP = "NS-Client-IP";
    public static final String HEADER_X_NETFLIX_CLIENT_IP =
        "x-netflix.client.ip";

    private static final FastProperty.BooleanProperty PROP_XFF_BLINDLY_PICK_FIRST_ONE=
            new FastProperty.BooleanProperty("netflix.geoclient.xff.blindly_pick_first_one.enabled", false);
    private static final FastProperty.BooleanProperty PROP_XFF_LEFT_TO_RIGHT_MODE=
            new FastProperty.BooleanProperty("netflix.geoclient.xff.left_to_right_mode.enabled", false);

    private static String [] HEADERS;

    static {
        // In the ndc datacenter NS-Client-IP is tried before X-Forwarded-For; elsewhere the order
        // is reversed.
        if (NetflixConfiguration.getDatacenterEnum() == NetflixConfiguration.DatacenterEnum.ndc){
            HEADERS = new String[] {HEADER_NS_CLIENT_IP, HEADER_X_FORWARDED_FOR};
        } else {
            HEADERS = new String[] {HEADER_X_FORWARDED_FOR, HEADER_NS_CLIENT_IP};
        }
        System.out.println("HEADERS are: " + HEADERS[0] + ", " + HEADERS[1]);
    }

    public static boolean isInternalIP(HttpServletRequest request) {
        return isInternalIP(getRemoteAddr(request));
    }

    public static boolean isInternalIP( String ipAddress ) {
        return InetAddressUtils.isNetflixIPAddress(ipAddress);
    }


    /**
     * This is the IP of the client that makes the original request.  (Could be any external or internal client)
     *
     * @param request request
     * @return the IP address of the requester (for internal or external calls).
     */
    public static String getRemoteAddr(final HttpServletRequest request) {
        // Passed to extractValidIp so that a matching list entry is skipped; first-entry mode does
        // not use it.
        final String proxyIp = request.getHeader(HEADER_X_NETFLIX_CLIENT_IP);
        String remoteIPs = getRemoteAddrList(request);
        String remoteIP;
        // Both properties are read on every call. First-entry mode splits on commas only and keeps
        // the first entry if it is a literal address. Otherwise the list is scanned right to left,
        // unless left-to-right mode is on.
        if (PROP_XFF_BLINDLY_PICK_FIRST_ONE.get()) {
            remoteIP = remoteIPs.split(",")[0].trim();
            if (!InetAddresses.isInetAddress(remoteIP)) {
                remoteIP = null;
            }
        } else {
            remoteIP = InetAddressUtils.extractValidIp(proxyIp, remoteIPs, PROP_XFF_LEFT_TO_RIGHT_MODE.get());
        }
        // A null or empty result falls back to the socket address from request.getRemoteAddr().
        return Strings.isNullOrEmpty(remoteIP) ? request.getRemoteAddr() : remoteIP;
    }
    
    public static String getRemoteAddrList(final HttpServletRequest request) { 
    	return getRemoteAddrList(request, false);
    }
    /**
     * Returns the value of the first non-empty client IP header, otherwise the remote address of the request
     *
     * @param request Incoming http request
     * @return IP list from the header, or the remote IP address
     */
     public static String getRemoteAddrList(final HttpServletRequest request, boolean isAppInDC) {
    	String remoteIPs = null;
    	for (String header : HEADERS) {
            remoteIPs = request.getHeader(header);
            if (!Strings.isNullOrEmpty(remoteIPs)) {
            	break;
            }
        }
        return Strings.isNullOrEmpty(remoteIPs) ? request.getRemoteAddr() : remoteIPs;
     }

    public static String getStringParamOrAttr(final HttpServletRequest request,String paramName, String defaultValue) {
        String strParam = request.getParameter(paramName);
        // An empty parameter counts as missing. The attribute must be a String, or the cast throws
        // ClassCastException. The default is used when both are null or empty.
        if (Strings.isNullOrEmpty(strParam)) {
            strParam = (String) request.getAttribute(paramName);
        }
        if (Strings.isNullOrEmpty(strParam)) {
            strParam = defaultValue;
        }
        return strParam;
    }
}
