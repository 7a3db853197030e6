/*
 * Payload carrying a list of credential names. The constructor, getter and setter each copy the
 * list, so the stored list is never shared with callers.
 */
package com.netflix.cryptexclient.bootstrap.data;

import com.netflix.niws.IPayload;

import java.util.ArrayList;
import java.util.List;

public class BootstrapCredentialListing implements IPayload {
    private List<String> listing = new ArrayList<String>();

    public BootstrapCredentialListing() {
    }

    public BootstrapCredentialListing(List<String> listing) {
        // A null list throws NullPointerException here.
        this.listing = new ArrayList<String>(listing.size());
        this.listing.addAll(listing);
    }

    public List<String> getListing() {
        List<String> toReturn = new ArrayList<String>(listing.size());
        toReturn.addAll(listing);
        return toReturn;
    }

    public void setListing(List<String> listing) {
        this.listing = new ArrayList<String>(listing.size());
        this.listing.addAll(listing);
    }


}
