/*
 * Finds portal files under a directory tree and writes settings that point at them into a profile
 * properties file. execute reads up to two main arguments, a directory and a mode, and passes them
 * with the file name to discover. discover fills a map whose keys are path suffixes for the chosen
 * mode. scanDirectory walks the tree depth first, and collectMatches records, under each suffix,
 * the prefix of every path that ends with it. discover then checks those hits, builds key=value
 * lines and writes them, or logs them for manual saving. It returns 0 only when the file was
 * written and 1 in every other case.
 */
package com.liferay.tools.patching.action;

import com.liferay.tools.patching.ActionArguments;
import com.liferay.tools.patching.OSUtil;
import com.liferay.tools.patching.PathUtil;
import com.liferay.tools.patching.common.Constants;
import com.liferay.tools.patching.filter.FileNameFilter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class AutoDiscoveryCommand implements Command {

	private static Logger logger = Logger.getLogger(AutoDiscoveryCommand.class);

	// Public methods

	@Override
	public final int execute(ActionArguments actionArguments) {

		OSUtil.setForceWriteCheck(false);

		String[] mainArguments = actionArguments.getMainArguments();

		String path = "../";
		String mode = "binary";

		// With more than two arguments no case matches, so the defaults "../" and "binary" both
		// stay and nothing is logged.
		switch (mainArguments.length) {
			case 1:
				path = mainArguments[0];
				break;
			case 2:
				path = mainArguments[0];
				mode = mainArguments[1];
				break;
			case 0:
				logger.info(
						"Directory is not set in command line, using " + path);
				break;
		}

		// The file name is the profile name plus ".properties"; as a relative name it is later
		// resolved by java.io.File against the process working directory.
		String propertiesFileName = actionArguments.getProfileName();
		propertiesFileName += ".properties";

		return discover(path, mode, propertiesFileName);

	}

	// Private methods

	private static int discover(
			String path, String mode, String propertiesFileName) {

		File deployFolder = new File(path);

		// Only existence is tested; a regular file passes here, but File.list then returns null in
		// scanDirectory and the catch below turns the failure into 1.
		if (!deployFolder.exists()) {
			logger.warn(
					"The selected directory doesn't exist: " + path);

			return 1;
		}

		logger.info(
				"Auto discovery looks for portal segments. The selected " +
					"directory is \"" + path + "\".");

		StringBuffer propertiesFileContents = new StringBuffer();

		// success means usable paths were found; doWrite is cleared when binary mode finds several
		// locations; wroteFileSuccessfully decides whether the contents are logged for manual
		// saving instead.
		boolean success = false;
		boolean doWrite = true;
		boolean wroteFileSuccessfully = false;
		final String portalImplJar = "WEB-INF/lib/portal-impl.jar";
		final String portalServiceJar = "portal-service.jar";
		final String portalImplSource =
			"portal-impl/src/com/liferay/portal/util/PortalImpl.java";

		Map<String, List<String>> pathMap;
		// Keys are suffixes to look for and each list collects matching root prefixes; only the
		// chosen mode's keys are put in, so a get on another mode's key returns null.
		pathMap = new HashMap<String, List<String>>();

		// The mode test is case-sensitive, so "Binary" falls to the else branch and returns 1.
		if (mode.equals("binary")) {
			pathMap.put(portalImplJar, new ArrayList<String>());
			pathMap.put(portalServiceJar, new ArrayList<String>());
		}
		else if (mode.equals("source")) {
			pathMap.put(portalImplSource, new ArrayList<String>());
		}
		else {
			logger.warn(
					"You can choose 'binary' or 'source' mode only.");

			return 1;
		}

		// Exception is caught broadly, so runtime failures during the walk, such as a null
		// listing, also end the command with 1.
		try {
			scanDirectory(path, pathMap);
		}
		catch (Exception e) {
			logger.error(
					"Problem finding paths: " + portalImplJar + " :: " + portalServiceJar +
						" :: " + portalImplSource, e);

			return 1;
		}

		if (mode.equals("binary")) {
			if (pathMap.get(portalImplJar).size() <= 0) {
				logger.warn(
						"The " + portalImplJar + " has not been detected in the " +
							"given directory tree.");

				return 1;
			}
			else {
				logger.debug(
						"The " + portalImplJar + " has been detected for patching.");
			}

			if (pathMap.get(portalServiceJar).size() <= 0) {
				logger.warn(
						"The " + portalServiceJar + " has not been detected in the " +
							"given directory tree.");

				return 1;
			}
			else {
				logger.debug(
						"The " + portalServiceJar + " has been detected for patching.");
			}

			// Every root found is written as its own line, e.g. a scanned path
			// "/a/ROOT/WEB-INF/lib/portal-impl.jar" yields "war.path=/a/ROOT/".
			propertiesFileContents.append(
					"patching.mode=binary" + Constants.LINE_SEPARATOR);

			List<String> warPaths = pathMap.get(portalImplJar);

			for (String warPath : warPaths) {
				propertiesFileContents.append(
						"war.path=" + warPath + Constants.LINE_SEPARATOR);
			}

			List<String> globalLibPaths = pathMap.get(portalServiceJar);

			for (String globalLibPath : globalLibPaths) {
				propertiesFileContents.append(
						"global.lib.path=" + globalLibPath + Constants.LINE_SEPARATOR);
			}

			// The check at 125 has already returned on an empty list, so this branch is always
			// taken once both jars are found.
			if (globalLibPaths.size() > 0) {
				success = true;

				// Several hits still build the full contents, but with doWrite false nothing is
				// written and the lines are logged at 238, returning 1.
				if ((warPaths.size() > 1) || (globalLibPaths.size() > 1)) {
					logger.info(
							"The system found more possible locations. Please " +
								"include only one line per property in your " +
									"configuration. If you need to patch " +
									"more Liferay instances, please use " +
									"profiles.");

					doWrite = false;
				}

			}
		}

		// success is only set in the binary branch, so in source mode this branch always runs.
		if (mode.equals("source") && !success) {
			List<String> sourcePaths = pathMap.get(portalImplSource);

			if ((sourcePaths != null) && (sourcePaths.size() > 0)) {
				logger.debug(
						"The " + portalImplSource + " has been detected for patching.");
			}
			else {
				logger.error(
						"The " + portalImplSource + " has not been detected in the " +
							"given directory tree.");

				return 1;
			}

			// Exactly one source root is accepted; two or more return 1 without any lines being
			// written.
			if (sourcePaths.size() == 1) {
				propertiesFileContents.append(
						"patching.mode=source" + Constants.LINE_SEPARATOR);

				success = true;
				doWrite = true;

				propertiesFileContents.append(
						"source.path=" + sourcePaths.get(0) +
						Constants.LINE_SEPARATOR);
			}
			else {
				logger.error(
						"Multiple sources are found, please specify a path " +
						"which contains only one source folder.");

				return 1;
			}

		}

		if (success) {
			if (doWrite) {

				File propertiesFile = new File(propertiesFileName);

				// An existing file is never overwritten; wroteFileSuccessfully then stays false,
				// so the lines are logged and 1 is returned.
				if (!propertiesFile.exists()) {
					try {
						FileOutputStream fos =
							new FileOutputStream(propertiesFile);

						// String.getBytes() encodes with the platform default charset.
						fos.write(
								propertiesFileContents.toString().getBytes());

						fos.close();
						wroteFileSuccessfully = true;

						logger.info(
								"Configuration has been written into the " +
								propertiesFileName);
					}
					catch (Exception e) {
						logger.error(
								"Problem writing configuration to file: " +
								propertiesFileName + ".", e);

						return 1;
					}

				}
			}

			if (!wroteFileSuccessfully) {
				logger.warn(
						"The configuration hasn't been saved. Please save " +
						"this to the " + propertiesFileName + " file:");

				// The StringBuffer is passed to the logger as an object, which log4j renders
				// through its toString.
				logger.warn(propertiesFileContents);

				logger.warn(
						"The configuration hasn't been saved. Please save " +
						"this to the " + propertiesFileName + " file.");

				return 1;
			}

			return 0;
		}
		else {

			logger.error(
					"Auto discovery has not succeeded. Please specify a " +
					"directory which contains Liferay binaries or sources.");

			return 1;

		}
	}

	/**
	 * The test is a plain string suffix, and the recorded root keeps its trailing separator:
	 * "/x/portal-service.jar" stores "/x/" under the "portal-service.jar" key.
	 */
	private static void collectMatches(
			String path, Map<String, List<String>> pathMap) {

		for (Map.Entry<String, List<String>> entry :
				pathMap.entrySet()) {
			if (path.endsWith(entry.getKey())) {
				String rootPath =
						path.substring(0, path.length() - entry.getKey().length());

				entry.getValue().add(rootPath);
			}
		}
	}

	/**
	 * Each listed entry, directory or file, is matched before the walk descends into it, and all
	 * hits accumulate in the shared map.
	 */
	private static void scanDirectory(
			String path, Map<String, List<String>> pathMap) {

		File f = new File(path);

		// Only names accepted by FileNameFilter are matched or descended into.
		String[] content = f.list(new FileNameFilter());

		for (String fileName : content) {
			String absolutePath =
				PathUtil.appendSeparator(path) + fileName;

			collectMatches(absolutePath, pathMap);

			File testFile = new File(absolutePath);

			if (testFile.isDirectory()) {
				scanDirectory(absolutePath, pathMap);
			}

		}
	}

}
