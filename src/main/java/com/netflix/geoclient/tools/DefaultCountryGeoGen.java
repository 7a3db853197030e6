/*
 * Command-line generator that reads a CSV dump, turns each row's numeric first field into a dotted
 * IPv4 address, and groups the addresses under the row's third field as a country code. For each
 * country in sorted order, it queries GeoClientDaoSaaSImpl with that country's addresses. It
 * writes to country_geodata.txt a Java array literal holding one row per country whose raw
 * response confirms the country.
 */
package com.netflix.geoclient.tools;

import com.netflix.geoclient.dao.GeoClientDaoSaaSImpl;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DefaultCountryGeoGen {

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("Please give csv dump file!");
            System.exit(1);
        }
        // A missing file prints the stack trace and exits with status 1, so bufRead is non-null
        // after this block.
        BufferedReader bufRead = null;
        try {
            bufRead = new BufferedReader(new FileReader(args[0]));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            System.exit(1);
        }
        String line = null;
        Map<String, List<String>> countryToIPs = new HashMap<String, List<String>>();
        // An exception from one row is printed and the loop continues, because line is still
        // non-null. Examples are a header whose first field is not a number, or a row with fewer
        // than three fields. The loop ends only when readLine returns null.
        do {
            try {
                line = bufRead.readLine();
                if (null != line) {
                    String[] fields = line.split(",");
                    if(!"".equals(fields[0].trim())) {
                        long ipAsLong = Long.valueOf(fields[0]) + 1;
                        if (ipAsLong >= 0 && ipAsLong <= 4294967295L) {
                            StringBuilder ip = new StringBuilder();
                            // Each pass takes the quotient by 256^i as the next octet, most
                            // significant first, then subtracts that octet's share from ipAsLong.
                            for (int i = 3; i >= 0; i--) {
                                ip.append("" + (int) (ipAsLong / Math.pow(256, i)));
                                ipAsLong -= (long) (ipAsLong / Math.pow(256, i))
                                        * (long) Math.pow(256, i);
                                if (i > 0) {
                                    ip.append(".");
                                }
                            }
                            String country = fields[2];
                            List<String> ips = countryToIPs.get(country);
                            if (null == ips) {
                                ips = new ArrayList<String>();
                            }
                            ips.add(ip.toString());
                            countryToIPs.put(country, ips);
                        } else
                            System.out.println("ERROR! = " + line);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } while (line != null);
        bufRead.close();
        List<String> keys = new ArrayList<String>(countryToIPs.keySet());
        GeoClientDaoSaaSImpl dao = (GeoClientDaoSaaSImpl) GeoClientDaoSaaSImpl.getInstance();
        Collections.sort(keys);
        FileWriter writer = new FileWriter("country_geodata.txt");
        writer.write("// Generated @ " + new Date());
        writer.write("\nprivate final static String DEFAULT_GEO_DATA[][]={\n");

        for(String key:keys) {
            // Addresses are tried in file order and the first whose response contains
            // country_code=<key> is written, so a country with no confirming response gets no row.
            for (String ip : countryToIPs.get(key)) {
                String data = dao.getRawResponse(ip);
                if(data.contains("country_code="+key)) {
                    writer.write("\t{\"" + key + "\",\"" + ip + "\",\"" + data + "\"},    \n");
                    break;
                }
            }
        }
        writer.write("};\n");
        writer.flush();
        writer.close();
    }
    
}
