/*
 * Tracks recent connection attempts and review-prompt flags, stored as one JSON string in
 * preferences, to decide whether to ask for a store review. Callers load it with loadModel, record
 * attempts with addConnectResult and prompt outcomes with the save methods, each of which rewrites
 * the whole stored JSON. shouldShowReview combines the flags, a seven-day window after
 * firstShowTime and a 72-hour success check. Plain setters change only the in-memory copy until
 * saveModel runs.
 */
package com.belmemex.mobile.entity;

import android.content.Context;

import com.tordevio.core.util.CollectionUtils;
import com.tordevio.core.log.LogUtils;
import com.brivotra.shadowsocks.api.ApiConfig;
import com.brivotra.shadowsocks.utils.PrefsUtil;
import com.brivotra.shadowsocks.utils.PriceUtils;
import com.brivotra.shadowsocks.utils.TimeUtils;
import com.brivotra.shadowsocks.utils.VipUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GpReviewModel implements Serializable {


    /**
     * Kept in insertion order and capped by addConnectResult; it is null after loading a model
     * that never recorded a result.
     */
    private List<ConnectResult> connectResultList;


    /**
     * One connection attempt. time is compared against TimeUtils.getCurrentTime(), so it must
     * use the same clock.
     */
    public static class ConnectResult {
        private long time;
        private int duration;
        public boolean success;

        public ConnectResult(long time, int duration, boolean success) {
            this.time = time;
            this.duration = duration;
            this.success = success;
        }

        public void setTime(long time) {
            this.time = time;
        }

        public long getTime() {
            return time;
        }

        public boolean isSuccess() {
            return success;
        }

        @Override
        public String toString() {
            return "ConnectResult{" +
                    "time=" + time +
                    ", duration=" + duration +
                    ", isSuccess=" + success +
                    '}';
        }

        public int getDuration() {
            return duration;
        }

        public void setDuration(int duration) {
            this.duration = duration;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }
    }


    private static long RECENT_WINDOW_MS = 72 * 60 * 60 * 1000L; // 3 days

    private boolean isAgreeReview;
    private boolean isInWeek;
    private boolean isShowOnce;
    private boolean isShowTwice;

    /**
     * Its default 0 counts as outside the week window; setFirstShowTime alone does not persist it.
     */
    private long firstShowTime;


    private static long WEEK_WINDOW_MS = 7 * 24 * 60 * 60 * 1000L;


    /**
     * True only when the non-null results newer than now minus 72 hours number at least three and
     * their success percentage, PriceUtils.divide(successes, count, 2) times 100 truncated to int,
     * is at least 85: 2 of 3 gives about 67 and fails, 10 of 11 about 90 and passes, 9 of 11 about
     * 81 and fails. An empty list gives false.
     */
    private boolean isFansRecently() {
        boolean isFans = false;

        if (!CollectionUtils.isEmpty(connectResultList)) {
            List<ConnectResult> recentResults = new ArrayList<>();

            long timeWindow = TimeUtils.getCurrentTime() - RECENT_WINDOW_MS;

            for (ConnectResult result : connectResultList) {
                // Skipped nulls count neither as attempts nor as failures.
                if (result == null) {
                    continue;
                }

                if (result.getTime() > timeWindow) {
                    recentResults.add(result);
                }
            }

            if (!CollectionUtils.isEmpty(recentResults)) {

                boolean enoughResults = recentResults.size() > 2;
                int successCount = 0;

                for (ConnectResult r : recentResults) {
                    if (r.isSuccess()) {
                        successCount++;
                    }
                }

                ConnectResult last = recentResults.get(recentResults.size() - 1);

                boolean flag2 = last != null && last.isSuccess();

                LogUtils.i("flag2 " + flag2);
                int divI = (int) (PriceUtils.divide(successCount, recentResults.size(), 2) * 100);
                LogUtils.i("GpReviewModel divI " + divI);

                // 过去 72 小时平均成功率 ≥ 85%
                boolean highSuccessRate = divI >= 85;

                isFans = enoughResults  && highSuccessRate;
                if (isFans) {
                    LogUtils.i("GpReviewModel isFans true ");
                } else {
                    LogUtils.i("GpReviewModel isFans false ");
                }
            } else {
                LogUtils.i("GpReviewModel isFans false ");
                isFans = false;
            }
        } else {
            LogUtils.i("GpReviewModel isFans false ");
            isFans = false;
        }
        return isFans;
    }


    /**
     * Each save method writes the whole model, so pending in-memory changes such as firstShowTime
     * are stored too.
     */
    public void saveAgreeReview(Context context, boolean isAgreeReview) {
        this.isAgreeReview = isAgreeReview;
        GpReviewModel.saveModel(context, this);
    }

    public void saveShowOnce(Context context, boolean isFirstDisplay) {
        this.isShowOnce = isFirstDisplay;
        GpReviewModel.saveModel(context, this);
    }

    public void saveShowTwice(Context context, boolean isSecondDisplay) {
        this.isShowTwice = isSecondDisplay;
        GpReviewModel.saveModel(context, this);
    }

    public boolean isInWeek() {
        return isInWeek;
    }

    public boolean isShowOnce() {
        return isShowOnce;
    }

    public boolean isShowTwice() {
        return isShowTwice;
    }

    public void setInWeek(boolean inWeek) {
        isInWeek = inWeek;
    }

    public long getFirstShowTime() {
        return firstShowTime;
    }

    public boolean isAgreeReview() {
        return isAgreeReview;
    }

    public void setFirstShowTime(long firstShowTime) {
        this.firstShowTime = firstShowTime;
    }

    /**
     * VIP users get false before isInWeek is touched. Otherwise isInWeek becomes whether
     * firstShowTime lies within the last seven days, changed only in memory, and isFansRecently
     * runs last so its scan happens only after every flag check passes.
     */
    public boolean shouldShowReview() {
        LogUtils.i("GpReviewModel firstShowTime " + firstShowTime);
        if (VipUtils.isVip()) {
            return false;
        }

        if (firstShowTime > TimeUtils.getCurrentTime() - WEEK_WINDOW_MS) {
            isInWeek = true;
        } else {
            isInWeek = false;
        }

        LogUtils.i("GpReviewModel isShowTwice " + isShowTwice + " | isAgreeReview = " + isAgreeReview + " | isInWeek =" + isInWeek);

        return !isShowTwice && !isAgreeReview && !isInWeek && isFansRecently();
    }


    /**
     * Trimming runs before adding: with 11 stored the list is cut to the last 10, then the new
     * result makes 11 again, so at most 11 are kept. A null result is still stored and later
     * skipped by isFansRecently. Each call saves the model.
     */
    public void addConnectResult(Context context, ConnectResult result) {
        if (CollectionUtils.isEmpty(connectResultList)) {
            connectResultList = new ArrayList<>();
        } else {
            if (connectResultList.size() > 10) {
                int fromIndex = connectResultList.size() - 10;
                connectResultList = connectResultList.subList(fromIndex, connectResultList.size());
            }
        }

        LogUtils.i("GpReviewModel connectResultList " + connectResultList.size());

        connectResultList.add(result);

        GpReviewModel.saveModel(context, this);
    }


    /**
     * With nothing stored, the default empty string makes Gson return null, and a fresh model with
     * all flags false and no results is returned instead.
     */
    public static GpReviewModel loadModel(Context context) {
        String gpReviewModel = (String) PrefsUtil.getValue(context, "GpReviewModel", "");

        GpReviewModel tempModel = ApiConfig.gson.fromJson(gpReviewModel, GpReviewModel.class);

        if (tempModel == null) {
            tempModel = new GpReviewModel();
        }
        return tempModel;
    }

    /**
     * A null model deletes the key, so the next loadModel starts fresh. Gson leaves static fields
     * such as the window constants out of the JSON.
     */
    public static void saveModel(Context context, GpReviewModel model) {

        if (model != null) {
            String gpReviewModel = ApiConfig.gson.toJson(model);
            PrefsUtil.putValue(context, "GpReviewModel", gpReviewModel);
        } else {
            PrefsUtil.remove(context, "GpReviewModel");
        }
    }

}
