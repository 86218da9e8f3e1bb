/*
 * Declares one shared constant, LOG_TAG, for use across the app.
 */
package com.ixdanex.finger.config;

public interface CommonConfig {
	String LOG_TAG = "IxdaNex";
}
