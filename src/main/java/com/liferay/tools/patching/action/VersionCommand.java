/*
 * Logs the tool version reported by PatchLoader at info level and always returns 0.
 */
package com.liferay.tools.patching.action;

import com.liferay.tools.patching.ActionArguments;
import com.liferay.tools.patching.store.PatchLoader;

import org.apache.log4j.Logger;

public class VersionCommand implements Action {

	public final int execute(ActionArguments actionArguments) {
		String version = PatchLoader.getToolVersion();

		logger.info("Patching-tool version: " + version);

		return 0;
	}

	private static Logger logger =
		Logger.getLogger(VersionCommand.class);
}
