/*
 * Installs the service pack found among the available patches, then any patches that become
 * installable on top of it. Order matters: publish the service pack alone through setPatches,
 * revert, register its file with an archive detector, install, then clear the detector. After that
 * the product is reloaded, installable patches are loaded against the reloaded product and
 * installed, and plugin libraries are set again for binary products. It returns 1 when no service
 * pack exists and 0 otherwise.
 */
package com.liferay.tools.patching.action;

import com.liferay.tools.patching.ActionArguments;
import com.liferay.tools.patching.PatchArchiveDetector;
import com.liferay.tools.patching.PathUtil;
import com.liferay.tools.patching.Patch;
import com.liferay.tools.patching.config.Environment;
import com.liferay.tools.patching.product.BinaryProduct;
import com.liferay.tools.patching.product.PluginLibrary;
import com.liferay.tools.patching.product.Product;
import com.liferay.tools.patching.store.FileUtil;
import com.liferay.tools.patching.store.PatchLoader;

import org.apache.log4j.Logger;

/**
 * installs the service pack and install the relevant remaining patches
 */
public class ServicePackInstallAction extends ServerAwareCommand {

    /* (non-Javadoc)
     * @see com.liferay.tools.patching.action.ServerAwareCommand#executeCommand(com.liferay.tools.patching.ActionArguments)
     */
    @Override
    public final int executeCommand(final ActionArguments actionArguments) {
        Product product = PathUtil.getProduct();

        // Patches are filtered without an installability check, so findServicePack sees every
        // candidate.
        Patch[] allPatches = PatchLoader.filterPatches(
                                PatchLoader.loadAll(
                                        Environment.getConfig(),
                                        product
                                ),
                                null
                        );
        Patch servicePackPatch =
                PathUtil.findServicePack(
                        allPatches,
                        product
                );
        if (servicePackPatch == null) {
            logger.error(
                    "No Service Pack is available for the current product version.");

            return 1;
        }

        logger.info(
                "Revering product to the original " +
                product.getBuildNumber() +
                " version..."
        );

        // The selection holds only the service pack, so the revert and install below apply just
        // that one patch.
        Patch[] selectedPatches = new Patch[] {servicePackPatch};
        PatchLoader.setPatches(selectedPatches);
        // Reverting first returns the product to its original build, as the log line before it
        // states, so the service pack lands on unpatched files.
        product.revert();

        logger.info("Installing the Service Pack...");
        // The detector is built from the service pack's files with the flag false; InstallAction
        // passes true.
        FileUtil.setArchiveDetector(
                new PatchArchiveDetector(
                          PatchLoader.getPatchFiles(
                                        selectedPatches,
								false)
				)
		);
        product.install(selectedPatches);
        // After the service pack installs, the detector is replaced with one built from null. The
        // additional patches below are installed without registering their files.
        FileUtil.setArchiveDetector(new PatchArchiveDetector(null));

        // Reloaded so that servicePackProduct reflects the product with the service pack in place;
        // product still holds the instance from before.
        PathUtil.reloadProduct();

        Product servicePackProduct = PathUtil.getProduct();

        // getInstallablePatches is applied here, as in InstallAction, so only patches installable
        // on the service-pack product are installed.
        Patch[] postServicePackPatches =
				PatchLoader.getInstallablePatches(
                        PatchLoader.filterPatches(
								PatchLoader.loadAll(Environment.getConfig(), servicePackProduct),
								null
						)
				);

        if (postServicePackPatches.length > 0) {
            logger.info("Installing additional patches...");

            servicePackProduct.install(postServicePackPatches);
        }

		// As in InstallAction, the plugin libraries are read again after installing and set on
		// binary products.
		if (product instanceof BinaryProduct) {
			PluginLibrary[] pluginLibraries =
					PathUtil.getPluginLibraries(product);

			((BinaryProduct)product).setPluginLibraries(pluginLibraries);
		}

		logger.info("The Service Pack installation was successful.");

		return 0;
    }
    /** the logger instance */
    private static Logger logger = Logger.getLogger(ServicePackInstallAction.class);

}
