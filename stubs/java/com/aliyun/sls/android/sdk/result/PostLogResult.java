package com.aliyun.sls.android.sdk.result;

/**
 * Stand-in for the Aliyun Log Service SDK's answer: the HTTP status of the post.
 */
public class PostLogResult {
    private final int statusCode;

    public PostLogResult(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
