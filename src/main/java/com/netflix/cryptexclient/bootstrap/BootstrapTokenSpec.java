/*
 * Describes a request for bootstrap tokens, holding a trust store name, a set of credential names
 * and an optional directory, application and security group, and turns it into form parameters.
 * The constructor and setters are private, so the nested Builder is the only way to fill it. The
 * Builder mutates one instance and hands it over on build, and must then be reset before further
 * use. toMap produces the parameter map, and toNFMultiValuedMap copies that map into the client's
 * own map type.
 */
package com.netflix.cryptexclient.bootstrap;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.niws.client.NFMultivaluedMap;
import com.sun.jersey.core.util.MultivaluedMapImpl;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.core.MultivaluedMap;

public class BootstrapTokenSpec {
    private static final ILog LOG = LogManager.getLogger(BootstrapTokenSpec.class);

    /**
     * Builder for BootstrapTokenSpec objects, pattern peppered to enforce correct construction.
     */
    public static class Builder {
        /**
         * Instance being filled. build sets it to null so the built spec can't be changed through
         * this builder, and reset recreates it.
         */
        private BootstrapTokenSpec query = new BootstrapTokenSpec();

        /**
         * Private, so builders are obtained only through newBuilder.
         */
        private Builder() {
        }

        /**
         * #inDirectory
         *
         * @param directoryId
         * @return builder
         */
        public Builder inDirectory(String directoryId) {
            query.setSecretDirectoryId(directoryId);
            return this;
        }

        /**
         * #forTrustStore
         *
         * @param trustStoreName
         * @return builder
         */
        public Builder forTrustStore(String trustStoreName) {
            query.setTrustStoreName(trustStoreName);
            return this;
        }

        /**
         * #forApplication
         *
         * @param appName
         * @return builder
         */
        public Builder forApplication(String appName) {
            query.setAppName(appName);
            return this;
        }

        /**
         * #inSecurityGroup
         *
         * @param groupName
         * @return builder
         */
        public Builder inSecurityGroup(String groupName) {
            query.setSecurityGroupName(groupName);
            return this;
        }

        /**
         * #addCredential
         *
         * @param credentialName
         * @param otherNames
         * @return builder
         */
        public Builder addCredential(String credentialName, String... otherNames) {
            // The first name is required by the signature and the varargs add more. Names go into
            // a set, so repeats collapse to one entry.
            query.addCredentialName(credentialName);
            for (String name : otherNames) {
                query.addCredentialName(name);
            }
            return this;
        }

        /**
         * #reset constructs new spec
         *
         * @return builder
         */
        public Builder reset() {
            query = new BootstrapTokenSpec();
            return this;
        }

        /**
         * #build the spec
         *
         * @return new spec
         */
        public BootstrapTokenSpec build() {
            // build hands over the instance and nulls it, so a second build fails with this
            // message until reset. Any setter call made after build throws NullPointerException
            // instead.
            Preconditions.checkNotNull(query, "build() is called. Call reset() first.");
            BootstrapTokenSpec result = query;
            query = null;
            return result;
        }

        /**
         * Add a list of credentials
         *
         * @param credentialNames
         * @return this for chaining
         */
        public Builder addCredentials(List<String> credentialNames) {
            // Same as addCredential but takes a list; an empty list adds nothing and a null list
            // throws.
            for (String name : credentialNames) {
                query.addCredentialName(name);
            }
            return this;
        }
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Sent as the tsname parameter; stays PLATFORM unless forTrustStore replaces it.
     */
    private String trustStoreName = "PLATFORM";
    /**
     * Each name becomes one credential parameter, in the set's iteration order, which HashSet does
     * not fix.
     */
    private Set<String> credentialNames = Sets.newHashSet();
    private String appName;
    private String securityGroupName;

    private BootstrapTokenSpec() {
        // PLEASE use the Builder to call this data object.
    }

    private void setSecretDirectoryId(String secretDirectoryId) {
        this.secretDirectoryId = secretDirectoryId;
    }

    private void setTrustStoreName(String trustStoreName) {
        this.trustStoreName = trustStoreName;
    }

    private void addCredentialName(String credentialNames) {
        this.credentialNames.add(credentialNames);
    }

    private void setAppName(String appName) {
        this.appName = appName;
    }

    private void setSecurityGroupName(String securityGroupName) {
        this.securityGroupName = securityGroupName;
    }

    public String getSecretDirectoryId() {
        return secretDirectoryId;
    }

    public String getTrustStoreName() {
        return trustStoreName;
    }

    /**
     * Read-only view over the live set, so callers cannot add names through it.
     */
    public Set<String> getCredentialNames() {
        return Collections.unmodifiableSet(credentialNames);
    }

    public String getAppName() {
        return appName;
    }

    public String getSecurityGroupName() {
        return securityGroupName;
    }

    /**
     * Optional; when null, toMap omits secretDirId.
     */
    private String secretDirectoryId;

    public MultivaluedMap<String, String> toMap() {
        // tsname is always added, while secretDirId, appName and secGroupName are added only when
        // non-null. For example, credentials a and b with appName x give tsname=[PLATFORM],
        // credential=[a, b] in set order, appName=[x].
        MultivaluedMap<String, String> params = new MultivaluedMapImpl();
        params.add("tsname", getTrustStoreName());
        for (String nextCredName : credentialNames) {
            params.add("credential", nextCredName);
        }
        if (getSecretDirectoryId() != null) {
            params.add("secretDirId", getSecretDirectoryId());
        }
        if (getAppName() != null) {
            params.add("appName", getAppName());
        }
        if (getSecurityGroupName() != null) {
            params.add("secGroupName", getSecurityGroupName());
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("The converted map is %s", params));
        }
        return params;
    }

    public NFMultivaluedMap<String, String> toNFMultiValuedMap() {
        NFMultivaluedMap<String, String> result = new NFMultivaluedMap<String, String>();
        // Each key's whole value list is moved at once, so multiple credential values stay under
        // one key.
        for (Map.Entry<String, List<String>> entry : toMap().entrySet()) {
            result.put(entry.getKey(), entry.getValue());
        }
        return result;
    }
}
