/*
 * REST endpoints under /eventbus for inspecting the event bus and editing its filters at runtime:
 * listing subscribers and registered event types, and reading, adding and removing filters per
 * subscriber or per event type. Every filter change first calls onAnyInstanceLevelConfigChange,
 * which on the first change turns off cluster participation and stops the persistence handler.
 * Subscriber ids used in filter paths are resolved through SubscriberInfoCache, which in this
 * class is filled only by getAllSubscribers. Jersey's Singleton makes one instance serve all
 * requests, so the participation flag is an AtomicBoolean shared across request threads.
 */
package com.netflix.eventbus.resource;

import com.google.common.base.Preconditions;
import com.netflix.config.ConfigurationManager;
import com.netflix.eventbus.filter.EventFilterCompiler;
import com.netflix.eventbus.filter.lang.InvalidFilterException;
import com.netflix.eventbus.impl.EventBusProvider;
import com.netflix.eventbus.persistence.PersistenceHandlerProvider;
import com.netflix.eventbus.spi.EventBus;
import com.netflix.eventbus.spi.EventFilter;
import com.netflix.eventbus.spi.SubscriberInfo;
import com.sun.jersey.spi.resource.Singleton;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
@Path("/eventbus")
public class EventBusResource {

    private static final Logger LOGGER = LoggerFactory.getLogger(EventBusResource.class);

    public static final String PATH_CONFIG_CLUSTER_ENABLED = "/config/cluster/enabled";
    public static final String PATH_GET_ALL_SUBS = "/subscribers";
    public static final String PATH_GET_SUB_FILTERS = "/subscribers/{subId}/filters";
    public static final String PATH_GET_ALL_EVENT_TYPES = "/events";
    public static final String EVENT_TYPE_QP = "eventType";
    public static final String SUB_ID_QP = "subId";
    public static final String FILTER_QP = "filter";
    public static final String FILTERS_QP = "filters";

    /**
     * True while this instance takes part in cluster-wide config; in this class it only ever moves
     * from true to false.
     */
    private AtomicBoolean PARTICIPATING_IN_CLUSTER;
    private SubscriberInfoCache subscriberInfoCache;

    public EventBusResource() {
        // The property defaults to false, so participation starts enabled unless the property is
        // set to true.
        boolean disableClusterParticipation = ConfigurationManager.getConfigInstance()
                                                      .getBoolean("eventbus.disable.cluster.participation", false);
        PARTICIPATING_IN_CLUSTER = new AtomicBoolean(!disableClusterParticipation);
        subscriberInfoCache = new SubscriberInfoCache();
    }

    @GET
    @Consumes(MediaType.WILDCARD)
    @Produces(MediaType.APPLICATION_JSON)
    @Path(PATH_CONFIG_CLUSTER_ENABLED)
    public ClusterParticipationStatus isParticipatingInCluster() {
        if (PARTICIPATING_IN_CLUSTER.get()) {
            return ClusterParticipationStatus.ENABLED;
        }
        return ClusterParticipationStatus.DISABLED;
    }

    @GET
    @Consumes(MediaType.WILDCARD)
    @Produces(MediaType.APPLICATION_JSON)
    @Path(PATH_GET_ALL_SUBS)
    public Subscribers getAllSubscribers(@QueryParam(EVENT_TYPE_QP) String eventClassName) throws MissingResourceException {
        final EventBus eventBus = EventBusProvider.getEventBus();

        Set<SubscriberInfo> allSubscribers;
        // Without the eventType query parameter every subscriber is listed; an unknown class name
        // raises MissingResourceException, which the exception mapper returns as 404.
        if (null != eventClassName) {
            Class<?> eventType = getEventType(eventClassName);
            allSubscribers = eventBus.getAllSubscribersForAnEvent(eventType);
        } else {
            allSubscribers = eventBus.getAllSubscribers();
        }

        List<SubscriberInfoBean> toReturn = new ArrayList<SubscriberInfoBean>(allSubscribers.size());
        for (SubscriberInfo subscriber : allSubscribers) {
            // Each bean carries the subscriber's current filters, read from the bus at request
            // time.
            EventFilters filtersForSubscriber = getFiltersForSubscriber(subscriber);
            SubscriberInfoBean subscriberInfo = new SubscriberInfoBean(subscriber, filtersForSubscriber);
            toReturn.add(subscriberInfo);
            /* We need this cache so that we can get the subscriber reverse lookup by id. */
            subscriberInfoCache.addSubscriberInfo(subscriberInfo.getId(), subscriber);
        }
        return new Subscribers(toReturn);
    }

    @GET
    @Consumes(MediaType.WILDCARD)
    @Produces(MediaType.APPLICATION_JSON)
    @Path(PATH_GET_SUB_FILTERS)
    public EventFilters getFilterForSubscriber(@PathParam(SUB_ID_QP) String subId) throws MissingResourceException {
        // The lookup relies on the id having been cached by an earlier subscriber listing.
        final SubscriberInfo subMethod = subscriberInfoCache.getSubscriberMethod(subId);
        return getFiltersForSubscriber(subMethod);
    }

    @PUT
    @Consumes(MediaType.WILDCARD)
    @Produces(MediaType.APPLICATION_JSON)
    @Path(PATH_GET_SUB_FILTERS)
    public EventFilters addFilterForSubscriber(@PathParam(SUB_ID_QP) String subId,
                                               @QueryParam(FILTER_QP) String filterString)
            throws MissingResourceException, InvalidFilterException {
        // A null or empty filter throws IllegalArgumentException, which the exception mapper
        // answers with 400.
        Preconditions.checkArgument(filterString != null && !filterString.isEmpty());
        // This runs before the subscriber lookup and the compile, so cluster participation is
        // turned off even when the request then fails.
        onAnyInstanceLevelConfigChange();
        SubscriberInfo subMethod = subscriberInfoCache.getSubscriberMethod(subId);
        EventBus eventBus = EventBusProvider.getEventBus();
        // Placeholders are replaced before compiling; a compile failure propagates as a filter
        // parse error and is returned as 400.
        EventFilter eventFilter = EventFilterCompiler.compileInfixNotation(sanitizeFilterString(filterString));
        eventBus.addFilterForSubscriber(eventFilter, subMethod);
        // The response is the subscriber's full filter set read back from the bus after the
        // change, not just the added filter.
        return getFiltersForSubscriber(subMethod);
    }

    @DELETE
    @Consumes(MediaType.WILDCARD)
    @Produces(MediaType.APPLICATION_JSON)
    @Path(PATH_GET_SUB_FILTERS)
    public EventFilters removeFiltersForSubscriber(@PathParam(SUB_ID_QP) String subId,
                                                   @QueryParam(FILTERS_QP) List<String> filtersToRemove)
            throws MissingResourceException, InvalidFilterException {
        onAnyInstanceLevelConfigChange();

        SubscriberInfo subscriberMethod = subscriberInfoCache.getSubscriberMethod(subId);

        // A missing or empty filters parameter clears every filter of the subscriber; with two
        // filters parameters, only those two compiled filters are removed.
        if (null == filtersToRemove || filtersToRemove.size() == 0) {
            EventBusProvider.getEventBus().clearFiltersForSubscriber(subscriberMethod);
        } else {

            EventFilter[] toRemove = new EventFilter[filtersToRemove.size()];
            final int filtersToRemoveLength = filtersToRemove.size();
            // All filters are compiled before any is removed, so one invalid filter string fails
            // the request without removing the others.
            for (int i = 0; i < filtersToRemoveLength; i++) {
                String filterToRemove = sanitizeFilterString(filtersToRemove.get(i));
                toRemove[i] = EventFilterCompiler.compileInfixNotation(filterToRemove);
            }

            EventBusProvider.getEventBus().removeFiltersForSubscriber(subscriberMethod, toRemove);
        }

        return getFiltersForSubscriber(subscriberMethod);
    }

    @GET
    @Consumes(MediaType.WILDCARD)
    @Produces(MediaType.APPLICATION_JSON)
    @Path(PATH_GET_ALL_EVENT_TYPES)
    public List<EventTypeInfo> getAllEventTypes() throws MissingResourceException {

        // Each type is reported by its fully qualified class name, the same form the eventType
        // parameters pass to Class.forName.
        Set<Class<?>> allRegisteredEventTypes = EventBusProvider.getEventBus().getAllRegisteredEventTypes();

        List<EventTypeInfo> toReturn = new ArrayList<EventTypeInfo>();
        for (Class<?> registeredEventType : allRegisteredEventTypes) {
            toReturn.add(new EventTypeInfo(registeredEventType.getName()));
        }
        return toReturn;
    }

    @GET
    @Consumes(MediaType.WILDCARD)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/events/{eventType}/filters")
    public EventFilters getFilterForEvent(@PathParam("eventType") String eventClassName) throws MissingResourceException {
        // Empty event type names are rejected with IllegalArgumentException before any class
        // lookup.
        Preconditions.checkArgument(eventClassName != null && !eventClassName.isEmpty());
        Class<?> eventType = getEventType(eventClassName);
        return getFiltersForEvent(eventType);
    }

    @PUT
    @Consumes(MediaType.WILDCARD)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/events/{eventType}/filters")
    public EventFilters addFilterForEvent(@PathParam("eventType") String eventClassName,
                                          @QueryParam("filter") String filterString)
            throws MissingResourceException, InvalidFilterException {
        Preconditions.checkArgument(filterString != null && !filterString.isEmpty());
        // As with subscriber filters, participation is switched off before the event type is
        // resolved.
        onAnyInstanceLevelConfigChange();
        Class<?> eventType = getEventType(eventClassName);
        EventBus eventBus = EventBusProvider.getEventBus();
        EventFilter eventFilter = EventFilterCompiler.compileInfixNotation(sanitizeFilterString(filterString));
        eventBus.addFilterForEvent(eventFilter, eventType);
        return getFiltersForEvent(eventType);
    }

    /*
     * Replaces the "EQUALS" placeholder sent by clients with the "=" sign of the filter DSL.
     */
    private String sanitizeFilterString(String filterString) {
        // replaceAll treats its first argument as a regex, which here has no special characters;
        // every occurrence is replaced, so "xEQUALSy" becomes "x=y".
        return filterString.replaceAll("EQUALS", "=");
    }

    @DELETE
    @Consumes(MediaType.WILDCARD)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/events/{eventType}/filters")
    public EventFilters removeFiltersForEvent(@PathParam("eventType") String eventClassName,
                                              @QueryParam("filters") List<String> filtersToRemove)
            throws MissingResourceException, InvalidFilterException {

        onAnyInstanceLevelConfigChange();

        Class<?> eventType = getEventType(eventClassName);

        // Same rule as for subscribers: a missing or empty filters list clears all filters on the
        // event type.
        if (null == filtersToRemove || filtersToRemove.size() == 0) {
            EventBusProvider.getEventBus().clearFiltersForEvent(eventType);
        } else {

            EventFilter[] toRemove = new EventFilter[filtersToRemove.size()];
            final int filtersToRemoveLength = filtersToRemove.size();
            for (int i = 0; i < filtersToRemoveLength; i++) {
                String filterToRemove = sanitizeFilterString(filtersToRemove.get(i));
                toRemove[i] = EventFilterCompiler.compileInfixNotation(filterToRemove);
            }

            EventBusProvider.getEventBus().removeFiltersForEvent(eventType, toRemove);
        }

        return getFiltersForEvent(eventType);
    }

    private void onAnyInstanceLevelConfigChange() {
        // compareAndSet makes only the first change stop the persistence handler, even when
        // several change requests arrive at once; later calls do nothing.
        if (PARTICIPATING_IN_CLUSTER.compareAndSet(true, false)) {
            PersistenceHandlerProvider.getPersistenceHandler().stop();
        }
    }

    private EventFilters getFiltersForEvent(Class<?> eventType) {
        Set<EventFilter> filtersForAnEvent = EventBusProvider.getEventBus().getFiltersForAnEvent(eventType);
        return createEventFilterInfo(filtersForAnEvent);
    }

    private Class<?> getEventType(String eventClassName) throws MissingResourceException {
        try {
            // Class.forName loads and initializes the named class using this class's loader.
            return Class.forName(eventClassName);
        } catch (ClassNotFoundException e) {
            LOGGER.info(String.format("Invalid event class name %s. No class found with such a name", eventClassName));
            // The missing class becomes a 404 response through EventBusExceptionMapper.
            throw new MissingResourceException("EventType", eventClassName);
        }
    }

    private EventFilters getFiltersForSubscriber(SubscriberInfo subMethod) {
        EventBus eventBus = EventBusProvider.getEventBus();
        Set<EventFilter> filters = eventBus.getFilterForASubscriber(subMethod);
        return createEventFilterInfo(filters);
    }

    private EventFilters createEventFilterInfo(Set<EventFilter> filters) {
        // Collecting into a HashSet collapses filters whose dsl, language and class name all
        // match, because EventFilterInfo defines equality over those three fields.
        Set<EventFilterInfo> filterInfos = new HashSet<EventFilterInfo>(filters.size());
        for (EventFilter filter : filters) {
            filterInfos.add(new EventFilterInfo(filter));
        }
        return new EventFilters(filterInfos);
    }
}
