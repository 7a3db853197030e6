/*
 * Builds the ChangeInfo for a mutated entity: headers and response codes become
 * PrimitiveChangeInfo, and cookies become CookieChangeInfo, built from a servlet Cookie or else
 * from an HttpCookie and raw Set-Cookie string.
 */
package com.netflix.server.base.listeners;

import java.net.HttpCookie;
import java.util.List;

import javax.servlet.http.Cookie;

/** Factory to create instances of {@link ChangeInfo} */
class ChangeInfoFactory {

    static ChangeInfo newChangeInfo(MutatedEntity entity, MutationType type, String entityName,
                                    Object proposedValue, String proposedValueString, List<String> oldValue) {
        switch (entity) {
            case Header:
            case ResponseCode:
                return new PrimitiveChangeInfo(entity, type, entityName, proposedValue, oldValue);
            case Cookie:
                // A null proposedValue fails this test and is cast as a null HttpCookie, so
                // proposedValueString must then be non-null, or CookieChangeInfo rejects it.
                if (proposedValue instanceof Cookie) {
                    return new CookieChangeInfo((Cookie)proposedValue);
                } else {
                    return new CookieChangeInfo(type, (HttpCookie) proposedValue, proposedValueString, oldValue);
                }
        }

        // Only reached for an entity with no case above; a null entity throws NullPointerException
        // at the switch instead.
        throw new IllegalArgumentException("Unknown entity: " + entity);
    }
}
