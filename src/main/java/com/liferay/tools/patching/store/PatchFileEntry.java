package com.liferay.tools.patching.store;

import com.liferay.tools.patching.Patch;
import com.liferay.tools.patching.product.PluginInfo;

import de.schlichtherle.io.File;

/**
 * A file of a patch, and the plugin that changes it too (null when there is
 * none).
 */
public class PatchFileEntry {

	public PatchFileEntry(
		File file, PluginInfo plugin, Patch patch, String path,
		boolean appending, boolean colliding) {

		this.file = file;
		this.plugin = plugin;
		this.patch = patch;
	}

	public File getFile() {
		return file;
	}

	public Patch getPatch() {
		return patch;
	}

	public PluginInfo getPlugin() {
		return plugin;
	}

	private final File file;
	private final Patch patch;
	private final PluginInfo plugin;

}
