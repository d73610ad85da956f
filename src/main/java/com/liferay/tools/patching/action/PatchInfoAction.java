/*
 * Reports product details, the installed and available patches and the status of each patch, then
 * checks fixes and service packs. execute loads and filters all patches without narrowing them to
 * installable ones, publishes them through PatchLoader.setPatches, and prints via
 * printPatchDetails and printLessFixInfo. When PathUtil.findServicePack returns a patch, patches
 * are loaded again against a ProductWithServicePack, and printServicePackInfo lists current issues
 * the service pack would leave unresolved. It ends by listing status-1 patches under the
 * incompatible heading and status-9 patches under the overridden warning. It returns 0, but throws
 * NullPointerException when the product type or build number is null.
 */
package com.liferay.tools.patching.action;

import com.liferay.tools.patching.ActionArguments;
import com.liferay.tools.patching.OSUtil;
import com.liferay.tools.patching.PathUtil;
import com.liferay.tools.patching.Patch;
import com.liferay.tools.patching.config.Environment;
import com.liferay.tools.patching.product.PluginInfo;
import com.liferay.tools.patching.product.Product;
import com.liferay.tools.patching.product.ProductWithServicePack;
import com.liferay.tools.patching.status.StatusText;
import com.liferay.tools.patching.store.PatchLoader;
import com.liferay.tools.patching.store.ProgressIndicator;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * displays information about the product and the patches.
 */
public class PatchInfoAction implements Action {

    /* (non-Javadoc)
     * @see com.liferay.tools.patching.action.Action#execute(com.liferay.tools.patching.ActionArguments)
     */
    @Override
    public final int execute(final ActionArguments actionArguments) {
        Environment.initialize();
        OSUtil.setForceWriteCheck(false);
        logger.info("Loading product and patch information...");
        Product product = PathUtil.getProduct();
        PluginInfo[] plugins = product.getPlugins();
        // The null onlyList and the absence of getInstallablePatches keep non-installable patches
        // in the list, so their status and reason can be reported.
        Patch[] patches =
                PatchLoader.filterPatches(
                        PatchLoader.loadAll(
                                Environment.getConfig(),
                                product
                        ),
                        null
                );
        // The full list is published in PatchLoader's shared state, as InstallAction does with its
        // selection.
        PatchLoader.setPatches(patches);
        logger.info("Product information:");
        // Both null checks throw instead of logging, so a product without a type or build number
        // aborts the report. The message then always ends in "null".
        if (product.getType() == null) {
            throw new NullPointerException(
                    "Problem with the product type: " + product.getType());
        }
        logger.info(
                " * installation type: " +
                product.getType());
        if (product.getBuildNumber() == null) {
            throw new NullPointerException(
                    "Problem with the build number: " + product.getBuildNumber());
        }
        logger.info(
                " * build number: " +
                product.getBuildNumber()
        );
        logger.info(
                " * patching-tool version: " +
                PatchLoader.getToolVersion()
        );
        if (plugins.length > 0) {
            logger.info(
                    " * plugins: " +
                    PathUtil.join(
                            plugins,
                            ", "
                    )
            );
        } else {
            logger.info(" * plugins: no plugins detected");
        }
        logger.info("");
        String[] installedPatches = product.getInstalledPatches();
        if (installedPatches.length > 0) {
            logger.info(
                    "Currently installed patches: " +
                    PathUtil.join(
                            installedPatches,
                           ", "
                    )
            );
        } else {
            logger.info("Currently installed patches: -");
        }
        if (patches.length > 0) {
            ProgressIndicator.newLine();
            logger.info(
                    "Available patches: " +
                    PathUtil.join(
                            patches,
                            ", "
                    )
            );
        }
        logger.info("");
        // With no patches, the method returns before the detail list, the fix check and the
        // service pack analysis, all of which need at least one patch.
        if (patches.length == 0) {
            logger.info("There is no patch to collect info about. " +
                        "Please check your 'patches' folder.");
            return 0;
        }
        logger.info("Detailed patch list: ");
        printPatchDetails(
                patches,
                installedPatches
        );
        // Unlike InstallAction, missing fixes only produce a warning here; nothing stops.
        String[] installedFixes = product.getInstalledFixes();
        printLessFixInfo(
                installedFixes,
                patches
        );
        Patch servicePackPatch =
                PathUtil.findServicePack(
                        patches,
                        product
                );
        if (servicePackPatch != null) {
            logger.info("");
            logger.info(
                    "Service pack is available: " +
                    servicePackPatch.getName()
            );
            // Patches are loaded a second time against the product paired with the service pack
            // version, so servicePackPatches is the list that would apply after it.
            ProductWithServicePack productWithServicePack =
                    new ProductWithServicePack(
                            product,
                            servicePackPatch.getVersion()
                    );
            // This uses the same load and filter as above but against the service-pack product.
            // printPatchDetails gets an empty installed list, so every patch in it is shown as not
            // installed.
            Patch[] servicePackPatches =
                    PatchLoader.filterPatches(
                            PatchLoader.loadAll(
                                    Environment.getConfig(),
                                    productWithServicePack
                            ),
                            null
                    );
            ProgressIndicator.newLine();
            if (servicePackPatches.length > 0) {
                logger.info(
                        "Once the service pack is installed, the following " +
                        "patches would become available:"
                );
            }
            printPatchDetails(servicePackPatches, new String[0]);
            ProgressIndicator.newLine();
            printServicePackInfo(
                    patches,
                    servicePackPatch,
                    servicePackPatches
            );
            ProgressIndicator.newLine();
            ProgressIndicator.printResource("content/service-pack-info.txt");
        }
        // A status-1 patch counts as incompatible unless a service pack exists whose version
        // equals the patch's base version. A patch built on version V, with a service pack of
        // version V available, is left out because it applies after that service pack. The HashSet
        // also removes duplicate IDs.
        Set<String> incompatiblePatches = new HashSet<>();
        for (Patch patch : patches) {
            if ((patch.getStatus() == 1) &&
                    ((servicePackPatch == null) ||
                     !servicePackPatch.getVersion().equals(
                                                patch.getBaseVersion()))) {
                incompatiblePatches.add(patch.getPatchId());
            }
        }
        if (incompatiblePatches.size() > 0) {
            ProgressIndicator.newLine();
            logger.info(
                    "Patches which are incompatible with with current product version: "
            );
            logger.info(
                    PathUtil.join(
                            incompatiblePatches.toArray(),
                            ", "
                    )
            );
        }
        // Status-9 patches are collected. The wording switches to the singular for exactly one, as
        // in "patch was" versus "patches were".
        Set<Patch> supersededPatches =
                PatchLoader.findPatchesByStatus(
                        patches,
                        9
                );
        if (supersededPatches.size() > 0) {
            ProgressIndicator.newLine();
            String wording = "patches were";
            if (supersededPatches.size() == 1) {
                wording = "patch was";
            }
            logger.warn(
                    "WARNING: the following " +
                    wording +
                    " overridden by another one: " +
                    PathUtil.join(
                            PatchLoader.getNames(
                                    supersededPatches
                            ),
                            ", "
                    )
            );
            logger.warn(
                    "Please contact your support representative if you would " +
                    "like to resolve the conflict."
            );
        }
        return 0;
    }

    /**
     * displays a warning if some of the installed fixes are not available
     * @param installedFixes the list of installed fixes
     * @param patches the list of patches
     */
    private static void printLessFixInfo(
            final String[] installedFixes, final Patch[] patches) {
        // findLessFixes returns the installed fixes that the patches do not provide. Each one is
        // logged under the warning, followed by content/less-fix-info.txt. An empty result prints
        // nothing.
        String[] lessFixes =
                PatchLoader.findLessFixes(installedFixes, patches);
        if (lessFixes.length != 0) {
            logger.warn(
                    "WARNING: some of the currently installed fixes are not " +
                    "available:"
            );
            for (String lessFix : lessFixes) {
                logger.info(
                        "  * " +
                        lessFix
                );
            }
            ProgressIndicator.newLine();
            ProgressIndicator.printResource("content/less-fix-info.txt");
        }
    }


    /**
     * prints the status of the available patches, except the hidden and the
     * incompatible ones
     * @param patches the list of available patches
     * @param installedPatches the list of installed patches
     */
    private static void printPatchDetails(
            final Patch[] patches, final String[] installedPatches) {
        // Hidden and status-1 patches are skipped. The rest print as "  [" plus "*" when installed
        // or a space otherwise, then the status label, "] ", the name and the install state. For
        // example: "  [*label] name :: Installed; Will be installed."
        for (Patch patch : patches) {
            if (patch.isHidden() ||
                    (patch.getStatus() == 1)) {
                continue;
            }
            boolean installed =
                    PatchLoader.isInstalled(patch, installedPatches);
            StringBuilder sb = new StringBuilder(20);
            sb.append("  [");
            if (installed) {
                sb.append("*");
            } else {
                sb.append(" ");
            }
            sb.append(StatusText.getLabel(patch.getStatus()));
            sb.append("] ");
            sb.append(patch.getName());
            sb.append(" :: ");
            if (installed) {
                sb.append("Installed; ");
            } else {
                sb.append("Currently not installed; ");
            }
            // Only status 0 reads "Will be installed."; every other status shows the patch's
            // reason.
            switch (patch.getStatus()) {
                case 0:
                    sb.append("Will be installed.");
                    break;
                default:
                    sb.append("Won't be installed: " + patch.getReason());
                    break;
            }
            // The description and the "Built for" target are appended only when they are
            // non-blank, each after a " :: " separator.
            if (!PathUtil.isBlank(patch.getDescription())) {
                sb.append(" :: ");
                sb.append(patch.getDescription());
            }
            if (!PathUtil.isBlank(patch.getBuiltFor())) {
                sb.append(" :: ");
                sb.append("Built for ");
                sb.append(patch.getBuiltFor());
            }
            logger.info(sb.toString());
        }
    }

    /**
     * display information about the service pack
     */
    private static void printServicePackInfo(
            final Patch[] allPatches, final Patch servicePackPatch,
            final Patch[] servicePackPatches) {
        // Computes a set difference: the IDs of current patches, minus the IDs the service pack
        // supersedes, minus the IDs available for the service-pack version. For current {A, B, C},
        // superseded {A} and service-pack patches {B}, only C remains and is reported as
        // unresolved.
        String[] currentReleasePatchIds =
                PatchLoader.getPatchIds(allPatches);
        String[] servicePackFixedPatchIds =
                servicePackPatch.getSupersededPatchIds();
        String[] servicePackPatchIds =
                PatchLoader.getPatchIds(
                        servicePackPatches
                );

            // Create a set containing the IDs of patches which are available in the
        // current release (but not all of them is compatible with it, and some
        // of them may be installed already)
        Set<String> commonPatchIdSet =
                new HashSet<>(
                        Arrays.asList(
                                currentReleasePatchIds
                        )
                );

        // Remove IDs of patches which the service pack already fixes
        for (String servicePackFixedPatchId : servicePackFixedPatchIds) {
            commonPatchIdSet.remove(servicePackFixedPatchId);
        }

        // Remove IDs of patches which are available for the service pack version
        for (String servicePackPatchId : servicePackPatchIds) {
            commonPatchIdSet.remove(servicePackPatchId);
        }

        if (commonPatchIdSet.size() == 0) {
            logger.info(
                    "The new Service Pack contains all of the patches which " +
                    "are available for the current version. It's safe to " +
                    "install the service pack."
            );
        } else {
            logger.info("Issues not resolved by the service pack:");
            for (String patchId : commonPatchIdSet) {
                // For each remaining ID, findFixingPatches lists which current patches fix it, so
                // the user can see what would be lost.
                logger.info(
                        "  * " +
                        patchId +
                        " (originally fixed by " +
                        PathUtil.join(
                                PatchLoader.findFixingPatches(patchId, allPatches),
                                ", "
                        ) +
                        ")"
                );
            }
        }
    }
    /** the logger instance */
    private static Logger logger =
            Logger.getLogger(PatchInfoAction.class);
}
