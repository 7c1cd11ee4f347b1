/*
 * Pings a list of lines in two batches and reports them back ordered by packet loss, then by
 * average round-trip time. start() puts the first five lines in headList and the rest in tailList,
 * then hands each batch's host addresses to its own PingExecutor. Each executor's onResult writes
 * delay and loss into every line with a matching address. Its onFinish sets headDone or tailDone
 * and reports its own sorted batch; whichever finishes second reports head and tail, each sorted
 * on its own, as one list. The callback, both lists and both flags are shared by the two executors
 * and reset at every start().
 */
package com.brivotra.shadowsocks.utils;

import com.tordevio.core.util.CollectionUtils;
import com.tordevio.core.log.LogUtils;
import com.brivotra.shadowsocks.entity.LineInfo;
import com.brivotra.shadowsocks.ping.PingExecutor;
import com.brivotra.shadowsocks.ping.PingResult;

import java.util.ArrayList;
import java.util.List;

/**
 * 线路的延迟监测工具
 */
public class LinePinger {
    /**
     * Status handed to onEmpty when start() finds no lines to ping.
     */
    public static int defaultCode = 0;
    /**
     * Progress of one run: onStart after the pings are launched, onHeadReady and onTailReady with
     * each sorted batch, onAllReady with every line (head first, then tail), and onEmpty when
     * there is nothing to ping.
     */
    public interface PingCallback {
        void onStart();
        void onEmpty(int status);
        void onAllReady(List<LineInfo> lines);
        void onTailReady(List<LineInfo> lines);
        void onHeadReady(List<LineInfo> lines);
    }

    /**
     * headList takes the first five lines and tailList the rest; start() empties both first.
     */
    List<LineInfo> headList = new ArrayList<>();
    List<LineInfo> tailList = new ArrayList<>();
    /**
     * Copy made by setLines; only the list is copied, so ping results are written into the
     * caller's LineInfo objects.
     */
    List<LineInfo> lines;
    PingCallback callback;
    PingExecutor headPinger  ;
    PingExecutor tailPinger ;
    /**
     * Each batch has its own done flag, so the order in which the two executors finish does not
     * matter: the later onFinish emits the combined list.
     */
    boolean headDone = false;
    boolean tailDone = false;

    public LinePinger() {
        super();

        initPingers();
    }

    private void initPingers() {
        headPinger =  new PingExecutor().setCallback(new com.brivotra.shadowsocks.ping.PingCallback() {
            @Override
            public void onResult(PingResult result) {
                // Results that arrive while headList is empty are dropped.
                if(CollectionUtils.isEmpty(headList)){
                    return;
                }

                // Every line sharing the address gets the same result, because each address was
                // pinged only once.
                for (LineInfo line : headList) {
                    if(line.getIpaddr().equals(result.getHost())){
                        line.setAvgRttMs(result.getDelay());
                        line.setLost(result.getLost());
                    }
                }

                LogUtils.i("pian pingHeadFive onResult "+result.toString());
            }

            @Override
            public void onStart() {
                LogUtils.i("pian pingHeadFive onStart");
            }

            @Override
            public void onFinish() {
                LogUtils.i("pian pingHeadFive onFinish");
                headDone = true;
                if(callback != null && ! CollectionUtils.isEmpty(headList)){
                    callback.onHeadReady(sortLines(headList));
                }
                // The tail already finished, so this is the last batch and the combined list is
                // emitted here.
                if(tailDone){
                    List<LineInfo> lines = new ArrayList<>();
                    if(! CollectionUtils.isEmpty(headList)){
                        lines.addAll(sortLines(headList));
                    }
                    if(! CollectionUtils.isEmpty(tailList)){
                        lines.addAll(sortLines(tailList));
                    }

                    if(callback != null){
                        callback.onAllReady(lines);
                    }
                }else{
                    // With five or fewer lines no tail is pinged, so the head's finish must emit
                    // the full list itself even if tailDone is not yet set.
                    if(CollectionUtils.isEmpty(tailList)){//没有尾部数据
                        List<LineInfo> lines = new ArrayList<>();
                        if(! CollectionUtils.isEmpty(headList)){
                            lines.addAll(sortLines(headList));
                        }
                        if(callback != null){
                            callback.onAllReady(lines);
                        }
                    }
                }
            }
        });
        tailPinger = new PingExecutor().setCallback(new com.brivotra.shadowsocks.ping.PingCallback() {
            @Override
            public void onResult(PingResult result) {
                if(CollectionUtils.isEmpty(tailList)){
                    return;
                }
                for (LineInfo line : tailList) {
                    if(line.getIpaddr().equals(result.getHost())){
                        line.setAvgRttMs(result.getDelay());
                        line.setLost(result.getLost());
                    }
                }
                LogUtils.i("pingResult "+result.toString());
            }

            @Override
            public void onStart() {
                LogUtils.i("pian pingUtils onStart ");
            }

            @Override
            public void onFinish() {
                // No empty-head case is needed here: the tail is only pinged when there are more
                // than five lines, so headList is then full.
                tailDone = true;
                if(callback != null && ! CollectionUtils.isEmpty(tailList)){
                    callback.onTailReady(sortLines(tailList));
                }
                if(headDone){
                    List<LineInfo> lines = new ArrayList<>();
                    if(! CollectionUtils.isEmpty(headList)){
                        lines.addAll(sortLines(headList));
                    }
                    if(! CollectionUtils.isEmpty(tailList)){
                        lines.addAll(sortLines(tailList));
                    }

                    if(callback != null){
                        callback.onAllReady(lines);
                    }
                }
            }
        });
    }

    public LinePinger setCallback(PingCallback callback){
        this.callback = callback;
        return this;
    }

    /**
     * Returns a new list ordered by lost ascending, with ties ordered by avgRttMs ascending;
     * targetList itself keeps its order. An empty list passes through, since both loops run zero
     * times.
     */
    private List<LineInfo> sortLines(List<LineInfo> targetList){

        LogUtils.i("pian sort list "+targetList.size());

        LineInfo[] lineArray = new LineInfo[targetList.size()];
        for (int i = 0; i < targetList.size(); i++) {
            lineArray[i] = targetList.get(i);
        }
        int i, j, length = lineArray.length;
        LineInfo temp;
        for (i = 0; i < length - 1; i++) {
            for (j = 0; j < length - i - 1; j++) {
                // First bubble sort orders by loss alone; it swaps only on a strict greater-than,
                // so lines with equal loss keep their relative order.
                if (lineArray[j].getLost() > lineArray[j + 1].getLost()) { // 把大的值交换到后面去
                    temp = lineArray[j];
                    lineArray[j] = lineArray[j + 1];
                    lineArray[j + 1] = temp;
                }
            }
        }

            int p,q,count = lineArray.length;
            LineInfo tempLine;
            for(p=0;p<count-1;p++){
                for(q=0;q<count-p-1;q++){
                    // Second pass swaps only neighbours of equal loss, which the first pass
                    // already put next to each other, so each group is sorted by time. Example:
                    // (lost 0, 50 ms), (1, 10), (0, 20) becomes (0, 50), (0, 20), (1, 10), then
                    // (0, 20), (0, 50), (1, 10).
                    if(lineArray[q].getLost() == lineArray[q+1].getLost()) { // 把大的值交换到后面去
                        if(lineArray[q].getAvgRttMs() > lineArray[q + 1].getAvgRttMs()){
                            tempLine = lineArray[q];
                            lineArray[q] = lineArray[q+1];
                            lineArray[q+1] = tempLine;
                        }
                    }
                }
            }



        List<LineInfo> list = new ArrayList<>();
        for (int index = 0; index < lineArray.length; index++) {
            list.add(lineArray[index]);
        }




        return list;
    }

    /**
     * Takes a copy of the list, so later changes to the caller's list do not affect a run.
     */
    public  LinePinger setLines(List<LineInfo> infos){
        this.lines = new ArrayList<>(infos);
        return this;
    }

    /**
     * Splits the lines, starts one executor per non-empty batch, and calls onStart only after the
     * executors have been started.
     */
    public void start(){

        if(CollectionUtils.isEmpty(lines)){
            if(callback != null){
                callback.onEmpty(defaultCode);
            }
            return;
        }

        // A new run starts from empty halves, not from what an earlier run left.
        headList.clear();
        tailList.clear();
        headDone = false;
        tailDone = false;
        // Example: eight lines put indexes 0 to 4 into headList and 5 to 7 into tailList; five or
        // fewer all go to headList.
        if( lines.size() > 5){
            for (int i = 0; i < lines.size(); i++) {
                if( i < 5){
                    headList.add(lines.get(i));
                }else{
                    tailList.add(lines.get(i));
                }
            }
        }else{
            headList.addAll(lines);
        }


        if(CollectionUtils.isEmpty(headList) && CollectionUtils.isEmpty(tailList)){
            if(callback != null){
                callback.onEmpty(defaultCode);
            }
            return;
        }

        if(! CollectionUtils.isEmpty(headList)){
            List<String> list = new ArrayList<>();
            for (LineInfo line : headList) {
                list.add(line.ipaddr);
            }
            LogUtils.i("pian pingHeadFive list "+list.size());

            //去重
            List<String> reallylist = new ArrayList<>();
            for (String temp : list) {
                if(! reallylist.contains(temp)){
                    reallylist.add(temp);
                }
            }
            LogUtils.i("pian pingHeadFive reallylist "+reallylist.size());


            if(headPinger != null){
                headPinger.setHosts(reallylist).start();
            }
        }

        if(! CollectionUtils.isEmpty(tailList)){
            List<String> leftList = new ArrayList<>();
            for (LineInfo line : tailList) {
                leftList.add(line.ipaddr);
            }

            LogUtils.i("pian pingHeadFive leftList "+tailList.size());
            if(tailPinger != null){
                tailPinger.setHosts(leftList).start();
            }
        }else{
            // No tail batch: marking it done lets the head's onFinish emit the combined list.
            tailDone = true;
        }



        if(callback != null){
            callback.onStart();
        }
    }

}
