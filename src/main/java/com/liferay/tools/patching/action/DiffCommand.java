/*
 * Compares two store folders and prints what differs, or compares their fixed-issue lists. runDiff
 * parses arguments into the static fields baseFolder and compareFolder; with one argument it first
 * refreshes a store named "_current" through StoreCommand and compares against it. With the
 * fixed-issues option it expands both comma lists through DiffUtil and logs issues unique to each
 * side and common to both. Otherwise it lists both trees, splits names into modified, added and
 * deleted sets, optionally keeps only colliding files, and prints full diffs and contents or just
 * names. Return codes are 0, 1 for bad arguments or missing folders, 2 for collisions on a
 * non-binary product, and 3 for unreadable issue lists.
 */
package com.liferay.tools.patching.action;

import com.liferay.tools.patching.ActionArguments;
import com.liferay.tools.patching.CommandException;
import com.liferay.tools.patching.PathUtil;
import com.liferay.tools.patching.config.Environment;
import com.liferay.tools.patching.product.BinaryProduct;
import com.liferay.tools.patching.product.Product;
import com.liferay.tools.patching.store.DiffUtil;
import com.liferay.tools.patching.store.FileUtil;
import com.liferay.tools.patching.store.StoreManager;

import de.schlichtherle.io.File;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;

public class DiffCommand implements Command {

	private static Logger logger =
		Logger.getLogger(DiffCommand.class);

	private static String baseFolder;

	/**
	 * Null means no filtering; it is filled only by a collisions run and cleared by the
	 * constructor, not by runDiff.
	 */
	private static Set collisionFiles;

	private static String compareFolder;

	// Private methods

	private static int runDiff(
			ActionArguments actionArguments) {

		actionArguments.setValidOptions(new String[] {
				"full", "collisions", "source", "files", "fixed-issues"});

		try {
			// One argument compares that folder with "_current", which is refreshed first by
			// running "store update _current" for the same profile.
			if (actionArguments.getMainArguments().length == 1) {
				baseFolder = actionArguments.getMainArguments()[0];
				compareFolder = "_current";
				String[] storeCommandArgs = new String[] {
						actionArguments.getProfileName(), "store", "update",
						"_current"};

				StoreCommand.runStoreCommand(
						new ActionArguments(storeCommandArgs), true);

				checkFoldersExist();
			}
			else if ((actionArguments.getMainArguments().length == 2) &&
					!actionArguments.hasOption("collisions")) {

				baseFolder = actionArguments.getMainArguments()[0];
				compareFolder = actionArguments.getMainArguments()[1];

				checkFoldersExist();
			}
			else {
				logger.error(
						"Inadequate argument(s) for the diff command.");

				logger.info(
						"Please run 'help diff' command for the usage.");

				throw new CommandException();
			}
		}
		catch (Exception e) {
			return 1;
		}

		// When fixed-issues is also given, collisions is ignored and no product check is made.
		if (actionArguments.hasOption("collisions") &&
				!actionArguments.hasOption("fixed-issues")) {
			Environment.initialize();

			Product product = PathUtil.getProduct();

			if (!(product instanceof BinaryProduct)) {
				logger.error(
						"You can only run the 'diff collisions' command on " +
							"binary products.");

				return 2;
			}

			logger.debug(
					"Verifying changes in colliding files...");

			collisionFiles = DiffUtil.getCollidingFiles();
		}

		if (actionArguments.hasOption("fixed-issues")) {
			try {
				// resolvePath with a null file name yields the folder itself, used here as the
				// parent of fixed-issues.txt.
				File baseFolderFile = new File(
						StoreManager.resolvePath(baseFolder, null));

				File compareFolderFile = new File(
						StoreManager.resolvePath(compareFolder, null));

				File baseFileLocation =
					new File(
							baseFolderFile + "/fixed-issues.txt");
				File compareFileLocation =
					new File(
							compareFolderFile + "/fixed-issues.txt");

				if (!baseFileLocation.exists() || !compareFileLocation.exists()) {
					logger.error("Unable to load store documentation.");

					throw new FileNotFoundException();
				}

				String baseContent = FileUtil.readFileToString(baseFileLocation).trim();
				String compareContent = FileUtil.readFileToString(compareFileLocation).trim();

				// Each file holds comma-separated issue keys; after trimming, "A,B,C" becomes the
				// set {A, B, C}, and duplicates collapse.
				HashSet<String> baseNumbers = new HashSet<String>(
						Arrays.asList(baseContent.split(",")));
				HashSet<String> compareNumbers = new HashSet<String>(
						Arrays.asList(compareContent.split(",")));

				// Removals run after additions, so an issue that DiffUtil both adds and removes
				// ends up absent: base {A}, added {B}, removed {B} gives {A}.
				Set<String> expandedBasePatchNumbers = new HashSet<String>();
				expandedBasePatchNumbers.addAll(baseNumbers);
				expandedBasePatchNumbers.addAll(DiffUtil.getAddedIssues(baseNumbers));
				expandedBasePatchNumbers.removeAll(DiffUtil.getRemovedIssues(baseNumbers));
				expandedBasePatchNumbers.removeAll(
						DiffUtil.getExcludedIssues(baseNumbers));

				Set<String> expandedCompareNumbers = new HashSet<String>();
				expandedCompareNumbers.addAll(compareNumbers);
				expandedCompareNumbers.addAll(DiffUtil.getAddedIssues(compareNumbers));
				expandedCompareNumbers.removeAll(DiffUtil.getRemovedIssues(compareNumbers));
				expandedCompareNumbers.removeAll(
						DiffUtil.getExcludedIssues(compareNumbers));

				// Each header is followed by joinAddedIssues with the same argument order, so the
				// two blocks are mirror images.
				logIncludedIn(baseFolder, compareFolder);
				logger.info(joinAddedIssues(expandedBasePatchNumbers, expandedCompareNumbers));
				logger.info("");
				logIncludedIn(compareFolder, baseFolder);
				logger.info(joinAddedIssues(expandedCompareNumbers, expandedBasePatchNumbers));
				logger.info("");

				logger.info("LPEs included in both '" + baseFolder + "' and '" + compareFolder + "': ");
				logger.info(joinCommonIssues(expandedBasePatchNumbers, expandedCompareNumbers));

			}
			catch (IOException e) {
				return 3;
			}

			return 0;
		}

		logger.debug(
				"Verifying changes...");

		boolean fileOperation = actionArguments.hasOption("files");

		Set collisions = collisionFiles;

		File baseFolderFile = new File(
				StoreManager.resolvePath(baseFolder, null));

		File compareFolderFile = new File(
				StoreManager.resolvePath(compareFolder, null));

		// The listed names are passed back to resolvePath with each folder, so equal names are
		// taken to denote the same file in both trees.
		String[] baseFiles = FileUtil.listFilesRecursively(baseFolderFile);
		String[] compareFiles = FileUtil.listFilesRecursively(compareFolderFile);

		Set<String> baseFilesSet = new TreeSet<String>(
				Arrays.asList(baseFiles));
		Set<String> compareFilesSet = new TreeSet<String>(
				Arrays.asList(compareFiles));

		// These bookkeeping files are compared only by the fixed-issues path; removeAll matches
		// whole names exactly as listed.
		String[] excluded = new String[] {
				"fixed-issues.txt", "patch-names.txt"};

		Set<String> excludedSet = new HashSet<String>(
				Arrays.asList(excluded));

		baseFilesSet.removeAll(excludedSet);
		compareFilesSet.removeAll(excludedSet);

		// Names present in both trees are only candidates; printDiffs and printChangedNames print
		// a file only when its diff output is non-empty.
		Set<String> modifications = DiffUtil.getCommonFiles(
				baseFilesSet, compareFilesSet);

		Set<String> additions = DiffUtil.getNewFiles(
				baseFilesSet, compareFilesSet);

		// Swapping the arguments gives the names found only in the base folder, reported as
		// deletions.
		Set<String> deletions = DiffUtil.getNewFiles(
				compareFilesSet, baseFilesSet);

		// A null collision set leaves all three sets unfiltered; an empty one keeps no file.
		if (collisions != null) {
			modifications.retainAll(collisions);
			additions.retainAll(collisions);
			deletions.retainAll(collisions);
		}

		// Default mode writes to standard output: diffs for modified files, the full contents of
		// added files from the compare folder, and DiffUtil-formatted contents of deleted files
		// from the base folder.
		if (!fileOperation) {
			printDiffs(modifications, baseFolder, compareFolder);
			printContents(additions, compareFolder);
			printFiles(deletions, baseFolder);
		}
		else {
			logComparison(
					"  * Files modified in ", "compared to ", compareFolder,
					baseFolder);
			printChangedNames(modifications, baseFolder, compareFolder);

			logComparison(
					"  * Files added in ", "compared to ", compareFolder,
					baseFolder);
			printNames(additions);

			logComparison(
					"  * Files deleted in ", "compared to ", compareFolder,
					baseFolder);
			printNames(deletions);
		}

		return 0;
	}

	// Public constructor

	public DiffCommand() {
		collisionFiles = null;

	}

	// Public methods

	@Override
	public final int execute(ActionArguments actionArguments) {
		return runDiff(actionArguments);
	}

	// Private methods

	private static void printDiffs(
			Set names, String baseFolder, String compareFolder) {

		for (Iterator it = names.iterator(); it.hasNext();) {
			String fileName = (String) it.next();

			String firstFile =
				StoreManager.resolvePath(baseFolder, fileName);
			String secondFile =
				StoreManager.resolvePath(compareFolder, fileName);

			ByteArrayOutputStream output =
				DiffUtil.diff(firstFile, secondFile);

			if ((output != null) && (output.size() > 0)) {

				// The 9 is only an initial capacity; for a name "x/A.java" the header reads "diff
				// a/x/A.java b/x/A.java".
				StringBuilder line = new StringBuilder(9);

				line.append("diff");
				line.append(" ");
				line.append("a");
				line.append("/");
				line.append(fileName);
				line.append(" ");
				line.append("b");
				line.append("/");
				line.append(fileName);

				System.out.println(line);

				System.out.println(output.toString());
			}
		}
	}

	private static void printFiles(Set fileNames, String folder) {
		if (fileNames.size() > 0) {
			Iterator it = fileNames.iterator();

			while (it.hasNext()) {
				String fileName = (String)it.next();

				File file =
					new File(
						StoreManager.resolvePath(folder, fileName));

				String content =
					FileUtil.readFileToString(file);

				System.out.println(
						DiffUtil.formatDeletion(content));
			}

		}
	}

	/**
	 * Builds a header such as "  * Files added in 'new' compared to 'old':", with the compare
	 * folder named before the base folder.
	 */
	private static void logComparison(
			String firstWord, String secondWord, String compareFolder,
			String baseFolder) {

		StringBuilder line = new StringBuilder(10);

		line.append(firstWord);
		line.append("'");
		line.append(compareFolder);
		line.append("'");
		line.append(" ");
		line.append(secondWord);
		line.append("'");
		line.append(baseFolder);
		line.append("'");
		line.append(":");

		logger.info(line);
	}

	private static void printChangedNames(
			Set fileNames, String baseFolder, String compareFolder) {

		for (Iterator it = fileNames.iterator(); it.hasNext();) {
			String fileName = (String) it.next();

			String file1 =
				StoreManager.resolvePath(baseFolder, fileName);

			String file2 =
				StoreManager.resolvePath(compareFolder, fileName);

			ByteArrayOutputStream output =
				DiffUtil.diff(file1, file2);

			if ((output != null) && (output.size() > 0)) {

				String printName = fileName;

				// Names under "diff/" lose that prefix and their last five characters:
				// "diff/com/Foo.java.diff" prints as "com/Foo.java".
				if (fileName.startsWith("diff/")) {
					printName =
						fileName.substring(
								5, fileName.length() - 5);
				}
				else if (fileName.startsWith("src/")) {
					printName =
						fileName.substring("src/".length());
				}

				System.out.println(printName);
			}
		}
	}

	private static void printNames(Set fileNames) {
		if (fileNames.size() > 0) {
			for (Iterator it = fileNames.iterator(); it.hasNext();) {
				String fileName = (String)it.next();

				String printName = fileName;

				if (fileName.startsWith("diff/")) {
					printName =
						fileName.substring(
								5,	fileName.length() - 5);
				}

				System.out.println(printName);
			}
		}
	}

	private static void printContents(Set fileNames, String folder) {
		if (fileNames.size() > 0) {
			for (Iterator it = fileNames.iterator(); it.hasNext();) {
				String fileName = (String) it.next();

				File file = new File(
						StoreManager.resolvePath(folder, fileName));

				String content = FileUtil.readFileToString(file);

				System.out.println(content);
			}

		}
	}

	private static void logIncludedIn(
			String firstFolder, String secondFolder) {

		StringBuilder output = new StringBuilder(12);

		output.append("LPEs included in");
		output.append(" ");
		output.append("'");
		output.append(firstFolder);
		output.append("'");
		output.append(" ");
		output.append("and not in");
		output.append(" ");
		output.append("'");
		output.append(secondFolder);
		output.append("'");
		output.append(":");

		logger.info(output.toString());
	}

	/**
	 * Joins the PathUtil.difference result with commas and drops the trailing one; an empty result
	 * gives an empty line, and the order follows the set's iteration.
	 */
	private static String joinAddedIssues(
			Set<String> baseNumbers, Set<String> compareNumbers) {

		StringBuilder content = new StringBuilder();

		Set<String> added = PathUtil.difference(
				baseNumbers, compareNumbers);

		for (Iterator<String> it = added.iterator(); it.hasNext();) {
			String issue = it.next();
			content.append(issue);
			content.append(",");
		}

		if (content.length() > 0) {
			content.deleteCharAt(content.length() - 1);
		}

		return content.toString();
	}

	/**
	 * Same joining as joinAddedIssues, applied to the PathUtil.intersection result.
	 */
	private static String joinCommonIssues(
			Set<String> baseNumbers, Set<String> compareNumbers) {

		StringBuilder content = new StringBuilder();

		Set<String> common = PathUtil.intersection(
				baseNumbers, compareNumbers);

		for (Iterator<String> it = common.iterator(); it.hasNext();) {
			String issue = it.next();
			content.append(issue);
			content.append(",");
		}

		if (content.length() > 0) {
			content.deleteCharAt(content.length() - 1);
		}

		return content.toString();
	}

	/**
	 * Logs which folder is missing, then rethrows unchecked so that runDiff's catch returns 1.
	 */
	private static void checkFoldersExist() {
		try {
			// The base folder is checked first, so when both are missing only the base folder is
			// reported.
			if (!FileUtil.isDirectory(
					StoreManager.resolvePath(baseFolder, null))) {
				logger.error(
						"Base folder does not exist: " +
							baseFolder);

				throw new FileNotFoundException();
			}

			if (!FileUtil.isDirectory(
					StoreManager.resolvePath(compareFolder, null))) {
				logger.error(
						"Folder to be compared does not exist: " +
							compareFolder);

				throw new FileNotFoundException();
			}

		}
		catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

}
