package com.netflix.apputils;

/**
 * This interface informs you if you are in a Live Website server.
 *
 *
 */
public interface IWebServerDetector {
    /**
     * returns true if this server believes that it is live 
     */
    public boolean isProductionServer();
}
