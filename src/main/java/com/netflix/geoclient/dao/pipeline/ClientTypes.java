/*
 * Maps a lowercase code to a transport, which returns a factory that builds a new PipelineClient
 * for each server address, along with the HostProvider to pick addresses from. TCP and UDP both
 * take hosts from the load balancer; SAAS takes them from the SaaS host provider. findByCode
 * resolves codes such as those in an iteration spec through a static map that is built once from
 * values(). The returned factory matches the Function that ClientPool's constructor takes.
 */
package com.netflix.geoclient.dao.pipeline;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableMap;

import java.net.InetSocketAddress;
import java.util.Map;

public enum ClientTypes {
    TCP("tcp") {
        @Override
        public Function<InetSocketAddress, PipelineClient> getFactory(final PipelineExecutorArguments pipelineExecutorArguments) {
            // The arguments are captured once; each apply call builds a new client bound to the
            // given address.
            return new Function<InetSocketAddress, PipelineClient>() {
                @Override
                public PipelineClient apply(InetSocketAddress address) {
                    return new TcpPipelineClient(pipelineExecutorArguments, address);
                }
            };
        }

        @Override
        public HostProvider getHostProvider(PipelineExecutorArguments arguments) {
            return arguments.getLoadBalancer();
        }
    },

    UDP("udp") {
        @Override
        public Function<InetSocketAddress, PipelineClient> getFactory(final PipelineExecutorArguments pipelineExecutorArguments) {
            return new Function<InetSocketAddress, PipelineClient>() {
                @Override
                public PipelineClient apply(InetSocketAddress address) {
                    return new UdpPipelineClient(pipelineExecutorArguments, address);
                }
            };
        }

        @Override
        public HostProvider getHostProvider(PipelineExecutorArguments arguments) {
            return arguments.getLoadBalancer();
        }
    },

    SAAS("saas") {
        @Override
        public Function<InetSocketAddress, PipelineClient> getFactory(final PipelineExecutorArguments pipelineExecutorArguments) {
            return new Function<InetSocketAddress, PipelineClient>() {
                @Override
                public PipelineClient apply(InetSocketAddress address) {
                    return new SaasPipelineClient(pipelineExecutorArguments, address);
                }
            };
        }

        @Override
        public HostProvider getHostProvider(PipelineExecutorArguments arguments) {
            return arguments.getSaasHostProvider();
        }
    };

    private final String code;

    ClientTypes(String code) {
        this.code = code;
    }

    public abstract Function<InetSocketAddress, PipelineClient> getFactory(PipelineExecutorArguments pipelineExecutorArguments);
    public abstract HostProvider getHostProvider(PipelineExecutorArguments arguments);

    /**
     * Built from each constant's code. ImmutableMap.Builder.build throws if two constants share a
     * code, so codes must stay unique.
     */
    private static final Map<String, ClientTypes> map;
    static {
        ImmutableMap.Builder<String, ClientTypes> builder = ImmutableMap.builder();
        for (ClientTypes clientType : ClientTypes.values()) {
            builder.put(clientType.code, clientType);
        }
        map = builder.build();
    }

    /**
     * The lookup is exact and case-sensitive, so "tcp" finds TCP but "TCP" returns null; callers
     * must handle null.
     */
    public static ClientTypes findByCode(String code) {
        return map.get(code);
    }
}
