package com.netflix.aws.route53;

import com.netflix.aws.AWSException;
import com.netflix.aws.AWSRequest;

import java.util.Map;
import java.util.Set;

/**
 * IRoute53 interface.
 * 
 */

public interface IRoute53 {

    // Domain names supported in Route53.
    Set<String> getSupportedRoute53DomainNames();

    /**
     * Gets a ResourceRecordSet for the fully qualified host.
     * 
     * @param zone
     *            where Resource Record is to reside in Route53
     * @param fullyQualifiedHost
     *            - Fully qualified host name.
     * @return ResourceRecordSet if one exists.
     */
    ResourceRecordSet getRecordForHost(String zone, String fullyQualifiedHost)
            throws AWSException;

    /**
     * Register to DNS with defined TTL and weight values.
     * 
     * @param zone
     *            where Resource Record is to reside in Route53 
     * @param host
     *            - FQDN
     * @param type
     *            - type of host (i.e., CNAME, A...)
     * @param ttl
     *            the time to live in second
     * @param value
     *            value associated with specific type (i.e., IP for A type)
     * @return ChangeResponse
     * @throws AWSException
     */
    ChangeResponse register(String zone, String host, ResourceRecordSet.Type type, int ttl,
            String value) throws AWSException;

    /**
     * Sends make DNS change request.
     * 
     * @param action
     *            - type of action (Create or Delete)
     * @param zone
     *            where Resource Record is to reside in Route53 
     * @param host
     *            - FQDN
     * @param type
     *            - type of host (i.e., CNAME, A...)
     * @param ttl
     *            the time to live in second
     * @param value
     *            value associated with specific type (i.e., IP for A type)
     * @return ChangeResponse
     * @throws AWSException
     * 
     */
    ChangeResponse sendSimpleChangeRequest(Change.Action action, String zone, String host,
            ResourceRecordSet.Type type, int ttl, String value) throws AWSException;

    /**
     * Primary API to make ChangeRequest.
     * 
     * @param zone where Resource Record is to reside in Route53
     * @param changeBatch -
     *            changeBatch of modifications
     * @return ChangeResponse
     * @throws AWSException
     *             if there is an error sending the message
     * @throws IllegalArgumentException
     */
    ChangeResponse executeBatchChange(String zone, ChangeBatch changeBatch)
            throws AWSException, IllegalArgumentException;
    
    /**
     * Executes a change batch using a supplied endpoint and AWSRequest for signing requests.
     * 
     * @param zone - hosted zone id
     * @param changeBatch - changeBatch of modifications
     * @param endpoint -  route53 host endpoint
     * @param awsRequest - AWSRequest for signing requests
     * @return ChangeResponse
     * @throws AWSException
     * @throws IllegalArgumentException
     */
    public ChangeResponse executeBatchChange(String zone, ChangeBatch changeBatch, String endpoint, AWSRequest awsRequest) 
    		throws AWSException, IllegalArgumentException;

    /**
     * Remove a record.
     * 
     * @param zone where Resource Record is to reside in Route53
     * @param fullyQualifiedHost
     *            - FQDN
     * @param type
     *            - type of host (i.e., CNAME, A...)
     * @param ttl
     *            Time to live settings
     * @param value
     *            value of DNS info is for, could be a slotid.
     * @return ChangeResponse
     * @throws AWSException
     */
    ChangeResponse deregister(String zone, String fullyQualifiedHost,
            ResourceRecordSet.Type type, int ttl, String value) throws AWSException;

    /**
     * Gets all ResourceRecordSets in the default Route53 zone grouped by type.
     * 
     * @return ResourceRecordSet Mapped by Type
     * @throws AWSException
     */
    Map<String, Set<ResourceRecordSet>> getAllResourceRecordSetsForDefaultDomain()
            throws AWSException;

    /**
     * Gets ResourceRecordSets in the default domain.
     * 
     * @param typeFilter -
     *            only return records for this type. Otherwise all added
     * @return ResourceRecordSet for this domain (i.e., the fully qualified host
     *         names)
     * @throws AWSException
     */
    Set<ResourceRecordSet> getResourceRecordSets(String zone, ResourceRecordSet.Type typeFilter)
            throws AWSException;
    
    /**
     * Lists the ResourceRecordSets in the default domain starting with the record at first. 
     * @param zone - hosted zone
     * @param type - record type
     * @param first - index to start at (zero based)
     * @param batchSize - number of records to return
     * @throws AWSException
     */
    Set<ResourceRecordSet> getResourceRecordSets(String zone, ResourceRecordSet.Type type, int first, int batchSize)
    	throws AWSException;

    /**
     * Lists the ResourceRecordSets in the default domain for the given set of ids,
     * starting from the provided index.
     * 
     * @param zone
     * @param type
     * @param ids
     * @param first
     * @param batchSize
     * @return Set<ResourceRecordSet>
     * @throws AWSException
     */
    Set<ResourceRecordSet> getResourceRecordSets(String zone, ResourceRecordSet.Type type, Set<String> ids, int first, int batchSize)
    		throws AWSException;
    
    /**
     * Lists records in the default domain using a supplied 
     * endpoint and AWSRequest for signing requests.
     * 
     * @param zone
     * @param type
     * @param ids
     * @param first
     * @param batchSize
     * @param endpoint
     * @param awsRequest
     * @param recursive
     * @throws AWSException
     */
    Set<ResourceRecordSet> getResourceRecordSets(String zone, ResourceRecordSet.Type type, Set<String> ids, int first, int batchSize, String endpoint,
    	AWSRequest awsRequest, boolean recursive) throws AWSException;

    /**
     * 
     * Replace all ResourceRecordSets with a replacement set of RecordSets. The basic process is
     * repetitive delete/create requests until no difference between the current set and the replacement
     * set.
     * 
     * @param zone - hosted zone
     * @param changeBatch - replacement set of RecordSets
     * @return true if replacement was successful   
     * @throws AWSException
     */
    boolean replaceAllRecordSets(String zone, ChangeBatch changeBatch) throws AWSException;
    
    /**
     * 
     * Replace all ResourceRecordSets with a replacement set of RecordSets using a supplied 
     * endpoint and AWSRequest for signing requests. 
     * 
     * @param zone - hosted zone
     * @param changeBatch - replacement set of RecordSets
     * @param awsRequest - AWSRequest for signing requests
     * @param endpoint  -  route53 host endpoint
     * @return true if replacement was successful
     * @throws AWSException
     */
    boolean replaceAllRecordSets(String zone, ChangeBatch changeBatch, AWSRequest awsRequest, String endpoint) throws AWSException;
    
    /**
     * Deletes the record sets of the zone.
     * @param zone
     * @throws AWSException
     */
    boolean deleteAllRecordSets(String zone) throws AWSException;
}
