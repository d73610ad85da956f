/*
 * Lists the SQL index statements that patches supply. After initializing the environment it loads
 * the product and the patches in the patches folder and prints a header. For each patch with
 * status 0 that holds "indexes/add.indexes.sql", it logs the patch name and the file's contents.
 * If no patch qualifies, it logs a single notice; it always returns 0.
 */
package com.liferay.tools.patching.action;

import com.liferay.tools.patching.ActionArguments;
import com.liferay.tools.patching.OSUtil;
import com.liferay.tools.patching.PathUtil;
import com.liferay.tools.patching.Patch;
import com.liferay.tools.patching.config.Environment;
import com.liferay.tools.patching.product.Product;
import com.liferay.tools.patching.store.FileUtil;
import com.liferay.tools.patching.store.PatchLoader;
import com.liferay.tools.patching.store.ProgressIndicator;

import de.schlichtherle.io.File;

import org.apache.log4j.Logger;

public class IndexInfoCommand implements Command {

	private static Logger logger =
			Logger.getLogger(IndexInfoCommand.class);

	// Public methods

	@Override
	public final int execute(ActionArguments actionArguments) {
		// Initialization runs before anything reads the product or the patches folder.
		Environment.initialize();

		OSUtil.setForceWriteCheck(false);

		logger.debug(
				"Loading product and patch information...");

		Product product = PathUtil.getProduct();

		// The patches loaded for the product are passed through filterPatches with a null second
		// argument.
		Patch[] patches = PatchLoader.filterPatches(
			PatchLoader.loadPatches(Environment.getPatchesFolder(), product),
			null);

		ProgressIndicator.printResource(
				"content/index-info-header.txt");

		// indexFound is set only after an index file exists, so the closing notice appears only
		// when no patch logged anything.
		boolean indexFound = false;

		for (Patch patch : patches) {
			// Only patches whose status is exactly 0 are considered.
			if (patch.getStatus() != 0) {
				continue;
			}

			File indexFile =
				patch.getFile(
						"indexes/add.indexes.sql");

			if (!indexFile.exists()) {
				continue;
			}

			indexFound = true;

			logger.info(
					"# " + patch.getName() + ":");

			String fileContent =
				FileUtil.readFileToString(indexFile);

			logger.info(fileContent);
		}

		if (!indexFound) {
			logger.info(
					"# There were no indexes added by the available patches.");
		}

		return 0;
	}

}
