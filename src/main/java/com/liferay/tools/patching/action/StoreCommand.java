/*
 * Implements the store command, which keeps named copies of the installable patches' files under
 * the store directory. With no arguments it lists the stored patch levels. Otherwise the first
 * argument must name a StoreOption and the second a store name that StoreManager.validateStore
 * accepts. ADD and UPDATE load, filter and check the installable patches, copy their source and
 * diff files into the store path, and write comma-separated lists of patch names and fixed issues.
 * INFO shows a store's patch names and RM deletes the store. Each failure has its own exit code
 * from 1 to 7.
 */
package com.liferay.tools.patching.action;

import com.liferay.tools.patching.ActionArguments;
import com.liferay.tools.patching.CommandException;
import com.liferay.tools.patching.InvalidStoreNameException;
import com.liferay.tools.patching.InvalidStoreOptionException;
import com.liferay.tools.patching.Patch;
import com.liferay.tools.patching.PatchLevelException;
import com.liferay.tools.patching.PathUtil;
import com.liferay.tools.patching.config.Environment;
import com.liferay.tools.patching.product.Product;
import com.liferay.tools.patching.store.FileUtil;
import com.liferay.tools.patching.store.PatchFileEntry;
import com.liferay.tools.patching.store.PatchLoader;
import com.liferay.tools.patching.store.StoreManager;

import de.schlichtherle.io.File;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;

public class StoreCommand implements Action {

	public final int execute(ActionArguments actionArguments) {
		return runStoreCommand(actionArguments, false);
	}

	/**
	 * force is passed to StoreManager.validateStore. The parsed name is kept in
	 * the static storeName, which all calls share.
	 */
	@SneakyThrows
	public static int runStoreCommand(ActionArguments actionArguments, boolean force) {
		int exitCode = 0;
		
		StoreManager.createStore();
		
		StoreOption parsedStoreOption = null;

		String[] commandArguments;
		boolean hasArguments;
		commandArguments = actionArguments.getArguments();
		// A null array and a zero-length array both count as no arguments.
		hasArguments = (commandArguments != null) && (commandArguments.length != 0);

		if (!hasArguments) {
			try {
				StoreManager.listPatchLevels();
			}
			catch (PatchLevelException e) {
				logger.error("Could not find any stored information in: " + Environment.getStoreDirectory());
				
				logger.info("Please run 'help store' command for the usage.");

				exitCode = 1;
			}
		}
		else {
			try {
				StoreOption storeOption = null;

				// Always true here, because the else branch is entered only when hasArguments
				// holds.
				if ((commandArguments != null) && (commandArguments.length > 0)) {
					String argument = commandArguments[0];

					// try to match a store option

					storeOption = (StoreOption) PathUtil.getEnumValue(
						StoreOption.class, argument);

					// A null result means the argument matched no StoreOption.
					if (storeOption == null) {
						logger.error(
							"The option for the store command '" + argument +
								"' is invalid.");

						throw new InvalidStoreOptionException();
					}

					if (commandArguments.length == 1) {
						logger.error(
							"Insufficient arguments for the '" + argument +
								"' command.");

						throw new CommandException();
					}

					argument = commandArguments[1];

					// The name is checked again after this try block; failing here gives exit code
					// 2, failing there gives exit code 3.
					if (!StoreManager.validateStore(argument, force)) {
						throw new InvalidStoreNameException();
					}

					// Assigned only after validation, so the static field keeps the last accepted
					// name.
					storeName = argument;
				}

				parsedStoreOption = storeOption;
			}
			catch (Exception e) {
				logger.info("Please run 'help store' command for the usage.");
				
				exitCode = 2;

				return exitCode;
			}

			if (!StoreManager.validateStore(storeName, force)) {
				exitCode = 3;

				return exitCode;
			}

			String storePath = StoreManager.getStorePath(storeName);

			// parsedStoreOption cannot be null here, because an unmatched option throws above.
			switch (parsedStoreOption) {
				// When the store directory does not exist yet, ADD has no break and falls through
				// to UPDATE, so both options share the storing code; UPDATE also overwrites an
				// existing store.
				case ADD: {
					if (FileUtil.isDirectory(storePath)) {
						logger.error(
							"The store name '" + storeName +
								"' already exists.");
						
						exitCode = 4;

						// This break leaves the whole switch, so an existing store is left
						// untouched and the exit code is 4.
						break;
					}
				}
				case UPDATE: {
					Product product = PathUtil.getProduct();

					// Patches loaded from the patches folder for the current product are filtered
					// and reduced to the installable ones before anything is stored.
					Patch[] patches = PatchLoader.getInstallablePatches(
						PatchLoader.filterPatches(
							PatchLoader.loadPatches(Environment.getPatchesFolder(), product),
							null));

					ArrayList<Patch> withoutSource = filterWithoutSource(patches);

					// If any patch lacks source, the command stops with exit code 5 before the
					// store directory is touched.
					if ((withoutSource != null) && !withoutSource.isEmpty()) {
						logger.error("Source code is not available for the following installable patches: ");
						for (int i = 0; i < withoutSource.size(); i++) {
							logger.error("  * " + withoutSource.get(i).getName());
						}
						
						exitCode = 5;
						
						break;
					}

					// The patches are checked before storePatchFiles deletes and rewrites the
					// store path.
					PatchLoader.checkPatches(patches);

					storePatchFiles(storePath, patches);

					writePatchLists(storePath, patches);
					
					// A store named _current is written without this message.
					if (!storeName.equals("_current")) {
						logger.info("Current patch level is stored as '" + storeName + "'.");
					}

					break;
				}
				case INFO: {
					try {
						StoreManager.showPatchNames(storeName);
					}
					catch (IOException e) {
						// A failure to read the store's patch names maps to exit code 6.
						exitCode = 6;
					}

					break;
				}
				case RM: {
					try {
						StoreManager.deleteStore(storeName);
					}
					catch (FileNotFoundException fnfe) {
						// Deleting a store that cannot be found maps to exit code 7.
						exitCode = 7;
					}

					break;
				}
			}
		}
		
		return exitCode;
	}

	/**
	 * Returns a new list that is empty when every patch has source, so callers get an empty list
	 * rather than null.
	 */
	private static ArrayList<Patch> filterWithoutSource(Patch[] patches) {
		ArrayList<Patch> list = new ArrayList<Patch>();

		for (Patch patch : patches) {
			if (!patch.hasSource()) {
				list.add(patch);
			}
		}

		return list;
	}

	/**
	 * Patch names follow array order, and fixed issues follow patch order with duplicates kept.
	 * For patches A (issues X, Y) and B (issue Z), patch-names.txt gets A,B and fixed-issues.txt
	 * gets X,Y,Z.
	 */
	private static void writePatchLists(String storePath, Patch[] patches) {
		StringBuilder issuesBuilder = new StringBuilder();
		StringBuilder namesBuilder = new StringBuilder(patches.length << 1);

		for (Patch patch : patches) {
			String[] fixedIssues = patch.getFixedIssues();

			namesBuilder.append(patch.getName());
			namesBuilder.append(",");

			for (int i = 0; i < fixedIssues.length; i++) {
				issuesBuilder.append(fixedIssues[i]);
				issuesBuilder.append(",");
			}
		}

		// Drops the trailing comma; with no patches, both files are written empty.
		if (namesBuilder.length() > 0) {
			namesBuilder.deleteCharAt(namesBuilder.length() - 1);
		}

		if (issuesBuilder.length() > 0) {
			issuesBuilder.deleteCharAt(issuesBuilder.length() - 1);
		}

		File fixedIssuesFile = new File(
			PathUtil.resolvePath(storePath) + "/fixed-issues.txt");
		File patchNamesFile = new File(
			PathUtil.resolvePath(storePath) + "/patch-names.txt");

		FileUtil.writeFile(fixedIssuesFile, issuesBuilder.toString());
		FileUtil.writeFile(patchNamesFile, namesBuilder.toString());
	}

	@SneakyThrows
	private static void storePatchFiles(String storePath, Patch[] patches) {
		// Plain files use their source path as the key, so when two patches share a path, the
		// later patch in the array replaces the earlier entry. Properties and indexes files use
		// path#append#patchId so that every patch keeps a piece, and diffs use path.diff.
		Map entryMap = new HashMap();

		for (Patch patch : patches) {
			List sources = patch.getEntries("src");

			for (Iterator iterator = sources.iterator(); iterator.hasNext();) {
				String src = (String)iterator.next();

				boolean isAppending;

				boolean isNestedPropertiesSrc =
							src.startsWith("properties");

				boolean isNestedIndexesSrc =
					src.startsWith("indexes");

				// properties and indexes files are appended instead of replaced
				isAppending = isNestedPropertiesSrc || isNestedIndexesSrc;

				if (isAppending) {
					// Appended files are looked up by their path alone, while plain files are
					// looked up under the src/ prefix.
					File sourceFile = patch.getFile(src);

					entryMap.put(
						src + "#append#" + patch.getPatchId(),
						new PatchFileEntry(
							sourceFile, null, patch, src, true, false));
				}
				else {
					File sourceFile = patch.getFile("src/" + src);

					entryMap.put(
						src,
						new PatchFileEntry(sourceFile, null, patch, src, false,
							false));
				}
			}

			List patchDiffs = patch.getDiffs();

			for (Iterator iterator = patchDiffs.iterator(); iterator.hasNext();) {
				String src = (String)iterator.next();

				File diffFile = patch.getFile("diff/" + src);

				entryMap.put(
					src + ".diff",
					new PatchFileEntry(diffFile, null, patch, src, false, false));
			}
		}

		// Keys are sorted as strings, so the pieces of one appended file are joined in patchId
		// string order.
		TreeSet sortedSrcs = new TreeSet();

		sortedSrcs.addAll(entryMap.keySet());

		logger.debug("Cleaning up files in: " + storePath);
		// The whole store path is removed first, so no files from an earlier store remain.
		FileUtil.deleteRecursively(storePath);

		logger.debug("Storing files to: " + storePath);

		for (Iterator iterator = sortedSrcs.iterator(); iterator.hasNext();) {
			String storeKey = (String)iterator.next();
			boolean isCompositeKey = false;

			PatchFileEntry entry = (PatchFileEntry)entryMap.get(storeKey);

			if (storeKey.contains("#append#")) {
				isCompositeKey = true;
				storeKey = storeKey.substring(0, storeKey.lastIndexOf("#append#"));
			}

			File sourceFile = entry.getFile();

			// The destination path reuses the source's entry name inside its enclosing archive, as
			// reported by the TrueZIP File.
			File storeFile = new File(
				PathUtil.resolvePath(storePath) + "/" + sourceFile.getEnclEntryName());

			if (!storeFile.getParentFile().exists()) {
				storeFile.getParentFile().mkdirs();
			}

			if (!isCompositeKey) {
				sourceFile.copyTo(storeFile);
			}
			else {
				// Once the file exists, add.indexes.properties and Language.properties keep only
				// the first piece in key order; other appended files collect each patch's content.
				if (storeFile.exists()) {
					String name = sourceFile.getName();

					if (name.equals("add.indexes.properties") || name.equals("Language.properties")) {
						// ignore
					}

					else {
						FileUtil.appendContents(sourceFile, storeFile);
					}
				}
				else {
					// The first piece creates the file and then appends into it.
					storeFile.createNewFile();

					FileUtil.appendContents(sourceFile, storeFile);
				}
			}
		}
	}

	private static Logger logger =
		Logger.getLogger(StoreCommand.class);

	/**
	 * Static, so the value persists across calls within the same JVM.
	 */
	private static String storeName;
}
