/*
 * Checks liveness with a plain HTTP GET to the server id plus an optional path suffix, counting
 * only status 200 as alive.
 */
package com.netflix.loadbalancer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.methods.GetMethod;

/**
 * Ping implementation which does an HTTP GET against the given server
 * and treats status 200 as alive.
 */
public class PingTest implements IPing {

    String pingAppendString = "";

    public void setPingAppendString(String pingUrlPath) {
        // Null becomes an empty string, so the built URL never contains the text null.
        this.pingAppendString = (pingUrlPath != null) ? pingUrlPath : "";
    }

    public String getPingAppendString() {
        return pingAppendString;
    }

    /*
     * @see com.netflix.loadbalancer.IPing#isAlive(com.netflix.loadbalancer.Server)
     */
    @Override
    public boolean isAlive(Server server) {
        String id = server.getId();
        String urlStr = "http://" + id + pingAppendString;
        boolean isAlive = false;
        try {
            HttpClient httpClient = new HttpClient();
            GetMethod getRequest = new GetMethod(urlStr);
            int status = -1;
            try {
                status = httpClient.executeMethod(getRequest);
                BufferedReader br = new BufferedReader(
                        new InputStreamReader(getRequest.getResponseBodyAsStream()));
                isAlive = (status == 200);
            } catch (HttpException e) {
                isAlive = false;
                e.printStackTrace();
            } catch (IOException e) {
                isAlive = false;
                e.printStackTrace();
            } finally {
                // Runs whether the request succeeded or failed, handing the connection back to the
                // client.
                getRequest.releaseConnection();
            }
        } catch (Exception e) {
            // Failures inside the outer try, such as one raised while building the request, also
            // give false.
            isAlive = false;
        }
        return isAlive;
    }
}
