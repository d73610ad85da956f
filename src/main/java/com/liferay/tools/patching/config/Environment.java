/*
 * Keeps the state of one run in static fields: the ActionArguments registered last, the profile's
 * properties and whether profiles are initialized. getConfig loads the properties lazily through
 * initialize, which needs setArguments to have run first because it asks the arguments for the
 * profile name. init clears the cached config and the flag and forces the write check back on, so
 * the next getConfig reads the file again.
 */
package com.liferay.tools.patching.config;

import com.liferay.tools.patching.ActionArguments;
import com.liferay.tools.patching.OSUtil;
import com.liferay.tools.patching.configuration.NotConfiguredException;
import com.liferay.tools.patching.store.FileUtil;

import de.schlichtherle.io.File;

import java.util.Properties;

/**
 * The settings of one run: the profile named by the ActionArguments made
 * last, read from "&lt;profile&gt;.properties" in the current directory.
 */
public class Environment {

	public static Properties getConfig() {
		if (config == null) {
			initialize();
		}

		return config;
	}

	public static String getPatchesFolder() {
		return getProperty("patches.folder", "patches");
	}

	public static String getProperty(String key, String defaultValue) {
		return getConfig().getProperty(key, defaultValue);
	}

	public static String getStoreDirectory() {
		return getProperty("store.folder", "store");
	}

	/**
	 * Forgets the profiles and settings of an earlier run.
	 */
	public static void init() {
		config = null;
		profilesInitialized = false;

		OSUtil.setForceWriteCheck(true);
	}

	public static void initialize() {
		// The profile name is "default" unless the arguments mark a profile, so a bare action
		// reads default.properties. If no arguments have been registered, the call throws
		// NullPointerException here.
		File file = new File(arguments.getProfileName() + ".properties");

		if (!file.exists()) {
			throw new NotConfiguredException(
				"Missing configuration file: " + file);
		}

		config = FileUtil.readProperties(file);
	}

	public static void initProfiles() {
		profilesInitialized = true;
	}

	public static boolean isProfilesInitialized() {
		return profilesInitialized;
	}

	public static boolean isSkipWriteCheck() {
		return !OSUtil.isForceWriteCheck();
	}

	public static void setArguments(ActionArguments actionArguments) {
		arguments = actionArguments;
	}

	private static ActionArguments arguments;
	private static Properties config;
	private static boolean profilesInitialized;

}
