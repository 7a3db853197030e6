/*
 * Stand-in for the chart service (graphs as a service) on loopback. A plain renderer: each series
 * is drawn as a line on a white image of the requested size and sent as PNG (Accept image/png),
 * base64 PNG (text/plain) or, for the time-series calls, the resulting series as JSON
 * (application/json). POST paths:
 * - /REST/v1/plot/simple: text, one series per line of comma-separated values;
 * - /REST/v1/plot/line, /REST/v1/plot/timeseries: the chart data as JSON;
 * - /REST/v1/ts/prediction?futureInMs&periodInMs&maxFreqCount: each series continued futureInMs
 *   ahead by repeating its last period (periodInMs);
 * - /REST/v1/ts/similar?count&tsIndex: the count series closest (euclidean) to series tsIndex.
 * Bad input is answered 400 with an ErrorResponse in JSON (the payload converter it names).
 * Run: mvn -B -q exec:java -Dexec.mainClass=com.netflix.chartservice.ChartService -Dexec.args="port"
 */
package com.netflix.chartservice;

import com.netflix.gaas.common.ErrorResponse;
import com.netflix.gaas.request.DefaultObjectMapper;
import com.netflix.gaas.request.LineChartData;
import com.netflix.gaas.request.RegularTimeSeriesChartData;
import com.netflix.gaas.request.XYChartSeries;
import com.netflix.niws.XStreamPayloadConverter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;

/**
 * Serves every /REST/v1/ call on loopback through answer. answer parses the query and body into
 * series and a size, may predict or pick similar series, and then renders a PNG. Any exception
 * becomes a 400 whose body is the error message written by errors.
 */
public class ChartService implements Closeable {
    private final DefaultObjectMapper mapper = new DefaultObjectMapper();
    private final XStreamPayloadConverter errors = new XStreamPayloadConverter();
    private final HttpServer http;

    public ChartService(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.createContext("/REST/v1/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    answer(exchange);
                } catch (Exception e) {
                    ByteArrayOutputStream error = new ByteArrayOutputStream();
                    errors.write(new ErrorResponse(String.valueOf(e.getMessage())), error, "application/json");
                    send(exchange, 400, "application/json", error.toByteArray());
                }
            }
        });
        http.start();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new HashMap<String, String>();
        String rawQuery = exchange.getRequestURI().getQuery();
        for (String p : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] kv = p.split("=", 2);
            query.put(kv[0], kv.length > 1 ? kv[1] : "");
        }
        String body = IOUtils.toString(exchange.getRequestBody(), "UTF-8");
        int width;
        int height;
        List<XYChartSeries> series;
        if (path.endsWith("/plot/simple")) {
            series = new ArrayList<XYChartSeries>();
            for (String line : body.split("\n")) {
                List<Double> y = new ArrayList<Double>();
                for (String v : line.split(",")) {
                    y.add(Double.valueOf(v.trim()));
                }
                series.add(new XYChartSeries(null, null, y));
            }
            width = 0;
            height = 0;
        } else if (path.endsWith("/plot/line")) {
            LineChartData data = mapper.readValue(body, LineChartData.class);
            series = data.getSeries();
            width = data.getWidth();
            height = data.getHeight();
        } else {
            RegularTimeSeriesChartData data = mapper.readValue(body, RegularTimeSeriesChartData.class);
            series = data.getSeries();
            width = data.getWidth();
            height = data.getHeight();
            if (path.endsWith("/ts/prediction")) {
                series = predict(series, data.getStep(), Long.parseLong(query.get("futureInMs")), Long.parseLong(query.get("periodInMs")));
            } else if (path.endsWith("/ts/similar")) {
                series = similar(series, Integer.parseInt(query.get("tsIndex")), Integer.parseInt(query.get("count")));
            } else if (!path.endsWith("/plot/timeseries")) {
                throw new IllegalArgumentException("unknown chart: " + path);
            }
            if ("application/json".equals(exchange.getRequestHeaders().getFirst("Accept"))) {
                RegularTimeSeriesChartData result = new RegularTimeSeriesChartData(data.getTitle(), data.getXAxisName(),
                        data.getYAxisName(), width, height, data.getStart(), data.getStep(), series);
                send(exchange, 200, "application/json", mapper.writeValueAsBytes(result));
                return;
            }
        }
        // A width or height of zero or less, which /plot/simple always sends, falls back to 400 by
        // 300.
        byte[] png = render(series, width > 0 ? width : 400, height > 0 ? height : 300);
        if ("text/plain".equals(exchange.getRequestHeaders().getFirst("Accept"))) {
            send(exchange, 200, "text/plain", Base64.getEncoder().encode(png));
        } else {
            send(exchange, 200, "image/png", png);
        }
    }

    private static List<XYChartSeries> predict(List<XYChartSeries> series, int step, long futureInMs, long periodInMs) {
        int ahead = (int) (futureInMs / Math.max(step, 1));
        int period = (int) Math.max(1, periodInMs / Math.max(step, 1));
        List<XYChartSeries> result = new ArrayList<XYChartSeries>();
        for (XYChartSeries s : series) {
            List<Double> y = new ArrayList<Double>(s.getY());
            int n = y.size();
            // Example: step 1000, futureInMs 3000 and periodInMs 2000 give ahead 3 and period 2,
            // so [1,2,3,4] becomes [1,2,3,4,3,4,3]. n stays the original size, so appended values
            // never shift the repeated window.
            for (int i = 0; i < ahead && n > 0; i++) {
                y.add(y.get(n - Math.min(period, n) + (i % Math.min(period, n))));
            }
            result.add(new XYChartSeries(s.getName(), null, y));
        }
        return result;
    }

    private static List<XYChartSeries> similar(List<XYChartSeries> series, int target, int count) {
        final List<Double> t = series.get(target).getY();
        List<XYChartSeries> others = new ArrayList<XYChartSeries>(series);
        // remove(int) drops the target by index. Distances compare only the prefix both series
        // share.
        others.remove(target);
        final Map<XYChartSeries, Double> distance = new HashMap<XYChartSeries, Double>();
        for (XYChartSeries s : others) {
            double d = 0;
            for (int i = 0; i < Math.min(t.size(), s.getY().size()); i++) {
                d += (t.get(i) - s.getY().get(i)) * (t.get(i) - s.getY().get(i));
            }
            distance.put(s, d);
        }
        others.sort((a, b) -> Double.compare(distance.get(a), distance.get(b)));
        List<XYChartSeries> result = new ArrayList<XYChartSeries>();
        result.add(series.get(target));
        result.addAll(others.subList(0, Math.min(count, others.size())));
        return result;
    }

    private static byte[] render(List<XYChartSeries> series, int width, int height) throws IOException {
        double min = Double.MAX_VALUE;
        double max = -Double.MAX_VALUE;
        int points = 2;
        for (XYChartSeries s : series) {
            for (Double v : s.getY()) {
                min = Math.min(min, v);
                max = Math.max(max, v);
            }
            points = Math.max(points, s.getY().size());
        }
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);
        Color[] colors = {Color.BLUE, Color.RED, Color.GREEN.darker(), Color.MAGENTA, Color.ORANGE};
        double range = max > min ? max - min : 1;
        for (int k = 0; k < series.size(); k++) {
            List<Double> y = series.get(k).getY();
            g.setColor(colors[k % colors.length]);
            for (int i = 1; i < y.size(); i++) {
                // x spreads the longest series over the width, and points starting at 2 keeps the
                // divisor nonzero. For y, height 300, min 0, max 10 and value 5 give row 149.
                g.drawLine((i - 1) * (width - 1) / (points - 1), (int) ((max - y.get(i - 1)) / range * (height - 1)),
                        i * (width - 1) / (points - 1), (int) ((max - y.get(i)) / range * (height - 1)));
            }
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    @Override
    public void close() {
        http.stop(0);
    }

    public static void main(String[] args) throws Exception {
        ChartService service = new ChartService(Integer.parseInt(args[0]));
        System.out.println("chart service on 127.0.0.1:" + service.getPort());
        Thread.currentThread().join();
    }
}
