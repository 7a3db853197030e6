/*
 * Represents a yes/no flag with an int id (1 or 0), a primary letter code and secondary letter
 * codes, and converts it to and from ids, codes and Boolean. fromCode trims its input and tries
 * YES before NO. Each is matched case-insensitively against its primary code, then its secondary
 * codes. fromID and fromCode throw NoSuchElementException when nothing matches.
 */
package com.netflix.type;

import java.util.NoSuchElementException;

public enum YesNoEnum
{
    YES( 1, "Y", "T" ),
    NO( 0, "N", "F" );

    private int id = -1;
    private String primaryCharCode = null;
    private String[] secondaryCharCodes = null;


    /**
     * The varargs parameter lets each constant give any number of secondary codes; each constant
     * here gives one.
     */
    YesNoEnum( int id, String primaryCharCode, String... secondaryCharCodes )
    {
        this.id = id;
        this.primaryCharCode = primaryCharCode;
        this.secondaryCharCodes = secondaryCharCodes;
    }

    public int getID()
    {
        return id;
    }

    public String getCode()
    {
        return primaryCharCode;
    }

    public Boolean toBoolean()
    {
        return ((this == YES) ? Boolean.TRUE : Boolean.FALSE);
    }

    /**
     * Primitive form of toBoolean.
     */
    public boolean isTrue()
    {
        // Auto-unboxes the Boolean from toBoolean, which never returns null.
        return toBoolean();
    }

    public boolean isValidCode( String code )
    {
        // equalsIgnoreCase returns false for null, so a null code falls through to the secondary
        // check and ends false.
        return ( primaryCharCode.equalsIgnoreCase( code ) || isValidSecondaryCode( code ) );
    }

    private boolean isValidSecondaryCode( String code )
    {
        if ( secondaryCharCodes != null )
        {
            for ( String scode : secondaryCharCodes )
            {
                if ( scode.equalsIgnoreCase( code ) )
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Return YesNoEnum based on the id
     *
     * @param   id  Integer Value for YesNo enum
     * @return  YesNoEnum
     * @throws  java.util.NoSuchElementException if the id passed in is invalid
     */
    public static YesNoEnum fromID( int id )  throws NoSuchElementException
    {
        for ( YesNoEnum enumValue : values() )
        {
            if ( enumValue.getID() == id )
            {
                return enumValue;
            }
        }
        throw new NoSuchElementException( "Invalid id " + id );
    }

    public static YesNoEnum fromBoolean( Boolean value ) throws NullPointerException {
        // A null argument throws NullPointerException on unboxing.
        return (value.booleanValue() ? YES : NO);
    }

    public static YesNoEnum fromCode( String code ) throws NoSuchElementException
    {
        if ( code != null )
        {
            // Trimming lets " y " and "t" both resolve to YES; a null code skips the trim, fails
            // both isValidCode checks and reaches the exception as "Invalid code null".
            code = code.trim();
        }
        if ( YES.isValidCode( code ) )
        {
            return YES;
        }
        if ( NO.isValidCode( code ) )
        {
            return NO;
        }
        throw new NoSuchElementException( "Invalid code " + code );
    }
}
