/*
 * Prints a bundled help text: the general page with no arguments, or the page for the command
 * named by the first argument, and always returns 0.
 */
package com.liferay.tools.patching.action;

import com.liferay.tools.patching.ActionArguments;
import com.liferay.tools.patching.OSUtil;
import com.liferay.tools.patching.store.FileUtil;

import org.apache.log4j.Logger;

public class HelpCommand implements Command {

	private static Logger logger = Logger.getLogger(HelpCommand.class);

	// Public methods

	@Override
	public final int execute(ActionArguments actionArguments) {
		OSUtil.setForceWriteCheck(false);

		String[] mainArguments = actionArguments.getMainArguments();

		if ((mainArguments != null) && (mainArguments.length > 0)) {

			String command = mainArguments[0];

			try {
				// The page name is built from the first argument, so "diff" reads
				// "content/help-diff.txt"; other arguments are ignored, and a NullPointerException
				// is reported as unavailable help.
				FileUtil.printResource("content/help-" + command + ".txt");
			}
			catch (NullPointerException npe) {
				logger.info(
						"Help is not available for command \"" + command + "\".");
			}

		}
		else {
			FileUtil.printResource("content/help.txt");
		}

		return 0;
	}

}
