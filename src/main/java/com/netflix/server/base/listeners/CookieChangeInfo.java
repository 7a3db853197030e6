/*
 * Carries a proposed cookie change in either of two forms: a servlet Cookie, or an HttpCookie
 * and/or its raw Set-Cookie string. Each getter converts lazily from whatever form is present and
 * stores the result in a field, so later calls reuse it. Old header values are parsed into servlet
 * cookies on the first getOldValue call and cached the same way.
 */
package com.netflix.server.base.listeners;

import com.google.common.base.Preconditions;

import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.Cookie;

class CookieChangeInfo extends AbstractChangeInfo {

    private String proposedValueString;

    private HttpCookie proposedCookie;

    private Cookie parsedCookie;

    private List<Cookie> parsedOldValue;

    CookieChangeInfo(Cookie proposedValue) throws IllegalArgumentException {
        // The name is read with a null check because super runs before the precondition below; a
        // null cookie then fails with NullPointerException.
        super(MutatedEntity.Cookie, MutationType.Add, null != proposedValue ? proposedValue.getName() : null,
              proposedValue, null);
        Preconditions.checkNotNull(proposedValue, "Proposed cookie value is null.");
        this.parsedCookie = proposedValue;
    }

    CookieChangeInfo(MutationType mutationType, HttpCookie proposedValue, String proposedValueString,
                     List<String> oldValue) throws IllegalArgumentException {
        // entityName is passed as null, so the entity name becomes the string form of
        // MutatedEntity.Cookie.
        super(MutatedEntity.Cookie, mutationType, null, proposedValue, oldValue);
        /**
         * Either the cookie or its raw string value must be present.
         */
        Preconditions.checkArgument(null != proposedValue || null != proposedValueString,
                      "Either the proposedValue or the proposedValueString must be provided.");

        this.proposedValueString = proposedValueString;
        this.proposedCookie = proposedValue;
    }

    public String getProposedValueAsString() {
        if (null != proposedValueString) {
            return proposedValueString;
        }
        // With no raw string or HttpCookie, one is rebuilt from the servlet cookie's name, value
        // and version only, and its string form is cached.
        HttpCookie cookie = proposedCookie;
        if (null == cookie) {
            cookie = new HttpCookie(parsedCookie.getName(), parsedCookie.getValue());
            cookie.setVersion(parsedCookie.getVersion());
        }
        proposedValueString = cookie.toString();
        return proposedValueString;
    }

    public Cookie getProposedValueAsCookie() throws IllegalStateException {
        populateParsedCookies();
        return parsedCookie;
    }

    public Integer getProposedValueAsInt() throws NumberFormatException {
        throw new NumberFormatException("Cookies are not type int.");
    }

    @Override
    public Cookie getProposedValue() {
        // Narrows the return type, so callers always get a servlet Cookie, converted if needed.
        return getProposedValueAsCookie();
    }

    @SuppressWarnings("unchecked")
    public List<Cookie> getOldValue() {

        if (null == oldValue) {
            return Collections.emptyList();
        } else if (null != parsedOldValue) {
            return parsedOldValue;
        }

        // Each stored string can parse into several cookies, and all are added, so the result can
        // be longer than oldValue.
        List<Cookie> toReturn = new ArrayList<Cookie>();
        for (Object oldValueObj :  oldValue) {
            String oldVal = (String) oldValueObj;
            List<HttpCookie> parsed = HttpCookie.parse(oldVal);
            for (HttpCookie httpCookie : parsed) {
                toReturn.add(convertToServletCookie(httpCookie));
            }
        }

        // Later calls return this same list.
        parsedOldValue = toReturn; // Cache the parsed values.
        return toReturn;
    }

    private void populateParsedCookies() {

        if (null != parsedCookie) {
            return;
        }

        /**
         * Convert the proposed HttpCookie to a servlet Cookie, parsing the raw string first if no HttpCookie was
         * provided.
         */
        HttpCookie httpCookie = proposedCookie;
        if (null == httpCookie) {
            List<HttpCookie> parsed = HttpCookie.parse(proposedValueString);
            if (!parsed.isEmpty()) {
                httpCookie = parsed.get(0);
            }
        }

        parsedCookie = convertToServletCookie(httpCookie);
    }

    private Cookie convertToServletCookie(HttpCookie httpCookie) {
        // The name and value go to the Cookie constructor; the remaining attributes are copied one
        // by one, with null comment, domain and path left unset.
        Cookie cookie = new Cookie(httpCookie.getName(), httpCookie.getValue());
        if (null != httpCookie.getComment()) {
            cookie.setComment(httpCookie.getComment());
        }
        if (null != httpCookie.getDomain()) {
            cookie.setDomain(httpCookie.getDomain());
        }
        /**
         * There can be a long overflow in assigning the long maxage to int, however servlet does not allow a long value
         * anyways.
         */
        cookie.setMaxAge((int)httpCookie.getMaxAge());
        if (null != httpCookie.getPath()) {
            cookie.setPath(httpCookie.getPath());
        }
        cookie.setSecure(httpCookie.getSecure());
        cookie.setVersion(httpCookie.getVersion());
        return cookie;
    }
}
