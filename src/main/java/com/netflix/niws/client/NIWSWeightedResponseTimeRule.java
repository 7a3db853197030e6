/*
 * Deprecated alias of WeightedResponseTimeRule under this package, adding no behaviour.
 */
package com.netflix.niws.client;

import com.netflix.loadbalancer.WeightedResponseTimeRule;

@Deprecated
public class NIWSWeightedResponseTimeRule extends WeightedResponseTimeRule {
}
