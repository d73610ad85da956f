/*
 * Reports whether the server is stopped, using ServerStatus, which needs a status script set in
 * the profile's properties file. The exit code carries the answer: 0 only when the server is
 * stopped, and 1 when the script is unconfigured or the server is not stopped.
 */
package com.liferay.tools.patching.action;

import com.liferay.tools.patching.ActionArguments;
import com.liferay.tools.patching.OSUtil;
import com.liferay.tools.patching.config.Environment;
import com.liferay.tools.patching.store.ServerStatus;

import org.apache.log4j.Logger;

/**
 * shows the server status
 */
public class ServerStatusAction implements Action {

    /* (non-Javadoc)
     * @see com.liferay.tools.patching.action.Action#execute(com.liferay.tools.patching.ActionArguments)
     */
    @Override
    public final int execute(final ActionArguments actionArguments) {
        Environment.initialize();
        OSUtil.setForceWriteCheck(false);

        // The error names the file from the profile name; a profile called "default" would point
        // to default.properties.
        if (!ServerStatus.isConfigured()) {
            logger.error(
                    "Please set the server.status.script in the " +
                    actionArguments.getProfileName() +
                    ".properties file to make this function work.");
            return 1;
        }
        if (ServerStatus.isServerStopped()) {
            logger.info("Server is not running.");
            return 0;
        }
        // Here the server is not stopped. This returns 1 without logging anything, so callers must
        // rely on the exit code.
        return 1;
    }
    /** the logger instance */
    private static Logger logger = Logger.getLogger(ServerStatusAction.class);

}
