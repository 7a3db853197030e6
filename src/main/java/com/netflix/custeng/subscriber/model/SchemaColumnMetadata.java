package com.netflix.custeng.subscriber.model;

/**
 * Implementations report fixed flags per column, and the interface does not stop contradictory
 * combinations. Nested names join segments with COLUMN_NAME_DELIMITER. String.split treats "." as
 * a regex matching any character, so splitting these names needs the delimiter quoted.
 */
public interface SchemaColumnMetadata {
	/** 
	 * Constant used for delimiting column names in the case of nested
	 * containers, for example Subscriber.Session.userId.
	 */
	public static final String COLUMN_NAME_DELIMITER = ".";
	
	/**
	 * The name of the column. 
	 */
	String name();
	
	/**
	 * The subscriber columns can be grouped into several categories - IS_USER, IS_MEMBERSHIP,
	 * IS_PLAN.. etc.
	 * @param prop
	 * @return - true if the column is that type
	 */
	boolean isType(ColumnProperties prop);
	
	/**
	 * True if this column is a primary key for the object
	 */
	boolean isPrimaryKey();
    
    /**
     * True if this column not null
     */
    boolean isNotNull();
	
	/**
	 * True if this column value must be assume to be unique.  This could be assumed
	 * if a guid was generated and used as the column value.
	 */
	boolean isAssumedUnique();

    /**
     * True if this column value must be unique within the scope of the object.  This
     * annotation assumes there is a prefix of the column name representing the class name.
     */
    boolean isUniqueLocally();
    
    /**
     * True if the column must have a unique value across the entire data store.
     */
    boolean isUniqueGlobally();

    /**
     * True if the column is to behave as a unique column.
     */
    boolean isUniqueColumn();
	
	/**
	 * If true the value in the column must be encrypted when written and decrypted
	 * when read.
	 */
	boolean isPIIEncrypted();
	
	/**
	 * True if the column is to be indexed for fast searching.
	 */
	boolean isIndexed();
	
	/**
	 * Defines a column to be a list column.  We are assuming, since we're
	 * using a delimited string format for storing lists, that most list
	 * columns consist only of simple types.
	 */
	boolean isListColumn();
	
	/**
	 * if many instances of this sub-document (or even object) can exist within the same parent object.
	 */
	boolean isInsertOnly();
	
	/**
	 * Transient columns cannot be saved to the primary data store but must be
	 * saved to transient stores like DynamoDb or Memcached.
	 */
	boolean isTransient();
}
