/*
 * Exercises the tool's store and diff commands end to end. Each test prepares a 6130 binary,
 * creates patches, and records the current patch level under a name with 'store add'. It then
 * checks the exit code returned by runProfile and the text it leaves in the shared output field.
 * Deleting a patch file between two stores makes the second stored level differ from the first,
 * which gives the diff commands something to compare.
 */
package com.liferay.tools.patching;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/**
 * store and diff.
 */
public class StoreTest extends PatcherTestCase {

	@Test
	public void diffComparesTheFilesOfTwoStores() throws Exception {
		binary("6130");

		File a = patch(
			"p-a", "fix-a", "6130", "", "src/x/Changed.java", "one\ntwo\n",
			"src/x/Deleted.java", "gone\n", "diff/x/Changed.java.diff", "1");

		assertEquals(0, runProfile("store", "add", "a"));

		// Removing patch a means the level stored as 'b' holds only patch b, so Deleted.java
		// exists only in 'a' and Added.java only in 'b'.
		a.delete();
		patch(
			"p-b", "fix-b", "6130", "", "src/x/Changed.java", "one\nthree\n",
			"src/x/Added.java", "new\n", "diff/x/Changed.java.diff", "2");
		assertEquals(0, runProfile("store", "add", "b"));

		assertEquals(0, runProfile("diff", "a", "b"));
		assertTrue(
			output.contains(
				"diff a/src/x/Changed.java b/src/x/Changed.java\n"));
		assertTrue(output.contains("@@ -1,2 +1,2 @@\n one\n-two\n+three\n"));
		assertTrue(output.contains("new\n"));
		assertTrue(output.contains("-gone\n"));

		// The 'files' mode prints modified, added and deleted paths, in that order, each under its
		// own header.
		assertEquals(0, runProfile("diff", "files", "a", "b"));
		assertEquals(
			"  * Files modified in 'b' compared to 'a':\nx/Changed.java\n" +
				"x/Changed.java\n" +
				"  * Files added in 'b' compared to 'a':\nsrc/x/Added.java\n" +
				"  * Files deleted in 'b' compared to 'a':\n" +
				"src/x/Deleted.java\n",
			output);

		// A store name that does not exist and a third name are both rejected with exit code 1.
		assertEquals(1, runProfile("diff", "a", "nosuch"));
		assertEquals("Folder to be compared does not exist: nosuch\n", output);
		assertEquals(1, runProfile("diff", "a", "b", "c"));
		assertTrue(output.startsWith("Inadequate argument(s)"));
	}

	@Test
	public void diffComparesFixedIssues() throws Exception {
		binary("6130");

		File a = patch(
			"p-a", "fix-a", "6130", "fixed.issues=LPS-1,LPS-2,LPS-3",
			"src/A.java", "a");

		assertEquals(0, runProfile("store", "add", "a"));

		a.delete();
		// This value mixes a blank entry, a '+' prefix, and -LPS-3 followed by LPS-3. The expected
		// output counts 'b' as LPS-2 and LPS-4 only, so LPS-3 is reported as being in 'a' alone.
		patch(
			"p-b", "fix-b", "6130", "fixed.issues=LPS-2, ,+LPS-4,-LPS-3,LPS-3",
			"src/A.java", "a");
		assertEquals(0, runProfile("store", "add", "b"));

		assertEquals(0, runProfile("diff", "fixed-issues", "a", "b"));
		assertEquals(
			"LPEs included in 'a' and not in 'b':\nLPS-1,LPS-3\n\n" +
				"LPEs included in 'b' and not in 'a':\nLPS-4\n\n" +
				"LPEs included in both 'a' and 'b': \nLPS-2\n",
			output);
	}

	@Test
	public void diffKeepsTheCollidingFilesOfTheCurrentLevel()
		throws Exception {

		File root = binary("6130");
		File hook = new File(
			root.getParentFile(),
			"hook/WEB-INF/classes/META-INF/custom_jsps/html/a.jsp");

		// The hook JSP sits at custom_jsps/html/a.jsp, which mirrors the
		// portal-web/docroot/html/a.jsp changed by both patches; this makes that file a collision.
		write(hook, "hook");

		File a = patch(
			"p-a", "fix-a", "6130", "", "src/portal-web/docroot/html/a.jsp",
			"a\n", "src/B.java", "b\n");

		assertEquals(0, runProfile("store", "add", "a"));

		a.delete();
		patch(
			"p-b", "fix-b", "6130", "", "src/portal-web/docroot/html/a.jsp",
			"a2\n", "src/B.java", "b2\n");

		// Given one name, diff compares stored level 'a' with the currently installed patch b, so
		// b2 shows up as an added line.
		assertEquals(0, runProfile("diff", "a"));
		assertTrue(output.contains("+b2"));

		// Only the colliding JSP is shown; B.java has no hook counterpart, so b2 never appears in
		// the output.
		assertEquals(0, runProfile("diff", "collisions", "a"));
		assertTrue(
			output.startsWith(
				"diff a/src/portal-web/docroot/html/a.jsp " +
					"b/src/portal-web/docroot/html/a.jsp\n"));
		assertFalse(output.contains("b2"));

		hook.delete();
		assertEquals(0, runProfile("diff", "collisions", "a"));
		assertEquals("", output);

		// Only 'a' is listed because 'b' was never stored in this test.
		assertEquals(0, runProfile("store"));
		assertEquals(
			"Stored patch levels in: " + folder.getRoot() + "/store\n  * a\n",
			output);
	}

	@Test
	public void storeAppendsPropertiesAndIndexes() throws Exception {
		binary("6130");

		patch(
			"p-a", "fix-a", "6130", "fixed.issues=LPS-1", "src/A.java", "a",
			"properties/portal.properties", "a=\u00e9",
			"indexes/add.indexes.sql", "create index A;");
		patch(
			"p-b", "fix-b", "6130", "fixed.issues=LPS-2,LPS-3", "src/A.java",
			"b", "properties/portal.properties", "b=2",
			"indexes/add.indexes.sql", "create index B;");

		// With both patches present, the properties and index files are concatenated in patch
		// order. Source files take the last patch's content, and issues and patch names are joined
		// with commas.
		assertEquals(0, runProfile("store", "add", "level"));

		File store = new File(folder.getRoot(), "store/level");

		assertEquals(
			"\n\n##\n## Changes appended by patching tool\n##\n\na=\u00e9\n\nb=2",
			read(new File(store, "properties/portal.properties")));
		assertEquals(
			"\n\ncreate index A;\n\ncreate index B;",
			read(new File(store, "indexes/add.indexes.sql")));
		assertEquals("b", read(new File(store, "src/A.java")));
		assertEquals(
			"LPS-1,LPS-2,LPS-3", read(new File(store, "fixed-issues.txt")));
		assertEquals("p-a,p-b", read(new File(store, "patch-names.txt")));
	}

	@Test
	public void storeKeepsNamedPatchLevels() throws Exception {
		binary("6130");

		// Before anything is stored, listing the store fails with exit code 1.
		assertEquals(1, runProfile("store"));
		assertTrue(output.startsWith("Could not find any stored information"));

		File a = patch("p-a", "fix-a", "6130", "", "src/A.java", "a");

		assertEquals(0, runProfile("store", "add", "one"));
		assertEquals("Current patch level is stored as 'one'.\n", output);
		// Storing under an existing name again returns 4.
		assertEquals(4, runProfile("store", "add", "one"));

		patch("p-b", "fix-b", "6130", "", "src/B.java", "b");
		assertEquals(0, runProfile("store", "update", "one"));
		assertEquals(0, runProfile("store", "info", "one"));
		assertEquals("Stored patches in 'one': \r\n  * p-a,p-b\n", output);

		// Exit code 2 is returned for the unknown 'put' subcommand, a missing name, and the names
		// '_current' and 'con'.
		assertEquals(2, runProfile("store", "put", "one"));
		assertEquals(2, runProfile("store", "add"));
		assertEquals(2, runProfile("store", "add", "_current"));
		assertEquals(2, runProfile("store", "add", "con"));

		assertEquals(0, runProfile("store", "rm", "one"));
		// Removing a name that is already gone returns 7.
		assertEquals(7, runProfile("store", "rm", "one"));

		patch("p-c", "fix-c", "6130", "");
		// Patch p-c carries no files; adding it returns 5 and the output ends with its entry.
		assertEquals(5, runProfile("store", "add", "two"));
		assertTrue(output.endsWith("  * p-c\n"));

		new File(folder.getRoot(), "patches/p-c.zip").delete();
		assertEquals(0, runProfile("install"));
		a.delete();
		// With the p-c archive and patch a's file both deleted, storing fails with code 1 and asks
		// for the patches to be downloaded.
		assertEquals(1, runProfile("store", "add", "two"));
		assertTrue(
			output.endsWith("Please download the necessary patch(es).\n"));
	}

}
