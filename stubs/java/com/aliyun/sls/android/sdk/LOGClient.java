package com.aliyun.sls.android.sdk;

import android.content.Context;

import com.aliyun.sls.android.sdk.core.auth.CredentialProvider;
import com.aliyun.sls.android.sdk.core.callback.CompletedCallback;
import com.aliyun.sls.android.sdk.model.Log;
import com.aliyun.sls.android.sdk.request.PostLogRequest;
import com.aliyun.sls.android.sdk.result.PostLogResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Stand-in for the Aliyun Log Service (SLS) Android SDK's client, which is not served here: posts
 * each log group as JSON to the endpoint's logstore ("endpoint/logstores/NAME"), on a thread of
 * its own, and reports the answer to the callback. The endpoint is the system property
 * sls.endpoint when set (the replacement server of stubs/server), else the one given.
 */
public class LOGClient {
    private final String endpoint;
    private final CredentialProvider credentials;
    private final ClientConfiguration configuration;

    public LOGClient(Context context, String endpoint, CredentialProvider credentials, ClientConfiguration configuration) {
        String override = System.getProperty("sls.endpoint");
        String target = override != null && !override.isEmpty() ? override : endpoint;
        this.endpoint = target.startsWith("http") ? target : "https://" + target;
        this.credentials = credentials;
        this.configuration = configuration;
    }

    public void asyncPostLog(final PostLogRequest request,
                             final CompletedCallback<PostLogRequest, PostLogResult> callback) throws LogException {
        final byte[] body;
        try {
            JSONObject group = new JSONObject();
            // The project travels in the JSON body here. The Log Service itself takes it from the
            // host name, as project.endpoint.
            group.put("project", request.mProject);
            group.put("topic", request.mLogGroup.getTopic());
            group.put("source", request.mLogGroup.getSource());
            JSONArray logs = new JSONArray();
            for (Log log : request.mLogGroup.getLogs()) {
                JSONObject item = new JSONObject();
                for (Map.Entry<String, Object> e : log.GetContent().entrySet()) {
                    item.put(e.getKey(), String.valueOf(e.getValue()));
                }
                logs.put(item);
            }
            group.put("logs", logs);
            body = group.toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new LogException("LogGroupError", e.getMessage(), e, "");
        }
        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(endpoint + "/logstores/" + request.mLogStoreName).openConnection();
                connection.setConnectTimeout(configuration.getConnectionTimeout());
                connection.setReadTimeout(configuration.getSocketTimeout());
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                // Only the key id goes in a header and the post is unsigned. The SDK instead signs
                // each request with the secret key in an Authorization header.
                connection.setRequestProperty("x-log-accesskeyid", credentials.getAccessKeyId());
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
                int code = connection.getResponseCode();
                connection.disconnect();
                if (code / 100 == 2) {
                    callback.onSuccess(request, new PostLogResult(code));
                } else {
                    callback.onFailure(request, new LogException("PostLogError", "HTTP " + code, null, ""));
                }
            } catch (IOException e) {
                callback.onFailure(request, new LogException("NetworkError", e.getMessage(), e, ""));
            }
        }, "sls-post").start();
    }
}
