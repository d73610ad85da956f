package com.liferay.tools.patching;

import com.liferay.tools.patching.store.FileUtil;

import de.schlichtherle.io.File;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * A patch archive: a zip with patch.properties and the files it changes.
 */
public class Patch {

	public Patch(java.io.File archive) {
		this.archive = new File(archive);

		name = archive.getName().replaceAll("\\.zip$", "");
		properties = FileUtil.readProperties(getFile("patch.properties"));
	}

	public String getBaseVersion() {
		return properties.getProperty("base.version");
	}

	public String getBuiltFor() {
		return properties.getProperty("built.for");
	}

	public String getDescription() {
		return properties.getProperty("description");
	}

	/**
	 * Returns the files under "diff/", relative to it.
	 */
	public List getDiffs() {
		return getFiles("diff/", false);
	}

	/**
	 * Returns the files under the folder, relative to it, then the files under
	 * "properties/" and "indexes/" with their folder.
	 */
	public List getEntries(String folder) {
		List<String> entries = getFiles(folder + "/", false);

		entries.addAll(getFiles("properties/", true));
		entries.addAll(getFiles("indexes/", true));

		return entries;
	}

	public File getFile(String path) {
		return new File(archive, path);
	}

	public String[] getFixedIssues() {
		return split(properties.getProperty("fixed.issues"));
	}

	public String getName() {
		return name;
	}

	public String getPatchId() {
		return properties.getProperty("id");
	}

	public String getReason() {
		return reason;
	}

	public int getStatus() {
		return status;
	}

	public String[] getSupersededPatchIds() {
		return split(properties.getProperty("superseded"));
	}

	/**
	 * Returns the build number after a service pack; null for other patches.
	 */
	public String getVersion() {
		return properties.getProperty("version");
	}

	public boolean hasSource() {
		return !getFiles("src/", false).isEmpty();
	}

	public boolean isHidden() {
		return Boolean.parseBoolean(properties.getProperty("hidden"));
	}

	public void setStatus(int status, String reason) {
		this.status = status;
		this.reason = reason;
	}

	@Override
	public String toString() {
		return name;
	}

	/**
	 * Returns the archive's files whose paths start with the prefix, with or
	 * without it.
	 */
	public List<String> getFiles(String prefix, boolean keepPrefix) {
		List<String> rv = new ArrayList<String>();

		File folder = getFile(prefix);

		if (folder.isDirectory()) {
			for (String path : FileUtil.listFilesRecursively(folder)) {
				rv.add(keepPrefix ? prefix + path : path);
			}
		}

		return rv;
	}

	private static String[] split(String list) {
		if (PathUtil.isBlank(list)) {
			return new String[0];
		}

		return list.trim().split("\\s*,\\s*");
	}

	private final File archive;
	private final String name;
	private final Properties properties;
	private String reason;
	private int status;

}
