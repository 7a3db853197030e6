/*
 * Tests how SimulationAction.getAction picks a simulated outbound fault for a URI from rules under
 * a per-client property prefix. A rule is "URI regex, value" with an optional leading verb, plus a
 * companion percent property. The static random generator is replaced with one giving a fixed
 * draw, which makes the percent check deterministic, and the original is restored in finally. The
 * cases are: a matching rule, rules that are ignored, a percent below the draw, the lowest draw,
 * and a regex that does not compile.
 */
package com.netflix.simulation;

import static org.junit.Assert.assertEquals;

import com.netflix.config.ConfigurationManager;
import com.netflix.niws.client.RestClientSimulationAspect;

import java.util.Random;

import org.apache.commons.configuration.AbstractConfiguration;
import org.junit.Test;

public class SimulationActionTest {

    @Test
    public void outboundRulesChooseTheAction() {
        String prefix = RestClientSimulationAspect.getPropertyPrefix("SimTest");
        AbstractConfiguration config = ConfigurationManager.getConfigInstance();
        // Verb GET, URI regex "/v1/.*", and value 503 after the comma.
        config.setProperty(prefix + ".uri.response.code.1", "GET /v1/.*, 503");
        config.setProperty(prefix + ".uri.response.code.percent.1", "100");
        config.setProperty(prefix + ".uri.response.code.2", "/v2/.*, 200");           // not an error code: ignored
        config.setProperty(prefix + ".uri.response.code.percent.2", "100");
        config.setProperty(prefix + ".uri.read.timeout.millis", "/slow/.* 700");       // no comma: ignored
        config.setProperty(prefix + ".uri.read.timeout.millis.percent", "100");
        config.setProperty(prefix + ".uri.connect.timeout.millis", "/never, 100");     // no percent: never fires
        Random previous = SimulationAction.randomNumGenerator;
        // Every draw is 50. It passes the 100 percent rule, and the later change to 49 makes the
        // same rule stop firing.
        SimulationAction.randomNumGenerator = new Random() {
            @Override
            public int nextInt(int bound) {
                return 50;
            }
        };
        try {
            SimulationAction action = SimulationAction.getAction(prefix, "/v1/users");
            assertEquals(SimulationAction.Type.RESPONSE_CODE, action.getType());
            assertEquals(503, action.getValue());
            assertEquals(SimulationAction.Verb.GET, action.getVerb());
            // Each of these URIs matches only an ignored rule or no rule, so each gets a normal
            // response.
            for (String uri : new String[] {"/v2/x", "/slow/x", "/never", "/other"}) {
                assertEquals(uri, SimulationAction.Type.NORMAL_RESPONSE, SimulationAction.getAction(prefix, uri).getType());
            }
            // With a draw of 50, a 49 percent rule no longer fires.
            config.setProperty(prefix + ".uri.response.code.percent.1", "49");
            assertEquals(SimulationAction.Type.NORMAL_RESPONSE, SimulationAction.getAction(prefix, "/v1/users").getType());
        } finally {
            SimulationAction.randomNumGenerator = previous;
        }
    }

    @Test
    public void fullPercentRuleFiresOnTheLowestDraw() {
        String prefix = RestClientSimulationAspect.getPropertyPrefix("SimAlways");
        AbstractConfiguration config = ConfigurationManager.getConfigInstance();
        config.setProperty(prefix + ".uri.response.code", "/a, 500");
        config.setProperty(prefix + ".uri.response.code.percent", "100");
        Random previous = SimulationAction.randomNumGenerator;
        SimulationAction.randomNumGenerator = new Random() {
            @Override
            public int nextInt(int bound) {
                // The lowest possible draw, 0, still fires a 100 percent rule.
                return 0;
            }
        };
        try {
            assertEquals(SimulationAction.Type.RESPONSE_CODE, SimulationAction.getAction(prefix, "/a").getType());
        } finally {
            SimulationAction.randomNumGenerator = previous;
        }
    }

    @Test
    public void ruleWithMalformedUriRegexIsIgnored() {
        String prefix = RestClientSimulationAspect.getPropertyPrefix("SimBadRegex");
        AbstractConfiguration config = ConfigurationManager.getConfigInstance();
        // "/a(" has an unclosed group and cannot be compiled. The rule is skipped and no exception
        // escapes, so the response-code rule still applies to "/a".
        config.setProperty(prefix + ".uri.connect.timeout.millis", "/a(, 100");
        config.setProperty(prefix + ".uri.connect.timeout.millis.percent", "100");
        config.setProperty(prefix + ".uri.response.code", "/a.*, 500");
        config.setProperty(prefix + ".uri.response.code.percent", "100");
        assertEquals(SimulationAction.Type.RESPONSE_CODE, SimulationAction.getAction(prefix, "/a").getType());
    }
}
