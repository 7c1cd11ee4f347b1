/*
 * Uploads zipped log files to an object-storage bucket using short-lived STS credentials.
 * initIfNeeded builds the storage client from cached credentials that have not expired, or else
 * requests new ones when the user is logged in. uploadLogs lists the zip files in the log folder
 * on an IO thread and passes each to uploadFile, which throttles, reports progress and the result
 * to a callback on the main thread, and deletes the local file once the transfer ends. The client,
 * the last callback and the last upload time are shared instance state, and release drops the
 * client and cached credentials so the next init fetches fresh ones.
 */
package com.brivotra.shadowsocks.report;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.tordevio.core.utils.PackageUtils;
import com.tordevio.core.FobApp;
import com.tordevio.core.log.LogConfig;
import com.tordevio.core.log.LogFileManager;
import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.ResourceUtils;
import com.tordevio.core.util.DeviceUtils;
import com.tordevio.core.util.ToastUtils;
import com.tordevio.core.utils.thread.AsyncTaskRunner;
import com.brivotra.shadowsocks.BaseApp;
import com.brivotra.shadowsocks.R;
import com.brivotra.shadowsocks.api.ApiConfig;
import com.brivotra.shadowsocks.entity.RspBase;
import com.brivotra.shadowsocks.entity.RspLogin;
import com.brivotra.shadowsocks.entity.RspMisInfo;
import com.brivotra.shadowsocks.entity.RspStsInfo;
import com.brivotra.shadowsocks.request.ApiCallbacks;
import com.brivotra.shadowsocks.request.ApiError;
import com.brivotra.shadowsocks.request.ApiRequests;
import com.brivotra.shadowsocks.utils.FileUtils;
import com.brivotra.shadowsocks.utils.TimeUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class OssLogUploader {
    /**
     * Pattern for the credential expiration time, parsed in GMT with the trailing Z taken as a
     * literal.
     */
    private String timeFormat = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    static OssLogUploader instance;
    OssService ossService;
    /**
     * Time of the last accepted upload in milliseconds, used to refuse uploads less than 5 seconds
     * apart.
     */
    private long lastUploadTime = 0;

    public interface LogCategory {
        String FEEDBACK = "feedback";
        String SERVER = "server";
        String CLICK = "click";
    }


    public interface UploadCallback {

        void onStart();

        void onProgress(int progress);

        void onSuccess();

        void onFailure();
    }

    /**
     * Last callback passed to uploadFile; transfer events and init failures report to this field,
     * so a newer upload takes over the events of an older one.
     */
    UploadCallback uploadCallback = null;


    /**
     * Used to deliver transfer progress and results on the main thread.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());

    public static OssLogUploader getInstance() {
        if (instance == null) {
            synchronized (OssLogUploader.class) {
                if (instance == null) {
                    instance = new OssLogUploader();
                }
            }
        }
        return instance;
    }

    public void release() {
        ossService = null;
        RspBase.clear(RspStsInfo.class);
    }

    private String getLogDir(Context context) {
        if (context == null) {
            return "";
        }
        // Gives the folder under internal storage that ensureLogDir creates.
        return context.getFilesDir() + "/log";
    }

    public void initIfNeeded() {
        // An existing client is reused as it is; call release first to force new credentials.
        if (ossService != null) {
            return;
        }
        RspStsInfo cache = RspBase.getCache(RspStsInfo.class);
        boolean needRefresh = true;
        if (cache != null && cache.getCredentials() != null) {
            String expire = cache.getCredentials().getExpiration();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(timeFormat, Locale.ENGLISH);
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            try {
                long expireTime = simpleDateFormat.parse(expire).getTime();
                long current = TimeUtils.getCurrentTime();
                // The client is built from the cache only while the expiry is still in the future;
                // otherwise needRefresh stays true and new credentials are requested.
                if (expireTime - current > 0) {
                    createOssClient(cache.getCredentials().getAccessKeyId(),
                            cache.getCredentials().getAccessKeySecret(),
                            cache.getCredentials().getSecurityToken());
                    needRefresh = false;
                }
            } catch (Exception e) {
                if (uploadCallback != null) {
                    uploadCallback.onFailure();
                }
                LogUtils.w("init oss service error = " + e);
            }
        }
        if (!needRefresh) {
            return;
        }
        String token = RspLogin.getToken();
        // Without a login token nothing is requested, so ossService stays null and later uploads
        // fail at once.
        if (TextUtils.isEmpty(token)) {
            return;
        }

        ApiCallbacks.ApiCallback<RspStsInfo> callback = new ApiCallbacks.ApiCallback<RspStsInfo>() {

            @Override
            public void onError(ApiError apiError) {
                if (uploadCallback != null) {
                    uploadCallback.onFailure();
                }
            }

            @Override
            public void onSuccess(RspStsInfo data) {
                String accessKeyId = data.getCredentials().getAccessKeyId();
                String accessKeySecret = data.getCredentials().getAccessKeySecret();
                String securityToken = data.getCredentials().getSecurityToken();
                // Only the client is created here; no earlier upload is resumed.
                createOssClient(accessKeyId, accessKeySecret, securityToken);
            }
        };
        ApiRequests.fetchSts("oss_access", callback);

    }

    private void uploadFile(String fileName, String filePath, UploadCallback callback,
                            boolean toastEnable) {
        // With no client the upload fails at once and the local zip is deleted, so that log is not
        // tried again.
        if (ossService == null) {
            LogUtils.w("ossService not init");
            if (toastEnable) {
                ToastUtils.show(R.string.upload_fail);
            }
            if (callback != null) {
                callback.onFailure();
            }
            // 删除上传失败的log
            FileUtils.deleteFile(filePath);
            return;
        }

        // Calls within 5 seconds of the last accepted upload return without calling the callback
        // or deleting the file.
        if (System.currentTimeMillis() - lastUploadTime < 5000) { // 处理上传日志时间间隔不能小于5秒的问题
            return;
        }
        lastUploadTime = System.currentTimeMillis();

        this.uploadCallback = callback;
        if (callback != null) {
            callback.onStart();
        }
        if (toastEnable) {
            AsyncTaskRunner.runOnMainThread(() -> {
                ToastUtils.show(ResourceUtils.getString(R.string.uploading_log));
            });

        }

        // The listener is replaced on every upload and captures this call's file path and toast
        // flag.
        ossService.setTransferListener(new OssService.TransferListener() {

            @Override
            public void onProgress(double progress) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (uploadCallback != null) {
                            uploadCallback.onProgress((int) progress);
                        }
                    }
                });
            }

            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                // The file is deleted on both success and failure, so a finished transfer is never
                // repeated.
                FileUtils.deleteFile(filePath);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (uploadCallback != null) {
                            uploadCallback.onSuccess();
                        }
                        if (toastEnable) {
                            AsyncTaskRunner.runOnMainThread(() -> {
                                ToastUtils.show(ResourceUtils.getString(R.string.upload_success));
                            });
                        }
                    }
                });
            }

            @Override
            public void onFailure(PutObjectRequest request, ClientException clientException,
                                  ServiceException serviceException) {
                FileUtils.deleteFile(filePath);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (uploadCallback != null) {
                            uploadCallback.onFailure();
                        } else {
                            if (toastEnable) {
                                ToastUtils.show(ResourceUtils.getString(R.string.upload_fail));
                            }
                        }
                    }
                });
            }
        });
        // fileName is the object key in the bucket, built by buildZipPath; filePath is the local
        // zip.
        ossService.upload(fileName, filePath);

    }


    private void createOssClient(
            String accessKeyId,
            String accessKeySecret,
            String securityToken) {
        // Bucket and endpoint are fixed, so only the credentials differ between clients.
        String bucket = "client-debug-log";
        String endpoint = "https://oss-cn-hongkong.aliyuncs.com";
        ossService = new OssService(BaseApp.getAppContext(), accessKeyId, accessKeySecret, securityToken,
                endpoint, bucket);
        LogUtils.i("initOSSClient Success");
        ossService.init();
    }


    /**
     * mkdir creates only the last folder level, so the files directory must already exist; a null
     * context gives an empty string.
     */
    public String ensureLogDir(Context context) {
        if (context == null) {
            return "";
        }
        String dir = getLogDir(context);
        File file = new File(dir);
        if (!file.exists()) {
            file.mkdir();
        }
        return dir;
    }

    private FilenameFilter zipFilter = (dir, name) -> name.endsWith(".zip");

    public void uploadLogs(String category, UploadCallback callback, boolean immediate) {
        Observable.create((ObservableEmitter<Boolean> e) -> {
            LogFileManager.init();
            // The log path is set to a fresh zip name for this category before the folder is
            // listed.
            LogFileManager.setLogPath(buildZipPath(category));
            e.onNext(true);
        }).flatMap(aBoolean -> {
            // A folder that is missing or can't be listed has no zips.
            File[] zips = new File(LogConfig.logDir + File.separator + "logs").listFiles(zipFilter);
            // A folder that cannot be listed gives an empty stream, so nothing is uploaded and no
            // callback fires.
            return Observable.fromIterable(Arrays.asList(zips == null ? new File[0] : zips));
        }).doOnNext(file -> {
            LogUtils.i("upload file path => \uff1a" + file.getAbsolutePath());
            // Each zip gets its own newly built object key instead of its local file name.
            uploadFile(buildZipPath(category), file.getAbsolutePath(), callback, immediate);
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).subscribe();
    }

    private String buildZipPath(String category) {
        RspMisInfo info = RspBase.getCache(RspMisInfo.class);
        // Without cached account info, a blank RspMisInfo supplies the id and email fields.
        if (info == null) {
            info = new RspMisInfo();
        }
        String dateStr = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.CHINA).format(new Date());
        String fmt = "%s-%s-%d-%s-%s-%s%s";
        // Builds platform-category-userId-email-timestamp-Vcode.zip, e.g. category "feedback",
        // user_id 42 and version code 7 give "<platform>-feedback-42-<email>-<timestamp>-V7.zip";
        // %d needs user_id to be an integral number.
        String path = String.format(Locale.US, fmt, ApiConfig.platform, category, info.user_id, info.email, dateStr, "V" + PackageUtils.getAppVersionCode(FobApp.getContext()), ".zip");

        LogUtils.i("getLogZipPath = " + path);
        return path;
    }
}
