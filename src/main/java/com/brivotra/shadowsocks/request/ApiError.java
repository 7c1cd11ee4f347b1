/*
 * Immutable record of a failed request; getErrorDetail turns it back into the stage-and-code text
 * that ApiCallbacks parses.
 */
package com.brivotra.shadowsocks.request;

import androidx.annotation.NonNull;

/**
 * Why a request failed: the stage of the connect flow it failed in (ApiCallbacks.STAGE_*), the
 * server's or the client's code, and the text for the user.
 */
public class ApiError {
    /**
     * Zero (STAGE_NONE) when no connect-flow stage applies.
     */
    private final int stage;
    private final int code;
    private final String message;

    public ApiError(int stage, int code, String message) {
        this.stage = stage;
        this.code = code;
        this.message = message;
    }

    public int getStage() {
        return stage;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Stage and code in the form ApiCallbacks reads back from a Throwable's message, so that an
     * error passed on through another flow keeps both.
     */
    public String getErrorDetail() {
        // Example: stage 4 and code -1 give 4fob-1; the message is left out.
        return ApiCallbacks.detail(stage, code);
    }

    @NonNull
    @Override
    public String toString() {
        // For logs only; this format is not parsed anywhere here.
        return "ApiError{stage=" + stage + ", code=" + code + ", message='" + message + "'}";
    }
}
