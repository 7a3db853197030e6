package com.netflix.sysutil;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

/**
 * A simple class to extend java.util.Properties to add
 * type-specific getter methods. This should save positional
 * parsing of the properties file values.
 * You can create an TypedProperties using the properties path/filename,
 * or you can simply pre-load TypedProperties, then load TypedProperties
 * from a properties file. The example below illustrtates those two things.
 * Use like this:<p><code>
 * Properties props1 = new Properties();
 * props1.setProperty("key1.val",1);
 *
 * TypedProperties property_reader = new TypedProperties();
 * property_reader.load(new FileInputStream(artifactDetailsFile ));
 *
 * int property1 = property_reader.getIntProperty("prop1.int");
 * long property2 = property_reader.getLongProperty("prop2.long");
 * double property3 = property_reader.getDoubleProperty("prop3.double");
 * boolean property4 = property_reader.getBooleanProperty("prop4.boolean");
 * String property5 = property_reader.getStringProperty("prop5.String");
 * </code></p>
 */
public class TypedProperties extends Properties {	
	private static final long serialVersionUID = 1L;

	public TypedProperties() {
    }

    public TypedProperties(String filename)
            throws FileNotFoundException, IOException {
        // Loads the file at once; a missing or unreadable file throws with the filename in the
        // message.
        load_props_file(filename);
    }

    // Public interface for getting properties
    /**
     * Allow lookup of an int from the property
     * identified by the key.
     * Catches errors where the property value cannot be converted
     * to an int. In that case, the deafaultValue is returned.
     * Logs a message if errors occur.
     *
     * @returns int extracted from the property attached ot the key.
     * if errors occur, then the 'defaultValue' is returned.
     */
    public int getIntProperty(String key, int defaultValue) {
        int retVal = defaultValue;
        String propertyValue = null;

        // catch errors when the key is null.
        if (key == null) {
            return retVal;
        }

        // catch errors where the value is not an integer
        try {
            // A missing key yields null, and Integer.parseInt(null) throws NumberFormatException,
            // so a missing key is logged and returns the default.
            propertyValue = getProperty(key);
            // The value is not trimmed, so " 5" fails to parse and gives the default.
            retVal = Integer.parseInt(propertyValue);
        } catch (NumberFormatException e) {
            logInvalidProperty("getIntProperty()", key, propertyValue,
                    Integer.toString(defaultValue));
            retVal = defaultValue;
        }

        return retVal;
    }

    /**
     * Helper method to log errors around invalid properties.
     *
     * Dumps messages to stderr telling the caller what is wrong
     * and what the result is.
     *
     * @param methodName the method where the error occurred
     * @param key the key used to lookup the property
     * @param propertyValue the non-integer/non-long/non-double propertyValue.
     * @param defaultValue the value we are using instead of the property value
     */
    private void logInvalidProperty(
            String methodName, String key, String propertyValue, String defaultValue) {
        // Writes one line to stderr per problem; a missing value prints as "null".
        System.err.print(methodName);
        System.err.print(" has a problem with property: ");
        System.err.print(key);
        System.err.print("=");
        System.err.print(propertyValue);
        System.err.print(" - using default value: ");
        System.err.println(defaultValue);
    }

    /**
     * Allow lookup of an int from the property
     * identified by the key.
     * Catches errors where the property value cannot be converted
     * to an int. In that case, the deafaultValue is
     * set to 0.
     * Logs a message if errors occur.
     *
     * @returns int extracted from the property attached ot the key.
     * if errors occur, then 0 is returned.
     */
    public int getIntProperty(String key) {
            // A default of 0 cannot be told apart from a stored 0.
            return getIntProperty(key, 0);
    }



    /**
     * Allow lookup of a long from the property
     * identified by the key.
     * Catches errors where the property value cannot be converted
     * to a long. In that case, the deafaultValue is returned.
     * Logs a message if errors occur.
     *
     * @returns long extracted from the property attached to the key.
     * if errors occur, then the 'defaultValue' is returned.
     */
    public long getLongProperty(String key, long defaultValue) {
        long retVal = defaultValue;
        String propertyValue = null;

        // catch errors when the key is null.
        if (key == null) {
            return retVal;
        }

        // catch errors where the value is not a long
        try {
            // As with ints, a missing key makes Long.parseLong throw NumberFormatException and
            // falls back to the default.
            propertyValue = getProperty(key);
            retVal = Long.parseLong(propertyValue);
        } catch (NumberFormatException e) {
            logInvalidProperty("getLongProperty()", key, propertyValue,
                    Long.toString(defaultValue));
            retVal = defaultValue;
        }

        return retVal;
    }

    /**
     * Allow lookup of a long from the property
     * identified by the key.
     * Catches errors where the property value cannot be converted
     * to a long. In that case, the deafaultValue is
     * set to 0.
     * Logs a message if errors occur.
     *
     * @returns long extracted from the property attached to the key.
     * if errors occur, then 0 is returned.
     */
    public long getLongProperty(String key) {
            return getLongProperty(key, 0);
    }



    /**
     * Allow lookup of a double from the property
     * identified by the key.
     * Catches errors where the property value cannot be converted
     * to a Double. In that case, the deafaultValue is returned.
     * Logs a message if errors occur.
     *
     * @returns double extracted from the property attached to the key.
     * if errors occur, then the 'defaultValue' is returned.
     */
    public double getDoubleProperty(String key, double defaultValue) {
        double retVal = defaultValue;
        String propertyValue = null;

        // catch errors when the key is null.
        if (key == null) {
            return retVal;
        }

        // catch errors where the value is missing or not a double
        try {
            propertyValue = getProperty(key);
            retVal = Double.parseDouble(propertyValue);
        } catch (NumberFormatException e) {
            logInvalidProperty("getDoubleProperty()", key, propertyValue,
                    Double.toString(defaultValue));
            retVal = defaultValue;
        } catch (NullPointerException e) {
            logInvalidProperty("getDoubleProperty()", key, propertyValue,
                    Double.toString(defaultValue));
            retVal = defaultValue;
        }

        return retVal;
    }


    /**
     * Allow lookup of a double from the property
     * identified by the key.
     * Catches errors where the property value cannot be converted
     * to a double. In that case, the 0.0 is returned.
     * Logs a message if errors occur.
     *
     * @returns double extracted from the property attached to the key.
     * if errors occur, then 0.0 is returned.
     */
    public double getDoubleProperty(String key) {
            return getDoubleProperty(key, 0.0);
    }


    /**
     * Allow lookup of a boolean from the property
     * identified by the key.
     * Allows 'true' or 'false' (case INsensitive).
     * Catches errors where the property value cannot be converted
     * to a boolean. In that case, the deafaultValue is returned.
     * Logs a message if errors occur.
     *
     * @returns boolean extracted from the property attached to the key.
     * if errors occur, then the 'defaultValue' is returned.
     */
    public boolean getBooleanProperty(String key, boolean defaultValue) {
        // Unlike the numeric getters, there is no null-key check here, so a null key reaches
        // getProperty directly.
        String propertyValue = getProperty(key);


        // A missing key is logged as a problem, unlike in getStringProperty.
        if (propertyValue == null) {
            logInvalidProperty("getBooleanProperty()", key, propertyValue,
                    Boolean.toString(defaultValue));

            return defaultValue;
        }

        // Only this getter trims, so " TRUE " reads as true.
        String canon = propertyValue.trim();

        // allow 'true' or 'false' (case insensitive)
        if (canon.compareToIgnoreCase("true") == 0) {
            return true;
        }

        if (canon.compareToIgnoreCase("false") == 0) {
            return false;
        }

        // Any other value, such as "yes" or "1", is logged and the default is returned.
        logInvalidProperty("getBooleanProperty()", key, canon,
                Boolean.toString(defaultValue));

        return defaultValue;
    }

    /**
     * Allow lookup of a boolean from the property
     * identified by the key.
     * Allows 'true' or 'false' (case INsensitive).
     * Catches errors where the property value cannot be converted
     * to a boolean. In that case, false is returned.
     * Logs a message if errors occur.
     *
     * @returns boolean extracted from the property attached to the key.
     * if errors occur, then false is returned.
     */
    public boolean getBooleanProperty(String key) {
        return getBooleanProperty(key, false);
    }

    /**
     * Allow lookup of a String from the property
     * identified by the key.
     *
     * Note: if you pass in 'null' as the key, then you will generate
     * a null pointer exception.
     *
     * @returns String extracted from the property attached to the key.
     * if the property is missing, then null is returned.
     */
    public String getStringProperty(String key) {
        return getProperty(key);
    }


    /**
     * Allow lookup of a String from the property
     * identified by the key.
     *
     * Note: if you pass in 'null' as the key, then you will generate
     * a null pointer exception.
     *
     * @returns String extracted from the property attached to the key.
     * if the property is missing, then defaultValue is returned.
     */
    public String getStringProperty(String key, String defaultValue) {
        String s = getStringProperty(key);

        // Only a missing key gets the default; an empty value is returned as it is.
        if (s==null) {
            s = defaultValue;
        }

        return s;
    }


    // Private interface for loading property file
    /**
     * Load the properties from the named file
     *
     * @param filename relative (or absolute) path + filename.
     * @throws FileNotFoundException
     * @throws IOException
     */
    private void load_props_file ( String filename ) throws FileNotFoundException, IOException
    {
        FileInputStream f = null ;

        try {
            f = new FileInputStream ( filename );
        } catch ( FileNotFoundException  e ) {
            // Rethrown with the filename in the message; the original exception is not attached.
            throw new FileNotFoundException ( "Cannot find properties file " + filename ) ;
        }

        try {
            load ( f );
        } catch ( IOException e ) {
            throw new IOException ( "Cannot load content from properties file " + filename ) ;
        } finally {
            // Closes the stream whether or not load succeeds. f is non-null here because a failed
            // open has already thrown.
            f.close();
        }
    }

    // Main routine for testing purposes....

    public static void main ( String args [] )
    {
        // Exits with status 1 unless exactly one argument, the file path, is given.
        if ( args.length != 1 )
        {
            System.out.println ( "Error: you must specify a properties file" );
            System.exit ( 1 ) ;
        }

        TypedProperties tp = null ;

        System.out.println ( "Loading properties from: " + args[0] );
        try {
            tp = new TypedProperties ( args[0] ) ;
            System.out.println( "Dumping properties: \n" );
            System.out.println( tp.toString() );
        } catch ( FileNotFoundException e ) {
            e.printStackTrace() ;
        } catch ( IOException e ) {
            e.printStackTrace() ;
        }

    }
}
