/*
 * Prints one "name :: version" line for each plugin of the resolved product, after initialising
 * the environment with forced write checking off. It always returns 0, and prints only nothing
 * when the product has no plugins.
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
 * lists all the available plugins
 */
public class ListPluginsAction implements Action {

    /* (non-Javadoc)
     * @see com.liferay.tools.patching.action.Action#execute(com.liferay.tools.patching.ActionArguments)
     */
    @Override
    public final int execute(final ActionArguments actionArguments) {
        Environment.initialize();
        OSUtil.setForceWriteCheck(false);

        Product product = PathUtil.getProduct();

        for (PluginInfo plugin : product.getPlugins()) {
            logger.info(plugin.getName() + " :: " + plugin.getVersion());
        }

        return 0;
    }
    /** the logger instance */
    private static Logger logger = Logger.getLogger(ListPluginsAction.class);

}
