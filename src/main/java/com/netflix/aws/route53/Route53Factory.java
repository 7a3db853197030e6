/*
 * Holds one process-wide IRoute53 implementation in an eagerly created singleton. getImpl returns
 * null until setImpl is called, and each later setImpl replaces the shared instance.
 */
package com.netflix.aws.route53;

/**
 * Factory class holding the IRoute53 implementation.
 * 
 */

public class Route53Factory {

    private IRoute53 factoryImpl;

    private static final Route53Factory factory = new Route53Factory();    

    private Route53Factory() {
    }

    public static Route53Factory getInstance() {
        return factory;
    }

    public void setImpl(IRoute53 factoryImpl) {
        this.factoryImpl = factoryImpl;
    }

    public IRoute53 getImpl() {
        return this.factoryImpl;
    }
}
