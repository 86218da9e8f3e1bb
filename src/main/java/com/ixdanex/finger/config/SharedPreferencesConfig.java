/*
 * Holds fixed string constants in two groups, the common group and the user group, each starting
 * with its name constant.
 */
package com.ixdanex.finger.config;

public interface SharedPreferencesConfig {
	public static final String COMMON_NAME = "Common";
	public static final String USB_NAME = "UsbPathList";
	public static final String COMMON_CUSTOMER_UPDATE_TIME = "customerUpdateTime";

	public static final String USER_NAME = "User";
	public static final String USER_DATA = "data";
}
