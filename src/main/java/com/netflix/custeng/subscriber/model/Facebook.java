/*
 * Holds a member's Facebook link as a JAXB-bound record. The ID, names, profile image URLs and
 * timestamp strings map to XML elements, while the access token and permissions version live only
 * in memory. Timestamps stay as strings and are parsed into Dates on demand through one private
 * helper. The connection status comes from a stored connStatus string when one is set. Otherwise a
 * property switch decides between deriving it from the token and ID and reporting not_connected.
 * equals and hashCode cover every field except connStatus, the image list included.
 */
package com.netflix.custeng.subscriber.model;

import com.google.common.base.Strings;
import com.netflix.config.FastProperty;
import com.netflix.custeng.subscriber.model.mutations.FBConnectionStatus;
import com.netflix.logging.Counter;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement(name = "facebook")
public class Facebook {

    /**
     *  When true and no connStatus is stored, the connection status is derived
     *  from the access token and Facebook ID (old logic).
     */
    private static final FastProperty.BooleanProperty USE_OLD_FB_CONNECTION_STATUS =
            new FastProperty.BooleanProperty("SUBSCRIBER_USE_OLD_FB_CONNECTION_STATUS", false);

    /**
     * Starts empty, so addToProfImgUrlList works on a fresh object. JAXB writes each entry as
     * FBProfileImage inside FBProfileImageList.
     */
    @XmlElement(name = "FBProfileImage")
    @XmlElementWrapper(name = "FBProfileImageList")
    private List<FBProfileImage> profImgUrlList = new ArrayList<FBProfileImage>();

    @XmlTransient
    private final static ILog logger = LogManager.getLogger(Facebook.class);

    /**
     * Z in the pattern expects a numeric offset such as -0800 right after the seconds.
     */
    @XmlTransient
    private static final String DATE_FMT = "yyyy-MM-dd'T'HH:mm:ssZ";

    /**
     * These strings are returned by getFBConnectionStatus and passed to FBConnectionStatus.valueOf
     * on the old-logic path.
     */
    public static final String NOT_CONNECTED = "not_connected";
    public static final String WAS_CONNECTED = "was_connected";
    public static final String CONNECTED = "connected";

    public Facebook()
    {
    	/* Default Constructor needed for JaxB */
    }

    /**
     * Also called by setProfImgUrlList for each image whose type is pr.
     */
    public void setFBProfileImageURL(String profileImageURL)
    {
		this.profileImageURL = profileImageURL;
	}

    /**
     * Leaves every other field null, except the image list, which starts empty.
     */
    public Facebook(String facebookID, String accessToken,
			Integer permissionsVersion)
    {
    	this.facebookID = facebookID;
    	this.accessToken = accessToken;
    	this.permissionsVersion = permissionsVersion;
    }

    /**
     * All three timestamps are kept as raw strings, and the Date getters parse them again on each
     * call.
     */
    @XmlElement(name = "createTs")
    private String createTs;

    @XmlElement(name = "lastModifiedTs")
    private String lastModifiedTs;

    @XmlElement(name = "lastConnectedDate")
    private String lastConnectedDate;

    @XmlElement(name = "facebookID")
    private String facebookID;

    /**
     * Kept in memory only, so JAXB neither writes nor reads it. toString, equals and hashCode
     * still include it.
     */
    @XmlTransient
    private String accessToken;

    @XmlElement(name = "profileImageURL")
    private String profileImageURL;

    @XmlElement(name = "firstName")
    private String firstName;

    @XmlElement(name = "lastName")
    private String lastName;

    /**
     * When non-empty, it overrides any status derived from the token and ID. It must then match an
     * FBConnectionStatus constant name exactly, or valueOf throws IllegalArgumentException.
     */
    @XmlElement(name = "connStatus")
    private String connStatus;

    @XmlTransient
    private Integer permissionsVersion;

    /**
     * Transient on the getter because JAXB binds the facebookID field directly; the other
     * transient getters follow the same pattern.
     */
    @XmlTransient
    public String getFacebookID() {
        return facebookID;
    }

    public void setFacebookID(String facebookID) {
        this.facebookID = facebookID;
    }

    public String getAccessToken() {
        return accessToken;
    }
    
    public void setConnStatus(String connectStatus) {
    	this.connStatus = connectStatus;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public Integer getPermissionsVersion() {
        return permissionsVersion;
    }

    public void setPermissionsVersion(Integer version) {
        this.permissionsVersion = version;
    }

    /**
     * Builds a new SimpleDateFormat on each call, so no formatter is shared between threads. A
     * null string, or one that fails to parse, yields null, and parse failures are logged with the
     * raw text.
     */
    private Date getDate(String ts, TimeZone tz) {
        if (ts != null)
        {
            // example: 2008-06-09T02:13:06+0000
            SimpleDateFormat sdf = new SimpleDateFormat(DATE_FMT);
            // With a null tz, the formatter keeps the JVM default zone.
            if (tz != null) {
                sdf.setTimeZone(tz);
            }
		    try {
                return sdf.parse(ts);
		    } catch (ParseException ex) {
			    logger.warn("Error parsing timestamp " + ts + ": ", ex);
		    }
        }
        return null;
    }

    /**
     * Each no-argument date getter passes a null zone, so parsing uses the default zone.
     */
    public Date getCreateDate(TimeZone tz) {
        return getDate(createTs, tz);
    }

    @XmlTransient
    public Date getCreateDate() {
        return getCreateDate(null);
    }

    public Date getLastModifiedDate(TimeZone tz) {
        return getDate(lastModifiedTs, tz);
    }

    @XmlTransient
    public Date getLastModifiedDate() {
        return getLastModifiedDate(null);
    }

    @XmlTransient
    public void setCreateTs(String createTs) {
        this.createTs = createTs;
    }

    @XmlTransient
    public void setLastModifiedTs(String lastModifiedTs) {
        this.lastModifiedTs = lastModifiedTs;
    }

    public Date getLastConnectedDate(TimeZone tz) {
        return getDate(lastConnectedDate, tz);
    }

    @XmlTransient
    public Date getLastConnectedDate() {
        return getLastConnectedDate(null);
    }

    public void setLastConnectedDate(String lastConnected) {
        this.lastConnectedDate = lastConnected;
    }

    @XmlTransient
    public String getFBFirstName() {
        return firstName;
    }

    public void setFBFirstName(String firstName) {
        this.firstName = firstName;
    }

    @XmlTransient
    public String getFBLastName() {
        return lastName;
    }

    @XmlTransient
    public final List<FBProfileImage> getProfImgUrlList() {
        return profImgUrlList;
    }

    /**
     * Keeps the caller's list itself, not a copy. Each image whose type is pr overwrites
     * profileImageURL, so the last such entry wins. With no pr entry, or a null list, the URL
     * keeps its earlier value.
     */
    public final void setProfImgUrlList(List<FBProfileImage> fbImgs) {
        profImgUrlList = fbImgs;
        
        if(fbImgs != null)
        {
	        for (FBProfileImage fbImg : fbImgs) {
	        	if("pr".equals(fbImg.getImgType())) {
	        		this.setFBProfileImageURL(fbImg.getImgValue());
	        	}
	        }
        }
    }

    /**
     * Add the FB Image URL into the profile image list. Useful in case you dont want to update the whole List.
     */
    public void addToProfImgUrlList(FBProfileImage v) {
        // Appends to the current list without touching profileImageURL, even for a pr image. If a
        // null list was set through setProfImgUrlList, this throws NullPointerException.
        profImgUrlList.add(v);
    }

    public void setFBLastName(String lastName) {
        this.lastName = lastName;
    }

    /**
     * This method is used for getting the Facebook connection status of the member.
     * The stored connection status is used when present; otherwise, if enabled, the
     * status is derived with the old logic, else the member is not connected.
     *
     * @return FBConnectionStatus for the member.
     */
    public FBConnectionStatus getEnumFBConnectionStatus() {
        // Checks run in this order: the stored connStatus, then the old derivation only when the
        // property is on, else not_connected. Example: with connStatus empty, the property off and
        // a token present, the result is still not_connected.
        if (!Strings.isNullOrEmpty(connStatus)) {
            return FBConnectionStatus.valueOf(connStatus);
        }

        /**
         * Old logic for backward compatibility.
         */
        if (USE_OLD_FB_CONNECTION_STATUS.get()) {
            // Calling the deprecated method here also increments its usage counter.
            String oldConnStatus = getFBConnectionStatus();
            if (!Strings.isNullOrEmpty(oldConnStatus)) {
                return FBConnectionStatus.valueOf(oldConnStatus);
            }
        }

        return FBConnectionStatus.not_connected;
    }

    /**
     * This method is deprecated and should not be consumed.
     */
    @Deprecated
    public String getFBConnectionStatus() {
    	// Increments a counter named getFBConnectionStatus on every call.
    	Counter.increment("getFBConnectionStatus");
    	
    	// Example: a null token and ID give not_connected. ID 123 with a null or empty token gives
    	// was_connected. Any non-empty token gives connected, even with a null ID.
    	if (accessToken == null && facebookID == null) {
            return NOT_CONNECTED;
        }

        if (accessToken == null || accessToken.isEmpty()) {
            return WAS_CONNECTED;
        }

        return CONNECTED;
    }

    @Override
    public String toString() {
        // Names, ID, token and permissions version are left out when null. profileImageURL and the
        // timestamps are always printed, null included.
        StringBuilder sb = new StringBuilder();
        sb.append("{ ");
        if (firstName != null)
        {
            sb.append("FBfirstName=").append(firstName).append(", ");
        }
        if (lastName != null)
        {
            sb.append("FBlastName=").append(lastName).append(", ");
        }
        if (facebookID != null)
        {
            sb.append("facebookID=").append(facebookID).append(", ");
        }
        if (accessToken != null) {
            sb.append("accessToken=").append(accessToken).append(", ");
        }
        if (permissionsVersion != null) {
            sb.append("permissionsVersion=").append(permissionsVersion).append(", ");
        }
        sb.append("profileImageURL=").append(profileImageURL).append(", ");
        if(profImgUrlList != null)
        {
        	sb.append("profileImgUrlList=").append(profImgUrlList).append(", ");
        }
        else{
        	sb.append("profileImgUrlList=").append("null").append(", ");
        }
        
        sb.append("createTs=").append(createTs).append(", ");
        sb.append("lastModifiedTs=").append(lastModifiedTs);
        sb.append("lastConnectedDate=").append(lastConnectedDate);
        sb.append(" }");
        return sb.toString();
    }

    @Override
    public int hashCode() {
        // Combines the same fields that equals compares, with connStatus excluded. Image list
        // entries are folded in one at a time, so their order changes the result. A null or empty
        // list adds nothing.
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((accessToken == null) ? 0 : accessToken.hashCode());
        result = prime * result + ((createTs == null) ? 0 : createTs.hashCode());
        result = prime * result + ((lastConnectedDate == null) ? 0 : lastConnectedDate.hashCode());
        result = prime * result + ((facebookID == null) ? 0 : facebookID.hashCode());
        result = prime * result + ((profileImageURL == null) ? 0 : profileImageURL.hashCode());
        result = prime * result + ((firstName == null) ? 0 : firstName.hashCode());
        result = prime * result + ((lastModifiedTs == null) ? 0 : lastModifiedTs.hashCode());
        result = prime * result + ((lastName == null) ? 0 : lastName.hashCode());
        result = prime * result + ((permissionsVersion == null) ? 0 : permissionsVersion.hashCode());
        if (profImgUrlList != null) {
            for (FBProfileImage s : profImgUrlList) {
            	result = prime * result
            			+ ((s == null) ? 0 : s.hashCode());
            }
        }
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Facebook other = (Facebook) obj;
        // Each field is compared null-safely. The image list uses List.equals, which needs the
        // same images in the same order.
        if (accessToken == null) {
            if (other.accessToken != null)
                return false;
        } else if (!accessToken.equals(other.accessToken))
            return false;
        if (createTs == null) {
            if (other.createTs != null)
                return false;
        } else if (!createTs.equals(other.createTs))
            return false;
        if (facebookID == null) {
            if (other.facebookID != null)
                return false;
        } else if (!facebookID.equals(other.facebookID))
            return false;
        if (profileImageURL == null) {
            if (other.profileImageURL != null)
                return false;
        } else if (!profileImageURL.equals(other.profileImageURL))
            return false;
        if (firstName == null) {
            if (other.firstName != null)
                return false;
        } else if (!firstName.equals(other.firstName))
            return false;
        if (lastModifiedTs == null) {
            if (other.lastModifiedTs != null)
                return false;
        } else if (!lastModifiedTs.equals(other.lastModifiedTs))
            return false;
        if (lastConnectedDate == null) {
            if (other.lastConnectedDate != null)
                return false;
        } else if (!lastConnectedDate.equals(other.lastConnectedDate))
            return false;
        if (lastName == null) {
            if (other.lastName != null)
                return false;
        } else if (!lastName.equals(other.lastName))
            return false;
        if (permissionsVersion == null) {
            if (other.permissionsVersion != null)
                return false;
        } else if (!permissionsVersion.equals(other.permissionsVersion))
            return false;
        if (profImgUrlList == null) {
        	if (other.profImgUrlList != null)
        		return false;
        } else if (!profImgUrlList.equals(other.profImgUrlList))
        	return false;
        return true;
    }
}
