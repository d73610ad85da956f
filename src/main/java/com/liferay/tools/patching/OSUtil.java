/*
 * Holds one process-wide flag, true at start; Environment.init sets it back to true and
 * isSkipWriteCheck reads it negated.
 */
package com.liferay.tools.patching;

public class OSUtil {

	private static boolean forceWriteCheck = true;

	public static boolean isForceWriteCheck() {
		return forceWriteCheck;
	}

	public static void setForceWriteCheck(boolean forceWriteCheck) {
		OSUtil.forceWriteCheck = forceWriteCheck;
	}

}
