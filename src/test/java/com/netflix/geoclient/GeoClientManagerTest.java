/*
 * Brings up the geoclient library as the platform does. It runs against a loopback lookup server
 * backed by an in-memory range database, and a geo REST service that holds country metadata and
 * overrides; both are registered in a loopback discovery service. Configuration properties point
 * the client at the lookup server's UDP and HTTP ports before NFLibraryManager initializes the
 * library. Every test shares the one GeoClientManager and its client, policy and pipeline
 * executor, along with the global configuration. The tests cover lookups by address, request and
 * country, forced countries and addresses, fallbacks, country status, contract countries,
 * overrides and the lookup command. Teardown shuts everything down in reverse order.
 */
package com.netflix.geoclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.netflix.config.NetflixConfiguration;
import com.netflix.discovery.DiscoveryClient;
import com.netflix.discovery.DiscoveryManager;
import com.netflix.discovery.LoopbackInstances;
import com.netflix.discoveryservice.DiscoveryService;
import com.netflix.geoclient.GeoPolicy.Status;
import com.netflix.geoclient.commands.GeoLookupCommand;
import com.netflix.geoclient.commands.GeoLookupResult;
import com.netflix.geoclient.dao.GeoCountryMetadata;
import com.netflix.geoclient.dao.GeoOverride;
import com.netflix.geoservice.GeoDatabase;
import com.netflix.geoservice.GeoLookupServer;
import com.netflix.geoservice.GeoService;
import com.netflix.library.NFLibraryManager;
import com.netflix.server.context.CurrentRequestContext;
import com.netflix.type.NFCountry;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The geoclient library started as the platform starts it, against the loopback lookup service
 * (found for UDP through discovery) and the geo REST service (app "geo" in discovery).
 */
public class GeoClientManagerTest {
    /**
     * The global configuration instance. Properties set here are never reset, so they stay in
     * effect for every later test in the JVM.
     */
    private static final NetflixConfiguration CONFIG = NetflixConfiguration.getConfigInstance();
    private static GeoLookupServer lookup;
    private static GeoService geo;
    private static DiscoveryService discovery;
    private static DiscoveryClient geoInstance;
    private static DiscoveryClient edgescapeInstance;
    private static GeoClientManager manager;

    @BeforeClass
    public static void start() throws Exception {
        System.setProperty("com.sun.xml.bind.v2.bytecode.ClassTailor.noOptimize", "true");
        GeoDatabase db = new GeoDatabase();
        // The one IPv6 range in the database, mapped to JP. The IPv6 lookups below use addresses
        // inside it.
        db.addRange("2001:db8::", "2001:db8::ffff", "JP");
        lookup = new GeoLookupServer(db, 0, 0, 0);
        // The client is pointed at the ports the lookup server reports, so these properties must
        // be set after the server is created.
        CONFIG.setProperty("netflix.geoclient.edgescape.port", lookup.getUdpPort());
        CONFIG.setProperty("netflix.geoclient.edgesuite.url", "http://127.0.0.1:" + lookup.getHttpPort() + "/");
        CONFIG.setProperty("netflix.geoclient.edgescape.max_read_timeout", 3000);
        // The default country CA is what the lookup command answers when the lookup itself fails.
        CONFIG.setProperty("geo.default-country", "CA");

        geo = new GeoService(0);
        // Status codes as the policy test reads them: AU at 4 is ALLOW and FR at 2 is COMING_SOON.
        // AS carries contract country US, so AS addresses are served as US.
        geo.setCountries(Arrays.asList(country("AU", 4, null), country("FR", 2, null), country("GB", 1, null),
                country("US", 4, null), country("AS", 1, "US")));
        geo.setOverrides(Arrays.asList(override("IP", "46.20.16.1", "FR", 4), override("ESN", "esn-1", "GB", null)));
        discovery = LoopbackInstances.startDiscovery();
        geoInstance = LoopbackInstances.register("geo", geo.getPort(), "geo:7001", "us-east-1c");
        // Registers the lookup server's UDP port under "edgescape", so the UDP lookup can be found
        // through discovery.
        edgescapeInstance = LoopbackInstances.register("edgescape", lookup.getUdpPort(), "edgescape:2001", "us-east-1c");
        // Runs after both registrations, so the discovery manager can see them.
        LoopbackInstances.initDiscoveryManager();

        // The library must be initialized before getInstance is used for the client, policy and
        // pipeline.
        NFLibraryManager.initLibrary(GeoClientManager.class);
        manager = GeoClientManager.getInstance();
    }

    @AfterClass
    public static void stop() throws Exception {
        NFLibraryManager.shutdownLibrary(GeoClientManager.class);
        // The pipeline executor is closed on its own after the library shutdown.
        manager.getPipelineExecutor().close();
        geoInstance.shutdown();
        edgescapeInstance.shutdown();
        DiscoveryManager.getInstance().shutdownComponent();
        discovery.stop();
        geo.close();
        lookup.close();
    }

    /**
     * Builds one country's metadata. The status value is the one the policy maps to ALLOW,
     * COMING_SOON and so on, and the timestamps are fixed at 1 and 2.
     */
    private static GeoCountryMetadata country(String id, int status, String contract) {
        GeoCountryMetadata c = new GeoCountryMetadata();
        c.setId(id);
        c.setStatus(status);
        c.setContractCountry(contract);
        c.setCreateTS(1L);
        c.setLastUpdateTS(2L);
        return c;
    }

    /**
     * Builds one override. A null status leaves the country status unset, as for the ESN override.
     */
    private static GeoOverride override(String type, String id, String country, Integer status) {
        GeoOverride o = new GeoOverride();
        o.setType(type);
        o.setId(id);
        o.setCountry(country);
        o.setCountryStatus(status);
        o.setReason("test");
        o.setUpdatedBy("tester");
        return o;
    }

    @Test
    public void libraryGivesClientPolicyAndPipeline() throws Exception {
        assertTrue(manager.getClient() instanceof GeoClientImpl);
        assertTrue(manager.getPolicy() instanceof GeoPolicyImpl);
        // Selects the UDP lookup for the pipeline. The property stays set for the tests that
        // follow.
        CONFIG.setProperty("netflix.geoclient.pipeline.spec", "udp=1");
        assertEquals("JP", manager.getPipelineExecutor().requestGeoData("2001:db8::7").getCountry().getId());
    }

    @Test
    public void lookupsByIpRequestAndCountry() throws Exception {
        GeoClient client = manager.getClient();
        GeoData native4 = client.get("1.0.0.1");
        assertEquals("AU", native4.getCountry().getId());
        // A native lookup tags the answer with its IP provider attribute.
        assertEquals("akamai", native4.getAttributeMap().get("nf_ip_provider"));
        assertEquals("JP", client.get("2001:db8::9").getCountry().getId());
        assertEquals("LONDON", client.get(NFCountry.GB).getAttributeMap().get(GeoData.ATTR_CITY));

        // Native mode is switched off, so the answer comes from the other source and has no
        // provider attribute.
        GeoRequest saas = GeoRequest.Builder.newBuilder("82.206.251.1")
                .settings(GeoRequest.Settings.Builder.newBuilder().nativeModeEnabled(false).build()).build();
        GeoData saasData = client.get(saas);
        assertEquals("AD", saasData.getCountry().getId());
        assertNull(saasData.getAttributeMap().get("nf_ip_provider"));

        Map<String, String> params = new HashMap<String, String>();
        params.put("forceCountry", "FR");
        // The forceCountry request parameter overrides the country of the request's own address.
        assertEquals("FR", client.get(request("27.116.56.1", params, null, null)).getCountry().getId());

        Map<String, String> headers = new HashMap<String, String>();
        headers.put("X-FORCEIP", "8.7.65.1");
        List<Cookie> cookies = new ArrayList<Cookie>();
        // The X-FORCEIP header replaces the request address. The response proxy collects the
        // cookies the client writes.
        GeoData forced = client.get(GeoRequest.Builder.newBuilder(request("27.116.56.1", null, headers, null))
                .httpResponse(response(cookies)).build());
        assertEquals("CA", forced.getCountry().getId());
        // The client writes a "tlr" cookie whose value starts with the country and a "|", and it
        // fills the current request context's country and timezone.
        assertEquals("tlr", cookies.get(0).getName());
        assertTrue(cookies.get(0).getValue().startsWith("CA|"));
        assertEquals("CA", CurrentRequestContext.get().getCountry().getId());
        assertEquals("EST", CurrentRequestContext.get().getTimezone());
    }

    @Test
    public void forcedIpIgnoredWhenForcingIsOff() throws Exception {
        // 46.20.16.1 has an IP override to FR; with forcing off the request's own address counts
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("X-FORCEIP", "46.20.16.1");
        GeoData data = manager.getClient().get(GeoRequest.Builder.newBuilder(request("1.0.0.1", null, headers, null))
                .settings(GeoRequest.Settings.Builder.newBuilder().forceCountryEnabled(false).build()).build());
        // The override for the forced address does not apply, so the answer is not marked as
        // overridden.
        assertFalse(data.isOverriden());
        assertEquals("AU", data.getCountry().getId());
    }

    @Test
    public void fallbacksWhenTheLookupFails() throws Exception {
        GeoClient client = manager.getClient();
        String unknown = "203.0.113.9";
        // The address is unknown to the lookup. With both a last country of use (GB) and a signup
        // country (US), the fallback picks GB.
        GeoData last = client.get(GeoRequest.Builder.newBuilder(unknown).lastCountryOfUse(NFCountry.GB)
                .signupCountry(NFCountry.US).build());
        assertTrue(last.isFallback());
        assertEquals("GB", last.getCountry().getId());
        Cookie tlr = new Cookie("tlr", "FR|1");
        // A "tlr" cookie of FR|1 supplies the fallback country FR.
        assertEquals("FR", client.get(request(unknown, null, null, tlr)).getCountry().getId());
        // With only a signup country, the fallback uses it.
        assertEquals("US", client.get(GeoRequest.Builder.newBuilder(unknown).signupCountry(NFCountry.US).build())
                .getCountry().getId());
        try {
            // With nothing to fall back on, the client throws a GeoClientException with the
            // default-answer error code instead of returning data.
            client.get(unknown);
            fail();
        } catch (GeoClientException e) {
            assertEquals(GeoClientError.DEFAULT_ANSWER.getId(), e.getErrorCode());
        }
    }

    @Test
    public void countryPolicyAndOverridesFromTheGeoService() throws Exception {
        GeoPolicy policy = manager.getPolicy();
        GeoClient client = manager.getClient();
        assertEquals(Status.ALLOW, policy.getStatus(NFCountry.findInstance("AU")));
        assertEquals(Status.COMING_SOON, policy.getStatus(NFCountry.findInstance("FR")));
        // DE has no metadata entry and is rejected.
        assertEquals(Status.REJECT, policy.getStatus(NFCountry.findInstance("DE")));
        assertEquals(Status.ALLOW, policy.getStatus(NFCountry.CA)); // no metadata: US and CA allowed
        // The metadata for AS reports its contract country US as its country.
        assertEquals(NFCountry.US, policy.getMetadata(NFCountry.findInstance("AS")).getCountry());
        // Five countries, as registered in start().
        assertEquals(5, ((GeoPolicyImpl) policy).getCountries().size());

        // contract country: AS is served as US
        GeoData as = client.get("202.70.112.1");
        assertEquals("US", as.getCountry().getId());
        // The real country is kept in the "real_country" attribute.
        assertEquals("AS", as.getAttributeMap().get("real_country"));

        // This address is rejected unless the request carries GB as its signup country.
        assertEquals(Status.REJECT, policy.checkLocation(GeoRequest.Builder.newBuilder("2.96.0.1").build()));
        assertEquals(Status.ALLOW, policy.checkLocation(GeoRequest.Builder.newBuilder("2.96.0.1")
                .signupCountry(NFCountry.GB).build()));

        // IP override: an AT address is forced to FR with status ALLOW
        assertEquals(Status.ALLOW, policy.checkLocation(GeoRequest.Builder.newBuilder("46.20.16.1").build()));
        GeoData overridden = client.get("46.20.16.1");
        assertTrue(overridden.isOverriden());
        assertEquals("FR", overridden.getCountry().getId());
        // The ESN override gives GB when the second argument is false and nothing when it is true.
        assertEquals("GB", client.getPossibleEsnOverride("esn-1", false).getCountry());
        assertNull(client.getPossibleEsnOverride("esn-1", true));
        // Two overrides, as registered in start().
        assertEquals(2, ((GeoClientImpl) client).getOverrides().size());
    }

    @Test
    public void lookupCommandAndItsFallback() throws Exception {
        GeoLookupResult found = new GeoLookupCommand(GeoRequest.Builder.newBuilder("1.0.0.1").build(),
                manager.getPolicy(), manager.getClient()).execute();
        // A successful lookup reports NATIVE as its source, together with the policy status.
        assertEquals(GeoLookupResult.Source.NATIVE, found.getSource());
        assertEquals(Status.ALLOW, found.getGeoStatus());
        assertEquals("AU", found.getGeoData().getCountry().getId());

        GeoLookupResult fallback = new GeoLookupCommand(GeoRequest.Builder.newBuilder("203.0.113.9").build(),
                manager.getPolicy(), manager.getClient()).execute();
        // Where the plain client throws for this address, the command falls back to the
        // default-country property (CA) and does not mark the data as overridden.
        assertEquals(GeoLookupResult.Source.PROPERTY_FALLBACK, fallback.getSource());
        assertEquals("CA", fallback.getGeoData().getCountry().getId());
        assertFalse(fallback.getGeoData().isOverriden());
    }

    @Test
    public void lookupCommandWithoutSettingsLeavesBlankSettingsUnchanged() throws Exception {
        // The command is run first on a request built without settings. Afterwards, a copy of a
        // request that uses the shared BLANK_SETTINGS must still report null for both flags.
        new GeoLookupCommand(GeoRequest.Builder.newBuilder("203.0.113.9").build(),
                manager.getPolicy(), manager.getClient()).execute();
        GeoRequest.Settings copied = GeoRequest.Builder.newBuilder("1.0.0.1")
                .settings(GeoRequest.Settings.BLANK_SETTINGS).build().copy().getSettings();
        assertNull(copied.isNativeModeEnabled());
        assertNull(copied.isFallbackToSaaSEnabled());
    }

    /**
     * A dynamic-proxy request that answers only getRemoteAddr, getParameter, getHeader and
     * getCookies. Every other method returns null, which throws a NullPointerException for methods
     * that return a primitive.
     */
    private static HttpServletRequest request(final String remoteAddr, final Map<String, String> params,
            final Map<String, String> headers, final Cookie cookie) {
        return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method m, Object[] args) {
                        if (m.getName().equals("getRemoteAddr")) {
                            return remoteAddr;
                        } else if (m.getName().equals("getParameter")) {
                            // A null map means the parameter or header is absent for every name.
                            return params == null ? null : params.get(args[0]);
                        } else if (m.getName().equals("getHeader")) {
                            return headers == null ? null : headers.get(args[0]);
                        } else if (m.getName().equals("getCookies")) {
                            return cookie == null ? null : new Cookie[] {cookie};
                        }
                        return null;
                    }
                });
    }

    /**
     * A dynamic-proxy response that records each added cookie in the given list. Every other call
     * returns null.
     */
    private static HttpServletResponse response(final List<Cookie> cookies) {
        return (HttpServletResponse) Proxy.newProxyInstance(HttpServletResponse.class.getClassLoader(),
                new Class<?>[] {HttpServletResponse.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method m, Object[] args) {
                        if (m.getName().equals("addCookie")) {
                            cookies.add((Cookie) args[0]);
                        }
                        return null;
                    }
                });
    }
}
