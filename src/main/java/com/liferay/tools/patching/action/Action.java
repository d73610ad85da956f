/*
 * One runnable step: execute receives the parsed arguments and returns an int.
 */
package com.liferay.tools.patching.action;

import com.liferay.tools.patching.ActionArguments;

public interface Action {

	public int execute(ActionArguments actionArguments);

}
