/*
 * Prints, for each plugin of the product that declares any hooks or extensions, its name as a
 * header followed by indented entries tagged "(hook)" or "(ext)". It always returns 0, and prints
 * nothing for a product without such plugins.
 */
package com.liferay.tools.patching.action;

import com.liferay.tools.patching.ActionArguments;
import com.liferay.tools.patching.OSUtil;
import com.liferay.tools.patching.PathUtil;
import com.liferay.tools.patching.config.Environment;
import com.liferay.tools.patching.product.PluginInfo;
import com.liferay.tools.patching.product.Product;

import org.apache.log4j.Logger;

/**
 * Lists all the hooks and extensions of the plugins
 */
public class ListHooksAction implements Action {

    /* (non-Javadoc)
     * @see com.liferay.tools.patching.action.Action#execute(com.liferay.tools.patching.ActionArguments)
     */
    @Override
    public final int execute(final ActionArguments actionArguments) {
        Environment.initialize();
        OSUtil.setForceWriteCheck(false);

        Product product = PathUtil.getProduct();

        for (PluginInfo plugin : product.getPlugins()) {
            String[] hooks = plugin.getHooks();
            String[] extensions = plugin.getExtensions();
            // Plugins with neither hooks nor extensions are skipped entirely, so no header ever
            // appears without entries under it. A plugin with one hook h and no extensions prints
            // "name: " followed by "  h (hook)".
            if ((hooks.length > 0) || (extensions.length > 0)) {
                logger.info(plugin.getName() + ": ");
                for (String hook : hooks) {
                    logger.info("  " + hook + " (hook)");
                }
                for (String extension : extensions) {
                    logger.info("  " + extension + " (ext)");
                }
            }
        }

        return 0;
    }
    /** the logger instance */
    private static Logger logger = Logger.getLogger(ListHooksAction.class);

}
