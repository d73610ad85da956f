package com.liferay.tools.patching;

import com.liferay.tools.patching.config.Environment;
import com.liferay.tools.patching.product.BinaryProduct;
import com.liferay.tools.patching.product.PluginInfo;
import com.liferay.tools.patching.product.PluginLibrary;
import com.liferay.tools.patching.product.Product;
import com.liferay.tools.patching.product.SourceProduct;
import com.liferay.tools.patching.store.FileUtil;
import com.liferay.tools.patching.store.PatchLoader;

import de.schlichtherle.io.File;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/**
 * Static helpers for paths, strings and sets, and the product of the current
 * run.
 */
public class PathUtil {

	public static String appendSeparator(String path) {
		return path.endsWith("/") ? path : path + "/";
	}

	/**
	 * Returns the elements of the first set that are not in the second one.
	 */
	public static Set<String> difference(Set<String> set1, Set<String> set2) {
		Set<String> rv = new TreeSet<String>(set1);

		rv.removeAll(set2);

		return rv;
	}

	/**
	 * Returns the service pack among the patches that the product's build can
	 * take, or null.
	 */
	public static Patch findServicePack(Patch[] patches, Product product) {
		Set<Patch> servicePacks = PatchLoader.findPatchesByStatus(patches, 2);

		return servicePacks.isEmpty() ? null : servicePacks.iterator().next();
	}

	public static Enum getEnumValue(Class enumClass, String name) {
		for (Object value : enumClass.getEnumConstants()) {
			if (((Enum)value).name().equalsIgnoreCase(name)) {
				return (Enum)value;
			}
		}

		return null;
	}

	/**
	 * Returns the product of the current profile, built once per loaded
	 * profile.
	 */
	public static Product getProduct() {
		if ((product == null) || (productConfig != Environment.getConfig())) {
			reloadProduct();
		}

		return product;
	}

	/**
	 * Returns each jar in a plugin's WEB-INF/lib that has a namesake in the
	 * portal's WEB-INF/lib; none for source products.
	 */
	public static PluginLibrary[] getPluginLibraries(Product product) {
		List<PluginLibrary> rv = new ArrayList<PluginLibrary>();

		if (product instanceof BinaryProduct) {
			String portalLib = ((BinaryProduct)product).getWarPath() +
				"/WEB-INF/lib/";

			for (PluginInfo plugin : product.getPlugins()) {
				String pluginLib = plugin.getPath() + "/WEB-INF/lib/";
				String[] names = FileUtil.listNames(pluginLib);

				for (int i = 0; (names != null) && (i < names.length); i++) {
					if (new java.io.File(portalLib + names[i]).isFile()) {
						rv.add(
							new PluginLibrary(
								pluginLib + names[i], portalLib + names[i]));
					}
				}
			}
		}

		return rv.toArray(new PluginLibrary[rv.size()]);
	}

	public static Set<String> intersection(Set<String> set1, Set<String> set2) {
		Set<String> rv = new TreeSet<String>(set1);

		rv.retainAll(set2);

		return rv;
	}

	public static boolean isBlank(String s) {
		return (s == null) || (s.trim().length() == 0);
	}

	public static String join(Object[] objects, String separator) {
		StringBuilder sb = new StringBuilder();

		for (int i = 0; i < objects.length; i++) {
			if (i > 0) {
				sb.append(separator);
			}

			sb.append(objects[i]);
		}

		return sb.toString();
	}

	/**
	 * Turns back slashes into forward ones and folds repeated slashes; a
	 * trailing slash stays.
	 */
	public static String normalize(String path) {
		return normalizePath(path).replaceAll("/+", "/");
	}

	public static String normalizeBasePath(String path) {
		return appendSeparator(normalizePath(path));
	}

	public static String normalizePath(String path) {
		return path.replace('\\', '/');
	}

	public static void reloadProduct() {
		Properties config = Environment.getConfig();

		if ("source".equals(config.getProperty("patching.mode"))) {
			product = new SourceProduct(config.getProperty("source.path"));
		}
		else {
			product = new BinaryProduct(
				config.getProperty("war.path"),
				config.getProperty("global.lib.path"));
		}

		productConfig = config;
	}

	/**
	 * Replaces the first of the prefixes that the path starts with by its
	 * replacement; null when it starts with none of them.
	 */
	public static String replace(
		String path, String[] prefixes, String[] replacements) {

		for (int i = 0; i < prefixes.length; i++) {
			if (path.startsWith(prefixes[i])) {
				return replacements[i] + path.substring(prefixes[i].length());
			}
		}

		return null;
	}

	public static String resolvePath(String path) {
		return new File(path).getAbsolutePath();
	}

	private static Product product;
	private static Properties productConfig;

}
