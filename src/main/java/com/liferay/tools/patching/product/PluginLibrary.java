package com.liferay.tools.patching.product;

import de.schlichtherle.io.ArchiveDetector;
import de.schlichtherle.io.File;

/**
 * A plugin's copy of a jar that the portal has in its WEB-INF/lib. Both jars
 * are handled as plain files.
 */
public class PluginLibrary {

	public PluginLibrary(String pluginJar, String portalJar) {
		this.pluginJar = new File(pluginJar, ArchiveDetector.NULL);
		this.portalJar = new File(portalJar, ArchiveDetector.NULL);
	}

	public File getPluginJar() {
		return pluginJar;
	}

	public File getPortalJar() {
		return portalJar;
	}

	private final File pluginJar;
	private final File portalJar;

}
