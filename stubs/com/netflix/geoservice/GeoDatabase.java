/*
 * Stand-in for the data behind the geo lookup service (IP address to location): address ranges
 * mapped to countries, each country answered with the location row the client library keeps for
 * it (DefaultGeoData). With no range file, each row's own sample address is known.
 */
package com.netflix.geoservice;

import com.netflix.geoclient.DefaultGeoData;
import com.netflix.geoclient.GeoData;
import com.netflix.type.NFCountry;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

public class GeoDatabase {
    /** The answer for an address in no range: the service's default answer. */
    static final String DEFAULT_ANSWER = "default_answer=T\tdefault_source=facilitator\tcountry_code=US\ttimezone=PST";

    private final TreeMap<BigInteger, Object[]> ranges = new TreeMap<BigInteger, Object[]>();

    public GeoDatabase() {
        for (NFCountry country : NFCountry.getAll()) {
            GeoData row = DefaultGeoData.getInstance().getDefaultData(country);
            if (row != null && !"1.2.3.4".equals(row.getIpAddress())) {
                BigInteger ip = toNumber(row.getIpAddress());
                ranges.put(ip, new Object[] {ip, country.getId()});
            }
        }
    }

    /**
     * Adds the ranges of a CSV dump: start,end,country per line, the addresses as unsigned numbers
     * (IPv4) or as text (IPv4 or IPv6). Lines that don't parse are skipped.
     */
    public GeoDatabase(String csvFile) throws IOException {
        this();
        BufferedReader reader = new BufferedReader(new FileReader(csvFile));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] fields = line.split(",");
                try {
                    addRange(fields[0].trim(), fields[1].trim(), fields[2].trim());
                } catch (Exception e) {
                    // not a range line
                }
            }
        } finally {
            reader.close();
        }
    }

    public final void addRange(String start, String end, String country) {
        NFCountry.findInstance(country);
        ranges.put(toNumber(start), new Object[] {toNumber(end), country});
    }

    /** The record of an address, name to value; the default answer for an unknown one. */
    public Map<String, String> lookup(String ipAddress) {
        String country = null;
        try {
            BigInteger ip = toNumber(ipAddress);
            Map.Entry<BigInteger, Object[]> range = ranges.floorEntry(ip);
            if (range != null && ip.compareTo((BigInteger) range.getValue()[0]) <= 0) {
                country = (String) range.getValue()[1];
            }
        } catch (Exception e) {
            // not an address
        }
        Map<String, String> record = new LinkedHashMap<String, String>();
        String raw = country == null ? DEFAULT_ANSWER : null;
        if (raw == null) {
            for (Map.Entry<String, String> e : DefaultGeoData.getInstance().getDefaultData(NFCountry.findInstance(country))
                    .getAttributeMap().entrySet()) {
                if (!GeoData.ATTR_IP_ADDRESS.equals(e.getKey()) && e.getValue() != null
                        && !(GeoData.ATTR_DMA.equals(e.getKey()) && "-2".equals(e.getValue()))) {
                    record.put(e.getKey(), e.getValue());
                }
            }
        } else {
            for (String pair : raw.split("\t")) {
                String[] kv = pair.split("=", 2);
                record.put(kv[0], kv[1]);
            }
        }
        return record;
    }

    /** The record joined as name=value pairs with the given separator. */
    public String lookup(String ipAddress, char separator) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : lookup(ipAddress).entrySet()) {
            if (sb.length() > 0) {
                sb.append(separator);
            }
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        return sb.toString();
    }

    public boolean isDefaultAnswer(Map<String, String> record) {
        return "T".equals(record.get("default_answer"));
    }

    /** IPv4 goes to ::ffff:a.b.c.d, so both families sort in one space. */
    static BigInteger toNumber(String address) {
        if (address.matches("\\d+")) {
            return BigInteger.valueOf(Long.parseLong(address)).add(BigInteger.valueOf(0xffffL).shiftLeft(32));
        }
        if (!address.matches("[0-9a-fA-F.:]+")) {
            throw new IllegalArgumentException("not an address: " + address);
        }
        try {
            byte[] bytes = InetAddress.getByName(address).getAddress();
            BigInteger n = new BigInteger(1, bytes);
            return bytes.length == 4 ? n.add(BigInteger.valueOf(0xffffL).shiftLeft(32)) : n;
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
