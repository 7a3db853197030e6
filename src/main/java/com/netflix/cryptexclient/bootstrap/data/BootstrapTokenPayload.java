/*
 * Carries what a bootstrap hands to a client: the datacenter, a truststore and its password, a set
 * of client credentials, the application and security group allowed to use it, who made it and on
 * which machine, and a timestamp. The nested Builder fills one instance, and its build checks that
 * each required field is set before stamping the current time. The payload's own setters do no
 * checks, so an object filled through them may hold null fields that the summary constructor would
 * throw on.
 */
package com.netflix.cryptexclient.bootstrap.data;

import com.netflix.niws.IPayload;

import java.util.HashSet;
import java.util.Set;

public class BootstrapTokenPayload implements IPayload {

    /**
     * Use the version to be able to distinct between various versions of this class.
     */
    public static int VERSION = 1;

    /**
     * datacenter where payload originated
     */
    private BootstrapDatacenterEnum datacenter;

    /**
     * client specific truststore
     */
    private byte[] truststore;

    /**
     * password for the client specific truststore
     */
    private String truststorePw;

    /**
     * Set of credentials allowed by this bootstrap
     */
    private Set<BootstrapClientCredential> clientCredentials;

    /**
     * Timestamp set when the payload was built
     */
    private long timestamp;

    /**
     * Allowed application
     */
    private String allowedApplication;

    /**
     * Allowed security group
     */
    private String allowedSecurityGroup;

    /**
     * User that originated the secrets
     */
    private String originatingUser;

    /**
     * machine that originated the secrets.
     */
    private String originatingMachine;

    public BootstrapTokenPayload() {
        // EMPTY --- see builder
    }

    public BootstrapDatacenterEnum getDatacenter() {
        return datacenter;
    }

    public void setDatacenter(BootstrapDatacenterEnum datacenter) {
        this.datacenter = datacenter;
    }

    /**
     * Returns the stored array itself, not a copy, so changes by the caller show in the payload.
     */
    public byte[] getTruststore() {
        return truststore;
    }

    public void setTruststore(byte[] truststore) {
        this.truststore = truststore;
    }

    public String getTruststorePw() {
        return truststorePw;
    }

    public void setTruststorePw(String truststorePw) {
        this.truststorePw = truststorePw;
    }

    /**
     * Null until a credential is added or a set is given, and the getter returns the live set.
     */
    public Set<BootstrapClientCredential> getClientCredentials() {
        return clientCredentials;
    }

    public void setClientCredentials(Set<BootstrapClientCredential> clientCredentials) {
        this.clientCredentials = clientCredentials;
    }

    /**
     * Milliseconds since the epoch, as set by System.currentTimeMillis in Builder.build; zero if
     * never set.
     */
    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getAllowedApplication() {
        return allowedApplication;
    }

    public void setAllowedApplication(String allowedApplication) {
        this.allowedApplication = allowedApplication;
    }

    public String getAllowedSecurityGroup() {
        return allowedSecurityGroup;
    }

    public void setAllowedSecurityGroup(String allowedSecurityGroup) {
        this.allowedSecurityGroup = allowedSecurityGroup;
    }

    public String getOriginatingUser() {
        return originatingUser;
    }

    public void setOriginatingUser(String originatingUser) {
        this.originatingUser = originatingUser;
    }

    public String getOriginatingMachine() {
        return originatingMachine;
    }

    public void setOriginatingMachine(String originatingMachine) {
        this.originatingMachine = originatingMachine;
    }

    public static class Builder {
        /**
         * Package-visible instance being filled. Unlike the spec builder, build leaves it in
         * place, so the built payload stays shared with the builder until reset replaces it.
         */
        BootstrapTokenPayload payload = new BootstrapTokenPayload();

        public Builder setDatacenter(BootstrapDatacenterEnum e) {
            payload.setDatacenter(e);
            return this;
        }

        public Builder setTruststore(byte[] truststore) {
            // Clones the array, so a null argument throws NullPointerException and later changes
            // to the caller's array don't reach the payload.
            payload.setTruststore(truststore.clone());
            return this;
        }

        public Builder setTruststorePw(String truststorePw) {
            payload.setTruststorePw(truststorePw);
            return this;
        }

        /**
         * Wraps the parts in a credential and delegates to the set-based overload.
         */
        public Builder addClientCredential(String name, byte[] keystore, String keystorePw) {
            return addClientCredential(BootstrapClientCredential.newBootstrapClientCredential(name, keystore,
                    keystorePw));
        }

        public Builder addClientCredential(BootstrapClientCredential cred) {
            // Creates the set on the first add, which is why the set is stored back on every call.
            Set<BootstrapClientCredential> workingSet = payload.getClientCredentials();
            if (workingSet == null) {
                workingSet = new HashSet<BootstrapClientCredential>();
            }
            workingSet.add(cred);
            payload.setClientCredentials(workingSet);
            return this;
        }

        public Builder setAllowedApplication(String allowedApplication) {
            payload.setAllowedApplication(allowedApplication);
            return this;
        }

        public Builder setAllowedSecurityGroup(String allowedSecurityGroup) {
            payload.setAllowedSecurityGroup(allowedSecurityGroup);
            return this;
        }

        public Builder setOriginatingUser(String originatingUser) {
            payload.setOriginatingUser(originatingUser);
            return this;
        }

        public Builder setOriginatingMachine(String originatingMachine) {
            payload.setOriginatingMachine(originatingMachine);
            return this;
        }

        /**
         * Starts a fresh payload, needed before building another one, since build returns the held
         * instance.
         */
        public void reset() {
            payload = new BootstrapTokenPayload();
        }

        public BootstrapTokenPayload build() {
            // Checks run in field order and the first missing field throws. An empty credential
            // set counts as present, but a builder that never added a credential fails at the
            // credentials check.
            if (payload.getDatacenter() == null) {
                throw new IllegalStateException("missing datacenter enum");
            }
            if (payload.getTruststore() == null) {
                throw new IllegalStateException("missing truststore");
            }
            if (payload.getTruststorePw() == null) {
                throw new IllegalStateException("missing truststore pw");
            }
            if (payload.getClientCredentials() == null) {
                throw new IllegalStateException("missing credentials");
            }
            if (payload.getAllowedApplication() == null) {
                throw new IllegalStateException("missing allowed application");
            }
            if (payload.getAllowedSecurityGroup() == null) {
                throw new IllegalStateException("missing allowed security group");
            }
            if (payload.getOriginatingUser() == null) {
                throw new IllegalStateException("missing originating user");
            }
            if (payload.getOriginatingMachine() == null) {
                throw new IllegalStateException("missing originating machine");
            }
            // Stamped last, so the timestamp marks a successful build and replaces any earlier
            // value; building twice restamps the same object.
            payload.setTimestamp(System.currentTimeMillis());
            return payload;
        }
    }
}
