package com.netflix.membership.subscriber.model.updates;

/** Visitor specifies the actions to take to merge updates into an account or customer
 * 
 *
 */
public interface VariantVisitor {
    /**
     * One overload per field type in UpdatesContainer; name is the update key.
     */
    public void visit(String name, String v) throws UpdatesException;
    
    public void visit(String name, Integer v) throws UpdatesException;
    
    public void visit(String name, Long v) throws UpdatesException;
    
    public void visit(String name, Double v) throws UpdatesException;
    
    public void visit(String name, Boolean v) throws UpdatesException;
    
    /**
     * Called for a DeleteField, which carries no value.
     */
    public void visit(String name, DeleteType t) throws UpdatesException;
}
