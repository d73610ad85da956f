/*
 * Runs four other actions in a fixed order (info, list-plugins, list-customizations,
 * list-collisions) and captures their log output in a timestamped text file in the working
 * directory. Before the run it raises the console appender's minimum level to ERROR and turns off
 * the progress indicator, so that the sub-actions' info messages go only to an added file
 * appender. Afterwards it restores both, then closes and removes that appender. The profile name
 * taken from the first argument is kept in a field and passed to each sub-action.
 */
package com.liferay.tools.patching.action;

import com.liferay.tools.patching.ActionArguments;
import com.liferay.tools.patching.OSUtil;
import com.liferay.tools.patching.config.Environment;
import com.liferay.tools.patching.store.ProgressIndicator;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Appender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.varia.LevelRangeFilter;

public class InfoCommandSupport implements Action {

	public final int execute(ActionArguments actionArguments) {
		Environment.initialize();

		OSUtil.setForceWriteCheck(false);

		SimpleDateFormat dateFormat =
			new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");

		String date = dateFormat.format(new Date());

		String logFileName = "patching-tool-support-info-" + date + ".txt";

		logger.info("Running patching tool info, list-plugins list-customizations, list-collisions and writing the output to " + logFileName + ".");

		try {
			ProgressIndicator.setEnabled(false);

			Logger rootLogger = Logger.getRootLogger();

			{
				// Expects the root logger to have an appender named CONSOLE whose filter is a
				// LevelRangeFilter; if any step here throws, the catch only logs at debug level
				// and the run continues.
				Appender ca = rootLogger.getAppender("CONSOLE");

				LevelRangeFilter fl = (LevelRangeFilter)ca.getFilter();

				// Kept in a field so that the finally block can put it back after the sub-actions.
				originalLevel = fl.getLevelMin();

				fl.setLevelMin(Level.ERROR);
			}

			PatternLayout layout = new PatternLayout("%m%n");

			// %m%n writes only the message and a newline, with no level or logger name; the file
			// name is relative to the working directory.
			FileAppender fa = new FileAppender(layout, logFileName);

			// The name lets the finally block find this appender again to close and remove it.
			fa.setName("INFO-FILE");

			rootLogger.addAppender(fa);
		}
		catch (Exception e) {
			logger.debug("Error while changing log level", e);
		}

		// Stored in a field because runSubCommand reads it for every sub-action.
		profileName = actionArguments.getFirstArgument();

		// The first non-zero result stops the sequence and is returned as is. The console, the
		// progress indicator and the file are restored or closed in any case.
		try {
			int rc = runSubCommand(PatchInfoAction.class, "info");

			if (rc != 0) {
				return rc;
			}

			rc = runSubCommand(
				ListPluginsAction.class, "list-plugins");

			if (rc != 0) {
				return rc;
			}

			rc = runSubCommand(
				ListHooksAction.class, "list-customizations");

			if (rc != 0) {
				return rc;
			}

			rc = runSubCommand(
				ListCollisionsAction.class, "list-collisions");

			if (rc != 0) {
				return rc;
			}
		}
		finally {
			try {
				ProgressIndicator.setEnabled(true);

				Logger rootLogger = Logger.getRootLogger();

				Appender ca = rootLogger.getAppender("CONSOLE");
				LevelRangeFilter fl = (LevelRangeFilter)ca.getFilter();

				fl.setLevelMin(originalLevel);

				rootLogger.getAppender("INFO-FILE").close();
				rootLogger.removeAppender("INFO-FILE");
			}
			catch (Exception e) {
				logger.debug("Error while changing log level", e);
			}
		}

		// Reached only when all four sub-actions returned 0.
		logger.info("The log file is ready.");

		return 0;
	}

	/**
	 * Creates the action reflectively through its no-argument constructor and runs it with a fresh
	 * argument array; the action's return code is passed back unchanged.
	 */
	private int runSubCommand(Class actionClass, String command) {
		logger.info("");
		logger.info("Executing " + command + ": ");
		logger.info("");

		Action action = null;

		try {
			action = (Action)actionClass.newInstance();
		}
		catch (Throwable t) {
			// unchecked never returns normally, so this throw only satisfies the compiler.
			throw unchecked(t);
		}

		// Each sub-action gets the profile name first and the command name second.
		ActionArguments subActionArguments =
			new ActionArguments(new String[] {profileName, command});

		return action.execute(subActionArguments);
	}

	// rethrows any throwable without wrapping or declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException unchecked(Throwable t) throws T {
		throw (T)t;
	}

	private Level originalLevel;
	private String profileName;

	private static Logger logger =
		Logger.getLogger(InfoCommandSupport.class);
}
