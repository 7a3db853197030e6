/*
 * Stand-in for the outside appinfo DataCenterInfo: the kind of data center an instance runs in.
 */
package com.netflix.appinfo;

public interface DataCenterInfo {

    enum Name {
        Netflix,
        Amazon
    }

    Name getName();
}
