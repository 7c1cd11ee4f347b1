package com.aliyun.sls.android.sdk.core.auth;

/**
 * Stand-in for the Aliyun Log Service SDK's credential source.
 */
public abstract class CredentialProvider {
    public abstract String getAccessKeyId();
}
