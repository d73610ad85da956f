/*
 * Four constants, which PathUtil.getEnumValue can look up ignoring case.
 */
package com.liferay.tools.patching.action;

public enum StoreOption {

	ADD, UPDATE, INFO, RM

}
