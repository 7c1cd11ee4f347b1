package com.aliyun.sls.android.sdk.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Aliyun Log Service SDK's log group: a topic, a source and its logs.
 */
public class LogGroup {
    private final String topic;
    private final String source;
    private final List<Log> logs = new ArrayList<>();

    public LogGroup(String topic, String source) {
        this.topic = topic;
        this.source = source;
    }

    public void PutLog(Log log) {
        logs.add(log);
    }

    public String getTopic() {
        return topic;
    }

    public String getSource() {
        return source;
    }

    public List<Log> getLogs() {
        return logs;
    }
}
