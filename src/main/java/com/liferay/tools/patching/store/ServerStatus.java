package com.liferay.tools.patching.store;

import com.liferay.tools.patching.PathUtil;
import com.liferay.tools.patching.config.Environment;

import lombok.SneakyThrows;

/**
 * Asks the command of server.status.script, split on spaces, whether the
 * server is stopped: it is when the command exits with 0.
 */
public class ServerStatus {

	public static boolean isConfigured() {
		return !PathUtil.isBlank(getScript());
	}

	@SneakyThrows
	public static boolean isServerStopped() {
		Process process = new ProcessBuilder(
			getScript().trim().split(" +")).inheritIO().start();

		return process.waitFor() == 0;
	}

	private static String getScript() {
		return Environment.getProperty("server.status.script", null);
	}

}
