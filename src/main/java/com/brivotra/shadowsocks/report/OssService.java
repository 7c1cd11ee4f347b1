/*
 * Wraps an OSS client for one bucket. Construct it, call init to build the client, optionally set
 * a listener, then call upload for each file. init must run before upload, because upload uses the
 * client that init creates. Progress and completion come back through the listener, which is read
 * each time a callback fires, so a listener set or replaced during an upload still gets the later
 * events.
 */
package com.brivotra.shadowsocks.report;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;

/**
 * Puts files into an OSS bucket with temporary (STS) credentials. The endpoint is the system
 * property oss.endpoint when a run sets it, else the one given.
 */
class OssService {

    interface TransferListener {
        void onProgress(double progress);

        void onSuccess(PutObjectRequest request, PutObjectResult result);

        void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException);
    }

    private final Context context;
    private final String accessKeyId;
    private final String accessKeySecret;
    private final String securityToken;
    private final String endpoint;
    private final String bucket;
    /**
     * Null until init runs.
     */
    private OSSClient client;
    /**
     * Optional; while null, every event is discarded.
     */
    private TransferListener listener;

    OssService(Context context, String accessKeyId, String accessKeySecret, String securityToken,
               String endpoint, String bucket) {
        this.context = context;
        this.accessKeyId = accessKeyId;
        this.accessKeySecret = accessKeySecret;
        this.securityToken = securityToken;
        // A non-empty system property wins over the endpoint argument; an empty one is ignored.
        String override = System.getProperty("oss.endpoint");
        this.endpoint = TextUtils.isEmpty(override) ? endpoint : override;
        this.bucket = bucket;
    }

    void init() {
        ClientConfiguration conf = new ClientConfiguration();
        // Fifteen-second connect and read timeouts plus two retries limit how long a failing
        // upload can take.
        conf.setConnectionTimeout(15 * 1000);
        conf.setSocketTimeout(15 * 1000);
        conf.setMaxErrorRetry(2);
        client = new OSSClient(context, endpoint,
                new OSSStsTokenCredentialProvider(accessKeyId, accessKeySecret, securityToken), conf);
    }

    void setTransferListener(TransferListener listener) {
        this.listener = listener;
    }

    /**
     * Runs asynchronously. objectKey is the object's name within the bucket, and filePath is a
     * local file.
     */
    void upload(String objectKey, String filePath) {
        PutObjectRequest request = new PutObjectRequest(bucket, objectKey, filePath);
        request.setProgressCallback((req, current, total) -> {
            // A total of zero is skipped so there is no division by zero. Example: 512 of 2048
            // bytes reports 25.0.
            if (listener != null && total > 0) {
                listener.onProgress(current * 100.0 / total);
            }
        });
        client.asyncPutObject(request, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest req, PutObjectResult result) {
                // Without a listener, the result is dropped silently.
                if (listener != null) {
                    listener.onSuccess(req, result);
                }
            }

            @Override
            public void onFailure(PutObjectRequest req, ClientException clientException, ServiceException serviceException) {
                if (listener != null) {
                    listener.onFailure(req, clientException, serviceException);
                }
            }
        });
    }
}
