/*
 * Holds the fetched line list and its key info, the lines of cached regions, and the current line
 * with a stopped flag, in one process-wide instance. fetchLines answers from a copy of the cached
 * list when it is non-empty and either the login is not JWT or the key has not expired, and
 * otherwise asks the API; fetchRegion answers first from the cached RspRegion and then refreshes.
 * setLines and setSortedLines replace the list from results gathered elsewhere, and
 * applyPingResults writes measured RTTs into the cached regions and re-sorts them. lineComparator
 * is shared by markLineDead and applyPingResults, and several setters post UpdateState on EventBus
 * so listeners can refresh.
 */
package com.brivotra.shadowsocks.line;

import android.text.TextUtils;

import com.tordevio.core.util.CollectionUtils;
import com.tordevio.core.entity.MacInfo;
import com.tordevio.core.log.LogUtils;
import com.brivotra.shadowsocks.BaseApp;
import com.brivotra.shadowsocks.api.ApiCallback;
import com.brivotra.shadowsocks.api.ApiManager;
import com.brivotra.shadowsocks.api.ApiConfig;
import com.brivotra.shadowsocks.api.ApiRequests;
import com.brivotra.shadowsocks.entity.LineInfo;
import com.brivotra.shadowsocks.entity.LineKeyInfo;
import com.brivotra.shadowsocks.entity.RegionInfo;
import com.brivotra.shadowsocks.entity.ReqLogin;
import com.brivotra.shadowsocks.entity.RspBase;
import com.brivotra.shadowsocks.entity.RspConnect;
import com.brivotra.shadowsocks.entity.RspLine;
import com.brivotra.shadowsocks.entity.RspLogin;
import com.brivotra.shadowsocks.entity.RspRegion;
import com.brivotra.shadowsocks.model.UpdateState;
import com.brivotra.shadowsocks.ping.PingTester.PingTarget;
import com.brivotra.shadowsocks.utils.PrefsUtil;
import com.brivotra.shadowsocks.utils.SortUtil;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

public class LocalStore {

    /**
     * Returned by getCurrentLineId when stopped or when no line is current.
     */
    public static final int INVALID_ID = -1;
    private static volatile LocalStore instance;
    private LineInfo currentLine;
    private LineInfo pendingLine;
    private volatile boolean dirty;
    private ArrayList<LineInfo> lines;
    private LineKeyInfo lineKeyInfo;
    private ArrayList<LineInfo> regionLines;
    /**
     * Marks that some answer arrived, even an empty one; hasCachedLines also needs a non-empty
     * list.
     */
    private boolean linesLoaded;
    private boolean stopped;
    private HashSet<Integer> failedIds;
    /**
     * Orders by deadTimes, then by avgRttMs, fewer and lower first; equal lines, and pairs with a
     * null, compare as 0.
     */
    private Comparator<LineInfo> lineComparator;
    /**
     * Orders regions by the avgRttMs of each region's first line, so every compared region needs
     * at least one line.
     */
    private Comparator<RegionInfo> regionComparator;

    private LocalStore() {
        currentLine = null;
        pendingLine = null;
        dirty = false;
        linesLoaded = false;
        lineComparator = new Comparator<LineInfo>() {
            @Override
            public int compare(LineInfo left, LineInfo right) {
                if (left == null || right == null)
                    return 0;
                // Example: deadTimes 0 with 900 ms sorts before deadTimes 1 with 100 ms, because
                // failures outweigh speed.
                if (left.deadTimes != right.deadTimes)
                    return left.deadTimes < right.deadTimes ? -1 : 1;
                return Integer.compare(left.avgRttMs, right.avgRttMs);
            }
        };
        regionComparator = new Comparator<RegionInfo>() {
            @Override
            public int compare(RegionInfo left, RegionInfo right) {
                if (left == null || right == null)
                    return 0;
                if (left.lines.get(0).avgRttMs < right.lines.get(0).avgRttMs)
                    return -1;
                return 1;
            }
        };
    }

    public static LocalStore getInstance() {
        if (instance == null) {
            synchronized (LocalStore.class) {
                if (instance == null) {
                    instance = new LocalStore();
                }
            }
        }
        return instance;
    }

    private LineInfo nextAvailableLine() {
        if (!CollectionUtils.isEmpty(lines)) {
            for (LineInfo info : lines) {
                if (info.id > 0 && (failedIds == null || !failedIds.contains(info.id))) {
                    onSelectNext();
                    return info;
                }
            }
        }
        // Nothing usable left, so the failed set is emptied and the next pass starts over.
        if (failedIds != null) {
            failedIds.clear();
        }
        return null;
    }

    public LineInfo getCurrentLine() {
        return currentLine;
    }

    public String getProxyType() {
        if (PrefsUtil.getGtsProxys(BaseApp.getAppContext())) {
            return "GTS";
        } else {
            return "SS";
        }
    }

    public int getCurrentLineId() {
        // Stopped wins over a current line, so callers see INVALID_ID while stopped.
        if (stopped)
            return INVALID_ID;
        else if (currentLine != null) {
            return currentLine.id;
        }
        return INVALID_ID;
    }

    public String getCurrentLineName() {
        if (currentLine != null) {
            return currentLine.name;
        }
        return "";
    }

    public boolean hasCachedLines() {
        if (linesLoaded && lines != null && lines.size() > 0) {
            return true;
        }
        return false;
    }

    public boolean hasSession() {
        RspConnect rspConnect = RspBase.getCache(RspConnect.class);
        // A session exists only when the cached RspConnect has a non-empty session string.
        return rspConnect != null && !TextUtils.isEmpty(rspConnect.session);
    }

    public boolean isStopped() {
        return stopped;
    }

    public boolean isDirty() {
        return dirty;
    }

    public boolean isLinesLoaded() {
        return linesLoaded;
    }

    public void clearCurrent() {
        // Drops the pending line, the cached connect response and the current line; the line list
        // is kept.
        pendingLine = null;
        RspBase.clear(RspConnect.class);
        currentLine = null;
    }

    /**
     * Forgets the current line and the lines, as a logout needs.
     */
    public void clear() {
        clearCurrent();
        resetLines();
    }

    public void resetLines() {
        // After this hasCachedLines is false and fetchLines goes to the API.
        linesLoaded = false;
        lines = null;
    }


    public boolean consumeDirty() {
        boolean curDirty = dirty;
        dirty = false;
        return curDirty;
    }

    public void fetchLines(final ApiRequests.ResultCallback<ArrayList<LineInfo>> callback) {
        LogUtils.e("jimmy getLines");
        if (lines != null && lines.size() != 0) {
            // A cache hit needs a non-empty list and either a non-JWT login or a key present and
            // unexpired; a JWT login with an expired key falls through to a request.
            if (!ReqLogin.isJwt() || lineKeyInfo != null && !lineKeyInfo.isExp()) {
                if (callback != null) {
                    // Callers get a new list holding the same LineInfo objects, so reordering it
                    // leaves the cache alone.
                    ArrayList<LineInfo> tmp = new ArrayList<>();
                    tmp.addAll(lines);
                    callback.onSuccess(tmp);
                }
                return;
            }
        }

        // The last request argument asks for key info only under JWT login, as 1 or 0.
        final boolean isFetchKey = ReqLogin.isJwt();
        ApiManager.getInstance().getRxService().getLines(MacInfo.getInstance().mac, ApiConfig.platform, ApiRequests.language, 1, isFetchKey ? 1 : 0).enqueue(new ApiCallback<RspLine>() {
            @Override
            public void onFailure(String msg) {
                if (callback != null) {
                    callback.onFailure("error");
                }
            }

            @Override
            public void onSuccess(RspLine response) {
                // Loaded is set and UpdateState posted before the response is checked, so a null
                // answer still counts as loaded.
                linesLoaded = true;
                EventBus.getDefault().post(new UpdateState());
                if (response != null) {
                    lines = response.lines;
                    lineKeyInfo = response.key;
                    if (callback != null) {
                        ArrayList<LineInfo> tmp = new ArrayList<>();
                        tmp.addAll(lines);
                        callback.onSuccess(tmp);
                    }
                } else if (callback != null) {
                    callback.onFailure("error");
                }
            }
        });
    }

    public void fetchRegion(int regionId, final ApiRequests.ResultCallback<RspRegion> callback) {
        if (callback != null) {
            // The callback first gets the cached region answer through onResult, possibly null,
            // and later a second call with the network result.
            RspRegion rspRegion = RspBase.getCache(RspRegion.class);
            callback.onResult(rspRegion);
        }
        ApiManager.getInstance().getRxService().getRegions(MacInfo.getInstance().mac, ApiConfig.platform, regionId).enqueue(new ApiCallback<RspRegion>() {
            @Override
            public void onFailure(String msg) {
                if (callback != null)
                    callback.onFailure(msg);
            }

            @Override
            public void onSuccess(RspRegion response) {
                linesLoaded = true;
                // On success lines switch to the selected region's lines, and regionLines is
                // dropped so getAllRegionLines rebuilds it from the cache.
                RegionInfo curRegion = RspRegion.getSelected();
                if (curRegion != null)
                    lines = curRegion.lines;
                regionLines = null;
                if (callback != null)
                    callback.onSuccess(response);
            }
        });
    }

    /**
     * Set while setSortedLines reorders; a call arriving meanwhile changes nothing but the loaded
     * flag and the event.
     */
    boolean sorting = false;
    public void setSortedLines(List<LineInfo> linesRsp, LineKeyInfo lineKeyInfo) {
        linesLoaded = true;
        EventBus.getDefault().post(new UpdateState());
        // Empty input keeps the old list and key but still marks loaded and posts the event.
        if (!CollectionUtils.isEmpty(linesRsp) && !sorting) {
            this.lines = new ArrayList<>();
            this.lines.addAll(linesRsp);
            this.lineKeyInfo = lineKeyInfo;
            List<LineInfo> dataList = new ArrayList<>();
            sorting = true;
            // the first five lines and the rest are sorted by RTT separately
            if (this.lines.size() > 5) {
                // Example: with 8 lines, positions 0 to 4 are sorted among themselves and 5 to 7
                // among themselves, and no line crosses between the two groups.
                dataList.addAll(SortUtil.sortByMethod(this.lines.subList(0, 5), "getAvgRttMs"));
                dataList.addAll(SortUtil.sortByMethod(this.lines.subList(5, this.lines.size()), "getAvgRttMs"));
            } else {
                dataList.addAll(SortUtil.sortByMethod(this.lines, "getAvgRttMs"));
            }
            // dataList already holds the sorted elements, so clearing lines, which the sub-list
            // views read from, loses nothing.
            this.lines.clear();
            this.lines.addAll(dataList);
            sorting = false;
        }
    }

    public void setLines(List<LineInfo> linesRsp, LineKeyInfo lineKeyInfo) {
        linesLoaded = true;
        EventBus.getDefault().post(new UpdateState());
        if (!CollectionUtils.isEmpty(linesRsp)) {
            this.lines = new ArrayList<>();
            this.lines.addAll(linesRsp);
            this.lineKeyInfo = lineKeyInfo;
        }
    }

    private LineInfo findLine(int lineId) {
        if (!CollectionUtils.isEmpty(lines)) {
            for (LineInfo info : lines) {
                if (info.id == lineId)
                    return info;
            }
        }
        return null;
    }

    private void markLineDead(int lineId) {
        // Ids of zero or below, such as the automatic id, are never penalized.
        if (this.lines == null || this.lines.size() <= 0 || lineId <= 0)
            return;
        for (LineInfo info : lines) {
            if (info.id == lineId) {
                // Each failure adds one death and 600 ms, then the whole list is re-sorted; a line
                // at 120 ms with no deaths becomes 1 death and 720 ms and drops behind every line
                // with none.
                info.deadTimes++;
                info.avgRttMs += 600;
                Collections.sort(lines, lineComparator);
                return;
            }
        }
    }

    public ArrayList<LineInfo> getAllRegionLines() {
        // Built lazily once from the cached regions; with no cache it stays an empty list until
        // fetchRegion clears it or applyPingResults replaces it.
        if (regionLines == null) {
            regionLines = new ArrayList<>();
            RspRegion rspRegion = RspBase.getCache(RspRegion.class);
            if (rspRegion != null) {
                for (RegionInfo regionInfo : rspRegion.regions) {
                    regionLines.addAll(regionInfo.lines);
                }
            }
        }
        return regionLines;
    }

    public void setLineKeyInfo(LineKeyInfo lineKeyInfo) {
        this.lineKeyInfo = lineKeyInfo;
    }

    public void setLines(List<LineInfo> linesRsp) {
        // Unlike the other overload this posts no event and keeps lineKeyInfo; empty input changes
        // nothing, not even the loaded flag.
        if (!CollectionUtils.isEmpty(linesRsp)) {
            linesLoaded = true;
            lines = new ArrayList<>();
            lines.addAll(linesRsp);
        }
    }

    public void clearCurrentLine(ApiRequests.ResultCallback<RspBase> callback) {

        // Without a current line, or without a cached login, the callback gets success with null
        // and nothing changes.
        if (currentLine == null) {
            if (callback != null) {
                callback.onSuccess(null);
            }
            return;
        }

        RspLogin login = RspBase.getCache(RspLogin.class);
        if (login == null) {
            if (callback != null) {
                callback.onSuccess(null);
            }
            return;
        }
        currentLine = null;
    }

    public void setStopped(boolean stopped) {
        this.stopped = stopped;
    }

    private void onSelectNext() {
    }

    public String getLineName(String remoteIp) {
        // Null for an empty list or no match; the first line whose ipaddr equals remoteIp wins.
        if (lines == null || lines.size() == 0)
            return null;
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).ipaddr.equals(remoteIp)) {
                return lines.get(i).name;
            }
        }
        return null;
    }

    public void applyPingResults(ArrayList<PingTarget> address) {

        // Works on the cached regions only; the plain line list is not touched.
        RspRegion rspRegion = RspBase.getCache(RspRegion.class);
        if (rspRegion != null) {
            ArrayList<LineInfo> allLines = new ArrayList<>();
            for (RegionInfo regionInfo : rspRegion.regions) {
                for (LineInfo lineInfo : regionInfo.lines) {
                    for (PingTarget addr : address) {
                        // The first target whose host equals the line's ipaddr sets its RTT; lines
                        // with no matching target keep their old value.
                        if (addr.getHost().equals(lineInfo.ipaddr)) {
                            lineInfo.setAvgRttMs(addr.getElapsed());
                            break;
                        }
                    }
                }
                // Each region's lines are sorted before joining the union, so each region lists
                // first its line with fewest deaths and lowest RTT.
                Collections.sort(regionInfo.lines, lineComparator);
                allLines.addAll(regionInfo.lines);
            }
            Collections.sort(allLines, lineComparator);
            // The updated regions are written back to the cache, and the sorted union replaces
            // regionLines.
            rspRegion.setCache();
            regionLines = allLines;
        }
    }

    public List<LineInfo> getLines() {
        // Returns the live list, not the copy that fetchLines hands out.
        return lines;
    }
}
