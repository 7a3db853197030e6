/*
 * Turns a service error response into a RuntimeException for the caller to throw. The checks run
 * in a fixed order: the response's own predicate methods first, then comparisons of its error-code
 * enum, then its HTTP status code. The first match wins, so a response that fits several cases
 * gets the exception of the earliest one. Anything that matches nothing is logged as a warning and
 * becomes a GeneralCryptexException.
 */
package com.netflix.cryptexclient.wsclient;

import com.netflix.cryptexclient.GeneralCryptexException;
import com.netflix.cryptexclient.InsufficientPrivilegeException;
import com.netflix.cryptexclient.InvalidCipherTextException;
import com.netflix.cryptexclient.InvalidEncryptionKeyException;
import com.netflix.cryptexclient.common.envelope.InvalidEnvelopeException;
import com.netflix.cryptexclient.common.envelope.UnsupportedEncryptionEnvelopeVersionException;
import com.netflix.cryptexclient.exceptions.RejectedCertificateException;
import com.netflix.cryptexclient.wsclient.domain.ErrorResponse;
import com.netflix.cryptexclient.wsclient.domain.ErrorResponse.ErrorCode;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.sun.jersey.api.client.ClientResponse.Status;

public class WSErrorHandlingUtil {
	private final static ILog logger = LogManager.getLogger(WSErrorHandlingUtil.class);

    /**
     * The exception is returned, not thrown, so the caller chooses where to throw it; every branch
     * uses the response's toString text as the message.
     */
    public static RuntimeException translate(ErrorResponse errorResp) {
		String error = errorResp.toString();
    	if (errorResp.isUnsupportedEncodingError()) {
    		return  new IllegalArgumentException(error);
    	}
    	if (errorResp.isInvalidCipherTextError()) {
    		return  new InvalidCipherTextException(error);
    	}
    	if (errorResp.isInsufficientPrivilegeExceptionError()){
    		return  new  InsufficientPrivilegeException(error);
    	}
    	if (errorResp.getErrorCodeEnum() == ErrorCode.UNSUPPORTED_ENCRYPTION_ENVELOPE_VERSION) {
    		return new UnsupportedEncryptionEnvelopeVersionException(error);
    	}
    	if (errorResp.getErrorCodeEnum() == ErrorCode.INVALID_ENCRYPTION_ENVELOPE) {
    		return new InvalidEnvelopeException(error);
    	}
    	if (errorResp.getErrorCodeEnum() == ErrorCode.UNKNOWN_KEY_ID) {
    		return new InvalidEncryptionKeyException(error);
    	}
    	if (errorResp.getErrorCodeEnum() == ErrorCode.UNKNOWN_KEY_SET_NAME) {
    		return new InvalidEncryptionKeyException(error);
    	}
    	if (errorResp.getErrorCodeEnum() == ErrorCode.CERTIFICATE_INVALID_OR_REVOKED) {
    		return new RejectedCertificateException(error);
    	}
    	// The status checks come after the error-code checks. For example, a 403 response whose
    	// code is UNKNOWN_KEY_ID still yields InvalidEncryptionKeyException rather than
    	// IllegalArgumentException.
    	if (errorResp.getStatusCode() == Status.FORBIDDEN.getStatusCode()){
    		return new IllegalArgumentException(error);
    	}
    	if (errorResp.getStatusCode() == Status.BAD_REQUEST.getStatusCode()){
    		return new IllegalArgumentException(error);
    	}
    	
    	// This is reached only when no branch above matched, such as a 500 with an unlisted code;
    	// the warning names the enum value so it can be seen in logs.
    	logger.warn("Got unanticipated errorResponse.  Need to add code to handle this error code: "+errorResp.getErrorCodeEnum());
    	return new GeneralCryptexException("Response came back with status: "+error);
	}		


}
