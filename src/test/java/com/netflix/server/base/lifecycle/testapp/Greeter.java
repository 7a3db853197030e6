package com.netflix.server.base.lifecycle.testapp;

import com.netflix.config.ConfigurationManager;
import com.netflix.governator.annotations.AutoBindSingleton;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

/**
 * An auto-bound singleton with lifecycle methods.
 */
@AutoBindSingleton
public class Greeter {

    static volatile boolean destroyed;
    private String greeting;

    @PostConstruct
    public void init() {
        greeting = "hello from " + ConfigurationManager.getConfigInstance().getString("netflix.appinfo.name")
                   + " " + ConfigurationManager.getConfigInstance().getString("lifecycle.test.greeting");
    }

    public String greeting() {
        return greeting;
    }

    @PreDestroy
    public void destroy() {
        destroyed = true;
    }
}
