/*
 * Runs InstallAction's execute after first calling ProgressIndicator.suppress(1).
 */
package com.liferay.tools.patching.action;

import com.liferay.tools.patching.ActionArguments;
import com.liferay.tools.patching.store.ProgressIndicator;

public class StartCommand extends InstallAction {

	// Public methods

	@Override
	public final int execute(ActionArguments actionArguments) {
		ProgressIndicator.suppress(1);
		return super.execute(actionArguments);
	}

}
