package com.netflix.aws.S3;

/**
 * An S3 failure; getErrorCode() is the ordinal of its ErrorType.
 */
public class NFS3Exception extends Exception {
    private static final long serialVersionUID = 3290460416237532127L;

    public enum ErrorType {
        UNKNOWN, NOSUCHKEY, NOSUCHBUCKET, ACCESSDENIED;

        /** The type of an S3 error code such as "NoSuchKey". */
        public static ErrorType fromS3ErrorCode(String code) {
            for (ErrorType type : values()) {
                if (type.name().equalsIgnoreCase(code)) {
                    return type;
                }
            }
            return UNKNOWN;
        }
    }

    private final ErrorType errorType;

    public NFS3Exception(String message, ErrorType errorType, Throwable cause) {
        super(message, cause);
        this.errorType = errorType;
    }

    public int getErrorCode() {
        return errorType.ordinal();
    }

    public ErrorType getErrorType() {
        return errorType;
    }
}
