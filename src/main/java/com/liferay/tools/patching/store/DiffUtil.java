package com.liferay.tools.patching.store;

import com.github.difflib.DiffUtils;
import com.github.difflib.UnifiedDiffUtils;
import com.github.difflib.patch.Patch;

import com.liferay.tools.patching.PathUtil;
import com.liferay.tools.patching.common.Constants;
import com.liferay.tools.patching.product.BinaryProduct;

import de.schlichtherle.io.File;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Compares stored files and issue lists. In an issue list "+KEY" adds KEY and
 * "-KEY" removes it.
 */
public class DiffUtil {

	/**
	 * Returns the unified diff of the two files, empty when they are equal.
	 */
	public static ByteArrayOutputStream diff(String file1, String file2) {
		List<String> lines1 = readLines(file1);
		List<String> lines2 = readLines(file2);

		Patch<String> patch = DiffUtils.diff(lines1, lines2);

		ByteArrayOutputStream rv = new ByteArrayOutputStream();

		if (!patch.getDeltas().isEmpty()) {
			byte[] bytes = PathUtil.join(
				UnifiedDiffUtils.generateUnifiedDiff(
					file1, file2, lines1, patch, 3).toArray(),
				Constants.LINE_SEPARATOR).getBytes();

			rv.write(bytes, 0, bytes.length);
		}

		return rv;
	}

	public static String formatDeletion(String text) {
		StringBuilder sb = new StringBuilder();

		for (String line : text.split("\r?\n", -1)) {
			sb.append("-").append(line).append(Constants.LINE_SEPARATOR);
		}

		return sb.toString();
	}

	public static Set<String> getAddedIssues(Set<String> issues) {
		return getMarkedIssues(issues, "+");
	}

	/**
	 * Returns the src/ and diff/ store files of every collision.
	 */
	public static Set<String> getCollidingFiles() {
		Set<String> rv = new HashSet<String>();

		for (PatchFileEntry collision : PatchLoader.findCollisions(
				(BinaryProduct)PathUtil.getProduct())) {

			String path = collision.getFile().getPath();

			rv.add("src/" + path);
			rv.add("diff/" + path + ".diff");
		}

		return rv;
	}

	public static Set<String> getCommonFiles(
		Set<String> baseFiles, Set<String> compareFiles) {

		return PathUtil.intersection(baseFiles, compareFiles);
	}

	/**
	 * Returns the entries that are not plain issue keys: blank and marked
	 * ones.
	 */
	public static Set<String> getExcludedIssues(Set<String> issues) {
		Set<String> rv = new HashSet<String>();

		for (String issue : issues) {
			if (PathUtil.isBlank(issue) || issue.startsWith("+") ||
				issue.startsWith("-")) {

				rv.add(issue);
			}
		}

		return rv;
	}

	/**
	 * Returns the files that are in compareFiles only.
	 */
	public static Set<String> getNewFiles(
		Set<String> baseFiles, Set<String> compareFiles) {

		return PathUtil.difference(compareFiles, baseFiles);
	}

	public static Set<String> getRemovedIssues(Set<String> issues) {
		return getMarkedIssues(issues, "-");
	}

	private static Set<String> getMarkedIssues(
		Set<String> issues, String mark) {

		Set<String> rv = new TreeSet<String>();

		for (String issue : issues) {
			if (issue.startsWith(mark)) {
				rv.add(issue.substring(mark.length()));
			}
		}

		return rv;
	}

	private static List<String> readLines(String fileName) {
		String text = FileUtil.readFileToString(new File(fileName));

		return Arrays.asList(text.split("\r?\n"));
	}

}
