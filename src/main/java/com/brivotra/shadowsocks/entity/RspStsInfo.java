/*
 * Carries temporary STS credentials in the shape OssService takes: key id, secret and token.
 * SerializedName maps the capitalised JSON keys onto lower-case fields.
 */
package com.brivotra.shadowsocks.entity;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Temporary Aliyun STS credentials for the log upload, passed through in Aliyun's own format,
 * whose names are capitalised.
 */
public class RspStsInfo extends RspBase {
    /**
     * Null when the reply has no Credentials object.
     */
    @SerializedName("Credentials")
    private Credentials credentials;

    public Credentials getCredentials() {
        return credentials;
    }

    /**
     * The fields are filled only from JSON; there are no setters, so each one stays null until it
     * is parsed.
     */
    public static class Credentials implements Serializable {
        @SerializedName("AccessKeyId")
        private String accessKeyId;
        @SerializedName("AccessKeySecret")
        private String accessKeySecret;
        @SerializedName("SecurityToken")
        private String securityToken;
        /**
         * As yyyy-MM-dd'T'HH:mm:ss'Z' in UTC.
         */
        @SerializedName("Expiration")
        private String expiration;

        public String getAccessKeyId() {
            return accessKeyId;
        }

        public String getAccessKeySecret() {
            return accessKeySecret;
        }

        public String getSecurityToken() {
            return securityToken;
        }

        /**
         * Returned as raw text; a caller must parse it to tell whether the credentials have run
         * out.
         */
        public String getExpiration() {
            return expiration;
        }
    }
}
