/*
 * Holds the outcome of a change request in one object. setSuccessChangeResponse copies the change
 * id and status from a SuccessResponse, and setErrorResponse copies the message, code and type
 * from an ErrorResponse; each also sets the success flag to match. The status code is stored
 * separately through its package-private setter.
 */
package com.netflix.aws.route53;

public class ChangeResponse {
    //  Response status
    private boolean success;
    private int statusCode;

    // Error Response
    private String errorMessage;
    private String errorCode;
    private String errorType;

    // Success Response
    private String status;
    private String changeId;

    public final String getErrorMessage() {
        return errorMessage;
    }

    public final void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public final String getErrorCode() {
        return errorCode;
    }

    public final void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public final String getErrorType() {
        return errorType;
    }

    public final void setErrorType(String errorType) {
        this.errorType = errorType;
    }

    /**
     * Calls getInfo twice, so the response must contain a ChangeInfo. Error fields left by an
     * earlier call are not cleared.
     */
    public void setSuccessChangeResponse(SuccessResponse entityResponse) {
        this.success = true;
        this.changeId = entityResponse.getInfo().getId();
        this.status = entityResponse.getInfo().getStatus();
    }

    
    /**
     * Fields set on the success path, such as changeId and status, are left unchanged here.
     */
    public void setErrorResponse(ErrorResponse errorResponse) {
        this.success = false;
        this.errorMessage = errorResponse.getError().getMessage();
        this.errorCode = errorResponse.getError().getCode();
        this.errorType = errorResponse.getError().getType();
    }
    
    public final boolean isSuccess() {
        return success;
    }

    /**
     * These setters are package-private, so only classes in this package can change the values;
     * callers elsewhere see only the getters.
     */
    final void setSuccess(boolean success) {
        this.success = success;
    }

    public final int getStatusCode() {
        return statusCode;
    }

    final void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public final String getStatus() {
        return status;
    }

    final void setStatus(String status) {
        this.status = status;
    }

    public final String getChangeId() {
        return changeId;
    }

    final void setChangeId(String changeId) {
        this.changeId = changeId;
    }
    
    @Override
    public String toString() {
        return "ChangeResponse [success=" + success + ", statusCode=" + statusCode + ", errorMessage=" + errorMessage
                + ", errorCode=" + errorCode + ", errorType=" + errorType + ", status=" + status + ", changeId=" + changeId + "]";
    }
}
