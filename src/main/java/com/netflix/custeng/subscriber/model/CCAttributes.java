/*
 * Holds closed-caption display settings as raw strings that JAXB reads and writes through the
 * annotated fields, while each getter converts its string to an enum constant with valueOf on
 * every call. Setters store text unchecked, so an invalid value is noticed only when its getter
 * runs and throws. The colour fields share CCColour and the opacity fields share CCOpacity, while
 * size, style and edge attributes each have their own enum. equals and hashCode compare the stored
 * strings, not converted enums.
 */
package com.netflix.custeng.subscriber.model;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * This class represents the closed caption attributes.
 */
@XmlRootElement(name="ccAttributes")
public class CCAttributes {

    /**
     * Closed captioning character colour.
     */
    @XmlElement(name="ccCharColour")
    private String ccCharColour;

    /**
     * Closed captioning character opacity.
     */
    @XmlElement(name="ccCharOpacity")
    private String ccCharOpacity;

    /**
     * Closed captioning character size.
     */
    @XmlElement(name="ccCharSize")
    private String ccCharSize;

    /**
     * Closed captioning character style.
     */
    @XmlElement(name="ccCharStyle")
    private String ccCharStyle;

    /**
     * Closed captioning character edge attributes.
     */
    @XmlElement(name="ccCharEdgeAttributes")
    private String ccCharEdgeAttributes;

    /**
     * Closed captioning character edge colour.
     */
    @XmlElement(name="ccCharEdgeColour")
    private String ccCharEdgeColour;

    /**
     * Closed captioning background colour.
     */
    @XmlElement(name="ccBackgroundColour")
    private String ccBackgroundColour;

    /**
     * Closed captioning background opacity.
     */
    @XmlElement(name="ccBackgroundOpacity")
    private String ccBackgroundOpacity;

    /**
     * Closed captioning window colour.
     */
    @XmlElement(name="ccWindowColour")
    private String ccWindowColour;

    /**
     * Closed captioning window opacity.
     */
    @XmlElement(name="ccWindowOpacity")
    private String ccWindowOpacity;


    /**
     * @return the ccCharColour
     */
    @XmlTransient
    public CCColour getCcCharColour() {
        // Null passes through as null; otherwise valueOf needs the exact constant name, case
        // included, so "WHITE" gives CCColour.WHITE while "white", "" or an unknown name throws
        // IllegalArgumentException. The getters are @XmlTransient so JAXB does not pair an
        // enum-returning getter with a String setter as a property.
        return ccCharColour == null? null : CCColour.valueOf(ccCharColour);
    }

    /**
     * @param ccCharColour the ccCharColour to set
     */
    public void setCcCharColour(String ccCharColour) {
        // Stores the text as given with no check against CCColour; a bad value stays in the
        // object, is marshalled back out, and fails only in getCcCharColour.
        this.ccCharColour = ccCharColour;
    }

    /**
     * @return the ccCharOpacity
     */
    @XmlTransient
    public CCOpacity getCcCharOpacity() {
        // Converts with CCOpacity.valueOf, so only OPAQUE, SEMI_TRANSPARENT and NONE succeed; null
        // stays null.
        return ccCharOpacity == null? null : CCOpacity.valueOf(ccCharOpacity);
    }

    /**
     * @param ccCharOpacity the ccCharOpacity to set
     */
    public void setCcCharOpacity(String ccCharOpacity) {
        // Any string is accepted here; it is checked only when getCcCharOpacity converts it.
        this.ccCharOpacity = ccCharOpacity;
    }

    /**
     * @return the ccCharSize
     */
    @XmlTransient
    public CCSize getCcCharSize() {
        // Accepts SMALL, MEDIUM or LARGE exactly; "Medium" would throw because valueOf is
        // case-sensitive.
        return ccCharSize == null? null : CCSize.valueOf(ccCharSize);
    }

    /**
     * @param ccCharSize the ccCharSize to set
     */
    public void setCcCharSize(String ccCharSize) {
        this.ccCharSize = ccCharSize;
    }

    /**
     * @return the ccCharStyle
     */
    @XmlTransient
    public CCFontStyle getCcCharStyle() {
        // The style field maps to CCFontStyle, so the stored text must be one of its constant
        // names, such as CASUAL or SMALL_CAPITALS.
        return ccCharStyle == null? null : CCFontStyle.valueOf(ccCharStyle);
    }

    /**
     * @param ccCharStyle the ccCharStyle to set
     */
    public void setCcCharStyle(String ccCharStyle) {
        this.ccCharStyle = ccCharStyle;
    }

    /**
     * @return the ccCharEdgeAttributes
     */
    @XmlTransient
    public CCEdgeAttributes getCcCharEdgeAttributes() {
        // Converted with CCEdgeAttributes.valueOf; its NONE constant is a different type from
        // CCOpacity.NONE even though the text is the same.
        return ccCharEdgeAttributes == null? null : CCEdgeAttributes.valueOf(ccCharEdgeAttributes);
    }

    /**
     * @param ccCharEdgeAttributes the ccCharEdgeAttributes to set
     */
    public void setCcCharEdgeAttributes(String ccCharEdgeAttributes) {
        this.ccCharEdgeAttributes = ccCharEdgeAttributes;
    }

    /**
     * @return the ccCharEdgeColour
     */
    @XmlTransient
    public CCColour getCcCharEdgeColour() {
        // The edge colour reuses CCColour, so it accepts the same eight names as the character
        // colour.
        return ccCharEdgeColour == null? null : CCColour.valueOf(ccCharEdgeColour);
    }

    /**
     * @param ccCharEdgeColour the ccCharEdgeColour to set
     */
    public void setCcCharEdgeColour(String ccCharEdgeColour) {
        this.ccCharEdgeColour = ccCharEdgeColour;
    }

    /**
     * @return the ccBackgroundColour
     */
    @XmlTransient
    public CCColour getCcBackgroundColour() {
        // Background colour, converted like the other CCColour fields; null means the value was
        // never set or was set to null.
        return ccBackgroundColour == null? null : CCColour.valueOf(ccBackgroundColour);
    }

    /**
     * @param ccBackgroundColour the ccBackgroundColour to set
     */
    public void setCcBackgroundColour(String ccBackgroundColour) {
        this.ccBackgroundColour = ccBackgroundColour;
    }

    /**
     * @return the ccBackgroundOpacity
     */
    @XmlTransient
    public CCOpacity getCcBackgroundOpacity() {
        // Background opacity shares CCOpacity with the character and window opacity.
        return ccBackgroundOpacity == null? null : CCOpacity.valueOf(ccBackgroundOpacity);
    }

    /**
     * @param ccBackgroundOpacity the ccBackgroundOpacity to set
     */
    public void setCcBackgroundOpacity(String ccBackgroundOpacity) {
        this.ccBackgroundOpacity = ccBackgroundOpacity;
    }

    /**
     * @return the ccWindowColour
     */
    @XmlTransient
    public CCColour getCcWindowColour() {
        // Window colour, the fourth field read through CCColour.
        return ccWindowColour == null? null : CCColour.valueOf(ccWindowColour);
    }

    /**
     * @param ccWindowColour the ccWindowColour to set
     */
    public void setCcWindowColour(String ccWindowColour) {
        this.ccWindowColour = ccWindowColour;
    }

    /**
     * @return the ccWindowOpacity
     */
    @XmlTransient
    public CCOpacity getCcWindowOpacity() {
        // Window opacity, the third CCOpacity field; like every getter here it converts on each
        // call rather than caching.
        return ccWindowOpacity == null? null : CCOpacity.valueOf(ccWindowOpacity);
    }

    /**
     * @param ccWindowOpacity the ccWindowOpacity to set
     */
    public void setCcWindowOpacity(String ccWindowOpacity) {
        this.ccWindowOpacity = ccWindowOpacity;
    }

    /**
     * Compares the raw strings with null-safe equality, so "RED" and "red" differ, and two objects
     * holding the same invalid text are equal even though their getters would throw.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CCAttributes that = (CCAttributes) o;

        if (ccBackgroundColour != null ? !ccBackgroundColour.equals(that.ccBackgroundColour) : that.ccBackgroundColour != null)
            return false;
        if (ccBackgroundOpacity != null ? !ccBackgroundOpacity.equals(that.ccBackgroundOpacity) : that.ccBackgroundOpacity != null)
            return false;
        if (ccCharColour != null ? !ccCharColour.equals(that.ccCharColour) : that.ccCharColour != null) return false;
        if (ccCharEdgeAttributes != null ? !ccCharEdgeAttributes.equals(that.ccCharEdgeAttributes) : that.ccCharEdgeAttributes != null)
            return false;
        if (ccCharEdgeColour != null ? !ccCharEdgeColour.equals(that.ccCharEdgeColour) : that.ccCharEdgeColour != null)
            return false;
        if (ccCharOpacity != null ? !ccCharOpacity.equals(that.ccCharOpacity) : that.ccCharOpacity != null)
            return false;
        if (ccCharSize != null ? !ccCharSize.equals(that.ccCharSize) : that.ccCharSize != null) return false;
        if (ccCharStyle != null ? !ccCharStyle.equals(that.ccCharStyle) : that.ccCharStyle != null) return false;
        if (ccWindowColour != null ? !ccWindowColour.equals(that.ccWindowColour) : that.ccWindowColour != null)
            return false;
        if (ccWindowOpacity != null ? !ccWindowOpacity.equals(that.ccWindowOpacity) : that.ccWindowOpacity != null)
            return false;

        return true;
    }

    /**
     * Uses the same ten fields as equals with multiplier 31 and 0 for null, keeping equal objects
     * on equal hashes.
     */
    @Override
    public int hashCode() {
        int result = ccCharColour != null ? ccCharColour.hashCode() : 0;
        result = 31 * result + (ccCharOpacity != null ? ccCharOpacity.hashCode() : 0);
        result = 31 * result + (ccCharSize != null ? ccCharSize.hashCode() : 0);
        result = 31 * result + (ccCharStyle != null ? ccCharStyle.hashCode() : 0);
        result = 31 * result + (ccCharEdgeAttributes != null ? ccCharEdgeAttributes.hashCode() : 0);
        result = 31 * result + (ccCharEdgeColour != null ? ccCharEdgeColour.hashCode() : 0);
        result = 31 * result + (ccBackgroundColour != null ? ccBackgroundColour.hashCode() : 0);
        result = 31 * result + (ccBackgroundOpacity != null ? ccBackgroundOpacity.hashCode() : 0);
        result = 31 * result + (ccWindowColour != null ? ccWindowColour.hashCode() : 0);
        result = 31 * result + (ccWindowOpacity != null ? ccWindowOpacity.hashCode() : 0);
        return result;
    }
}
