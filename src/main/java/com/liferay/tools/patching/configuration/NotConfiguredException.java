/*
 * ConfigurationException subtype that Environment.initialize throws when the profile file is
 * absent.
 */
package com.liferay.tools.patching.configuration;

public class NotConfiguredException extends ConfigurationException {

	public NotConfiguredException(String message) {
		super(message);
	}

}
