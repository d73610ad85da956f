/*
 * Unchecked exception whose message names the problem; PatchLoader.checkPatches throws it.
 */
package com.liferay.tools.patching;

public class MissingPatchException extends RuntimeException {

	public MissingPatchException(String message) {
		super(message);
	}

}
