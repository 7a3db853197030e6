/*
 * Holds one snapshot of site settings read from a map of values, plus static helpers that describe
 * the editable settings for an admin table. The constructor stores the server id, copies plain
 * entries through simpleParse, then splits the LRU_DIALS string into timing and pool values.
 * setGlobalCurrentFlags makes an instance the shared current one and then calls the registered
 * listeners with the old and new instances. The admin metadata is built lazily, once, under the
 * class lock, by whichever of the three admin getters runs first. Listener changes and
 * notification share a read-write lock, so several notifications can run together while changes
 * wait.
 */
package com.netflix.apputils;

import com.netflix.logging.Counter;
import com.netflix.logging.LogManager;
import com.netflix.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Declared abstract, so instances come from subclasses, which pass the settings map up to the
 * constructor; isProductionServer is provided here from the PRODUCTION_FLAG setting.
 */
public abstract class CurrentFlags implements IWebServerDetector {
    
    /**
     * TRACER_TEST codes; their decimal strings become the selectable values registered in
     * initAdminSettings, e.g. TT_CONTROL becomes "1".
     */
    public static final int TT_OFF  = 0;
    public static final int TT_CONTROL = 1;
    public static final int TT_TEST = 2;
    public static final int TT_SEQON = 33;

    /**
     * Settings keys used both when registering admin fields and when reading values in
     * simpleParse, so the two places use the same spelling.
     */
    private static final String CACHE_SERVER_NAMES_FLAG="CACHE_SERVER_NAMES";
    private static final String SEARCH_SERVER_URL_FLAG="SEARCH_SERVER_URL";
    private static final String ROR_SERVICE_HOST_FLAG = "ROR_SERVICE_HOST";
    /**
     * Separator for LRU_DIALS tokens; see parseLRUDials for how StringTokenizer treats repeated
     * separators.
     */
    protected static final String LRU_DIALS_TOKEN_DELIMITER = ",";
    
    /**
     * One HashMap per admin field, with keys Field and Description, plus Values and Default when a
     * value list was given. It stays null until initAdminSettings runs, and a non-null value marks
     * the metadata as built.
     */
    private static ArrayList<Map> adminSettings;
    /**
     * Flat pairs of column name and HTML align attribute, starting with the SID pair; filled with
     * adminFields by initAdminTableSettings.
     */
    private static String adminColumns[];
    private static String adminFields[];
    /**
     * Instance most recently passed to setGlobalCurrentFlags; null until the first such call.
     */
    protected static CurrentFlags gCurrentFlags;
    /**
     * Static, so each constructor call overwrites it; it holds the id given to the latest
     * constructed instance, which need not be the published one.
     */
    private static Integer serverId;

    /**
     * Subtracts 0x30 from the char code, so '7' (0x37) gives 7 and '0' gives 0.
     */
    public static int charToInt(char val) {
        return (byte) val - 0x30;
    }

    /**
     * Unboxes value, falling back to def when it is null; simpleParse uses it for settings that
     * may be absent.
     */
    public static int getInt(Integer value, int def) {
        if (value != null)
            return value.intValue();
        else
            return def;
    }

    /**
     * Reads an MM:SS string by fixed positions 0, 1, 3 and 4, skipping the separator at index 2,
     * and returns milliseconds. Example: "04:30" gives 1000 * (0*600 + 4*60 + 3*10 + 0) = 270000.
     * Null or empty input gives 0, and a string shorter than five characters also gives 0 through
     * the caught index exception.
     */
    public static int parseMsecTimeOutOfTimeString(String time) {
        if ((time != null) && (!time.equals(""))) {
            try {
                return 1000 * 
                    (charToInt(time.charAt(0)) * 10 * 60 + 
                     charToInt(time.charAt(1)) * 60 + 
                     charToInt(time.charAt(3)) * 10 + 
                     charToInt(time.charAt(4)));
            } catch (Exception e) {
                return 0;
            }
        } else
            return 0;
    }

    /**
     * Returns the parsed long, e.g. "250" gives 250; null, empty or non-numeric input such as
     * "12a" gives deflt.
     */
    public static long parseNumberOutOfString(String numberAsString, long deflt) {
        if ((numberAsString != null) && (!numberAsString.equals(""))) {
            try {
                return Long.parseLong(numberAsString);
            } catch (NumberFormatException nfe) {}
        }

        return deflt;
    }

    /**
     * Int variant used for pool sizes and counts. Null, empty or unparsable input gives -1, and so
     * do values outside the int range, because they fail parsing.
     */
    public static int parseNumberOutOfString(String numberAsString) {
        if ((numberAsString != null) && (!numberAsString.equals(""))) {
            try {
                return Integer.parseInt(numberAsString);
            } catch (NumberFormatException nfe) {}
        }

        return -1;
    }

    /**
     * Only an uppercase 'Y' as the first character counts as true, so "Yes" is true while "y", "N"
     * and null are false.
     */
    public static boolean parseBooleanOutOfString(String charAsString) {
        if ((charAsString != null) && (!charAsString.equals(""))) {
            try {
                return (charAsString.charAt(0) == 'Y');
            } catch (Exception e)   {
                return  false;
            }
        }
        return false;
    }
    
    /**
     * Reads the host name from a JVM system property and keeps at most its first 16 characters;
     * shorter names are returned unchanged.
     */
    public static String getHostName16()    {
        String hostname = (String) java.lang.System.getProperties().get("netflix.hostname");
        
        if (hostname.length() > 16) {
            hostname = hostname.substring(0, 16);
        }
        
        return hostname;
    }

    /**
     * Checks value against the codes in a code/label array such as {"Y","On","N","Off"}. With no
     * default, or no array, the value passes unchecked; otherwise it must equal a code at an even
     * index. Example with {"Y","HttpQueryCache","N","DynamicQueryCache"} and default "N": "Y"
     * returns "Y", but the label "HttpQueryCache" returns "N", because odd indices hold labels.
     */
    public static String checkValue(String value, String [] values, String defaultValue)    {
        
        if (defaultValue == null)   {
            return value;
        }
        
        //////////////////////////////////////////////
        //                                          //
        // There should be an array of valid values //
        //                                          //
        //////////////////////////////////////////////
        
        if (values == null || values.length == 0)   {
            return value;
        }
        
        ///////////////////////////////////////////
        //                                       //
        // the input value should be at the      //
        // even numbered position of the array   //
        // i.e. 0, 2, 4, 6, 8, etc.              //
        //                                       //
        ///////////////////////////////////////////
    
        for (int i = 0; i < values.length; i+=2) {
            // Null codes are skipped rather than compared.
            if (values[i] != null)  {
                if (values[i].equals(value))    {
                    return value;
                }            
            }
        }
        
        return defaultValue;
    }
    
    /**
     * Builds the HTML help text used as the LRU_DIALS description. Its token numbering matches the
     * switch cases in parseLRUDials, so a change to one needs the same change in the other.
     */
    private static String getLRUDialsInstructions() {

        StringBuffer sb = new StringBuffer();
        sb.append("Dials for Session Management <BR>");
        sb.append("The format of the LRUDials column is as follows: <BR>");
        sb.append("Format - [Y,N],[Y,N],MM:SS,MM:SS,NNN,[Y,N],MM:SS,MM:SS,MM:SS,MM:SS,NNNN,NNNN,MM:SS,[Y,N],MM:SS,[Y,N],NNNN <BR>");
        sb.append("Example - N,N,00:30,04:30,1,Y,01:00,00:05,00:05,00:15,1,5,30:00,N,01:00,Y,1500 <UL>");
        sb.append("<LI>Token 1 : Y or N, controlling LRUPurgeOldOnAdd          <font color=\"green\">(Deprecated)</font></LI>");
        sb.append("<LI>Token 2 : Y or N, controlling LRUPurgeOldOnFetch        <font color=\"green\">(Deprecated)</font></LI>");
        sb.append("<LI>Token 3 : MM:SS time is not used                        <font color=\"green\">(Deprecated)</font></LI>");
        sb.append("<LI>Token 4 : MM:SS time for sessionExpirationDurationMsec</LI>");
        sb.append("<LI>Token 5 : DDD, number for sessionLifetimeSamplingModArg</LI>");
        sb.append("<LI>Token 6 : Y or N, use SessionManager architecture       <font color=\"green\">(Deprecated)</font></LI>");
        sb.append("<LI>Token 7 : MM:SS time for scannerRunIntervalMsec</LI>");
        sb.append("<LI>Token 8 : MM:SS time for sessionDDQMRunIntervalMsec</LI>");
        sb.append("<LI>Token 9 : MM:SS time for delayedDeletionDurationMsec</LI>");
        sb.append("<LI>Token 10 : MM:SS time for unbinderPoolMaxIdleTimeMsec</LI>");
        sb.append("<LI>Token 11 : DDD, number for unbinderPoolMinSize</LI>");
        sb.append("<LI>Token 12 : DDDD, number for unbinderPoolMaxSize</LI>");
        sb.append("<LI>Token 13 : MM:SS time for sessionLifetimeMaxIdleDuration <font color=\"green\">(Deprecated)</font></LI>");
        sb.append("<LI>Token 14 : Y or N, isLTEnabled                           <font color=\"green\">(Deprecated)</font></LI>");
        sb.append("<LI>Token 15 : MM:SS time for tracerManagerRunIntervalMsec   <font color=\"green\">(Deprecated)</font></LI>");
        sb.append("<LI>Token 16 : Y or N, use Session Pile Up Avoidance</LI>");
        sb.append("<LI>Token 17 : DDDD maximum allowable session pile-up</LI>");
        sb.append("<LI>Token 18 : MM:SS time for IWPlayerSessionExpirationDurationMsec</LI>");
        sb.append("<LI>Token 19 : DDDD, number for maxIWPlayerSessionCacheSize</LI>");
        sb.append("<LI>Token 20 : Y or N, use old entry trap code</LI>");
        sb.append("</UL>");

        return sb.toString();
    }
    /**
     * Registers a free-text field with no value list and no default.
     */
    private static void initAdminField(String fieldName, String description) {
        initAdminField(fieldName, description, null, null);
    }

    /**
     * Uses the first code in values as the default, e.g. "Y" for the On/Off list, "PS" for the
     * address validation list and "1" for the server mode list.
     */
    private static void initAdminField(String fieldName, String description, String [] values) {
        initAdminField(fieldName, description, values, (values != null && values.length > 0) ? values[0] : null);
    }
    
    /**
     * Appends one descriptor map to adminSettings. A default is stored only together with a value
     * list, so a default passed with null values is dropped. adminSettings must already be
     * non-null, which holds only inside initAdminSettings.
     */
    private static void initAdminField(String fieldName, String description, String [] values, String defaultValue) {
        Map<Object,Object> fieldDef = new HashMap<Object,Object>();
        fieldDef.put("Field", fieldName);
        fieldDef.put("Description", description);
        if (values != null) {
            fieldDef.put("Values", values);
            if (defaultValue != null)   {
                fieldDef.put("Default", defaultValue);
            }
        }
        adminSettings.add(fieldDef);
    }
    
    /**
     * Derives the table layout from adminSettings, with SID first. Example with two fields A and
     * B: adminFields = {SID, A, B} and adminColumns = {SID, align='center', A, align='left', B,
     * align='left'}. Sizes are n + 1 and 2(n + 1) for n fields, so this must run after the last
     * initAdminField call.
     */
    private static void initAdminTableSettings() {
        adminFields = new String[adminSettings.size() + 1];
        adminFields[0] = "SID";
        
        adminColumns = new String[2 * (adminSettings.size() + 1)];
        adminColumns[0] = "SID";
        adminColumns[1] = "align='center'";
        
        // Next free slot in adminColumns; starts at 2 because slots 0 and 1 hold the SID pair.
        int columnCounter = 2;
        
        for (int i = 0; i < adminSettings.size(); i++) {
            Map row = adminSettings.get(i);
            adminFields[i + 1] = (String) row.get("Field");
            
            adminColumns[columnCounter++] = (String) row.get("Field");
            adminColumns[columnCounter++] = "align='left'";
        }
    }

    /**
     * Builds the admin metadata once; the class lock plus the null check make a concurrent first
     * caller wait and then return early. Registration order below sets the row and column order of
     * the admin table.
     */
    private static synchronized void initAdminSettings() {
        if (adminSettings != null)  {
            return;
        }
        
        // Assigned before fields are added; other threads cannot see the partly filled list
        // because the three admin getters hold the same class lock.
        adminSettings = new ArrayList<Map>();

        initAdminField(  "ADDRESS_VALIDATION_MAX_THREADS",
                                        "Number incomplete address validations to allow at one time." );
        initAdminField(  "ADDRESS_VALIDATION_TIMEOUT",
                                        "Number of seconds to wait for the address validation process to complete (in seconds)." );
        initAdminField(  "BOT_LIMIT",
                                        "Max page hits per minute before sending customer to entry trap page. Positive integers only. 0 disables the trap. Recommended setting = 100." );
        initAdminField(  "CC_AUTH_SERVICE_SERVERS",
                                        "Comma separated list of urls for CC Auth webservice" );
        initAdminField(  "CDN_PARTITION_COUNT",
                                        "All images served on PRODUCTION need to be partitioned to speed up the serving of the images and distribute load on Limelight.  Specify the number of partitions tht are setup with Limelight. any value 0 or less will disable partitioning." );
        initAdminField(  "CUST_DATA_ENGINE",
                                        "Set as likeminds, above, for customer data server tracking" );
        initAdminField(  "FRIEND_DATA_SERVER_ADDRESS",
                                        "Address of Friend Data Server" );                                
        initAdminField(  "GIFT_CARD_SERVICE_SERVERS",
                                        "Comma separated list of urls for Gift Card webservice" );
        initAdminField(  "HOST_NAME_OVERRIDE",
                                        "Override for link building on live site test servers. This should be host name only (i.e. test.shop.example)." );
        initAdminField(  "IMAGE_SOURCE",
                                        "Base url for all non-secure images." );
        initAdminField(  "LIKEMINDS_ENGINES",
                                        "Engine distribution for Cinematch engine access." );
        initAdminField(  "LRU_DIALS",
                                        getLRUDialsInstructions() );
        initAdminField(  "MERCH_FLAGS",
                                        "Flags for turning on/off merch jobs" );   
        initAdminField(  "NFSESSION_CACHE_SIZE",
                                        "Size of NFSession cache." );
        initAdminField(  "REDIRECT_HOST",
                                        "Live site testing redirect host. This should be host name only (i.e. test.shop.example)."  );
        initAdminField(  "REDIRECT_PERCENT",
                                        "The proportion of customers to be sent over to live site test servers." );
        initAdminField(  "QT_ENGINES",
                                        "Engine distribution for QT engine access." );
        initAdminField(  "PRIZE_ENGINES",
                                        "Engine distribution for Prize Cinematch engine access." );
        initAdminField(  "SEARCH_BOT_LIMIT",
                                        "Max page hits per minute before sending search agent to entry trap page. Positive integers only. 0 disables the trap. Recommended setting = 60." );
        initAdminField(  "SECURE_IMAGE_SOURCE",
                                        "Base url for all secure images." );
        initAdminField(  "SITE_MESSAGE",
                                        "Special message shown in red below the header on all site pages." );
        initAdminField(  "TAX_SERVICE_SERVERS",
                        "Comma separated list of urls for Tax webservice" );
        initAdminField(  CACHE_SERVER_NAMES_FLAG,
                                        "The URL to get to the cache server. e.g. http://wcs.shop.example" );
        initAdminField(  ROR_SERVICE_HOST_FLAG,
                                        "The URL to get to the read-only reviews server. e.g. http://ror.shop.example" );
        // Code/label pairs with an explicit default "N", which is one of the codes, as checkValue
        // expects.
        initAdminField(  "QUERYCACHE_CS",
                                        "How should we fill the WebQueryCache?",
                                        new String [] { "Y", "HttpQueryCache", "N", "DynamicQueryCache" } ,
                                        "N" );
        initAdminField(  SEARCH_SERVER_URL_FLAG,
                                        "serverurl - URL for the search servlet e.g. http://wss.shop.example/search/select" );

        // Two-letter codes whose second letter names the connection type (S for socket, H for
        // HTTP); simpleParse keeps only two-character values of this flag.
        String [] addressValidationValues = {
                "PS", "Primary Server (SOCKET)", 
                "PH", "Primary Server (HTTP)", 
                "SS", "Secondary Server (SOCKET)", 
                "SH", "Secondary Server (HTTP)", 
                "TS", "Test Server (SOCKET)", 
                "TH", "Test Server (HTTP)", 
                "NA", "Disable Address Validation"};


        initAdminField(  "ADDRESS_VALIDATION_FLAG",
            "<UL><LI>primary server [PS](SOCKET) - use socket connection</LI>" +
            "<LI>primary server [PH](HTTP) - use http connection</LI>" +
            "<LI>secondary server [SS](SOCKET) - use socket connection</LI>" +
            "<LI>secondary server [SH](HTTP) - use http connection</LI>" +
            "<LI>test server [TS](SOCKET) - use socket connection</LI>" +
            "<LI>test server [TH](HTTP) - use http connection</LI>" +
            "<LI>disable address validation [NA]</LI></UL>", addressValidationValues );
                                                                                        
        // Shared by the yes/no settings below; the three-argument initAdminField makes "Y" their
        // default.
        String [] onOffValues = {
                "Y", "On", 
                "N", "Off"};
        initAdminField(  "AWS_ON",
                                        "Enables/disables AWS (aka Fraud) functionality.", onOffValues );
        initAdminField(  "CC_AUTH_SERVICE_ENABLED",
                                        "Enables/disables CC Auth Webservice.", onOffValues );
        initAdminField(  "CC_AUTH_SERVICE_HEALTHY",
                                       "Flag indicating the health status of CC Auth Webservice.", onOffValues );
        initAdminField(  "CS_CANCEL_TEST_FLAG",
                                        "Enables/disables the cancellation test for the " +
                                        "special Customer Service research line. ", onOffValues );                                        
        initAdminField(  "FORCE_COOKIES",
                                        "Requires permanent cookies enabled for site access.", onOffValues );
        initAdminField(  "FORCE_HOSTNAME",
                                        "Redirects non-standard hostname access to the correct host name based on property settings.", onOffValues );
        initAdminField(  "FRIEND_DATA_SERVER_ENABLED",
                                        "Flags for turning on/off Friend Data Server", onOffValues );                                
        initAdminField(  "GIFT_CARD_SERVICE_ENABLED",
                                        "Enables/disables Gift Card Webservice.", onOffValues );
        initAdminField(  "GIFT_CARD_SERVICE_HEALTHY",
                                       "Flag indicating the health status of Gift Card Webservice.", onOffValues );
        initAdminField(  "HOME_SPLIT",
                                        "Enables/disables all acquisition testing.", onOffValues );
        initAdminField(  "PRODUCTION_FLAG",
                                        "Flag indicating that a server is a production server.", onOffValues );
        initAdminField(  "PROFILES_ON",
                                        "Enables/disables community profile site functionality.", onOffValues );
        initAdminField(  "QT_ENABLED",
                                        "Enable/disable QT.", onOffValues );
        initAdminField(  "PRIZE_ENABLED",
                                        "Enable/disable PRIZE.", onOffValues );
        initAdminField(  "RECOMMENDATIONS_ENABLED",
                                        "Enable/disable Cinematch.", onOffValues );
        initAdminField(  "SITE_CLOSE",
                                        "Open/close the server to site traffic.", onOffValues );
        initAdminField(  "TAX_SERVICE_ENABLED",
                        "Enables/disables Tax processing Webservice.", onOffValues );
        initAdminField(  "TAX_SERVICE_HEALTHY",
                                        "Flag indicating the health status of Tax processing Webservice.", onOffValues );
        initAdminField(  "TEST_MODE",
                                        "Displays debugging info in the header of each page.", onOffValues );
        initAdminField(  "TIME_RECOGNITION",
                                        "Measure execution times in Cust_Utilp.Do_Recognition.", onOffValues );
        // simpleParse casts the SERVER_MODE entry to Integer, so the stored value must be numeric
        // even though these codes are strings here.
        String [] serverModeValues = {
                "1", "BETA_OFF",
                "2", "BETA_ON",
                "3", "BETA_MACHINE"};
        initAdminField(  "SERVER_MODE",
                                        "This is used for fds beta/web testing; 1 = BETA_OFF (Normal Mode), 2 = BETA_ON (Production Machine), 3 = BETA_ON/BETA_MACHINE.",
                                        serverModeValues );

        // Codes come from the TT_ constants, giving "0", "1" and "2".
        String [] ttValues = {
                Integer.toString(TT_OFF), "Off",
                Integer.toString(TT_CONTROL), "Control",
                Integer.toString(TT_TEST), "Test"};
        initAdminField(  "TRACER_TEST",
                        "Controls writing to the website_tracers_test table:<UL><LI>Off</LI><LI>Controll</LI><LI>Test</LI></UL>", ttValues );
        // Runs last so the table layout includes each field registered above.
        initAdminTableSettings();
    }
    
    /**
     * Returns the shared list itself, not a copy, so a change made by one caller is seen by all
     * later callers.
     */
    public static synchronized ArrayList getAdminSettings() { 
        if(adminSettings == null)
            initAdminSettings();
        return adminSettings;
    }
    
    /**
     * Same lazy build as getAdminSettings; the returned array is the shared one.
     */
    public static synchronized String[] getAdminColumns() { 
        if(adminSettings == null)
            initAdminSettings();
        return adminColumns;
    }
    
    public static synchronized String[] getAdminFields() { 
        if(adminSettings == null)
            initAdminSettings();
        return adminFields;
    }
    
    /**
     * Unsynchronized read of the last published instance; null before any publish.
     */
    public static CurrentFlags getGlobalCurrentFlags() {
		return gCurrentFlags;
    }

    /**
     * Id given to the most recently constructed instance.
     */
    public static Integer getServerId() {
        return serverId;
    }

    /**
     * Monitor used by useCacheServer to read that flag.
     */
    private static final Object lockObject = new Object();
    
    private boolean AWSOn;
    private String addressValidationFlag;
    private int botLimit;
    protected String cacheServerNames;
    protected String rorServiceHost;
    private boolean ccAuthServiceEnabled;
    protected boolean ccAuthServiceHealthy;
    private String ccAuthServiceServers;
    private int cdnPartitionCount = -1;
    private String cinematchEngines;
    private boolean csCancelTestFlag;
    /**
     * Set by parseCustomerDataEngine; stays empty on null, empty or failing input.
     */
    private String customerDataEngineName = "";
    protected int delayedDeletionDurationMsec;
    private boolean forceCookies;
    private boolean forceHostName;
    private String friendDataServerAddress;
    private boolean friendDataServerEnabled;
    private boolean giftCardServiceEnabled;
    protected boolean giftCardServiceHealthy;
    private String giftCardServiceServers;
    private String hostNameOverride;
    protected boolean isLTEnabled;
    private boolean isProductionServer;
    private int maxSessionCacheSize;
    private int maxIWPlayerSessionCacheSize;
    private boolean netflixClose;
    private boolean profilesOn;
    private boolean qtEnabled;
    private String qtEngines;
    private boolean prizeEnabled;
    private String prizeEngines;
    private boolean queryCacheUsesCacheServer;
    private boolean recommendationsEnabled;
    private String redirectHost;
    private int redirectPercent;
    protected int scannerRunIntervalMsec;
    private int searchBotLimit;
    private String searchServerUrl;
    private String secureStoreImages;
    private int serverMode;
    protected int sessionDDQMRunIntervalMsec;
    protected int sessionExpirationDurationMsec;
    protected int IWPlayerSessionExpirationDurationMsec;
    /**
     * Holds milliseconds from LRU_DIALS token 13, although the name has no Msec suffix.
     */
    protected long sessionLifetimeMaxIdleDuration;
    /**
     * Clamped to 1..100 by parseSessionLifetimeSamplingModArg when token 5 is present; stays 0
     * when the dials string is too short to reach it.
     */
    protected long sessionLifetimeShopperIDSamplingModArg;
    private boolean useOldEntryTrapLogic;
    private String siteMessage;
    private String storeImages;
    private boolean taxServiceEnabled;
    protected boolean taxServiceHealthy;
    private String taxServiceServers;
    private boolean testMode;
    private String timeRecognition;
    protected int tracerManagerRunIntervalMsec;
    protected boolean useSessionPileUpAvoidance;
    protected int maxAllowableSessionPileup;
    private int tracerTest;
    protected int unbinderPoolMaxIdleTimeMsec;
    protected int unbinderPoolMaxSize;
    protected int unbinderPoolMinSize;
    
    public boolean AWSOn()  {
        return AWSOn;
    }
    
    /**
     * Null on an instance whose ADDRESS_VALIDATION_FLAG never gave a two-character code.
     */
    public String getAddressValidationFlag() {
        return addressValidationFlag;
    }
    
    public int getBotLimit()    {
        return botLimit;
    }

    /**
     * Never null on a constructed instance, since simpleParse throws without it.
     */
    public String getCacheServerNames() {
		return cacheServerNames;
	}

	/**
	 * Empty string rather than null when the setting is absent.
	 */
	public String getRORServiceHost() {
		return rorServiceHost;
	}

	public boolean isCCAuthServiceEnabled() {
        return ccAuthServiceEnabled;
    }
    
    public boolean isCCAuthServiceHealthy() {
        return ccAuthServiceHealthy;
    }
    
    public String getCCAuthServiceServers() {
        return ccAuthServiceServers;
    }

    public int getCdnPartitionCount()   {
        return cdnPartitionCount;
    }

    public String getCinematchEngines() {
        return cinematchEngines;
    }

    public boolean getCsCancelTestFlag() {
        return csCancelTestFlag;
    }
    
    public String getCustDataEngineName()   {
        return customerDataEngineName;
    }

    public int getDelayedDeletionDurationMsec() {
        return delayedDeletionDurationMsec;
    }
    
    public boolean getForceCookies()    {
        return forceCookies;
    }
    
    public boolean getForceHostName() {
        return forceHostName;
    }

    public String getFriendDataServer() {
        return friendDataServerAddress;
    }

    public boolean getFDSEnabled() {
        return friendDataServerEnabled;
    }
    
    public boolean isGiftCardServiceEnabled() {
        return giftCardServiceEnabled;
    }
    
    public boolean isGiftCardServiceHealthy() {
        return giftCardServiceHealthy;
    }
    
    public String getGiftCardServiceServers() {
        return giftCardServiceServers;
    }

    public String getHostNameOverride() {
        return hostNameOverride;
    }

    public boolean isLTEnabled() {
        return isLTEnabled;
    }

    /**
     * True only when PRODUCTION_FLAG is exactly "Y".
     */
    @Override
    public boolean isProductionServer() {
        return isProductionServer;
    }

    public int getMaxSessionCacheSize() {
        return maxSessionCacheSize;
    }

    public int getMaxIWPlayerSessionCacheSize() {
        return maxIWPlayerSessionCacheSize;
    }

    /**
     * Reflects SITE_CLOSE; true only for exactly "Y".
     */
    public boolean getNetflixClose()    {
        return netflixClose;
    }
    
    public boolean profilesOn()  {
        return profilesOn;
    }

    public boolean getQTEnabled() {
        return qtEnabled;
    }

    public String getQTEngines() {
        return qtEngines;
    }

    public boolean getPrizeEnabled() {
        return prizeEnabled;
    }

    public String getPrizeEngines() {
        return prizeEngines;
    }

    public boolean getQueryCacheUsesCacheServer()   {
        return queryCacheUsesCacheServer;
    } 

    public boolean getRecommendationsEnabled() {
        return recommendationsEnabled;
    }

    public String getRedirectHost() {
        return redirectHost;
    }

    /**
     * Always 0 when HOST_NAME_OVERRIDE is set, or when REDIRECT_PERCENT is missing or not an
     * Integer.
     */
    public int getRedirectPercent() {
        return redirectPercent;
    }

    public int getScannerRunIntervalMsec() {
        return scannerRunIntervalMsec;
    }

    public int getSearchBotLimit()  {
        return searchBotLimit;
    }

    public String getSearchServerUrl() {
        return searchServerUrl;
    }

    public String getSecureStoreImages() {
        return secureStoreImages;
    }

    public int getServerMode() {
        return serverMode;
    }

    public int getSessionDDQMRunIntervalMsec() {
        return sessionDDQMRunIntervalMsec;
    }

    public int getSessionExpirationDurationMsec() {
        return sessionExpirationDurationMsec;
    }

    public int getIWPlayerSessionExpirationDurationMsec() {
        return IWPlayerSessionExpirationDurationMsec;
    }

    public long getSessionLifetimeMaxIdleDuration() {
        return sessionLifetimeMaxIdleDuration;
    }

    /**
     * Within 1..100 when LRU_DIALS token 5 was present, otherwise 0.
     */
    public long getSessionLifeTimeShopperIDSamplingModArg() {
        return sessionLifetimeShopperIDSamplingModArg;
    }

    public boolean getUseOldEntryTrapLogic() {
        return useOldEntryTrapLogic;
    }

    public String getSiteMessage() {
        return siteMessage;
    }

    public String getStoreImages()  {
        return storeImages;
    }
    
    public boolean isTaxServiceEnabled() {
        return taxServiceEnabled;
    }
    
    public boolean isTaxServiceHealthy() {
        return taxServiceHealthy;
    }
    
    public String getTaxServiceServers() {
        return taxServiceServers;
    }

    public boolean getTestMode()    {
        return testMode;
    }

    public String getTimeRecognition()  {
        return timeRecognition;
    }
    
    public int getTracerManagerRunIntervalMsec() {
        return tracerManagerRunIntervalMsec;
    }

    public boolean useSessionPileUpAvoidance() {
        return useSessionPileUpAvoidance;
    }

    public int getMaxAllowableSessionPileup() {
        return maxAllowableSessionPileup;
    }

    /**
     * Compare against the TT_ constants.
     */
    public int getTracerTest()  {
        return tracerTest;
    }
    
    public int getUnbinderPoolMaxIdleTimeMsec() {
        return unbinderPoolMaxIdleTimeMsec;
    }

    public int getUnbinderPoolMaxSize() {
        return unbinderPoolMaxSize;
    }

    /**
     * -1 when token 11 could not be parsed, 0 when the dials string did not reach it.
     */
    public int getUnbinderPoolMinSize() {
        return unbinderPoolMinSize;
    }

    /**
     * Starts true; read under lockObject by useCacheServer.
     */
    private boolean useCacheServer =    true;
    /**
     * Set from LRU_DIALS token 6.
     */
    protected boolean useSessionManagerArchitecture;

    /* merchFlags holds the flags for turning merchandising jobs on or off. */
    private String merchFlags;
    
    /**
     * Public and mutable; simpleParse sets it from ADDRESS_VALIDATION_MAX_THREADS, defaulting to
     * 100.
     */
    public int maxValidationThreads;
    
    /**
     * Milliseconds: the setting is in seconds and simpleParse multiplies it by 1000, so the
     * default of 30 gives 30000.
     */
    public int validationTimeout;


    /**
     * Reads the flag while holding lockObject.
     */
    public boolean useCacheServer() {
        synchronized (lockObject) {
            return useCacheServer;
        }
    }

    public boolean useSessionManagerArchitecture()  {
        return useSessionManagerArchitecture;
    }
    
    /**
     * Maps a missing MERCH_FLAGS value to an empty string, so callers never get null.
     */
    public String getMerchFlags()    {
        if (merchFlags != null) {
            return merchFlags;
        } else {
            return "";
        }
    }

    /**
     * Keeps the text after the first comma as the engine name, or the whole string when there is
     * no comma. Examples: "a" gives "a", "a,b,c" gives "b,c", and "a," gives "" after the
     * malformed-string counter is bumped. Null or empty input, or any exception, leaves the name
     * empty.
     */
    private void parseCustomerDataEngine(String custDataString)    {
        try {
            
            if (custDataString == null || custDataString.equals("")) {
                customerDataEngineName = "";
            } else {
                
                int startPos = 0;
                int splitPoint = custDataString.indexOf(",", startPos);
            
                if (splitPoint < 0)   {
                    
                    //////////////////////////////////////
                    //                                  //
                    // There wasn't a comma, so the     //
                    // whole string is the engine name  //
                    //                                  //
                    //////////////////////////////////////
                
                    customerDataEngineName = custDataString;
                    return;
                }

                startPos = splitPoint + 1;
                if (startPos >= custDataString.length() ) {
                    // A trailing comma leaves nothing after it; the Counter entry records this,
                    // and the substring below still yields "".
                    Counter.increment("Malformed PDS configuration string: " + custDataString,
                                      LogManager.Level.ERROR.getLevelValue());
                }
                customerDataEngineName = custDataString.substring(startPos);
            }
        } catch(Exception e) { customerDataEngineName = ""; } 
    }
    
    /**
     * Copies the direct settings from data into fields, casting counts to Integer and text or
     * flags to String. It does not touch the fields that parseLRUDials sets.
     */
    private void simpleParse(Map data)  {
        // These six keys must map to non-null Integer values; unboxing a missing one throws
        // NullPointerException, which aborts the constructor.
        botLimit                    = (Integer)data.get("BOT_LIMIT");
        cdnPartitionCount           = (Integer)data.get("CDN_PARTITION_COUNT");
        maxSessionCacheSize         = (Integer)data.get("NFSESSION_CACHE_SIZE");
        searchBotLimit              = (Integer)data.get("SEARCH_BOT_LIMIT");
        serverMode                  = (Integer)data.get("SERVER_MODE");
        tracerTest                  = (Integer)data.get("TRACER_TEST");

        // Optional counts: absent entries fall back to 100 threads and 30 seconds.
        maxValidationThreads        = getInt((Integer)data.get("ADDRESS_VALIDATION_MAX_THREADS"), 100);
        validationTimeout           = getInt((Integer)data.get("ADDRESS_VALIDATION_TIMEOUT"), 30) * 1000;

        friendDataServerAddress     = (String) data.get("FRIEND_DATA_SERVER_ADDRESS");
        storeImages                 = (String)data.get("IMAGE_SOURCE");
        cinematchEngines            = (String)data.get("LIKEMINDS_ENGINES");
        secureStoreImages           = (String)data.get("SECURE_IMAGE_SOURCE");
        siteMessage                 = (String)data.get("SITE_MESSAGE");
        timeRecognition             = (String)data.get("TIME_RECOGNITION");
        searchServerUrl             = (String)data.get(SEARCH_SERVER_URL_FLAG);

        // These checks compare against exactly "Y", case-sensitive; any other value, or a missing
        // key, gives false.
        AWSOn                       = "Y".equals(data.get("AWS_ON"));
        csCancelTestFlag            = "Y".equals(data.get("CS_CANCEL_TEST_FLAG"));
        forceCookies                = "Y".equals(data.get("FORCE_COOKIES"));
        forceHostName               = "Y".equals(data.get("FORCE_HOSTNAME"));
        friendDataServerEnabled     = "Y".equals(data.get("FRIEND_DATA_SERVER_ENABLED"));
        isProductionServer          = "Y".equals(data.get("PRODUCTION_FLAG"));
        netflixClose                = "Y".equals(data.get("SITE_CLOSE"));
        profilesOn                  = "Y".equals(data.get("PROFILES_ON"));
        qtEngines                   = (String) data.get("QT_ENGINES");
        queryCacheUsesCacheServer   = "Y".equals(data.get("QUERYCACHE_CS"));
        // This flag also treats "A" as enabled.
        recommendationsEnabled      = "Y".equals(data.get("RECOMMENDATIONS_ENABLED")) || "A".equals(data.get("RECOMMENDATIONS_ENABLED"));
        qtEnabled                   = "Y".equals(data.get("QT_ENABLED"));
        testMode                    = "Y".equals(data.get("TEST_MODE"));
        prizeEnabled                = "Y".equals(data.get("PRIZE_ENABLED"));
        prizeEngines                = (String) data.get("PRIZE_ENGINES");

        String addressValidationFlagStr         = (String)data.get("ADDRESS_VALIDATION_FLAG");
        // A one-character code that StringUtils.isBlank does not flag gets 'H' appended, so "P"
        // becomes "PH".
        if (!StringUtils.isBlank(addressValidationFlagStr) && addressValidationFlagStr.length() == 1)   {
          addressValidationFlagStr += 'H';
        }

        // Only two-character codes are stored; anything else leaves addressValidationFlag
        // unchanged, which is null on a new instance.
        if (addressValidationFlagStr != null && addressValidationFlagStr.length() == 2) {
            addressValidationFlag = addressValidationFlagStr;
        }

        // The service flags use equalsIgnoreCase, so "y" counts here, unlike the flags above.
        taxServiceEnabled           = "Y".equalsIgnoreCase((String)data.get("TAX_SERVICE_ENABLED"));
        taxServiceHealthy           = "Y".equalsIgnoreCase((String)data.get("TAX_SERVICE_HEALTHY"));
        taxServiceServers           = (String)data.get("TAX_SERVICE_SERVERS");

        ccAuthServiceEnabled        = "Y".equalsIgnoreCase((String)data.get("CC_AUTH_SERVICE_ENABLED"));
        ccAuthServiceHealthy        = "Y".equalsIgnoreCase((String)data.get("CC_AUTH_SERVICE_HEALTHY"));
        ccAuthServiceServers        = (String)data.get("CC_AUTH_SERVICE_SERVERS");

        giftCardServiceEnabled      = "Y".equalsIgnoreCase((String)data.get("GIFT_CARD_SERVICE_ENABLED"));
        giftCardServiceHealthy      = "Y".equalsIgnoreCase((String)data.get("GIFT_CARD_SERVICE_HEALTHY"));
        giftCardServiceServers      = (String)data.get("GIFT_CARD_SERVICE_SERVERS");
        merchFlags                  = (String) data.get("MERCH_FLAGS");

        hostNameOverride            = (String) data.get("HOST_NAME_OVERRIDE");
        // A host-name override turns redirecting off, with redirectHost null and redirectPercent
        // 0. Otherwise a missing or non-Integer REDIRECT_PERCENT is caught and treated as 0.
        if (StringUtils.isBlank(hostNameOverride)) {
            redirectHost = (String) data.get("REDIRECT_HOST");

            try {
                redirectPercent     = ((Integer)data.get("REDIRECT_PERCENT")).intValue();
            } catch (Exception e) {
                redirectPercent = 0;
            }
        } else {
            redirectHost = null;
            redirectPercent = 0;
        }
        
        String temp = (String)data.get(CACHE_SERVER_NAMES_FLAG);
        // The cache-server names are mandatory; without them the constructor throws and no
        // instance is created.
        if (temp == null) {
        	throw new IllegalStateException("Cache Server names must be set");
        }
        cacheServerNames = temp;

        // The ROR service host is optional and defaults to an empty string, so getRORServiceHost
        // never returns null.
        temp = (String)data.get(ROR_SERVICE_HOST_FLAG);
        if (temp == null) {
            rorServiceHost = "";
        } else {
            rorServiceHost = temp;
        }

        String customerDataEngine   = (String) data.get("CUST_DATA_ENGINE");
        parseCustomerDataEngine(customerDataEngine);

    }
    
    /**
     * Default and upper bound for the sampling modulus parsed from LRU_DIALS token 5.
     */
    public static final long DEFAULT_LT_SAMPLING_MOD_ARG = 100L;

    /**
     * Parses the modulus and clamps it into 1..100. Examples: "" or "abc" give 100, "0" or "-5"
     * give 1, "250" gives 100 and "40" gives 40.
     */
    private long parseSessionLifetimeSamplingModArg(String lifetimeAsStr) {
        long lifetimeModArg = DEFAULT_LT_SAMPLING_MOD_ARG;

        if (!((lifetimeAsStr == null) || (lifetimeAsStr.equals("")))) {
           lifetimeModArg = parseNumberOutOfString(lifetimeAsStr, lifetimeModArg);
        }

        // Literal modulo-0 anything all results in zero,
        // so reroute modulo-0 modulo ops back at modulo-1.
        if (lifetimeModArg < 1) {
            lifetimeModArg = 1;
        } else if (lifetimeModArg > DEFAULT_LT_SAMPLING_MOD_ARG) {
            lifetimeModArg = DEFAULT_LT_SAMPLING_MOD_ARG;
        }
        return lifetimeModArg;
    }

    /**
     * Walks the comma-separated tokens, counting from 1, and assigns each known position to its
     * field; positions 1 to 3 and those above 20 are ignored. StringTokenizer skips empty tokens,
     * so "N,,00:30" yields two tokens and every later value shifts back one position. With the
     * 17-token example from the help text, token 4 "04:30" gives 270000 ms, token 7 "01:00" gives
     * 60000 ms, and tokens 18 to 20 are absent, so their fields stay 0 or false.
     */
    private void parseLRUDials(String LRUDials) {

        try {
            if (!((LRUDials == null) || (LRUDials.equals("")))) {
                int tokenSchemaCounter = 0;
                StringTokenizer st = new StringTokenizer(LRUDials, LRU_DIALS_TOKEN_DELIMITER);

                while (st.hasMoreTokens()) {
                    String token = st.nextToken();
                    // Pre-increment makes the first token position 1, matching the numbering in
                    // the help text; the order of the cases has no effect.
                    switch (++tokenSchemaCounter) {
                        case 18:
                            IWPlayerSessionExpirationDurationMsec = parseMsecTimeOutOfTimeString(token);
                            break;
                        case 4:
                            sessionExpirationDurationMsec = parseMsecTimeOutOfTimeString(token);
                            break;
                        case 5:
                            sessionLifetimeShopperIDSamplingModArg = parseSessionLifetimeSamplingModArg(token);
                            break;
                        case 6:
                            useSessionManagerArchitecture = parseBooleanOutOfString(token);
                            break;
                        case 7:
                            scannerRunIntervalMsec = parseMsecTimeOutOfTimeString(token);
                            break;
                        case 8:
                            sessionDDQMRunIntervalMsec = parseMsecTimeOutOfTimeString(token);
                            break;
                        case 9:
                            delayedDeletionDurationMsec = parseMsecTimeOutOfTimeString(token);
                            break;
                        case 10:
                            unbinderPoolMaxIdleTimeMsec = parseMsecTimeOutOfTimeString(token);
                            break;
                        case 11:
                            unbinderPoolMinSize = parseNumberOutOfString(token);
                            break;
                        case 12:
                            unbinderPoolMaxSize = parseNumberOutOfString(token);
                            break;
                        case 13:
                            sessionLifetimeMaxIdleDuration = parseMsecTimeOutOfTimeString(token);
                            break;
                        case 14:
                            isLTEnabled = parseBooleanOutOfString(token);
                            break;
                        case 15:
                            tracerManagerRunIntervalMsec = parseMsecTimeOutOfTimeString(token);
                            break;
                        case 16:
                            useSessionPileUpAvoidance = parseBooleanOutOfString(token);
                            break;
                        case 17:
                            maxAllowableSessionPileup = parseNumberOutOfString(token);
                            break;
                        case 19:
                            maxIWPlayerSessionCacheSize = parseNumberOutOfString(token);
                            break;
                        case 20:
                            useOldEntryTrapLogic = parseBooleanOutOfString(token);
                            break;
                        case 1:
                        case 2:
                        case 3:
                        default:
                            // not used
                            break;
                    }
                }
            }
        } catch (Exception e) {
            // Logs the exception and ends the walk; fields assigned before it keep their new
            // values, and the rest keep their earlier ones.
            LogManager.warn(e);
        }
    }

    /**
     * Sets the static serverId before parsing, so it changes even if parsing then throws.
     * simpleParse and parseLRUDials write separate fields, so neither overwrites the other. The
     * new instance is not published; a caller has to pass it to setGlobalCurrentFlags.
     */
    public CurrentFlags(int _serverId, Map data) {
    	serverId = Integer.valueOf(_serverId);
        simpleParse(data);
        parseLRUDials( (String)data.get("LRU_DIALS") );
    }
            
    /**
     * Add, remove and clear take the write lock; notification takes the read lock, so several
     * notifications can iterate at once while changes wait.
     */
    private static final ReentrantReadWriteLock LISTENER_LOCK = new ReentrantReadWriteLock();
    private static final List<ICurrentFlagsListener> LISTENERS
        = new LinkedList<ICurrentFlagsListener>();

    /**
     * Duplicates are kept; a listener added twice is notified twice.
     */
    public static void addCFListener(ICurrentFlagsListener l) {
        LISTENER_LOCK.writeLock().lock();
        try {
            LISTENERS.add(l);
        } finally {
            LISTENER_LOCK.writeLock().unlock();
        }
    }

    /**
     * Removes only the first equal entry, so a listener added twice stays registered once.
     */
    public static void removeCFListener(ICurrentFlagsListener l) {
        LISTENER_LOCK.writeLock().lock();
        try {
            LISTENERS.remove(l);
        } finally {
            LISTENER_LOCK.writeLock().unlock();
        }        
    }

    public static void removeAllListeners() {
        LISTENER_LOCK.writeLock().lock();
        try {
            LISTENERS.clear();
        } finally {
            LISTENER_LOCK.writeLock().unlock();
        }        
    }

    /**
     * Calls listeners in registration order while holding the read lock; an Exception from one is
     * logged and the rest still run. A listener must not add or remove listeners inside its
     * callback, because the write lock cannot be taken while this thread holds the read lock, so
     * the call would block.
     */
    private static void notifyListeners(CurrentFlags oldFlags, CurrentFlags newFlags) {
        LISTENER_LOCK.readLock().lock();
        try {
            for (ICurrentFlagsListener l : LISTENERS) {
                try {
                    l.noticeCurrentFlags(oldFlags, newFlags);
                } catch (Exception e) {
                    LogManager.warn(e);
                }
            }
        } finally {
            LISTENER_LOCK.readLock().unlock();
        }        
    }

    /**
     * Publishes newFlags first and then notifies with the previous instance, which is null on the
     * first publish. A listener calling getGlobalCurrentFlags therefore sees newFlags, unless
     * another publish has happened since.
     */
    public static void setGlobalCurrentFlags(CurrentFlags newFlags) {
        CurrentFlags prevFlags = gCurrentFlags;
        gCurrentFlags = newFlags;
        notifyListeners(prevFlags, newFlags);
    }


}
