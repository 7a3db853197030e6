/*
 * Starts a chart service, registers it in a loopback discovery service as app "gaas" with VIP
 * "gaas:7001", points the plot client at that VIP through configuration, and requests each chart
 * kind. PNG replies are decoded with ImageIO to check their sizes. The time-series prediction is
 * requested as JSON and parsed, and the similarity search is requested as base64. Setup runs
 * discovery, registration, the discovery manager, the VIP property and then client.initialize();
 * the finally block shuts everything down in roughly reverse order.
 */
package com.netflix.gaas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.netflix.chartservice.ChartService;
import com.netflix.config.NetflixConfiguration;
import com.netflix.discovery.DiscoveryClient;
import com.netflix.discovery.DiscoveryManager;
import com.netflix.discovery.LoopbackInstances;
import com.netflix.discoveryservice.DiscoveryService;
import com.netflix.gaas.request.DefaultObjectMapper;
import com.netflix.gaas.request.RegularTimeSeriesChartData;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;

/**
 * Simple, line and time-series charts from the chart service stand-in, found in discovery.
 */
public class PlotClientTest {
    @Test
    public void chartsOfEachKind() throws Exception {
        // Turns off the JAXB reference implementation's generated bytecode accessors, so it falls
        // back to reflection.
        System.setProperty("com.sun.xml.bind.v2.bytecode.ClassTailor.noOptimize", "true");
        ChartService chart = new ChartService(0);
        DiscoveryService discovery = LoopbackInstances.startDiscovery();
        // Registers the port the chart service actually listens on, read back through getPort().
        DiscoveryClient instance = LoopbackInstances.register("gaas", chart.getPort(), "gaas:7001", "us-east-1c");
        PlotClient client = new PlotClient();
        try {
            LoopbackInstances.initDiscoveryManager();
            NetflixConfiguration.getConfigInstance().setProperty(
                    "gaasclient.niws.client.DeploymentContextBasedVipAddresses", "gaas:7001");
            client.initialize();
            List<Double> y = Arrays.asList(1.0, 3.0, 2.0, 4.0);

            // Two series are given with no size, and the image comes back 400 pixels wide.
            BufferedImage simple = image(client.getSimpleChart(Arrays.asList(y, Arrays.asList(2.0, 2.0))));
            assertEquals(400, simple.getWidth());

            BufferedImage line = image(client.getLineChart(client.lineChart().title("t").width(120).height(80)
                    .addSeries("a", y).build()));
            assertEquals(120, line.getWidth());
            assertEquals(80, line.getHeight());

            byte[] json = client.getTimeSeriesChart(client.timeseries().start(0).step(1000).addSeries("s", y)
                    .findPrediction().forWindow(3000).withPeriod(2000).wantJson().build());
            RegularTimeSeriesChartData predicted = new DefaultObjectMapper().readValue(json, RegularTimeSeriesChartData.class);
            // Worked example: y = 1,3,2,4 at steps of 1000 ms. A window of 3000 adds three points,
            // and a period of 2000 is two steps, so the last period [2,4] repeats as 2,4,2 after
            // the input.
            assertEquals(Arrays.asList(1.0, 3.0, 2.0, 4.0, 2.0, 4.0, 2.0), predicted.getSeries().get(0).getY());

            byte[] base64 = client.getTimeSeriesChart(client.timeseries().addSeries("a", y).addSeries("b", y)
                    .findSimilar().targetTimeSeries(0).upto(1).wantBase64().build());
            // The base64 reply must be decoded before ImageIO can read it as an image.
            assertEquals(400, image(Base64.getDecoder().decode(base64)).getWidth());

            try {
                // A single empty series is rejected with a RuntimeException whose message mentions
                // an empty String.
                client.getSimpleChart(Collections.singletonList(Collections.<Double>emptyList()));
                fail();
            } catch (RuntimeException expected) {
                assertTrue(expected.getMessage(), expected.getMessage().contains("empty String"));
            }
        } finally {
            // Shuts down in roughly reverse order of setup, and runs even when an assertion fails.
            client.shutdown();
            instance.shutdown();
            DiscoveryManager.getInstance().shutdownComponent();
            discovery.stop();
            chart.close();
        }
    }

    /**
     * ImageIO.read returns null when no reader recognizes the bytes, so a non-image reply fails at
     * the following getWidth call.
     */
    private static BufferedImage image(byte[] png) throws Exception {
        return ImageIO.read(new ByteArrayInputStream(png));
    }
}
