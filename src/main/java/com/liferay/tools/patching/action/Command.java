/*
 * Subtype of Action that adds no members of its own.
 */
package com.liferay.tools.patching.action;

public interface Command extends Action {
}
