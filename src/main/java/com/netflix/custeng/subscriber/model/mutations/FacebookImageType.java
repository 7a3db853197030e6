/*
 * Image kinds, each carrying a short tag that updateFBImage uses as the list element name.
 */
package com.netflix.custeng.subscriber.model.mutations;

public enum FacebookImageType {
    PRIMARY_IMAGE("pr"),
    LARGE_IMAGE("lg"),
    SQUARE_IMAGE("sq");

    private final String m_imgTag;

    private FacebookImageType(final String imgTag) {
        m_imgTag = imgTag;
    }

    public String getImageTag() {
        return m_imgTag;
    }


}
