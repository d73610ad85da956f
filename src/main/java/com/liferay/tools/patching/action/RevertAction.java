/*
 * Removes all installed patches. The first argument "--force" selects a forced rollback; otherwise
 * a plain revert runs. The plugin libraries are read before the revert and set back afterwards on
 * binary products, so the values in place before the revert are kept. It returns 0 whenever no
 * exception escapes.
 */
package com.liferay.tools.patching.action;

import com.liferay.tools.patching.ActionArguments;
import com.liferay.tools.patching.PathUtil;
import com.liferay.tools.patching.product.BinaryProduct;
import com.liferay.tools.patching.product.PluginLibrary;
import com.liferay.tools.patching.product.Product;

import org.apache.log4j.Logger;

/**
 * Reverts all of the patches
 */
public class RevertAction extends ServerAwareCommand {

    /* (non-Javadoc)
     * @see com.liferay.tools.patching.action.ServerAwareCommand#executeCommand(com.liferay.tools.patching.ActionArguments)
     */
    @Override
    public final int executeCommand(final ActionArguments actionArguments) {
        String[] args = actionArguments.getArguments();
        Product product = PathUtil.getProduct();
        // This read happens before any revert, so the values written back are the pre-revert ones.
        PluginLibrary[] pluginLibraries =
                PathUtil.getPluginLibraries(product);
        // Only an exact first argument of "--force" takes this path; InstallAction's flag is the
        // single-dash "-force".
        if ((args.length > 0) &&  // It has extra arguments.
            ("--force".equals(args[0]))) {
            logger.info("Overwriting portal files with the original ones.");
            // Failures of the normal revert are caught so that forceRevert still runs. The message
            // is logged as a warning and the exception itself only at debug level.
            try {
                product.revert();
            } catch (Exception e) {
                logger.warn(
                        "There was a problem during normal revert: " +
                        e.getMessage() +
                        "."
                );
                logger.warn("Continuing with the forced rollback.");
                logger.debug(e);
            }
            product.forceRevert();
        } else {
            // Without "--force", exceptions from revert propagate and the plugin libraries are not
            // set back.
            product.revert();
        }

        if (product instanceof BinaryProduct) {
            ((BinaryProduct)product).setPluginLibraries(pluginLibraries);
        }

        logger.info(
                "Revert has been executed successfully. " +
                "There is no patch installed on the system.");

        return 0;
    }
    /** the logger instance */
    private static Logger logger = Logger.getLogger(RevertAction.class);

}
