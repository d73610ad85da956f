package com.liferay.tools.patching.status;

/**
 * Short tags for the patch statuses of PatchLoader.
 */
public class StatusText {

	public static String getLabel(int status) {
		switch (status) {
			case 0:
				return "A";
			case 1:
				return "I";
			case 2:
				return "S";
			case 9:
				return "O";
			default:
				return "?";
		}
	}

}
