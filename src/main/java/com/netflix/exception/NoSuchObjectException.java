/*
 * Checked exception for a lookup that found nothing. It records the missing id as either a long or
 * a string, plus an optional description. Each shorter constructor delegates with a null
 * description.
 */
package com.netflix.exception;

public class NoSuchObjectException extends CheckedNetflixException 
{
    /**
     * Each instance sets only one id form. Numeric constructors leave idString null, and string
     * constructors leave id at 0, so callers must know which getter applies.
     */
    private long id;
    private String idString;
    private String description;
    
    public NoSuchObjectException(Throwable cause, long id) 
    {
        this(cause, id, null);
    }
    
    public NoSuchObjectException(Throwable cause, long id, String description) 
    {
        super(cause);
        this.id = id;
        this.description = description;
    }

    public NoSuchObjectException(Throwable cause, String id) 
    {
        this(cause, id, null);
    }
    
    public NoSuchObjectException(Throwable cause, String id, String description) 
    {
        super(cause);
        this.idString = id;
        this.description = description;
    }

    public NoSuchObjectException(String message, long id) 
    {
        this(message, id, null);
    }
    
    public NoSuchObjectException(String message, long id, String description) 
    {
        super(message);
        this.id = id;
        this.description = description;
    }

    public NoSuchObjectException(String message, String id) 
    {
        this(message, id, null);
    }
    
    public NoSuchObjectException(String message, String id, String description) 
    {
        super(message);
        this.idString = id;
        this.description = description;
    }

    public long getId() 
    {
        return id;
    }

    public String getStringId() 
    {
        return idString;
    }
    
    public String getDescription() 
    {
        return description;
    }
}
