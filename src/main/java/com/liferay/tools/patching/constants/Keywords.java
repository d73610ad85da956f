package com.liferay.tools.patching.constants;

public class Keywords {

	/**
	 * Store names that would clash with the current patch level or with the
	 * option words of the diff command.
	 */
	public static final String[] RESTRICTED = {
		"_current", "full", "collisions", "source", "files", "fixed-issues"};

}
