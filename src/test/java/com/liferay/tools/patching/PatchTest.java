/*
 * Runs Patcher's info, install, revert and index-info commands end to end on throwaway
 * installations built by PatcherTestCase. Each test first writes a profile with binary() or
 * writeProfile(), drops archives into the patches folder with patch(), then calls runProfile() and
 * checks the exit code, the captured output and the files on disk. Commands within a test build on
 * the store and installed state that earlier calls left, so their order matters.
 */
package com.liferay.tools.patching;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * info, install, agent-install, revert and index-info.
 */
public class PatchTest extends PatcherTestCase {

	@Test
	public void indexInfoPrintsTheIndexesOfInstallablePatches()
		throws Exception {

		// Build 6130 is what puts p-old, based on 6000, outside the installable patches below.
		binary("6130");

		// A patch without an indexes entry gives the "no indexes" message rather than an empty
		// listing.
		patch("p-a", "fix-a", "6130", "");
		assertEquals(0, runProfile("index-info"));
		assertTrue(
			output.endsWith(
				"# There were no indexes added by the available patches.\n"));

		patch(
			"p-b", "fix-b", "6130", "", "indexes/add.indexes.sql",
			"create index IX_B on B (b);");
		// p-old also carries an index, but the output must end with p-b's block, so an index from
		// a patch for another build cannot follow it.
		patch(
			"p-old", "fix-old", "6000", "", "indexes/add.indexes.sql",
			"create index IX_OLD on B (b);");
		assertEquals(0, runProfile("index-info"));
		assertTrue(output.endsWith("# p-b:\ncreate index IX_B on B (b);\n"));
	}

	@Test
	public void infoShowsTheStatusOfEachPatch() throws Exception {
		binary("6130");

		// With no archives yet, info still reports binary mode and the Build-Number that binary()
		// wrote into portal-impl.jar's manifest.
		assertEquals(0, runProfile("info"));
		assertTrue(
			output.contains(
				" * installation type: binary\n * build number: 6130\n"));
		assertTrue(output.contains("There is no patch to collect info about."));

		patch(
			"p-a", "fix-a", "6130",
			"built.for=6130\ndescription=Fix A\nfixed.issues=LPS-1");
		patch("p-old", "fix-old", "6000", "");
		patch("p-c", "fix-c", "6130", "");
		// p-d lists fix-c as superseded, so p-c is reported as overridden and is not installed;
		// p-h is hidden, so it installs but is left out of the per-patch lines.
		patch("p-d", "fix-d", "6130", "superseded=fix-c");
		patch("p-h", "fix-h", "6130", "hidden=true");

		// Install with no ids installs fix-a, fix-d and fix-h, as the info output shows, and skips
		// fix-old and fix-c.
		assertEquals(0, runProfile("install"));
		assertEquals(0, runProfile("info"));
		assertTrue(
			output.contains("Currently installed patches: fix-a, fix-d, fix-h"));
		assertTrue(
			output.contains(
				"  [*A] p-a :: Installed; Will be installed. :: Fix A :: " +
					"Built for 6130\n"));
		assertTrue(
			output.contains(
				"  [ O] p-c :: Currently not installed; Won't be installed: " +
					"It is overridden by p-d.\n"));
		assertFalse(output.contains("p-h ::"));
		assertTrue(
			output.contains(
				"incompatible with with current product version: \nfix-old\n"));
		assertTrue(
			output.contains(
				"WARNING: the following patch was overridden by another " +
					"one: p-c\n"));
		assertFalse(output.contains("WARNING: some of the currently"));

		// Deleting the archive of installed p-a makes its fixed issue LPS-1 unavailable, which
		// brings up the warning that was absent before.
		new File(folder.getRoot(), "patches/p-a.zip").delete();
		assertEquals(0, runProfile("info"));
		assertTrue(
			output.contains(
				"WARNING: some of the currently installed fixes are not " +
					"available:\n  * LPS-1\n"));
	}

	@Test
	public void infoShowsWhatTheServicePackChanges() throws Exception {
		binary("6130");

		// sp moves to version 6210 and supersedes fix-a; p-b2 holds fix-b for 6210, so it is
		// listed as becoming available, while fix-c has no 6210 build and is reported unresolved.
		patch("sp", "sp1", "6130", "version=6210\nsuperseded=fix-a");
		patch("p-a", "fix-a", "6130", "");
		patch("p-b", "fix-b", "6130", "");
		patch("p-b2", "fix-b", "6210", "");
		patch("p-c", "fix-c", "6130", "");

		assertEquals(0, runProfile("info"));
		assertTrue(output.contains("Service pack is available: sp\n"));
		assertTrue(
			output.contains(
				"the following patches would become available:\n  [ A] p-b2 "));
		assertTrue(
			output.contains(
				"Issues not resolved by the service pack:\n  * fix-c " +
					"(originally fixed by p-c)\n"));
		assertFalse(output.contains("incompatible"));
	}

	@Test
	public void installInstallsTheSelectedPatches() throws Exception {
		File root = binary("6130");

		patch("p-a", "fix-a", "6130", "fixed.issues=LPS-1");
		patch(
			"p-b", "fix-b", "6130", "fixed.issues=LPS-2", "war/index.jsp",
			"b");

		// Selecting only fix-a installs one patch; an unknown id exits with 1.
		assertEquals(0, runProfile("install", "fix-a"));
		assertTrue(output.contains("One patch is installed"));
		assertEquals(1, runProfile("install", "nosuch"));
		assertTrue(output.contains("The selected patches cannot be installed"));

		assertEquals(0, runProfile("install"));
		assertTrue(output.contains("2 patches are installed on the system."));
		assertEquals(0, runProfile("install"));
		assertTrue(
			output.contains(
				"The system already has the available patches installed " +
					"(fix-a, fix-b)."));

		// Asking for fix-a alone would drop the installed fix-b, so install stops with exit 1,
		// suggests -force and leaves fix-b's index.jsp in place.
		assertEquals(1, runProfile("install", "fix-a"));
		assertTrue(output.contains("Installation process is stopped."));
		assertTrue(output.contains("install -force"));
		assertEquals("b", read(new File(root, "index.jsp")));

		// With -force the selection wins: index.jsp returns to the "index" that binary() wrote,
		// and only fix-a stays installed.
		assertEquals(0, runProfile("install", "-force", "fix-a"));
		assertEquals("index", read(new File(root, "index.jsp")));
		runProfile("info");
		assertTrue(output.contains("Currently installed patches: fix-a\n"));
	}

	@Test
	public void installPatchesAndRevertRestoresEveryByte() throws Exception {
		File root = binary("6130");
		File jar = new File(root, "WEB-INF/lib/portal-impl.jar");
		File globalJar = new File(folder.getRoot(), "lib/portal-service.jar");

		// The original bytes are kept so that revert can be checked byte for byte.
		byte[] jarBytes = Files.readAllBytes(jar.toPath());
		byte[] globalJarBytes = Files.readAllBytes(globalJar.toPath());

		// A war/ path that passes through a .jar patches an entry inside that jar, global/ targets
		// the global lib folder, and src/ is not applied in binary mode, as the assertions below
		// check.
		patch(
			"p-a", "fix-a", "6130", "",
			"war/WEB-INF/lib/portal-impl.jar/com/A.class", "a2", "war/index.jsp", "index2", "war/new.jsp", "new",
			"global/portal-service.jar/com/S.class", "s2", "src/x/A.java",
			"source");

		assertEquals(0, runProfile("install"));
		assertTrue(output.startsWith("Installing patches... ["));
		assertEquals("a2", read(jar, "com/A.class"));
		assertEquals("index2", read(new File(root, "index.jsp")));
		assertEquals("new", read(new File(root, "new.jsp")));
		assertEquals("s2", read(globalJar, "com/S.class"));
		assertFalse(new File(root, "x").exists());

		File archive = new File(folder.getRoot(), "patches/p-a.zip");
		File away = new File(folder.getRoot(), "p-a.zip");

		// Without the archive, a plain revert refuses with exit 1 and leaves the jar patched.
		assertTrue(archive.renameTo(away));
		assertEquals(1, runProfile("revert"));
		assertTrue(
			output.endsWith(
				"Missing patch: fix-a\nPlease download the necessary " +
					"patch(es).\n"));
		assertEquals("a2", read(jar, "com/A.class"));

		// --force reverts without the archive: both jars get their exact bytes back, and new.jsp,
		// which the patch added, is deleted.
		assertEquals(0, runProfile("revert", "--force"));
		assertTrue(
			output.contains("There is no patch installed on the system."));
		assertArrayEquals(jarBytes, Files.readAllBytes(jar.toPath()));
		assertArrayEquals(
			globalJarBytes, Files.readAllBytes(globalJar.toPath()));
		assertEquals("index", read(new File(root, "index.jsp")));
		assertFalse(new File(root, "new.jsp").exists());

		assertTrue(away.renameTo(archive));
		assertEquals(0, runProfile("install"));
		assertEquals(0, runProfile("revert"));
		assertArrayEquals(jarBytes, Files.readAllBytes(jar.toPath()));
		runProfile("info");
		assertTrue(output.contains("Currently installed patches: -"));
	}

	@Test
	public void sourceTreesArePatchedUnderTheSourcePath() throws Exception {
		File source = folder.newFolder("source");

		write(new File(source, "release.properties"), "build.number=6130");
		write(new File(source, "portal-impl/src/A.java"), "a");
		writeProfile("patching.mode=source", "source.path=" + source);

		// In source mode the src/ entry lands under source.path and the war/ entry is not applied;
		// File.list() returns null for a missing path, which the assertNull relies on.
		patch(
			"p-a", "fix-a", "6130", "", "src/portal-impl/src/A.java", "a2",
			"war/index.jsp", "index2");

		assertEquals(0, runProfile("install"));
		assertEquals("a2", read(new File(source, "portal-impl/src/A.java")));
		assertNull(new File(source, "index.jsp").list());
		runProfile("info");
		assertTrue(output.contains(" * installation type: source\n"));

		assertEquals(0, runProfile("revert"));
		assertEquals("a", read(new File(source, "portal-impl/src/A.java")));
	}

}
