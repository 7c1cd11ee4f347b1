/*
 * Bundles a line's reachability result with its group name and the LineTester that produced it.
 */
package com.brivotra.shadowsocks.available;

public class AvailableEvent {
    public String groupName;
    public AvailableResult result;
    public LineTester tester;

    public AvailableEvent(String groupName, AvailableResult result, LineTester tester) {
        this.groupName = groupName;
        this.result = result;
        this.tester = tester;
    }
}
