/*
 * Refreshes the plugin libraries of a binary product. Any other product type is rejected with exit
 * code 1. The libraries found by PathUtil are passed to updatePluginLibraries, and when the
 * auto.update.plugins property is missing or empty, a hint from a bundled resource is printed.
 */
package com.liferay.tools.patching.action;

import com.liferay.tools.patching.ActionArguments;
import com.liferay.tools.patching.PathUtil;
import com.liferay.tools.patching.config.Environment;
import com.liferay.tools.patching.product.BinaryProduct;
import com.liferay.tools.patching.product.PluginLibrary;
import com.liferay.tools.patching.product.Product;
import com.liferay.tools.patching.store.FileUtil;

import org.apache.log4j.Logger;

public class UpdatePluginsCommand extends ServerAwareCommand {

	@Override
	public final int executeCommand(ActionArguments actionArguments) {
		Product product = PathUtil.getProduct();

		if (!(product instanceof BinaryProduct)) {
			logger.info("You can only run the update-plugins action on binary products.");

			return 1;
		}

		BinaryProduct binaryProduct = (BinaryProduct)product;

		PluginLibrary[] pluginLibraries = PathUtil.getPluginLibraries(binaryProduct);

		binaryProduct.updatePluginLibraries(pluginLibraries, false);

		logger.info("The plugin libraries have been updated.");

		String autoUpdatePlugin =
			Environment.getProperty("auto.update.plugins", "");

		// Because the default is the empty string, a missing property also shows the hint.
		if ("".equals(autoUpdatePlugin)) {
			System.out.println();

			FileUtil.printResource("content/update-plugins-hint.txt");
		}

		return 0;
	}

	private static Logger logger =
		Logger.getLogger(UpdatePluginsCommand.class);
}
