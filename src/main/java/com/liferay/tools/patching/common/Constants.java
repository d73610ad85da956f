/*
 * Holds the platform line separator, read from the system properties when the class loads.
 */
package com.liferay.tools.patching.common;

public class Constants {

	public static final String LINE_SEPARATOR =
		System.getProperty("line.separator");

}
