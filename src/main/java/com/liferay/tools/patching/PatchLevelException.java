/*
 * Unchecked exception that carries no message or cause of its own.
 */
package com.liferay.tools.patching;

public class PatchLevelException extends RuntimeException {
}
