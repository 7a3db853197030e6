/*
 * Two envelope kinds, each with a fixed numeric id and a description. fromId maps an id back to
 * its constant.
 */
package com.netflix.cryptexclient;

public enum EnvelopeType {  
	  ENCRYPTION(0, "Encryption Envelope"),
	  MAC(1, "MAC Envelope");
	    
	  private final int id;
	  private final String description;
	    
	  EnvelopeType(int id, String name) {
	    this.id = id;
	    this.description = name;
	  }
	  
	  /**
	   * @return Id of the Envelope type.
	   */
	  public int getId() {
	    return id;
	  }
	    
	  /**
	   * @return Description of the Envelope type.
	   */
	  public String getDescription() {
	    return description;
	  }
	    
	  @Override
	  public String toString() {
	    return String.format( "Envelope Type: {name: %s, id: %d, description: %s}", name(), getId(), getDescription() );
	  }
	    
	  /**
	   * Get the EnvelopeType by Id.
	   */
	  public static EnvelopeType fromId( int id ) {
	    // The ids are hard-coded here, so a new constant also needs its own branch. Any other id,
	    // such as 2 or -1, raises IllegalArgumentException.
	    if ( id ==  0 ) { return ENCRYPTION; }
	    if ( id == 1 ) { return MAC; }
	    
	    throw new IllegalArgumentException( "Unsupported id for Envelope Type: " + id) ;
	  }
	
}
