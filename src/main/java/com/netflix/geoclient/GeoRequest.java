/*
 * Describes one geo lookup, created through a Builder from either a servlet request or a bare IP
 * address. The nested Settings carries optional boxed overrides, where null means not specified.
 * Both types keep the builder that made them, so copy() can rebuild an independent instance. Only
 * lastCountryOfUse can change after construction. toString lists instance fields by reflection.
 */
package com.netflix.geoclient;

import com.netflix.geoclient.utils.RequestUtils;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.type.ISOCountry;
import com.netflix.type.Visitor;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GeoRequest {
    private static final ILog log = LogManager.getLogger(GeoRequest.class);

    /**
     * The builder this request was made from, reused by copy(). build() may already have written a
     * derived IP address into it.
     */
    private Builder _builder;
    private final HttpServletRequest _httpRequest;
    private final HttpServletResponse _httpRespone;
    private final String _ipAddress;
    private final Visitor _visitor;
    private final String _esn;
    private final Settings _settings;
    private final ISOCountry _signupCountry;
    /**
     * Not final, because setLastCountryOfUse can change it after construction.
     */
    private ISOCountry _lastCountryOfUse;

    public static final class Settings {
        /**
         * Every field is null; the GeoRequest constructor uses this when no settings were given.
         */
        public static final Settings BLANK_SETTINGS = new Settings(new Builder());

        private final Builder _builder;
        /**
         * Boxed types let null mean not configured, as distinct from 0 or false.
         */
        private final Integer _numOfRetries;
        private final Boolean _fallbackToSaaSEnabled;
        private final Boolean _nativeModeEnabled;
        private final Boolean _forceCountryEnabled;
        private final Integer _readTimeoutInMillis;

        public static final class Builder {
            private Integer numOfRetries;
            private Integer readTimeoutInMillis;
            private Boolean fallbackToSaaSEnabled;
            private Boolean nativeModeEnabled;
            private Boolean forceCountryEnabled;

            public static Builder newBuilder() {
                return new Builder();
            }

            public Builder readTimeoutInMillis(int millis) {
                this.readTimeoutInMillis = millis;
                return this;
            }

            public Builder numOfRetries(int c) {
                this.numOfRetries = c;
                return this;
            }

            public Builder fallbackToSaaSEnabled(boolean b) {
                this.fallbackToSaaSEnabled = b;
                return this;
            }

            public Builder nativeModeEnabled(boolean b) {
                this.nativeModeEnabled = b;
                return this;
            }

            /**
             * Unlike the other setters this one takes a Boolean, so it can store null explicitly.
             */
            public Builder forceCountryEnabled(Boolean b) {
                this.forceCountryEnabled = b;
                return this;
            }

            public Settings build() {
                return new Settings(this);
            }

            /**
             * The null checks matter because the primitive-typed setters would throw on unboxing
             * null; unset fields simply stay null in the copy.
             */
            private Builder copy() {
                Builder copy = new Builder();
                if (this.fallbackToSaaSEnabled != null) {
                    copy.fallbackToSaaSEnabled(this.fallbackToSaaSEnabled);
                }
                if (this.forceCountryEnabled != null) {
                    copy.forceCountryEnabled(this.forceCountryEnabled);
                }
                if (this.nativeModeEnabled != null) {
                    copy.nativeModeEnabled(this.nativeModeEnabled);
                }
                if (this.numOfRetries != null) {
                    copy.numOfRetries(this.numOfRetries);
                }
                if (this.readTimeoutInMillis != null) {
                    copy.readTimeoutInMillis(this.readTimeoutInMillis);
                }
                return copy;
            }
        }

        /**
         * The Settings keeps a reference to its builder. Later changes to that builder do not
         * alter these final fields, but they do change what copy() and getBuilder() produce.
         */
        private Settings(Builder builder) {
            this._builder = builder;
            this._numOfRetries = builder.numOfRetries;
            this._fallbackToSaaSEnabled = builder.fallbackToSaaSEnabled;
            this._nativeModeEnabled = builder.nativeModeEnabled;
            this._readTimeoutInMillis = builder.readTimeoutInMillis;
            this._forceCountryEnabled = builder.forceCountryEnabled;
        }

        public Builder getBuilder() {
            return this._builder;
        }

        public Integer getNumOfRetries() {
            return _numOfRetries;
        }

        public Integer getReadTimeoutInMillis() {
            return _readTimeoutInMillis;
        }

        public Boolean isFallbackToSaaSEnabled() {
            return _fallbackToSaaSEnabled;
        }

        public Boolean isNativeModeEnabled() {
            return _nativeModeEnabled;
        }

        public Boolean isForceCountryEnabled() {
            return _forceCountryEnabled;
        }

        /**
         * Rebuilds from a copy of the current builder state rather than from the fields above.
         */
        private Settings copy() {
            return new Settings(this._builder.copy());
        }

        @Override
        public String toString() {
            return objectToString(this);
        }

    }

    public static final class Builder {
        private HttpServletRequest httpRequest;
        private HttpServletResponse httpRespone;
        private String ipAddress;
        private Visitor visitor;
        private String esn;
        private ISOCountry signupCountry;
        private ISOCountry lastCountryOfUse;
        private Settings settings;

        /**
         * The two factories set exactly one of httpRequest or ipAddress, which build() requires.
         */
        public static Builder newBuilder(HttpServletRequest request) {
            return new Builder(request);
        }

        public static Builder newBuilder(String ipAddr) {
            return new Builder(ipAddr);
        }

        private Builder(HttpServletRequest request) {
            this.httpRequest = request;
        }

        private Builder(String ipAddr) {
            this.ipAddress = ipAddr;
        }

        public Builder esn(String esn) {
            this.esn = esn;
            return this;
        }

        public Builder httpResponse(HttpServletResponse resposne) {
            this.httpRespone = resposne;
            return this;
        }

        public Builder visitor(Visitor visitor) {
            this.visitor = visitor;
            return this;
        }

        public Builder signupCountry(ISOCountry country) {
            this.signupCountry = country;
            return this;
        }

        public Builder lastCountryOfUse(ISOCountry country) {
            this.lastCountryOfUse = country;
            return this;
        }

        public Builder settings(Settings settings) {
            this.settings = settings;
            return this;
        }

        /**
         * When a servlet request is present, the copy is started from it alone; otherwise it is
         * started from the IP address. The other optional fields are copied only if set.
         */
        private Builder copy() {
            Builder copy;
            if (this.httpRequest != null) {
                copy = new Builder(this.httpRequest);
            } else {
                copy = new Builder(this.ipAddress);
            }
            
            if (this.settings != null) {
                // Settings are copied rather than shared, so changes to the copy's settings
                // builder don't reach the original.
                copy.settings(this.settings.copy());
            }
            if (this.esn != null) {
                copy.esn(this.esn);
            }
            if (this.httpRespone != null) {
                copy.httpResponse(this.httpRespone);
            }
            if (this.lastCountryOfUse != null) {
                copy.lastCountryOfUse(this.lastCountryOfUse);
            }
            if (this.signupCountry != null) {
                copy.signupCountry(this.signupCountry);
            }
            if (this.visitor != null) {
                copy.visitor(this.visitor);
            }
            return copy;
        }

        /**
         * Example: built from a servlet request with no IP, ipAddress becomes
         * RequestUtils.getRemoteAddr(request) and is stored in this builder. A builder with
         * neither a request nor an IP address fails here.
         */
        public GeoRequest build() {
            if (this.httpRequest == null && this.ipAddress == null) {
                throw new IllegalArgumentException("Either HttpServletRequest or ipAddress must be set!");
            }
            if (this.ipAddress == null) {
                this.ipAddress = RequestUtils.getRemoteAddr(this.httpRequest);
            }
            return new GeoRequest(this);
        }
    }

    private GeoRequest(Builder builder) {
        this._builder = builder;
        this._httpRequest = builder.httpRequest;
        this._ipAddress = builder.ipAddress;
        this._visitor = builder.visitor;
        this._esn = builder.esn;
        // Guarantees getSettings() is never null, even after settings(null).
        this._settings = (builder.settings == null ? Settings.BLANK_SETTINGS : builder.settings);
        this._signupCountry = builder.signupCountry;
        this._lastCountryOfUse = builder.lastCountryOfUse;
        this._httpRespone = builder.httpRespone;
    }

    public Builder getBuilder() {
        return _builder;
    }

    public HttpServletRequest getHttpRequest() {
        return _httpRequest;
    }

    public String getIPAddress() {
        return _ipAddress;
    }

    public HttpServletResponse getHttpResponse() {
        return _httpRespone;
    }

    public Visitor getVisitor() {
        return _visitor;
    }

    public String getEsn() {
        return _esn;
    }

    public ISOCountry getSignupCountry() {
        return _signupCountry;
    }

    public void setLastCountryOfUse(ISOCountry country) {
        this._lastCountryOfUse = country;
    }

    public ISOCountry getLastCountryOfUse() {
        return _lastCountryOfUse;
    }

    public Settings getSettings() {
        return _settings;
    }

    /**
     * The last country of use comes first, then the signup country. The list is empty if neither
     * is set, and a country appearing in both is listed twice.
     */
    public List<ISOCountry> getFallbackCountries() {
        List<ISOCountry> fallbackList = new ArrayList<ISOCountry>();
        if (_lastCountryOfUse != null) {
            fallbackList.add(_lastCountryOfUse);
        }
        if (_signupCountry != null) {
            fallbackList.add(_signupCountry);
        }
        return fallbackList;
    }

    @Override
    public String toString() {
        return objectToString(this);
    }

    public GeoRequest copy() {
        // Carries over the current lastCountryOfUse, which may have changed since build, and a
        // copy of the effective settings.
        return new GeoRequest(_builder.copy().lastCountryOfUse(_lastCountryOfUse).settings(_settings.copy()));
    }

    /**
     * Appends "name: value, " for each non-static, non-synthetic declared field, including the
     * retained builder, then closes with "}". Field order follows getDeclaredFields, which the JDK
     * does not guarantee.
     */
    private static String objectToString(Object instance) {
        StringBuilder buf = new StringBuilder();
        buf.append(instance.getClass().getSimpleName()).append(" {");
        Field[] fields = instance.getClass().getDeclaredFields();
        for (Field field : fields) {
            try {
                if (Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                if (Modifier.isPrivate(field.getModifiers())) {
                    // Private fields need setAccessible before field.get can read them.
                    field.setAccessible(true);
                }
                if (!field.isSynthetic()) {
                    buf.append(field.getName()).append(": ").append(field.get(instance));
                    buf.append(", ");
                }
            } catch (IllegalAccessException ex) {
                ex.printStackTrace();
                log.error(ex);
            }
        }
        buf.append("}");
        return buf.toString();
    }
}
