/*
 * Unchecked error that records a code, a message, the names of the form fields at fault, optional
 * extra data and a focus field. Adding a field appends it to the list and makes it the focus only
 * if no focus is set yet, so the first field added wins. getMessage returns the message kept here,
 * because no constructor passes it to the superclass.
 */
package com.netflix.exception;

import com.netflix.util.StringUtils;

import java.util.ArrayList;

public class FieldError extends NetflixException {
    protected int errorCode;
    protected String message;
    /**
     * Stays null until a field is actually added, so getErrorFields may return null.
     */
    protected ArrayList<String> errorFields;
    protected Object errorData;
    protected String errorFocusField;
    private static final long serialVersionUID = 2758060177109083154L;


    public FieldError() {}

    public FieldError(String message) {
        this.message = message;
    }

    public FieldError(String message, String field) {
        this.message = message;
        addErrorField(field);
    }

    public FieldError(int errorCode) {
        this.errorCode = errorCode;
    }

    public FieldError(int errorCode, String message) {
        this.message = message;
        this.errorCode = errorCode;
    }

    public FieldError(int errorCode, String message, String field) {
        this.message = message;
        this.errorCode = errorCode;
        addErrorField(field);
    }

    /**
     * Fields that StringUtils.isBlank rejects are skipped. A field added twice appears twice in
     * the list.
     */
    public void addErrorField(String field) {
        if (StringUtils.isBlank(field))
            return;

        if (this.errorFields == null)
            this.errorFields = new ArrayList<String>();

        this.errorFields.add(field);
        setErrorFocusField(field);
    }

    public void setErrorData(Object data) {
        this.errorData = data;
    }

    /**
     * The first non-null value sticks and later calls change nothing. For example, adding "email"
     * then "zip" leaves the focus on "email".
     */
    public void setErrorFocusField(String field) {
        if (field != null && this.errorFocusField == null) {
            this.errorFocusField = field;
        }
    }

    /**
     * The default is returned only while no focus field has been set.
     */
    public String getErrorFocusField(String defaultField) {
        return (this.errorFocusField != null) ? this.errorFocusField : defaultField;
    }

    /**
     * Returns false when the list was never created or the field is null, instead of throwing.
     */
    public boolean hasErrorField(String field) {
        return this.errorFields != null && field != null && this.errorFields.contains(field);
    }

    public ArrayList<String> getErrorFields() {
        return this.errorFields;
    }

    public void setMessage(String newMessage) {
        this.message = newMessage;
    }

    public String getMessage(){
        return message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public Object getErrorData() {
        return errorData;
    }

    public String getSecondaryMessage() {
    	return "";
    }

}
