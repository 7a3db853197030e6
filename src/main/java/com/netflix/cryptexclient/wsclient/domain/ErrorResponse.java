/*
 * Models an error reply with a status code, a numeric error code, detail and description strings,
 * and an optional nested ErrorResponse. The error code is kept as a raw int. The ErrorCode enum
 * maps names to numbers: getErrorCodeEnum uses it to turn the int back into a constant, and the
 * is...Error predicates compare the int against its values.
 */
package com.netflix.cryptexclient.wsclient.domain;

import com.netflix.niws.IPayload;

public class ErrorResponse implements IPayload
{
    /**
     * Each constant's value equals its declaration position, 0 through 24, but getErrorCodeEnum
     * matches on value rather than ordinal; if two constants shared a value, the one declared
     * first would always be returned.
     */
    public static enum ErrorCode
    {
        UNKNOWN_ERROR(0),
        UNSUPPORTED_ENCODING(1),
        INVALID_CIPHERTEXT(2),
        NO_CLIENT_CERTFICATE(3),
        NO_PRINCIPAL_NAME(4),
        CERTIFICATION_EXPIRATION(5),
        X509_EXTENSION_PARSING(6),
        NO_X509_V3_CERTIFICATE(7),
        NOT_SUFFICIENT_PRIVILEGE(8),
        UNSUPPORTED_ENCRYPTION_ENVELOPE_VERSION(9),
        INVALID_ENCRYPTION_ENVELOPE(10),
        INVALID_B64_ENCODING(11),
        UNKNOWN_KEY_ID(12),
        UNKNOWN_KEY_SET_NAME(13),
        UNKNOWN_MAC_KEY_ID(14),
        UNKNOWN_MAC_KEY_SET_NAME(15),
        UNKNOWN_MAC_SPEC_NAME(16),
        UNKNOWN_RESOURCE(17),
        UNSUPPORTED_SERVICE_VERSION(18),
        UNKNOWN_CIPHER_SPEC_ID(19),
        UNKNOWN_MAC_SPEC_ID(20),
        HW_CRYPTO_FAILURE(21),
        MISSING_REQUIRED_PARAM(22),
        UNKNOWN_KEY_SET_VERSION(23),
        CERTIFICATE_INVALID_OR_REVOKED(24),
        ;
        
        private int value;
        
        private ErrorCode(int value) {
            this.value = value;
        }
        
        public int getValue() {
            return value;
        }
    };

    private int statusCode;
    /**
     * Stored as a raw int, so any number can be held, including one with no ErrorCode constant;
     * only getErrorCodeEnum rejects such a value.
     */
    private int errorCode;
    private String errorDetail;
    private String errorDesc;
    /**
     * May be null; toString does not include it.
     */
    private ErrorResponse nestedErrorResponse;
    
    public int getStatusCode() {
        return statusCode;
    }
    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }
    public ErrorCode getErrorCodeEnum() {
        // Linear scan of every constant. For example, errorCode 12 returns UNKNOWN_KEY_ID, while
        // 25 or -1 matches nothing and falls through to the IllegalArgumentException.
        for(ErrorCode errorCodeEnum : ErrorCode.values()) {
            if (this.errorCode == errorCodeEnum.value) {
                return errorCodeEnum;
            }
        }
        throw new IllegalArgumentException("No enum with value '" + errorCode + "'");
    }
    public int getErrorCode() {
        return errorCode;
    }
    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }
    public String getErrorDetail() {
        return errorDetail;
    }
    public void setErrorDetail(String errorDetail) {
        this.errorDetail = errorDetail;
    }
    public String getErrorDesc() {
        return errorDesc;
    }
    public void setErrorDesc(String errorDesc) {
        this.errorDesc = errorDesc;
    }
    
    public ErrorResponse getNestedErrorResponse() {
        return nestedErrorResponse;
    }
    public void setNestedErrorResponse(ErrorResponse nestedErrorResponse) {
        this.nestedErrorResponse = nestedErrorResponse;
    }
    
    public boolean isUnsupportedEncodingError() {
        return this.getErrorCode() == ErrorCode.UNSUPPORTED_ENCODING.getValue();
    }
    
    public boolean isInvalidCipherTextError() {
        return this.getErrorCode() == ErrorCode.INVALID_CIPHERTEXT.getValue();
    }
    
    public boolean isInsufficientPrivilegeExceptionError() {
        // True for the six codes 3 through 8, which cover the client certificate, principal name,
        // certificate expiration, X.509 and privilege cases. For example, errorCode 5 gives true
        // and 9 gives false.
        return this.getErrorCode() == ErrorCode.NO_CLIENT_CERTFICATE.getValue() ||
               this.getErrorCode() == ErrorCode.NO_PRINCIPAL_NAME.getValue() ||
               this.getErrorCode() == ErrorCode.CERTIFICATION_EXPIRATION.getValue() ||
               this.getErrorCode() == ErrorCode.X509_EXTENSION_PARSING.getValue() ||
               this.getErrorCode() == ErrorCode.NO_X509_V3_CERTIFICATE.getValue() ||
               this.getErrorCode() == ErrorCode.NOT_SUFFICIENT_PRIVILEGE.getValue();
    }
    
    public String toString() {
       // Prints the raw int code, not the enum name, so an unmapped code still prints without
       // throwing.
       return "status code: " + getStatusCode() + " error code: " + getErrorCode() + " errorDetail: " + getErrorDetail() + " error desc: " + getErrorDesc();
    }
}
