/*
 * Reads patch zips from a folder into Patch objects, classifies them against a product's build
 * number, and answers set questions over the result. loadPatches assigns statuses in two passes:
 * first the base-version and service-pack checks, then supersession among the patches still at 0.
 * A patch already at 1 or 2 is therefore never set to 9, and only installable patches supersede
 * others. Status starts at 0 in Patch, so an array that never passed through loadPatches counts as
 * wholly installable in the status filters here.
 */
package com.liferay.tools.patching.store;

import com.liferay.tools.patching.MissingPatchException;
import com.liferay.tools.patching.PathUtil;
import com.liferay.tools.patching.Patch;
import com.liferay.tools.patching.config.Environment;
import com.liferay.tools.patching.product.BinaryProduct;
import com.liferay.tools.patching.product.PluginInfo;
import com.liferay.tools.patching.product.Product;

import de.schlichtherle.io.File;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;

/**
 * Loads the patch archives and answers questions about sets of patches.
 * Status 0: installable; 1: built for another build; 2: a service pack for
 * this build; 9: overridden by another patch.
 */
public class PatchLoader {

	/**
	 * Throws MissingPatchException when a patch installed on the product is
	 * not among the patches.
	 */
	public static void checkPatches(Patch[] patches) {
		// Takes the ids of every given patch regardless of status, so an installed patch that is
		// now overridden or built for another build still counts as present.
		List<String> patchIds = Arrays.asList(getIds(patches));

		for (String installedPatch :
				PathUtil.getProduct().getInstalledPatches()) {

			// Stops at the first installed id that is missing, after logging it; any later missing
			// ids go unreported.
			if (!patchIds.contains(installedPatch)) {
				String message = "Missing patch: " + installedPatch;

				logger.error(message);

				throw new MissingPatchException(message);
			}
		}
	}

	public static Patch[] filterPatches(Patch[] patches, String[] patchIds) {
		// A null id list means no filter and returns the same array; an empty list returns no
		// patches.
		if (patchIds == null) {
			return patches;
		}

		List<Patch> rv = new ArrayList<Patch>();

		for (Patch patch : patches) {
			if (Arrays.asList(patchIds).contains(patch.getPatchId())) {
				rv.add(patch);
			}
		}

		return rv.toArray(new Patch[rv.size()]);
	}

	/**
	 * Returns a hook file (as portal-web/docroot/...) or an ext file (mapped
	 * to its source path) of a plugin that an installable patch's sources
	 * change too.
	 */
	public static List<PatchFileEntry> findCollisions(BinaryProduct product) {
		List<PatchFileEntry> rv = new ArrayList<PatchFileEntry>();

		// Only status-0 patches are checked for collisions.
		Patch[] patches = getInstallablePatches(
			loadPatches(
				Environment.getPatchesFolder(), product));

		List<List> entries = new ArrayList<List>();

		for (Patch patch : patches) {
			// entries.get(i) belongs to patches[i]; the inner loop below depends on this
			// alignment.
			entries.add(patch.getEntries("src"));
		}

		for (PluginInfo plugin : product.getPlugins()) {
			List<String> paths = new ArrayList<String>();

			for (String hook : plugin.getHooks()) {
				// Example: the hook html/portal/login.jsp is compared as
				// portal-web/docroot/html/portal/login.jsp.
				paths.add("portal-web/docroot/" + hook);
			}

			for (String extension : plugin.getExtensions()) {
				// getExtensions keeps only paths that toSourcePath maps, so this never adds null.
				paths.add(StoreManager.toSourcePath(extension));
			}

			for (String path : paths) {
				for (int i = 0; i < patches.length; i++) {
					// A path changed by several patches yields one entry per patch.
					if (entries.get(i).contains(path)) {
						rv.add(
							new PatchFileEntry(
								new File(path), plugin, patches[i], path,
								false, false));
					}
				}
			}
		}

		return rv;
	}

	/**
	 * Returns the names of the patches that have the given id.
	 */
	public static String[] findFixingPatches(String patchId, Patch[] patches) {
		List<String> rv = new ArrayList<String>();

		for (Patch patch : patches) {
			// Several archives can share an id, so more than one name may come back.
			if (patchId.equals(patch.getPatchId())) {
				rv.add(patch.getName());
			}
		}

		return rv.toArray(new String[rv.size()]);
	}

	/**
	 * Returns the installed fixes that none of the patches fixes.
	 */
	public static String[] findLessFixes(
		String[] installedFixes, Patch[] patches) {

		Set<String> fixes = new HashSet<String>();

		for (Patch patch : patches) {
			fixes.addAll(Arrays.asList(patch.getFixedIssues()));
		}

		// Example: installed {A, B, C} with patches fixing {A, C} returns {B}, sorted by the
		// TreeSet.
		Set<String> rv = new TreeSet<String>(Arrays.asList(installedFixes));

		rv.removeAll(fixes);

		return rv.toArray(new String[rv.size()]);
	}

	public static Set<Patch> findPatchesByStatus(Patch[] patches, int status) {
		// LinkedHashSet keeps input order, so PathUtil.findServicePack takes the first service
		// pack in loadPatches' sorted file order.
		Set<Patch> rv = new LinkedHashSet<Patch>();

		for (Patch patch : patches) {
			if (patch.getStatus() == status) {
				rv.add(patch);
			}
		}

		return rv;
	}

	public static Patch[] getInstallablePatches(Patch[] patches) {
		Set<Patch> rv = findPatchesByStatus(patches, 0);

		return rv.toArray(new Patch[rv.size()]);
	}

	public static String[] getNames(Set<Patch> patches) {
		List<String> rv = new ArrayList<String>();

		for (Patch patch : patches) {
			rv.add(patch.getName());
		}

		return rv.toArray(new String[rv.size()]);
	}

	/**
	 * Returns the archives of the patches, only of the installable ones when
	 * installableOnly is set.
	 */
	public static Set getPatchFiles(Patch[] patches, boolean installableOnly) {
		Set rv = new HashSet();

		for (Patch patch : patches) {
			if (!installableOnly || (patch.getStatus() == 0)) {
				// getFile("") is the archive root, which is the zip itself.
				rv.add(patch.getFile(""));
			}
		}

		return rv;
	}

	/**
	 * Returns the ids of the installable patches.
	 */
	public static String[] getPatchIds(Patch[] patches) {
		return getIds(getInstallablePatches(patches));
	}

	@SneakyThrows
	public static String getToolVersion() {
		Properties properties = new Properties();

		InputStream is = PatchLoader.class.getClassLoader().getResourceAsStream(
			"version.properties");

		try {
			properties.load(is);
		}
		finally {
			is.close();
		}

		return properties.getProperty("version");
	}

	public static boolean isInstalled(Patch patch, String[] installedPatches) {
		return Arrays.asList(installedPatches).contains(patch.getPatchId());
	}

	public static Patch[] loadAll(Properties config, Product product) {
		return loadPatches(
			config.getProperty("patches.folder", "patches"), product);
	}

	/**
	 * Reads every zip in the folder and sets its status against the
	 * product's build number.
	 */
	public static Patch[] loadPatches(String folder, Product product) {
		// Reads the build number once; for a binary product this opens the manifest in
		// portal-impl.jar.
		String buildNumber = product.getBuildNumber();

		// listFiles gives null for a missing folder or one that is not a directory; in that case
		// the loops below do nothing and the result is empty.
		java.io.File[] archives = new java.io.File(folder).listFiles();

		if (archives != null) {
			// Sorting by path makes the patch order, and every order derived from it, follow the
			// file names.
			Arrays.sort(archives);
		}

		List<Patch> patches = new ArrayList<Patch>();

		for (int i = 0; (archives != null) && (i < archives.length); i++) {
			if (archives[i].getName().endsWith(".zip")) {
				patches.add(new Patch(archives[i]));
			}
		}

		for (Patch patch : patches) {
			// The comparison is exact string equality: base 100 against build 100 stays at 0,
			// while 100 against 101 gets status 1.
			if (!patch.getBaseVersion().equals(buildNumber)) {
				patch.setStatus(
					1,
					"It is built for build " + patch.getBaseVersion() + ".");
			}
			else if (patch.getVersion() != null) {
				// A service pack is a patch whose base matches the build and that has a version
				// property.
				patch.setStatus(
					2,
					"It is a service pack, please install it with the " +
						"install-service-pack command.");
			}
		}

		// The installable set is taken once before this pass. A patch overridden during the loop
		// still overrides others: if A supersedes B and B supersedes C, both B and C end at 9.
		for (Patch patch : getInstallablePatches(
				patches.toArray(new Patch[patches.size()]))) {

			for (String supersededPatchId : patch.getSupersededPatchIds()) {
				for (Patch superseded : patches) {
					// The status-0 check leaves patches at 1 or 2 untouched and keeps the first
					// overriding patch's reason when two patches supersede the same id.
					if (supersededPatchId.equals(superseded.getPatchId()) &&
						(superseded.getStatus() == 0)) {

						superseded.setStatus(
							9, "It is overridden by " + patch.getName() + ".");
					}
				}
			}
		}

		return patches.toArray(new Patch[patches.size()]);
	}

	public static void setPatches(Patch[] patches) {
		PatchLoader.patches = patches;
	}

	private static String[] getIds(Patch[] patches) {
		String[] rv = new String[patches.length];

		for (int i = 0; i < patches.length; i++) {
			rv[i] = patches[i].getPatchId();
		}

		return rv;
	}

	private static Logger logger = Logger.getLogger(PatchLoader.class);

	private static Patch[] patches;

}
