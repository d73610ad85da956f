/*
 * Writes configuration into a binary installation through BinaryProduct.updateProperties. It
 * refuses source products with exit code 1. Any exception during the update is logged as an error,
 * with the exception itself only at debug level, and returns 1; success returns 0.
 */
package com.liferay.tools.patching.action;

import com.liferay.tools.patching.ActionArguments;
import com.liferay.tools.patching.PathUtil;
import com.liferay.tools.patching.product.BinaryProduct;
import com.liferay.tools.patching.product.Product;

import org.apache.log4j.Logger;

/**
 * configures the liferay server based on the config file
 */
public class SetupAction extends ServerAwareCommand {

    /* (non-Javadoc)
     * @see com.liferay.tools.patching.action.ServerAwareCommand#executeCommand(com.liferay.tools.patching.ActionArguments)
     */
    @Override
    public final int executeCommand(final ActionArguments actionArguments) {
        logger.debug("Loading product and patch information...");
        Product product = PathUtil.getProduct();
        // Only binary products have properties to update here; any other product type ends the
        // action before anything is changed.
        if (!(product instanceof BinaryProduct)) {
            logger.error(
                    "The configuration does not point to a binary " +
                    "installation. It's not necessary to run setup on source " +
                    "folders.");
            return 1;
        }
        BinaryProduct binary = (BinaryProduct)product;
        // Every Exception from updateProperties is caught, so a failure becomes exit code 1
        // instead of an escaping error.
        try {
            binary.updateProperties();
        } catch (Exception e) {
            logger.error(
                    "Updating the properties file was unsuccessful. Please " +
                    "check the log files for more information.");
            logger.debug(e);
            return 1;
        }
        logger.info(
                "Configuration was updated in the portal. Setup was " +
                "successful.");
        return 0;
    }
    /** the logger instance */
    private static Logger logger =
            Logger.getLogger(SetupAction.class);

}
