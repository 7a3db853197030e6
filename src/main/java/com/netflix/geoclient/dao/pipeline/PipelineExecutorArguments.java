/*
 * Holds the collaborators that every pipeline client shares: the two host providers, the keyed
 * pool settings, one cached daemon thread pool, the read-timeout loop, and the Netty UDP and TCP
 * channel factories built on that pool. The constructor starts the read-timeout loop on the pool,
 * where it keeps one thread busy until close calls shutdownNow, which interrupts it along with
 * every other task on the pool.
 */
package com.netflix.geoclient.dao.pipeline;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.inject.Inject;
import com.netflix.config.NetflixConfiguration;
import com.netflix.governator.guice.lazy.LazySingleton;

import java.io.Closeable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.pool.impl.GenericKeyedObjectPool;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.jboss.netty.channel.socket.nio.NioDatagramChannelFactory;

@LazySingleton
public class PipelineExecutorArguments implements Closeable {

    private final RibbonHostProvider loadBalancer;
    private final SaasHostProvider saasHostProvider;
    private final GenericKeyedObjectPool.Config poolConfig;

    /**
     * Daemon threads named PipelineExecutor-N, so pipeline threads do not keep the JVM running.
     */
    private final ExecutorService executorService = Executors.newCachedThreadPool(
            new ThreadFactoryBuilder().setDaemon(true).setNameFormat("PipelineExecutor-%d").build());

    private final ReadTimeoutExecutor readTimeoutExecutor = new ReadTimeoutExecutor();

    private final NioDatagramChannelFactory nioDatagramChannelFactory = new NioDatagramChannelFactory(
            executorService);
    /**
     * The same pool supplies both boss and worker threads here, as well as the UDP factory's
     * workers.
     */
    private final NioClientSocketChannelFactory nioClientSocketChannelFactory = new NioClientSocketChannelFactory(
            executorService, executorService);

    @Inject
    public PipelineExecutorArguments(RibbonHostProvider loadBalancer, SaasHostProvider saasHostProvider) {
        this.loadBalancer = loadBalancer;
        this.saasHostProvider = saasHostProvider;

        poolConfig = new GenericKeyedObjectPool.Config();
        // Idle and active limits per key are both set from the one configuration value.
        poolConfig.maxActive = poolConfig.maxIdle = NetflixConfiguration.getConfig()
                .getInt("geoclient.pipeline.pool.maxActive");

        executorService.submit(readTimeoutExecutor);
    }

    @Override
    public void close() {
        executorService.shutdownNow();
    }

    public RibbonHostProvider getLoadBalancer() {
        return loadBalancer;
    }

    public SaasHostProvider getSaasHostProvider() {
        return saasHostProvider;
    }

    public GenericKeyedObjectPool.Config getPoolConfig() {
        return poolConfig;
    }

    public ExecutorService getExecutorService() {
        return executorService;
    }

    public ReadTimeoutExecutor getReadTimeoutExecutor() {
        return readTimeoutExecutor;
    }

    public NioDatagramChannelFactory getNioDatagramChannelFactory() {
        return nioDatagramChannelFactory;
    }

    public NioClientSocketChannelFactory getNioClientSocketChannelFactory() {
        return nioClientSocketChannelFactory;
    }
}
