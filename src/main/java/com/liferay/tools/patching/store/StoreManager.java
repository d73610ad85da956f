/*
 * Manages patch-level stores as folders under the environment's store directory. resolvePath
 * builds every store path from that directory and a level name, so deleting, validating, looking
 * up a store and showing its patch names all share one path scheme. createStore and
 * listPatchLevels create the base directory when it is missing, and listPatchLevels prints the
 * sorted folder names, leaving out "_current". toSourcePath is separate: it maps a deployed ext
 * file path to a source path and swaps the last ".class" for ".java". Results go to a class-wide
 * log4j logger, and missing folders or files raise exceptions.
 */
package com.liferay.tools.patching.store;

import com.liferay.tools.patching.PathUtil;
import com.liferay.tools.patching.PatchLevelException;
import com.liferay.tools.patching.config.Environment;
import com.liferay.tools.patching.constants.Keywords;

import de.schlichtherle.io.File;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * Resolves, creates, lists, validates and deletes patch-level stores kept as folders under
 * Environment.getStoreDirectory().
 */
public class StoreManager {

	private static Logger log = Logger.getLogger(StoreManager.class);

	/**
	 * Deletes a specified store along with all of its contents.
	 */
	public static void deleteStore(String storeName) throws IOException
	{
		String storePath = resolvePath(storeName, null);

		// A missing path and a plain file both count as absent here: either logs a warning and
		// throws a FileNotFoundException with no message.
		if (FileUtil.isDirectory(storePath))
		{
			FileUtil.deleteRecursively(storePath);
			log.info("  * " + storeName + " successfully deleted.");
		}
		else
		{
			log.warn("The specified folder does not exist: " + storeName);
			throw new FileNotFoundException();
		}
	}

	/**
	 * Display store info, namely the list of patches stored within a given patch level.
	 */
	public static void showPatchNames(String patchLevel) throws IOException
	{
		String patchLevelPath = resolvePath(patchLevel, null);
		// The file name is appended with no separator, so it lands inside the level folder only if
		// the normalized path keeps resolvePath's trailing slash.
		File patchNamesFile = new File(patchLevelPath + "patch-names.txt");

		if (patchNamesFile.exists())
		{
			String patchesList = FileUtil.readFileToString(patchNamesFile);
			// The file contents are trimmed and printed after a line break and a bullet.
			log.info("Stored patches in " + "'" + patchLevel + "'" + ":" + " " + "\r\n" + "  * " + patchesList.trim());
		}
		else
		{
			// The replaceAll call collapses doubled slashes only in the logged text; the path that
			// was checked is unchanged.
			log.info("Could not find the specified store's documentation file in: " + patchLevelPath.replaceAll("//", "/"));
			throw new FileNotFoundException();
		}
	}

	public static String getStorePath(String storeName)
	{
		return resolvePath(storeName, null);
	}

	/**
	 * levelName and resourceName are appended unchecked; with "/opt/store", "6.1" and "a.zip" the
	 * result is "/opt/store/6.1/a.zip" before normalizing.
	 */
	public static String resolvePath(String levelName, String resourceName)
	{
		// The capacity of 5 is only a starting size; the builder grows as parts are appended.
		StringBuilder builder = new StringBuilder(5);

		// A store dir of "/" gets no second separator. For example, "/opt/store" and "6.1" give
		// "/opt/store/6.1/" before normalizing.
		builder.append(Environment.getStoreDirectory());

		if (!Environment.getStoreDirectory().equals("/"))
		{
			builder.append("/");
		}

		builder.append(levelName);
		builder.append("/");

		if (resourceName != null)
		{
			builder.append(resourceName);
		}

		return PathUtil.normalize(builder.toString());
	}

	public static void createStore() {
		createStoreFolder(null);
	}

	private static void createStoreFolder(String basedir)
	{
		// A null basedir falls back to the store directory, so createStore and listPatchLevels
		// target the same folder.
		basedir = (basedir == null) ? Environment.getStoreDirectory() : basedir;

		File baseDirFile = new File(PathUtil.normalize(basedir));

		if (!baseDirFile.exists())
		{
			log.debug("Specified store folder does not exist. " + "\r\n" + "  * Creating: " + basedir);

			// A failed mkdirs is only logged, so callers carry on without the folder.
			if (!baseDirFile.mkdirs())
			{
				log.error("Not able to create the specified store folder: " + basedir);
			}
		}
	}

	/**
	 * Checks if the supplied target store is valid.
	 */
	public static boolean validateStore(String storeName, boolean force) throws IOException
	{
		// The name-format check runs before the keyword check, and force does not bypass it.
		if (!FileUtil.isValidFileName(storeName))
		{
			log.error("The specified store name does not meet the general directory naming conventions.");
			return false;
		}

		if (!force)
		{
			// Restricted names apply only without force and must match exactly, including case.
			for (String keyword : Keywords.RESTRICTED)
			{
				if (storeName.equals(keyword))
				{
					log.error("'" + storeName + "' is a restricted keyword.");
					return false;
				}
			}
		}

		File targetPatchLevelDir = new File(resolvePath(storeName, null));

		// Environment.isSkipWriteCheck() lets an unwritable store pass validation.
		if (!FileUtil.waitForWritable(targetPatchLevelDir) && !Environment.isSkipWriteCheck())
		{
			throw new IOException("There is no write permission for the following directory: "
			                      + targetPatchLevelDir.getCanonicalPath());
		}

		return true;
	}

	public static void listPatchLevels() throws IOException, PatchLevelException
	{
		String baseDir = Environment.getStoreDirectory();
		createStoreFolder(baseDir);

		// A null listing and a listing that is empty once "_current" is removed both raise
		// PatchLevelException, so a store holding only "_current" counts as having no levels.
		String[] fileListArray = FileUtil.listNames(baseDir);

		if (fileListArray != null)
		{
			// Sort array using TreeSet (natural sort)
			Set<String> fileList = new TreeSet<String>(
			                             Arrays.asList(fileListArray));
			fileList.remove("_current");

			if (fileList.size() > 0)
			{
				log.info("Stored patch levels in: " + baseDir);

				Iterator<String> iterator = fileList.iterator();

				while (iterator.hasNext())
				{
					log.info("  * " + iterator.next());
				}
			}
			else
			{
				throw new PatchLevelException();
			}
		}
		else
		{
			throw new PatchLevelException();
		}
	}

	public static String toSourcePath(String filePath)
	{
		// Both arrays must keep the same length and order, because each WEB-INF entry pairs with
		// the source folder at the same index, for example the ext-impl jar with
		// "portal-impl/src".
		String[] webInfDirs = {
		  "WEB-INF/ext-impl/ext-impl.jar",
		  "WEB-INF/ext-service/ext-service.jar",
		  "WEB-INF/ext-util-bridges/ext-util-bridges.jar",
		  "WEB-INF/ext-util-java/ext-util-java.jar",
		  "WEB-INF/ext-util-taglib/ext-util-taglib.jar",
		  "WEB-INF/ext-web/docroot"
		};

		String[] webInfReplacementSrcCodeDirs = {
		  "portal-impl/src",
		  "portal-service/src",
		  "util-bridges/src",
		  "util-java/src",
		  "util-taglib/src",
		  "portal-web/docroot"
		};

		String sourcePath = PathUtil.replace(filePath, webInfDirs, webInfReplacementSrcCodeDirs);

		String oldExt = ".class";
		String newExt = ".java";
		int index;

		// A null result from the replacement is returned as null without the extension swap.
		if (sourcePath == null)
		{
			return null;
		}
		else
		{
			// Replace only the last occurrence of the old extension
			if ((index = sourcePath.lastIndexOf(oldExt)) >= 0)
			{
				return sourcePath.substring(0, index) + newExt + sourcePath.substring(index + oldExt.length());
			}
			else
			{
				return sourcePath;
			}
		}
	}

}
