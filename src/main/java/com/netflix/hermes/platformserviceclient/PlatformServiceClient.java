/*
 * Wraps a REST client for the platformservice property endpoints: it reads all properties, one
 * property by id or the properties of one application, and creates, updates and deletes single
 * properties. The shared restClient field is set by initialize and cleared by shutdown, so
 * initialize must have run before any request method is called. Each request method validates its
 * input through a chain of private validators, starts a Tracer, sends XML through the post, get or
 * delete helpers (updates call restClient directly), and maps service error codes to JPA
 * exceptions. In finally it releases any response it received and stops the tracer. Instances come
 * from dependency injection or, in NFLIBRARY mode, from getInstance.
 */
package com.netflix.hermes.platformserviceclient;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.netflix.governator.guice.lazy.FineGrainedLazySingleton;
import com.netflix.hermes.HermesLibrary;
import com.netflix.lifecycle.LifecycleMode;
import com.netflix.logging.Counter;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.logging.Tracer;
import com.netflix.niws.client.IClientResponse;
import com.netflix.niws.client.NFMultivaluedMap;
import com.netflix.niws.client.NIWSClientException;
import com.netflix.niws.client.NiwsClientConfig;
import com.netflix.niws.client.RestClient;
import com.netflix.niws.client.RestClientFactory;

import java.net.URI;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.persistence.EntityExistsException;
import javax.persistence.EntityNotFoundException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

/**
 * Lazy singleton under Guice, so one instance and its single RestClient serve every caller in the
 * injector.
 */
@FineGrainedLazySingleton
public class PlatformServiceClient {
    private static final ILog logger = LogManager.getLogger(PlatformServiceClient.class);
    private static final String TRACER_PREFIX = "Hermes: PlatformServiceClient: ";
    /**
     * The same name registers the client in initialize and then fetches it back from
     * RestClientFactory, so the factory's client properties must be configured under this name.
     */
    public static final String PLATFORMSERVICE_CLIENT_NAME = "hermes_platformservice_client";
    private static final String ALL_PROPS_URL = "/platformservice/REST/v1/props/allprops";
    private static final String SINGLE_PROP_URL = "/platformservice/REST/v1/props/property";
    /**
     * Appended to SINGLE_PROP_URL as a path segment, giving
     * "/platformservice/REST/v1/props/property/getPropertyById".
     */
    public static final String GET_PROPERTY_BY_ID = "getPropertyById";
    public static final String SIMPLEQUERY_URL = "/platformservice/REST/v1/props/simplequery";
    /**
     * Compared case-insensitively in validatePropertyForWrite, so an env of "PROD" or "Prod" also
     * requires a cmcTicket.
     */
    public static final String PROD_ENV = "prod";

    /**
     * Volatile so that a client set by initialize or cleared by shutdown on one thread is seen by
     * request threads; null means not yet initialized or already shut down.
     */
    private volatile RestClient restClient = null;

    /**
     * Leaves restClient null; the container's PostConstruct call to initialize creates it.
     */
    @Inject
    public PlatformServiceClient(HermesLibrary hermesLib) {

    }

    /*
     * for use by NFLibrary
     */
    private PlatformServiceClient() {
    }

    /**
     * Holder idiom: INSTANCE is built only when getInstance first touches this class, and the JVM
     * runs class initialization once, so concurrent first calls get the same object.
     */
    private static class SingletonHolder {
        private static final PlatformServiceClient INSTANCE = new PlatformServiceClient();
    }

    /**
     * Throws IllegalStateException in dependency-injection mode; the returned instance still needs
     * initialize before any request is sent.
     */
    public static PlatformServiceClient getInstance() {
        Preconditions.checkState(LifecycleMode.get() == LifecycleMode.NFLIBRARY,
                "Do not call getInstance() when in Dependency Injection mode");
        return SingletonHolder.INSTANCE;
    }

    /**
     * Initialize the client. Needs to be called only once when the service starts; a later call
     * (the library's, after NetflixConfiguration.loadSimpleDBPropertiesConfig) keeps the client.
     */
    @PostConstruct
    public void initialize() {
        // A non-null client means initialization already happened; after shutdown the field is
        // null again, so a later call registers a fresh client.
        if (restClient != null) {
            return;
        }
        try {
            RestClientFactory.registerRestClientUsingProperties(PLATFORMSERVICE_CLIENT_NAME);
        } catch (NIWSClientException e) {
            throw new RuntimeException(String.format("failed to register rest client: %s", PLATFORMSERVICE_CLIENT_NAME));
        }
        restClient = RestClientFactory.getClient(PLATFORMSERVICE_CLIENT_NAME);
        // Turns a missing factory client into an IllegalStateException at startup instead of a
        // failure on the first request.
        Preconditions.checkState(restClient != null, "get null RestClient from factory");
    }

    @PreDestroy
    public void shutdown() {
        RestClientFactory.shutdownRestClient(restClient);
        // Clearing the field lets a later initialize pass its null check and register again.
        restClient = null;
    }

    /**
     * Fetches every persisted property in one GET and logs how many came back.
     */
    public PersistedProperties getPersistedProperties() {
        IClientResponse response = null;
        final Tracer tracer = Tracer.startNewTracer(TRACER_PREFIX + "getPersistedProperties");
        try {
            URI uri = UriBuilder.fromUri(ALL_PROPS_URL).build();
            response = get(uri, null, null);
            // Only status 200 counts as success; any other status, even 201 or 204, is a failure.
            if (response.getStatus() != Response.Status.OK.getStatusCode()) {
                throw new RuntimeException(String.format("failed to get persisted properties"));
            }
            PersistedProperties persistedProperties = response.getEntity(PersistedProperties.class);
            logger.infof("total number of properties: %d", persistedProperties.getPropertiesList().size());
            return persistedProperties;
        } catch (Exception e) {
            // Every failure, including the non-OK exception thrown just above, reaches the caller
            // as a RuntimeException with the detail in its cause.
            throw new RuntimeException("failed to get persisted properties", e);
        } finally {
            if (response != null) {
                response.releaseResources();
            }
            tracer.stopAndLogTracer();
        }
    }

    /**
     * Same as createPropertyAndReturnId but discards the id the service assigns.
     */
    public void createProperty(Property property) throws EntityExistsException {
        createPropertyAndReturnId(property);
    }

    /**
     * Create new property
     *
     * @param property Property instance which represents a platformservice property
     * @throws EntityExistsException
     */
    public String createPropertyAndReturnId(Property property) throws EntityExistsException {
        logger.infof("creating property: %s", property);
        // Validation runs before the tracer and the try block, so a NullPointerException or
        // IllegalArgumentException from Preconditions reaches the caller unwrapped and untraced.
        validatePropertyForPut(property);
        final Tracer tracer = Tracer.startNewTracer(TRACER_PREFIX + "createProperty");
        IClientResponse response = null;
        try {
            URI uri = UriBuilder.fromUri(SINGLE_PROP_URL).build();

            response = post(uri, property, null);

            if (response.getStatus() != Response.Status.OK.getStatusCode()) {
                // A non-OK body is read as an ErrorResponse; if that read fails, its exception
                // falls to the generic catch and is wrapped in a RuntimeException.
                ErrorResponse payload = response.getEntity(ErrorResponse.class);
                // The counter name ends with the code, for example "... create property failed:
                // 4001", so each error code is counted separately.
                Counter.increment(TRACER_PREFIX + "create property failed: " + payload.getErrorCode());
                // 4001: property already exists, 4002: invalid payload
                if (payload.getErrorCode() == 4001) {
                    String errorMsg = String.format("failed to create property because property already exists:" +
                            " id = %s, errorCode = %d, errorMessage = %s",
                            property.getCompositeKey(), payload.getErrorCode(), payload.getErrorMsg());
                    throw new EntityExistsException(errorMsg);
                } else if (payload.getErrorCode() == 4002) {
                    String errorMsg = String.format("failed to create property, validation failed : "
                                    + "id = %s, errorCode = %d, errorMessage = %s",
                            property.getCompositeKey(), payload.getErrorCode(), payload.getErrorMsg());
                    throw new IllegalArgumentException(errorMsg);
                } else {
                    String errorMsg = String.format("failed to create property : "
                                    + " id = %s, errorCode = %d, errorMessage = %s",
                            property.getCompositeKey(), payload.getErrorCode(), payload.getErrorMsg());
                    throw new RuntimeException(errorMsg);
                }
            }

            Property returnedProperty = response.getEntity(Property.class);
            logger.infof("created property: %s", returnedProperty);
            // The id returned is the one in the service's response body, not a value taken from
            // the input property.
            return returnedProperty.getPropertyId();
        } catch (EntityExistsException e) {
            throw e;
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(String.format("failed to create property: id = %s",
                    property.getCompositeKey()), e);
        } finally {
            if (response != null) {
                response.releaseResources();
            }
            tracer.stopAndLogTracer();
        }
    }

    /**
     * Requires the same fields as a create, then sends only the identity and the mutable fields,
     * with retries enabled for this one request.
     */
    public void updateProperty(Property property) throws EntityNotFoundException {
        logger.infof("updating property: %s", property);
        validatePropertyForPut(property);
        // create lightweight payload
        Property updateProp = new Property();
        // The update payload names its target by putting the composite key in propertyId; key and
        // env themselves are not copied.
        updateProp.setPropertyId(property.getCompositeKey());
        updateProp.setValue(property.getValue());
        updateProp.setUpdatedBy(property.getUpdatedBy());
        updateProp.setSourceOfUpdate(property.getSourceOfUpdate());
        updateProp.setCmcTicket(property.getCmcTicket());
        updateProp.setConstraints(property.getConstraints());
        updateProp.setTtl(property.getTtl());
        updateProp.setTs(property.getTs());

        final Tracer tracer = Tracer.startNewTracer(TRACER_PREFIX + "updateProperty");
        IClientResponse response = null;
        try {
            // enable retries for this request
            NiwsClientConfig overriddenClientConfig = new NiwsClientConfig();
            // This config applies to this request only, so the client may retry the POST without
            // changing the shared client's settings.
            overriddenClientConfig.setProperty(NiwsClientConfig.NiwsClientConfigKey.RequestSpecificRetryOn, "true");
            URI uri = UriBuilder.fromUri(SINGLE_PROP_URL).build();
            // Calls execute directly because the post helper always passes a null request config,
            // which would drop the retry override.
            response = restClient.execute(RestClient.Verb.POST, uri, createHeaders(), null, overriddenClientConfig,
                    updateProp, null);
            if (response.getStatus() != Response.Status.OK.getStatusCode()) {
                ErrorResponse payload = response.getEntity(ErrorResponse.class);
                Counter.increment(TRACER_PREFIX + "update property failed: " + payload.getErrorCode());
                // 4004: property not found
                if (payload.getErrorCode() == 4004) {
                    throw new EntityNotFoundException(String.format("failed to update property because property" +
                                    " not found: id = %s, errorCode = %d, errorMessage = %s",
                            property.getCompositeKey(), payload.getErrorCode(), payload.getErrorMsg()));
                } else {
                    // This NIWSClientException is caught by the generic catch below and rethrown
                    // as a RuntimeException, so only EntityNotFoundException escapes as itself.
                    throw new NIWSClientException(String.format("failed to update property: id = %s, errorCode = %d,"
                                    + " errorMessage = %s",
                            property.getCompositeKey(), payload.getErrorCode(), payload.getErrorMsg()));
                }
            }

            // The returned property is parsed only so it can be logged; the method returns
            // nothing.
            Property returnedProperty = response.getEntity(Property.class);
            logger.infof("updated property: %s", returnedProperty);
        } catch (EntityNotFoundException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(String.format("failed to update property: id = %s", property.getCompositeKey()),
                    e);
        } finally {
            if (response != null) {
                response.releaseResources();
            }
            tracer.stopAndLogTracer();
        }
    }

    /**
     * Looks a property up by composite key; the caller's property acts purely as a query and must
     * hold key and env with every other field null.
     */
    public String getPropertyValue(Property property) throws EntityNotFoundException {
        logger.infof("getting property: %s", property);
        validatePropertyForRead(property);
        Property returnedProperty = getPropertyById(property.getCompositeKey());
        return returnedProperty.getValue();
    }

    public Property getPropertyById(String propertyId) throws EntityNotFoundException {
        final Tracer tracer = Tracer.startNewTracer(TRACER_PREFIX + "getProperty");
        IClientResponse response = null;
        try {
            NFMultivaluedMap<String, String> queryParams = new NFMultivaluedMap<String, String>();
            // Sends the id as a single-valued query parameter, so an id of "abc" becomes "?id=abc"
            // on the getPropertyById path.
            queryParams.put("id", Lists.newArrayList(propertyId));
            final String urlStr = SINGLE_PROP_URL + "/" + GET_PROPERTY_BY_ID;
            URI uri = UriBuilder.fromUri(urlStr).build();
            response = get(uri, null, queryParams);
            if (response.getStatus() != Response.Status.OK.getStatusCode()) {
                ErrorResponse payload = response.getEntity(ErrorResponse.class);
                // 4004: property not found
                if (payload.getErrorCode() == 4004) {
                    throw new EntityNotFoundException(String.format("failed to get property because property" +
                                    " not found: id = %s, errorCode = %d, errorMessage = %s",
                            propertyId, payload.getErrorCode(), payload.getErrorMsg()));
                }
                // Any non-OK status other than 4004 lands here, and this exception is then wrapped
                // again by the generic catch below.
                throw new RuntimeException(String.format("failed to get property: id = %s, errorCode = %d, "
                                + "errorMessage = %s",
                        propertyId, payload.getErrorCode(), payload.getErrorMsg()));
            }

            Property returnedProperty = response.getEntity(Property.class);
            logger.debugf("fetched property: %s", returnedProperty);
            return returnedProperty;
        } catch (EntityNotFoundException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(String.format("failed to get property: id = %s", propertyId), e);
        } finally {
            if (response != null) {
                response.releaseResources();
            }
            tracer.stopAndLogTracer();
        }
    }

    /**
     * Returns the properties for the application that you pass in.
     *
     * @param appId the name of your application
     * @return PersistedProperties - a collection of properties
     */
    public PersistedProperties getPropertiesForApplication(String appId) {
        final Tracer tracer = Tracer.startNewTracer(TRACER_PREFIX + "getPropertiesForApplication");
        IClientResponse response = null;
        try {
            NFMultivaluedMap<String, String> queryParams = new NFMultivaluedMap<String, String>();
            // A null or empty appId is still sent; only the service decides how to answer it.
            queryParams.put("appId", Lists.newArrayList(appId));
            URI uri = UriBuilder.fromUri(SIMPLEQUERY_URL).build();
            response = get(uri, null, queryParams);
            if (response.getStatus() != Response.Status.OK.getStatusCode()) {
                ErrorResponse payload = response.getEntity(ErrorResponse.class);
                throw new RuntimeException(String.format("failed to get properties for appId : %s, errorCode = %d,"
                                + " errorMessage = %s",
                        appId, payload.getErrorCode(), payload.getErrorMsg()));
            }
            PersistedProperties persistedProperties = response.getEntity(PersistedProperties.class);
            logger.debugf("fetched properties: %s", persistedProperties);
            return persistedProperties;
        } catch (Exception e) {
            throw new RuntimeException(String.format("failed to get properties for appId = %s", appId), e);
        } finally {
            if (response != null) {
                response.releaseResources();
            }
            tracer.stopAndLogTracer();
        }
    }

    /**
     * Sends a DELETE with the composite key and the audit fields as query parameters and no body;
     * only a 4004 reply becomes EntityNotFoundException.
     */
    public void deleteProperty(Property property) throws EntityNotFoundException {
        logger.infof("deleting property: %s", property);
        validatePropertyForDelete(property);

        final Tracer tracer = Tracer.startNewTracer(TRACER_PREFIX + "updateProperty");
        IClientResponse response = null;
        try {
            final String urlStr = SINGLE_PROP_URL + "/" + "deletePropertyById";
            URI uri = UriBuilder.fromUri(urlStr).build();
            NFMultivaluedMap<String, String> params = new NFMultivaluedMap<String, String>();
            // Params are added one value per name; cmcTicket is only required for the prod env, so
            // for other envs it may be null here.
            params.add("id", property.getCompositeKey());
            params.add("source", property.getSourceOfUpdate());
            params.add("updatedBy", property.getUpdatedBy());
            params.add("cmcTicket", property.getCmcTicket());
            response = delete(uri, params);
            // A 200 reply is the only success; no response body is read on success.
            if (response.getStatus() != Response.Status.OK.getStatusCode()) {
                ErrorResponse payload = response.getEntity(ErrorResponse.class);
                Counter.increment(TRACER_PREFIX + "update property failed: " + payload.getErrorCode());
                // 4004: property not found
                if (payload.getErrorCode() == 4004) {
                    throw new EntityNotFoundException(String.format("failed to delete property because property not" +
                                    " found: id = %s, errorCode = %d, errorMessage = %s",
                            property.getCompositeKey(), payload.getErrorCode(), payload.getErrorMsg()));
                } else {
                    throw new NIWSClientException(String.format("failed to delete property: id = %s, errorCode = %d,"
                                    + " errorMessage = %s",
                            property.getCompositeKey(), payload.getErrorCode(), payload.getErrorMsg()));
                }
            }
            logger.infof("deleted fast property: id = %s", property.getCompositeKey());
        } catch (EntityNotFoundException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(String.format("failed to delete property: id = %s", property.getCompositeKey()),
                    e);
        } finally {
            if (response != null) {
                response.releaseResources();
            }
            tracer.stopAndLogTracer();
        }
    }

    /**
     * A fresh map is built for every request, so headers are never shared between concurrent
     * calls; both Accept and Content-Type are XML.
     */
    private NFMultivaluedMap<String, String> createHeaders() {
        NFMultivaluedMap<String, String> headers = new NFMultivaluedMap<String, String>();
        headers.add("Accept", MediaType.APPLICATION_XML);
        headers.add("Content-Type", MediaType.APPLICATION_XML);
        return headers;
    }

    /**
     * Sends obj as the request body with no request-specific config, so the shared client's
     * settings apply unchanged.
     */
    private IClientResponse post(URI uri, Object obj, NFMultivaluedMap<String, String> params) throws
            NIWSClientException {
        return restClient.execute(RestClient.Verb.POST, uri, createHeaders(), params, null, obj,
                null);
    }

    /**
     * Sends no body and no request-specific config; only the query params vary between callers.
     */
    private IClientResponse get(URI uri, Long ifModifiedSince,
                                NFMultivaluedMap<String, String> params) throws NIWSClientException {
        return restClient.execute(RestClient.Verb.GET, uri, createHeaders(), params, null, null,
                null);
    }

    private IClientResponse delete(URI uri, NFMultivaluedMap<String, String> params) throws NIWSClientException {
        return restClient.execute(RestClient.Verb.DELETE, uri, createHeaders(), params, null, null,
                null);
    }

    /**
     * Preconditions.checkNotNull throws NullPointerException with the given message when key or
     * env is missing; every other validator starts here.
     */
    private void validatePropertyForCommon(Property property) {
        Preconditions.checkNotNull(property.getKey(), "please set key field");
        Preconditions.checkNotNull(property.getEnv(), "please set env field");
    }

    /**
     * A read must carry only identity fields, so each of these checks throws
     * IllegalArgumentException if a write field such as value or ttl is set.
     */
    private void validatePropertyForRead(Property property) {
        validatePropertyForCommon(property);
        Preconditions.checkArgument(property.getValue() == null, "please leave value field null");
        Preconditions.checkArgument(property.getUpdatedBy() == null, "please leave updatedBy field null");
        Preconditions.checkArgument(property.getSourceOfUpdate() == null, "please leave sourceOfUpdate field null");
        Preconditions.checkArgument(property.getCmcTicket() == null, "please leave value cmcTicket null");
        Preconditions.checkArgument(property.getConstraints() == null, "please leave constraints field null");
        Preconditions.checkArgument(property.getTtl() == null, "please leave ttl field null");
        Preconditions.checkArgument(property.getTs() == null, "please leave ts cmcTicket null");
    }

    /**
     * Shared by put and delete: every write needs key, env, updatedBy and sourceOfUpdate.
     */
    private void validatePropertyForWrite(Property property) {
        validatePropertyForCommon(property);
        Preconditions.checkNotNull(property.getUpdatedBy(), "please set updatedBy field");
        Preconditions.checkNotNull(property.getSourceOfUpdate(), "please set sourceOfUpdate field");
        // For example, env "Prod" without a cmcTicket fails here, while env "test" without one
        // passes.
        if (property.getEnv() != null && property.getEnv().equalsIgnoreCase(PROD_ENV)) {
            Preconditions.checkNotNull(property.getCmcTicket(), "please set value cmcTicket");
        }
    }

    /**
     * Create and update also need a value, so this adds that one check on top of the write rules.
     */
    private void validatePropertyForPut(Property property) {
        validatePropertyForWrite(property);
        Preconditions.checkNotNull(property.getValue(), "please set value field");
    }

    /**
     * Delete needs the audit fields but not a value, so it uses only the write rules.
     */
    private void validatePropertyForDelete(Property property) {
        validatePropertyForWrite(property);
    }
}
