/*
 * Checks how GeoDataImpl.buildFromRawResponse turns tab-separated key=value answers into geo data,
 * including the errors raised for bad answers. It also checks how RequestUtils.getRemoteAddr picks
 * the client address from forwarded headers, using a proxy request that answers only two headers
 * and the connection's remote address.
 */
package com.netflix.geoclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.netflix.geoclient.utils.RequestUtils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

/**
 * The rules applied to a lookup answer, and the choice of the client address among the forwarded ones.
 */
public class GeoDataRulesTest {
    @Test
    public void answerRules() throws Exception {
        // A reserved answer becomes US with no zip, a DMA of "-1" and an offset of 28800000 ms,
        // which is 8 hours.
        GeoData reserved = GeoDataImpl.buildFromRawResponse("10.0.0.1", "country_code=reserved\ttimezone=reserved\tnetwork=reserved\tzip=12345");
        assertEquals("US", reserved.getCountry().getId());
        assertNull(reserved.getZip());
        assertEquals("-1", reserved.getAttributeMap().get(GeoData.ATTR_DMA));
        assertEquals(28800000, reserved.getGMTOffset());

        // Only the first five digits of the first zip are kept, giving 95032. "GMT+5.50" is read
        // as decimal hours: 5.5 × 3600000 = 19800000 ms, where 5 h 50 m would have been 21000000.
        GeoData us = GeoDataImpl.buildFromRawResponse("1.2.3.4", "country_code=US\tzip=95032-1234+95033\ttimezone=GMT+5.50");
        assertEquals("95032", us.getZip());
        assertEquals("-2", us.getAttributeMap().get(GeoData.ATTR_DMA));
        assertEquals(19800000, us.getGMTOffset());

        // An unknown code, a three-letter code and an empty answer must each throw.
        for (String bad : new String[] {"country_code=XX", "country_code=USA", ""}) {
            try {
                GeoDataImpl.buildFromRawResponse("1.2.3.4", bad);
                fail(bad);
            } catch (GeoClientException e) {
                // Only the empty answer gets the empty-response code; the other two get the
                // invalid-country-code code.
                assertEquals(bad.isEmpty() ? GeoClientError.EMPTY_RESPONSE.getId() : GeoClientError.INVALID_COUNTRY_CODE.getId(),
                        e.getErrorCode());
            }
        }
    }

    @Test
    public void clientAddressFromForwardedHeaders() {
        // right to left: the proxy address and private addresses are skipped
        assertEquals("1.0.0.1", RequestUtils.getRemoteAddr(
                request("1.0.0.1, 10.0.0.5, 9.9.9.9", "9.9.9.9", "127.0.0.1")));
        // nothing usable forwarded: the connection's address
        assertEquals("127.0.0.1", RequestUtils.getRemoteAddr(request("10.0.0.5", null, "127.0.0.1")));
    }

    /**
     * Builds a request proxy whose X-Forwarded-For and x-netflix.client.ip headers and remote
     * address come from the arguments. Every other call returns null.
     */
    private static HttpServletRequest request(final String xff, final String proxy, final String remote) {
        return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object p, Method m, Object[] args) {
                        if (m.getName().equals("getHeader")) {
                            // Header names are compared exactly, so a lookup that uses different
                            // letter case gets null.
                            return "X-Forwarded-For".equals(args[0]) ? xff : "x-netflix.client.ip".equals(args[0]) ? proxy : null;
                        }
                        return m.getName().equals("getRemoteAddr") ? remote : null;
                    }
                });
    }
}
