/*
 * Registers third-party datastores, a messaging service and AWS services as constants with the
 * same five attributes as the in-house application enum, behind the IResourceEnum interface. The
 * constructor keeps the values in final fields and each getter returns one of them. isThirdParty
 * returns true for every constant here, and toEnum maps a name back to a constant by
 * case-insensitive comparison with the identifiers.
 */
package com.netflix.registry.resource;

public enum ThirdpartyApplicationEnum implements IResourceEnum {
    // datastores (thirdparty)
    ST_DB(ResourceType.DB, "www database", "dba@corp.example", "Tara Fields", ""),
    /**
     * Every entry in this enum passes an empty host-and-port, so getHostAndPort returns "" for
     * each.
     */
    ED_DB(ResourceType.DB, "EDS database", "dba@corp.example", "Tara Fields", ""),
    HERC_DB(ResourceType.DB, "backend database", "dba@corp.example", "Tara Fields", ""),
    Q_DB(ResourceType.DB, "Queue database", "dba@corp.example", "Tara Fields", ""),
    /**
     * Shares its description with ST_DB, so only the constant name tells the two apart.
     */
    LOG_DB(ResourceType.DB, "www database", "dba@corp.example", "Tara Fields", ""),

    // services
    ESB(ResourceType.SERVICE, "Weblogic JMS service", "websystems@corp.example", "Casey Reed", ""),

    // AWS
    S3(ResourceType.AWS, "Amazon S3", "websystems@corp.example", "Casey Reed", ""),
    SIMPLEDB(ResourceType.AWS, "Amazon SimpleDb", "websystems@corp.example", "Casey Reed", ""),
    SQS(ResourceType.AWS, "Amazon SQS", "websystems@corp.example", "Casey Reed", "")

    ;

    // member variables
    private final String _owner;
    private final ResourceType _type;
    private final String _description;
    private final String _email;
    private final String _hostAndPort;

    // constructor
    ThirdpartyApplicationEnum(ResourceType type, String desc, String email, String owner, String hostAndPort) {
        // Arguments follow the same order as the in-house enum: type, description, email, owner,
        // host-and-port.
        this._type = type;
        this._description = desc;
        this._owner = owner;
        this._email = email;
        this._hostAndPort = hostAndPort;
    }

    @Override
    public String getName() { return this.name(); }

    @Override
    public String getDescription() { return this._description; }

    @Override
    public boolean isThirdParty() { return true; }

    @Override
    public String getOwner() { return this._owner; }

    @Override
    public String getEmail() { return this._email; }

    @Override
    public ResourceType getType() { return this._type; }

    @Override
    public String getHostAndPort() { return this._hostAndPort; }

    /**
     * Runs the same scan as the in-house lookup but over this enum only, so "sqs" returns SQS
     * while "nccp" throws here even though it resolves in the other enum.
     */
    public static ThirdpartyApplicationEnum toEnum(String name) {
      for (ThirdpartyApplicationEnum r : values()) {
          if (r.getName().equalsIgnoreCase(name)) {
              return r;
          }
      }
      throw new IllegalArgumentException("thirdparty-resources: " + name + " is not a registered name!");
    }
}
