/*
 * Installs a chosen set of patches into the product, or every installable one when no IDs are
 * given, and returns 0 on success or when nothing needs doing, 1 when it refuses. An optional
 * leading "-force" flag and a list of patch IDs are parsed first. The patches are then loaded,
 * filtered and narrowed to installable ones, and the result is published through
 * PatchLoader.setPatches. Without force, it stops when the installed set already matches the
 * selection, or when the selection would drop fixes that are already installed. It then reverts,
 * registers the selected patch files with an archive detector and installs, and for binary
 * products sets the plugin libraries again.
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

import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * starts installing all the available patches
 */
public class InstallAction extends ServerAwareCommand {

    /* (non-Javadoc)
     * @see com.liferay.tools.patching.action.ServerAwareCommand#executeCommand(com.liferay.tools.patching.ActionArguments)
     */
    @Override
    public final int executeCommand(final ActionArguments actionArguments) {
        String[] args = actionArguments.getArguments();
        Product product = PathUtil.getProduct();
        String[] onlyList = null;
        boolean forceInstall = false;
        // The flag is recognised only in the first position. It is stripped by copying the rest
        // into a shorter array, so ["-force", "p1"] becomes ["p1"] and ["-force"] alone becomes an
        // empty array.
        if (args.length > 0) {
            if (args[0].equals("-force")) {
                forceInstall = true;
                String[] remainingArgs = new String[args.length - 1];
                System.arraycopy(args, 1, remainingArgs, 0, args.length - 1);
                args = remainingArgs;
            }
            // onlyList stays null when no IDs remain after the flag is removed.
            if (args.length > 0) {
                // IDs may arrive as separate arguments or as comma lists. Joining with commas,
                // removing spaces and collapsing doubled commas gives one ID per element: ["a, b",
                // "c"] gives "a, b,c", then "a,b,c", then [a, b, c].
                onlyList =
                        PathUtil.join(args, ",")
                                .replaceAll(" ", "")
                                .replaceAll(",,", ",")
                                .split(",");
            }
        }
        // Three steps run from the inside out: load every patch for the configuration and product,
        // keep those matching onlyList, then keep the installable ones.
        Patch[] selectedPatches =
                PatchLoader.getInstallablePatches(
                        PatchLoader.filterPatches(
                                PatchLoader.loadAll(
                                        Environment.getConfig(),
                                        product
                                ),
                                onlyList
                        )
                );
        // The selection is published before any early return, so PatchLoader's shared state holds
        // it even when the method exits with 1.
        PatchLoader.setPatches(selectedPatches);
        // Fewer installable patches than requested IDs means some requested ones were dropped. For
        // example, 3 IDs with only 2 installable logs the 2 usable ones and returns 1 without
        // touching the product. This check applies only when IDs were given.
        if ((onlyList != null) &&
             (selectedPatches.length < onlyList.length)) {
            String installablePatchList =
                    PathUtil.join(
                            selectedPatches,
                            ", "
                    );
            logger.error(
                    "The selected patches cannot be installed due to some " +
                    "restrictions, please check the info output for more " +
                    "information."
            );
            logger.info(
                    "These patches could be installed from the specified " +
                    "list: '" +
                    installablePatchList +
                    "'"
            );
            return 1;
        }
        if (!forceInstall) {
            String[] installedPatches = product.getInstalledPatches();
            // Sorting is required because Arrays.binarySearch below only works on sorted arrays.
            Arrays.sort(installedPatches);
            boolean installNeeded = false;
            // When the counts are equal and every selected ID is found among the installed IDs,
            // there is nothing to do. Any difference in count, in either direction, forces an
            // install, which covers installed patches that would be removed.
            if (selectedPatches.length ==
                        installedPatches.length) {
                for (Patch selectedPatch : selectedPatches) {
                    if (Arrays.binarySearch(
                            installedPatches,
                            selectedPatch.getPatchId()) < 0) {
                        installNeeded = true;
                        break;
                    }
                }
            } else {
                installNeeded = true;
            }
            if (!installNeeded) {
                // Reaching this point with no installed patches means the selection is empty as
                // well.
                if (installedPatches.length == 0) {
                    logger.info("There's no patch available for install.");
                } else {
                    logger.info(
                            "The system already has the available patches " +
                            "installed (" +
                            PathUtil.join(
                                    installedPatches, ", ") +
                                               ").");
                }
                return 0;
            }
            // findLessFixes compares the product's installed fixes with the selection. A non-empty
            // result means installing would revert existing fixes, so the method prints
            // content/less-fix.txt and returns 1. "-force" skips this check and the one above.
            String[] lessFixes =
                    PatchLoader.findLessFixes(
                            product.getInstalledFixes(),
                            selectedPatches
                    );
            if (lessFixes.length > 0) {
                logger.info(
                        "Running install would revert some of the previous " +
                        "fixes.");
                logger.info("Installation process is stopped.");
                System.out.println();
                FileUtil.printResource("content/less-fix.txt");
                return 1;
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Reverting previous patches before installing");
        }
        // A revert always runs before installing, even for an empty selection. The product
        // therefore ends in its default state plus exactly the selected patches.
        product.revert();
        if (logger.isDebugEnabled()) {
            logger.debug("Reverting done, installing patches.");
        }
        // The detector is built from the selected patches' files with the flag true;
        // ServicePackInstallAction passes false for the same call.
        FileUtil.setArchiveDetector(
                new PatchArchiveDetector(
                        PatchLoader.getPatchFiles(selectedPatches, true)
                )
        );
        product.install(selectedPatches);

        // After installing, the plugin libraries are read again from the product and set on binary
        // products.
        if (product instanceof BinaryProduct) {
            PluginLibrary[] pluginLibraries =
                    PathUtil.getPluginLibraries(product);
            ((BinaryProduct)product).setPluginLibraries(pluginLibraries);
        }

        // An empty selection means only the revert took effect, which this message reports.
        if (selectedPatches.length == 0) {
            logger.info(
                    "0 patch was available, the product is successfully " +
                    "reverted to default state."
            );
        } else if (selectedPatches.length == 1) {
            logger.info(
                    "The installation was successful. One patch is installed " +
                    "on the system."
            );
        } else {
            logger.info(
                    "The installation was successful. " +
                    selectedPatches.length +
                    " patches are installed on the system."
            );
        }
        return 0;
    }
    /** the logger instance */
    private static Logger logger =
            Logger.getLogger(InstallAction.class);

}
