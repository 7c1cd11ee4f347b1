package com.aliyun.sls.android.sdk.core.auth;

/**
 * Stand-in for the Aliyun Log Service SDK's plain access-key credentials.
 */
public class PlainTextAKSKCredentialProvider extends CredentialProvider {
    private final String accessKeyId;
    /**
     * Kept but never read: this stub signs nothing.
     */
    private final String accessKeySecret;

    public PlainTextAKSKCredentialProvider(String accessKeyId, String accessKeySecret) {
        this.accessKeyId = accessKeyId;
        this.accessKeySecret = accessKeySecret;
    }

    @Override
    public String getAccessKeyId() {
        return accessKeyId;
    }
}
