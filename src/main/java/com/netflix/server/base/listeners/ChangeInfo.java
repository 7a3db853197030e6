package com.netflix.server.base.listeners;

import java.util.List;

import javax.servlet.http.Cookie;

/**
 * A interface for various information about a change.
 *
 */
public interface ChangeInfo {

    /**
     * @return The type of entity being mutated.
     */
    MutatedEntity getEntity();

    /**
     * The name of the entity being mutated <em>if supported</em>. E.g. if
     * you listen on header, the value will be the name of the header being mutated.
     *
     * @return The name of the entity being mutated, or the string form of the entity type if it has no name.
     */
    String getEntityName();

    /**
     * The action being taken on the entity.
     *
     * @return The action being taken on the entity i.e. the change being proposed.
     */
    MutationType getMutationType();

    /**
     * The previous value of the entity. For some {@link MutationType}s, this may be empty. One such an example
     * is when creating a new entity. This is because the value may not be applicable. For headers, this would be the
     * list of values that are already set for that header.
     *
     * The value returned by this method is most unreliable because it can change <em>after</em> this value was computed.
     *
     * @return The previous value of the entity.
     */
    List getOldValue();

    /**
     * The new value that the entity will mutate to, IF the change is not vetoed. The runtime type of the object
     * will depend on the entity and/or the catpured event. <br/><br/>
     *
     * <ul>
     <li>If the {@link #getEntity()} is of the type {@link MutatedEntity#Cookie COOKIE} then this will be of
     type {@link Cookie}</li>
     <li>If the {@link #getEntity()} is of the type {@link MutatedEntity#Header HEADER} then this will be of
     type {@link String}</li>
     <li>If the {@link #getEntity()} is of the type {@link MutatedEntity#ResponseCode RESPONSE_CODE} then this will be of
     type {@link Integer}</li>
     * </ul>
     *
     * @return The new value that the entity will mutate to, IF the change is not vetoed.
     */
    Object getProposedValue();

    /**
     * The new value that the entity will mutate to, IF the change is not vetoed, represented as a string. <br/><br/>
     *
     * This makes no sense for certain type of entities. In such cases this method would throw an exception.
     *
     * @return The String value that the entity will mutate to, IF the change is not vetoed.
     *
     * @throws IllegalStateException If it makes no sense for this mutated entity to be returned as a String.
     */
    String getProposedValueAsString();

    /**
     * The new value that the entity will mutate to, IF the change is not vetoed, represented as an Integer. <br/><br/>
     *
     * This makes no sense for certain type of entities. In such cases this method would throw an exception.
     *
     * @return The Integer value that the entity will mutate to, IF the change is not vetoed.
     *
     * @throws NumberFormatException If the entity cannot be converted to an integer.
     */
    Integer getProposedValueAsInt() throws NumberFormatException;

    /**
     * The new value that the entity will mutate to, IF the change is not vetoed, represented as a Cookie. <br/><br/>
     *
     * This can only be called for cookies, for other entities, this method will throw an exception.
     *
     * @return The Cookie value that the entity will mutate to, IF the change is not vetoed.
     *
     * @throws IllegalStateException If the mutated entity does not represent a cookie.
     */
    Cookie getProposedValueAsCookie() throws IllegalStateException;

}
