/*
 * Empty class with no fields or methods of its own.
 */
package com.belmemex.mobile.holder;

public class PlainHolder {
}
