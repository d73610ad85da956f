/*
 * Prints every collision that PatchLoader.findCollisions reports between plugins and patches, one
 * indented "file, plugin, patch" line each, after a header line. Only binary products are
 * supported; any other product gets an informational message and exit code 1. It returns 0 whether
 * or not any collisions are found.
 */
package com.liferay.tools.patching.action;

import com.liferay.tools.patching.ActionArguments;
import com.liferay.tools.patching.OSUtil;
import com.liferay.tools.patching.PathUtil;
import com.liferay.tools.patching.config.Environment;
import com.liferay.tools.patching.product.BinaryProduct;
import com.liferay.tools.patching.product.Product;
import com.liferay.tools.patching.store.PatchFileEntry;
import com.liferay.tools.patching.store.PatchLoader;

import org.apache.log4j.Logger;

/**
 * lists the collisions between the plugins and the patches
 */
public class ListCollisionsAction implements Action {

    /* (non-Javadoc)
     * @see com.liferay.tools.patching.action.Action#execute(com.liferay.tools.patching.ActionArguments)
     */
    @Override
    public final int execute(final ActionArguments actionArguments) {
        // The environment is initialised and forced write checking is switched off before the
        // product is resolved, matching the other listing actions.
        Environment.initialize();
        OSUtil.setForceWriteCheck(false);

        Product product = PathUtil.getProduct();

        if (!(product instanceof BinaryProduct)) {
            logger.info(
                    "You can only run the list-collisions action on binary " +
                    "products."
            );

            return 1;
        }

        BinaryProduct binaryProduct = (BinaryProduct)product;

        logger.info("Listing collisions (file, plugin, patch): ");

        for (PatchFileEntry collision : PatchLoader.findCollisions(binaryProduct)) {
            // Each line is built as two leading spaces, then the file, the plugin name and the
            // patch name separated by ", ", for example "  some/file, a-plugin, a-patch".
            StringBuffer collisionLine = new StringBuffer(9);

            collisionLine.append(" ");
            collisionLine.append(" ");
            collisionLine.append(collision.getFile());
            collisionLine.append(",");
            collisionLine.append(" ");
            collisionLine.append(collision.getPlugin().getName());
            collisionLine.append(",");
            collisionLine.append(" ");
            collisionLine.append(collision.getPatch().getName());

            logger.info(collisionLine.toString());
        }

        return 0;
    }
    /** the logger instance */
    private static Logger logger = Logger.getLogger(ListCollisionsAction.class);
}
