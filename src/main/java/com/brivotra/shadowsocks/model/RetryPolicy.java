/*
 * Empty class that declares no fields, constructors or methods.
 */
package com.brivotra.shadowsocks.model;

public class RetryPolicy {
}
