package com.liferay.tools.patching.product;

import com.liferay.tools.patching.store.FileUtil;

import de.schlichtherle.io.File;

/**
 * A source tree at source.path, patched with the "src/" files of patches.
 */
public class SourceProduct extends Product {

	public SourceProduct(String sourcePath) {
		super(sourcePath, new String[] {"src/"}, new String[] {sourcePath});
	}

	@Override
	public String getBuildNumber() {
		return FileUtil.readProperties(
			new File(home, "release.properties")
		).getProperty("build.number");
	}

	@Override
	public String getType() {
		return "source";
	}

}
