package com.liferay.tools.patching.product;

import com.liferay.tools.patching.store.FileUtil;
import com.liferay.tools.patching.store.StoreManager;

import de.schlichtherle.io.File;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A plugin: a web app deployed beside the portal.
 */
public class PluginInfo {

	public PluginInfo(String path) {
		this.path = path;
	}

	/**
	 * Returns the files under the plugin's ext folders, relative to the
	 * plugin, that StoreManager.toSourcePath maps to portal sources.
	 */
	public String[] getExtensions() {
		List<String> extensions = new ArrayList<String>();

		String[] names = FileUtil.listNames(path + "/WEB-INF");

		for (int i = 0; (names != null) && (i < names.length); i++) {
			File folder = new File(path + "/WEB-INF/" + names[i]);

			if (!names[i].startsWith("ext-") || !folder.isDirectory()) {
				continue;
			}

			for (String file : FileUtil.listFilesRecursively(folder)) {
				String extension = "WEB-INF/" + names[i] + "/" + file;

				if (StoreManager.toSourcePath(extension) != null) {
					extensions.add(extension);
				}
			}
		}

		Collections.sort(extensions);

		return extensions.toArray(new String[extensions.size()]);
	}

	/**
	 * Returns the custom JSPs of a hook plugin, relative to their folder.
	 */
	public String[] getHooks() {
		File folder = new File(path + "/WEB-INF/classes/META-INF/custom_jsps");

		if (!folder.isDirectory()) {
			return new String[0];
		}

		String[] hooks = FileUtil.listFilesRecursively(folder);

		Arrays.sort(hooks);

		return hooks;
	}

	public String getName() {
		return new File(path).getName();
	}

	public String getPath() {
		return path;
	}

	public String getVersion() {
		File manifest = new File(path + "/META-INF/MANIFEST.MF");

		if (!manifest.exists()) {
			return null;
		}

		return (String)FileUtil.readManifest(manifest).get(
			"Implementation-Version");
	}

	@Override
	public String toString() {
		return getName();
	}

	private final String path;

}
