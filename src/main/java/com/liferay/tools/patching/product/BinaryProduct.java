/*
 * Models a deployed portal: a patch's war/ payload goes under the web app, which is also home, and
 * its global/ payload goes under the global library folder. The build number is read from the
 * manifest inside portal-impl.jar through the archive-aware File. Plugins are the non-hidden
 * sibling folders of the web app. Their copies of portal jars can be compared and synced, and
 * profile keys prefixed "portal." are merged into portal-ext.properties.
 */
package com.liferay.tools.patching.product;

import com.liferay.tools.patching.config.Environment;
import com.liferay.tools.patching.filter.FileNameFilter;
import com.liferay.tools.patching.store.FileUtil;

import de.schlichtherle.io.File;
import de.schlichtherle.io.FileOutputStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;

/**
 * A deployed portal: the web app at war.path, the jars at global.lib.path
 * and the plugins, which are the folders beside war.path.
 */
public class BinaryProduct extends Product {

	public BinaryProduct(String warPath, String globalLibPath) {
		// Order matters: Product pairs the i-th payload folder with the i-th root, so war/ maps to
		// warPath and global/ to globalLibPath.
		super(
			warPath, new String[] {"war/", "global/"},
			new String[] {warPath, globalLibPath});
	}

	@Override
	public String getBuildNumber() {
		// The jar is addressed as a folder because the de.schlichtherle File treats archive paths
		// as virtual directories.
		return (String)FileUtil.readManifest(
			new File(
				home + "/WEB-INF/lib/portal-impl.jar/META-INF/MANIFEST.MF")
		).get("Build-Number");
	}

	@Override
	public PluginInfo[] getPlugins() {
		java.io.File war = new java.io.File(home).getAbsoluteFile();

		String[] names = war.getParentFile().list(new FileNameFilter());

		Arrays.sort(names);

		List<PluginInfo> plugins = new ArrayList<PluginInfo>();

		for (String name : names) {
			java.io.File folder = new java.io.File(war.getParentFile(), name);

			// Both files are absolute children of the same parent, so this comparison keeps the
			// web app itself out of the plugin list.
			if (folder.isDirectory() && !folder.equals(war)) {
				plugins.add(new PluginInfo(folder.getPath()));
			}
		}

		return plugins.toArray(new PluginInfo[plugins.size()]);
	}

	@Override
	public String getType() {
		return "binary";
	}

	public String getWarPath() {
		return home;
	}

	/**
	 * Updates the plugins' copies of portal jars when auto.update.plugins is
	 * true, else only reports them.
	 */
	public void setPluginLibraries(PluginLibrary[] pluginLibraries) {
		updatePluginLibraries(
			pluginLibraries,
			!"true".equals(Environment.getProperty("auto.update.plugins", "")));
	}

	@SneakyThrows
	public void updatePluginLibraries(
		PluginLibrary[] pluginLibraries, boolean reportOnly) {

		for (PluginLibrary pluginLibrary : pluginLibraries) {
			File portalJar = pluginLibrary.getPortalJar();
			File pluginJar = pluginLibrary.getPluginJar();

			// Identical jars produce neither a log line nor a copy.
			if (FileUtil.isSameContent(portalJar, pluginJar)) {
				continue;
			}

			if (reportOnly) {
				logger.info(
					"The library " + pluginJar + " differs from " + portalJar +
						".");
			}
			else {
				File.cp(portalJar, pluginJar);

				logger.info("The library " + pluginJar + " has been updated.");
			}
		}
	}

	/**
	 * Writes the profile's "portal." keys, without that prefix, into the
	 * portal-ext.properties of the web app.
	 */
	@SneakyThrows
	public void updateProperties() {
		File file = new File(home + "/WEB-INF/classes/portal-ext.properties");

		Properties properties = new Properties();

		if (file.exists()) {
			properties = FileUtil.readProperties(file);
		}

		Properties config = Environment.getConfig();

		// Example: a profile entry portal.a.b=1 is stored as a.b=1. Keys already in the file keep
		// their values unless the profile sets the same key.
		for (String key : config.stringPropertyNames()) {
			if (key.startsWith("portal.")) {
				properties.setProperty(
					key.substring("portal.".length()),
					config.getProperty(key));
			}
		}

		// Creates WEB-INF/classes when missing so the stream can open; Properties.store with a
		// null comment still writes its timestamp line.
		file.getParentFile().mkdirs();

		OutputStream os = new FileOutputStream(file);

		try {
			properties.store(os, null);
		}
		finally {
			os.close();
		}
	}

	private static Logger logger = Logger.getLogger(BinaryProduct.class);

}
