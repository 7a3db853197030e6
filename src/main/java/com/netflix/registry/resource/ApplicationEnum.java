/*
 * Defines each in-house deployable resource as a constant carrying its resource type, description,
 * contact email, owner and optional host-and-port, read through the IResourceEnum getters. The
 * constructor stores the five arguments in final fields, so each entry's values are fixed when the
 * enum class loads. Callers turn a text name back into a constant with toEnum, which matches
 * case-insensitively against the constant identifiers and throws when nothing matches.
 * isThirdParty returns false here, which separates these entries from the third-party enum that
 * shares the same interface.
 */
package com.netflix.registry.resource;

/**
 * List of services deployable in Netflix
 * NOTE: do not change the name(), it is used to look entries up
 */
public enum ApplicationEnum implements IResourceEnum {
    // Application compoenents
    NAC_UI(ResourceType.WEB_APPLICATION, "Netflix Application Console", "opsteam@corp.example", "Alex Morgan", ""),
    NCCP(ResourceType.WEB_APPLICATION, "NCCP (Netflix Content Control Protocol) Controller", "streaming-server@corp.example", "Blake Turner", ""),
    QPORTAL(ResourceType.WEB_APPLICATION, "Queue portal application for interal users", "websystems@corp.example", "Casey Reed", ""),
    WWW(ResourceType.WEB_APPLICATION, "corp.example application", "webteam@corp.example", "Dana Brooks", ""),
    EXPLORER(ResourceType.WEB_APPLICATION, "EXPLORER (Movie Discovery Explorer)", "efoster@corp.example", "Eli Foster", ""),
    SAMPLEAPP(ResourceType.STANDALONE_APPLICATION, "corp.example application", "webteam@corp.example", "Dana Brooks", ""),
    ATM(ResourceType.STANDALONE_APPLICATION, "Asyncrhonous Transaction Manager for customer engineering", "custeng@corp.example", "Frank Hale", ""),
    ACCOUNT_BATCH(ResourceType.STANDALONE_APPLICATION, "Home for Java-based batch processes for customer engineering", "custeng@corp.example", "Frank Hale", ""),
    ADDRESS_BATCH(ResourceType.STANDALONE_APPLICATION, "Verifies addresses in database", "custeng@corp.example", "Gina Lowe", ""),
    RENEWAL(ResourceType.STANDALONE_APPLICATION, "Renews subscriptions", "custeng@corp.example", "Hank Price", ""),
    RHBATCH(ResourceType.STANDALONE_APPLICATION, "Rental history batch", "websystems@corp.example", "Casey Reed", ""),
    RHREP(ResourceType.STANDALONE_APPLICATION, "Rental history replication", "websystems@corp.example", "Casey Reed", ""),
    QPURGE(ResourceType.STANDALONE_APPLICATION, "Purge queue items in SimpleDB", "websystems@corp.example", "Casey Reed", ""),
    /**
     * A non-empty last argument gives a host:port endpoint; entries with an empty string return ""
     * from getHostAndPort, not null.
     */
    MDBC_WWW(ResourceType.WEB_APPLICATION, "Movie Discovery BootCamp - WWW(Presentation)", "ivaughn@corp.example", "Iris Vaughn", "mdbc-www.cloud.example:7101"),
    MDBC_LOAD(ResourceType.STANDALONE_APPLICATION, "Movie Discovery BootCamp - Load Generation App (Tool)", "ivaughn@corp.example", "Iris Vaughn", "mdbc-load.cloud.example:7101"),
    CHAOSMONKEY(ResourceType.STANDALONE_APPLICATION, "AWS Resiliency Testing", "opsteam@corp.example", "Jack Wells", ""),
    CHUKWA_COLLECTOR(ResourceType.STANDALONE_APPLICATION, "Log collector in the cloud", "knolan@corp.example", "Kara Nolan", ""),


    // Web services
    API(ResourceType.WEB_SERVICE,"Netflix API service","apisupport@corp.example", "Leo Grant", ""),
    CDS(ResourceType.WEB_SERVICE,"Customer Data service", "custeng@corp.example", "Mia Stone", ""),
    CDSB(ResourceType.WEB_SERVICE,"Customer Data service Batch", "custeng@corp.example", "Mia Stone", ""),
    CINEMATCH(ResourceType.WEB_SERVICE, "Cinematach", "recs-eng@corp.example", "Noah Pierce", ""),
    CINEMATCH_2_0(ResourceType.WEB_SERVICE, "Cinematach Test Engine 0:2", "recs-eng@corp.example", "Noah Pierce", ""),
    CINEMATCH_2_1(ResourceType.WEB_SERVICE, "Cinematach Test Engine 1:2", "recs-eng@corp.example", "Noah Pierce", ""),    
    CRYPTEX(ResourceType.WEB_SERVICE,"Cryptyo service", "websystems@corp.example", "Casey Reed", ""),
    DISCOVERY(ResourceType.WEB_SERVICE,"Discovery service", "websystems@corp.example", "Casey Reed", ""),
    FDS(ResourceType.WEB_SERVICE,"Friends Data service", "community@corp.example", "Leo Grant", ""),    
    MDS(ResourceType.WEB_SERVICE,"Merch Data Server", "merch-systems@corp.example", "Iris Vaughn", ""),    
    NAC(ResourceType.WEB_SERVICE,"Netflix Application Console Service", "opsteam@corp.example", "Alex Morgan", ""),
    PDSSERVICE(ResourceType.WEB_SERVICE,"Personal data service", "websystems@corp.example", "Casey Reed", ""),
    PLATFORMSERVICE(ResourceType.WEB_SERVICE,"Platform Service", "websystems@corp.example", "Casey Reed", "platformservice.corp.example:7101"),
    CLOUDSERVICETEMPLATE(ResourceType.WEB_SERVICE,"Cloud Service Template", "cloud-infra@corp.example", "Olive Chase", "cloudservicetemplate.corp.example:7101"),
    KEVINSERVICE(ResourceType.WEB_SERVICE,"Sandbox Cloud Service", "dbrooks@corp.example", "Dana Brooks", "sandboxservice.corp.example:7101"),
    CLOUDPLAYGROUNDSERVICE(ResourceType.WEB_SERVICE,"Cloudu Playground Service", "dbrooks@corp.example", "Dana Brooks", "cloudplaygroundservice.corp.example:7101"),
    SAMPLESERVICE(ResourceType.WEB_SERVICE,"Sample Service for Demo", "ochase@corp.example", "Olive Chase", "sampleservice.corp.example:7001"),
    PLAYREADY(ResourceType.WEB_SERVICE,"Silverlight DRM service", "players@corp.example", "Paul Ward", ""),    
    QSERVICE(ResourceType.WEB_SERVICE,"Queue data service", "websystems@corp.example", "Casey Reed", ""),
    WCS(ResourceType.WEB_SERVICE, "Web Cache Service", "metadata@corp.example", "Quinn Ellis", ""),
    WCSREPL(ResourceType.WEB_SERVICE, "WCS instance that pulls data from another data center/region", "metadata@corp.example", "Quinn Ellis", ""),
    WCSSNAPSHOT(ResourceType.WEB_SERVICE, "Periodic snapshot generation and validation for WCS. DEPRECATED", "metadata@corp.example", "Quinn Ellis", ""),
    /**
     * Although listed among the web services, this entry is typed WEB_APPLICATION; getType reports
     * the constructor argument, not the grouping comment above it.
     */
    ROCSSNAPSHOT(ResourceType.WEB_APPLICATION, "Periodic snapshot generation, validation, and cleanup for ROCS. Supersedes WCSSNAPSHOT.", "metadata@corp.example", "Quinn Ellis", ""),
    WNS(ResourceType.WEB_SERVICE, "WatchNow Web Service", "streaming-dev@corp.example", "Blake Turner", ""),
    WSS(ResourceType.WEB_SERVICE, "Web Search Service", "search@corp.example", "Rosa Knight", ""),
    WSI(ResourceType.WEB_SERVICE, "Web Indexing Service", "search@corp.example", "Rosa Knight", ""),
    ACS(ResourceType.WEB_SERVICE, "Auto Complete Search Service", "search@corp.example", "Rosa Knight", ""),   
    /**
     * Shares its description and contacts with API, so descriptions do not identify entries; only
     * the constant name does.
     */
    OPENCATALOG(ResourceType.WEB_SERVICE,"Netflix API service","apisupport@corp.example", "Leo Grant", ""),
    BOBSERVICE(ResourceType.WEB_SERVICE, "Serves BOB's on the WWW", "merch@corp.example", "Sam Doyle", ""),

    // Movie Discovery BootCamp
    MDBC_VCS(ResourceType.WEB_SERVICE,"Movie Discovery BootCamp - Video Choosing Service", "ivaughn@corp.example", "Iris Vaughn", "mdbc-vcs.cloud.example:7101"),
    MDBC_METAS(ResourceType.WEB_SERVICE,"Movie Discovery BootCamp - Metadata Service", "ivaughn@corp.example", "Iris Vaughn", "mdbc-metas.cloud.example:7101"),
    MDBC_STARS(ResourceType.WEB_SERVICE,"Movie Discovery BootCamp - Ratings and Recommendations", "ivaughn@corp.example", "Iris Vaughn", "mdbc-stars.cloud.example:7101"),
    MDBC_SOLR(ResourceType.WEB_SERVICE,"Movie Discovery BootCamp - Search", "ivaughn@corp.example", "Iris Vaughn", "mdbc-solr.cloud.example:7101"),
    MDBC_ACS(ResourceType.WEB_SERVICE,"Movie Discovery BootCamp - Autocomplete Service", "ivaughn@corp.example", "Iris Vaughn", "mdbc-acs.cloud.example:7101")
    ;





    // member variables
    private final String _owner;
    /**
     * Each field is final and set once by the constructor, and no setters exist, so the getters
     * return exactly the values written in the entry list.
     */
    private final ResourceType _type;
    private final String _description;
    private final String _email;
    /**
     * Holds an empty string when an entry has no fixed endpoint.
     */
    private final String _hostAndPort;

    // constructor
    ApplicationEnum(ResourceType type, String desc, String email, String owner, String hostAndPort) {
        // Arguments arrive as type, description, email, owner, host-and-port, so in each entry the
        // email is the third value and the owner the fourth; since both are Strings, swapping them
        // in an entry would compile and quietly exchange what getEmail and getOwner return.
        this._type = type;
        this._description = desc;
        this._owner = owner;
        this._email = email;
        this._hostAndPort = hostAndPort;
    }

    /**
     * Returns the constant identifier itself, which is the key that toEnum compares against.
     */
    @Override
    public String getName() { return this.name(); }

    @Override
    public String getDescription() { return this._description; }

    /**
     * Returns a constant false, marking every entry of this enum as in-house; the third-party enum
     * returns true instead.
     */
    @Override
    public boolean isThirdParty() { return false; }

    @Override
    public String getOwner() { return this._owner; }

    @Override
    public String getEmail() { return this._email; }

    @Override
    public ResourceType getType() { return this._type; }

    @Override
    public String getHostAndPort() { return this._hostAndPort; }

    /**
     * Linear scan over values() with a case-insensitive comparison, so "mdbc_www" and "MDBC_WWW"
     * both return MDBC_WWW. A null name matches nothing, because equalsIgnoreCase returns false
     * for null, and so falls through to the exception.
     */
    public static ApplicationEnum toEnum(String name) {
      for (ApplicationEnum r : values()) {
          if (r.getName().equalsIgnoreCase(name)) {
              return r;
          }
      }
      // Unknown names throw an unchecked IllegalArgumentException rather than returning null, so
      // callers must catch it or pass only registered names.
      throw new IllegalArgumentException("deployable-resources: " + name + " is not a registered name!");
    }

 
}
