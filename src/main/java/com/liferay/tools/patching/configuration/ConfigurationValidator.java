/*
 * Validates a profile file only if it exists. Its patching.mode decides which path keys must name
 * existing directories, and any other mode, absence included, raises ConfigurationException.
 */
package com.liferay.tools.patching.configuration;

import com.liferay.tools.patching.store.FileUtil;

import de.schlichtherle.io.File;

import java.util.Properties;

/**
 * Checks an existing profile: the patching mode and the folders it needs.
 */
public class ConfigurationValidator {

	public static void validate(String profile) {
		File file = new File(profile + ".properties");

		if (!file.exists()) {
			// A missing profile passes without error here; Environment.initialize raises
			// NotConfiguredException for that case.
			return;
		}

		Properties properties = FileUtil.readProperties(file);

		String mode = properties.getProperty("patching.mode");

		if ("binary".equals(mode)) {
			checkDirectory(properties, "war.path");
			checkDirectory(properties, "global.lib.path");
		}
		else if ("source".equals(mode)) {
			checkDirectory(properties, "source.path");
		}
		else {
			throw new ConfigurationException(
				"patching.mode must be binary or source in " + file);
		}
	}

	private static void checkDirectory(Properties properties, String key) {
		String path = properties.getProperty(key);

		// An absent key fails just like a path that is not a directory, with "null" in the
		// message.
		if ((path == null) || !FileUtil.isDirectory(path)) {
			throw new ConfigurationException(
				key + " is not a directory: " + path);
		}
	}

}
