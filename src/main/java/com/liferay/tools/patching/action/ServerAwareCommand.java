/*
 * Base for commands that must not run while the server is up. execute initializes the environment
 * and, when server status checking is configured and the server is not stopped, returns 1 without
 * running the command; otherwise it calls the subclass's executeCommand and returns its result.
 */
package com.liferay.tools.patching.action;

import com.liferay.tools.patching.ActionArguments;
import com.liferay.tools.patching.config.Environment;
import com.liferay.tools.patching.store.ServerStatus;

import org.apache.log4j.Logger;

public abstract class ServerAwareCommand implements Command {

	private static Logger logger =
		Logger.getLogger(ServerAwareCommand.class);

	// Public methods

	@Override
	public int execute(ActionArguments actionArguments) {
		Environment.initialize();

		// Without a configured status check the command runs without any server check.
		if (ServerStatus.isConfigured()) {
			logger.info(
					"Checking server status.");

			if (!ServerStatus.isServerStopped()) {
				logger.info(
						"Server is running, please stop it before running.");

				return 1;
			}
			else {
				logger.info(
						"Server is down, process continues.");
			}

		}

		return executeCommand(actionArguments);

	}

	/**
	 * Subclasses put their work here; execute is not final, so a subclass that overrides it also
	 * skips the server check.
	 */
	public abstract int executeCommand(ActionArguments actionArguments);

}
