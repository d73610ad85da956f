/*
 * Unchecked exception whose message describes a bad profile setting.
 */
package com.liferay.tools.patching.configuration;

public class ConfigurationException extends RuntimeException {

	public ConfigurationException(String message) {
		super(message);
	}

}
