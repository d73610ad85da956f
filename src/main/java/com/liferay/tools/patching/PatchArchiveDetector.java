package com.liferay.tools.patching;

import de.schlichtherle.io.DefaultArchiveDetector;

import java.util.Set;

/**
 * Detects zip, jar, war and ear archives, and holds the patch archives in
 * use.
 */
public class PatchArchiveDetector extends DefaultArchiveDetector {

	public PatchArchiveDetector(Set archives) {
		super("zip|jar|war|ear");

		this.archives = archives;
	}

	public Set getArchives() {
		return archives;
	}

	private final Set archives;

}
