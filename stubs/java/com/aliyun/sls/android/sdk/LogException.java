package com.aliyun.sls.android.sdk;

/**
 * Stand-in for the Aliyun Log Service SDK's error: an error code, its message and the request id.
 */
public class LogException extends Exception {
    private final String errorCode;
    private final String requestId;

    public LogException(String code, String message, Throwable cause, String requestId) {
        super(message, cause);
        this.errorCode = code;
        this.requestId = requestId;
    }

    @Override
    public String toString() {
        return "LogException{" + errorCode + ": " + getMessage() + ", requestId=" + requestId + "}";
    }
}
