package com.liferay.tools.patching.filter;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Skips hidden entries, whose names start with a dot.
 */
public class FileNameFilter implements FilenameFilter {

	@Override
	public boolean accept(File dir, String name) {
		return !name.startsWith(".");
	}

}
