package com.tordevio.core.entity;

import java.io.Serializable;

/**
 * Marks a plain data object that is stored or sent as JSON.
 */
public interface Entity extends Serializable {
}
