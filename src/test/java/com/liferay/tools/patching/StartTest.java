/*
 * Tests what Patcher does before a command runs: help and usage text, the version, telling a
 * profile name from a command, configuration errors, auto-discovery writing a profile, and
 * server-status. Several calls use run() without the test profile, so default.properties in the
 * working folder acts as the profile; deleteProfiles() removes it after each test.
 */
package com.liferay.tools.patching;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/**
 * help, version, auto-discovery, profiles and server-status.
 */
public class StartTest extends PatcherTestCase {

	@Test
	public void autoDiscoveryWritesTheProfileOrRefuses() throws Exception {
		binary("6130");
		// The profile that binary() wrote is removed so that auto-discovery can write a fresh one.
		new File(profile + ".properties").delete();

		File tree = folder.getRoot();

		assertEquals(0, run(profile, "auto-discovery", tree.getPath()));

		String written = read(new File(profile + ".properties"));

		assertTrue(written.contains("patching.mode=binary"));
		// The discovered paths are saved with a trailing slash.
		assertTrue(written.contains("war.path=" + tree + "/webapps/ROOT/"));
		assertTrue(written.contains("global.lib.path=" + tree + "/lib/"));

		// the profile exists now
		assertEquals(1, run(profile, "auto-discovery", tree.getPath()));
		assertTrue(output.contains("The configuration hasn't been saved."));

		new File(profile + ".properties").delete();

		// A missing directory and a mode other than binary or source are both rejected with exit
		// 1.
		assertEquals(1, run("auto-discovery", tree + "/nosuch"));
		assertTrue(output.contains("The selected directory doesn't exist"));
		assertEquals(1, run("auto-discovery", tree.getPath(), "war"));
		assertTrue(output.contains("'binary' or 'source' mode only"));

		// A second portal-impl.jar under other/ makes the location ambiguous, so no
		// default.properties is written.
		zip(
			new File(tree, "other/WEB-INF/lib/portal-impl.jar"), "a", "a");
		assertEquals(1, run("auto-discovery", tree.getPath()));
		assertTrue(output.contains("The system found more possible locations"));
		assertFalse(new File("default.properties").exists());

		File source = folder.newFolder("source");

		// A tree holding only PortalImpl.java at this path is accepted as a source tree, and the
		// saved profile has exactly the two lines below.
		write(
			new File(
				source,
				"portal-impl/src/com/liferay/portal/util/PortalImpl.java"),
			"class PortalImpl {}");

		assertEquals(0, run("auto-discovery", source.getPath(), "source"));
		assertEquals(
			"patching.mode=source\nsource.path=" + source + "/\n",
			read(new File("default.properties")));
	}

	@Test
	public void helpPrintsTheCommandsAndTheirHelp() {
		assertEquals(0, run("help"));

		for (String command : new String[] {
				"agent-install", "auto-discovery", "diff", "index-info",
				"info", "install", "install-service-pack", "list-collisions",
				"list-customizations", "list-plugins", "revert",
				"server-status", "setup", "store", "support-info",
				"update-plugins", "version", "[profile] command"}) {

			assertTrue(command, output.contains(command));
		}

		assertEquals(0, run("usage"));
		assertTrue(output.startsWith("Usage:"));
		// "usage" and "/?" print the same Usage text as help, and an unknown help topic still
		// exits with 0.
		assertEquals(0, run("/?"));
		assertTrue(output.startsWith("Usage:"));
		assertEquals(0, run("help", "diff"));
		assertTrue(output.contains("diff files"));
		assertEquals(0, run("help", "store"));
		assertTrue(output.contains("store add"));
		assertEquals(0, run("help", "nosuch"));
		assertTrue(
			output.contains("Help is not available for command \"nosuch\"."));
	}

	@Test
	public void profilesAreFoundBeforeTheCommand() throws Exception {
		assertEquals(0, run("version"));
		assertTrue(output.matches("Patching-tool version: \\d+\\.\\d+.*\\s*"));

		// A first argument that is neither a command nor a profile fails with exit 1.
		assertEquals(1, run("nosuch"));
		assertTrue(
			output.startsWith(
				"Unknown action or profile: 'nosuch'. Please run with 'help'"));

		assertEquals(1, run("info"));
		assertTrue(output.contains("The patching tool is not configured yet."));

		// version succeeds even though the war path does not exist, but server-status needs
		// server.status.script and names the profile file where it must be set.
		writeProfile("patching.mode=binary", "war.path=/nosuch");
		assertEquals(0, runProfile("version"));
		assertEquals(1, run(profile, "server-status"));
		assertTrue(
			output.contains(
				"Please set the server.status.script in the " + profile +
					".properties file"));

		// An invalid patching.mode in default.properties makes even version fail.
		write(new File("default.properties"), "patching.mode=other");
		assertEquals(1, run("version"));
		assertTrue(output.startsWith("Problem with the configuration: "));
	}

	@Test
	public void serverStatusAsksTheScript() throws Exception {
		File pidFile = folder.newFile("pid");

		binary(
			"6130",
			"server.status.script=../../stubs/server-status.sh " + pidFile);

		// The test expects this pid to make the script report a stopped server, while the JVM's
		// own pid below makes server-status exit with 1.
		write(pidFile, "999999999");
		assertEquals(0, runProfile("server-status"));
		assertEquals("Server is not running.\n", output);

		write(pidFile, String.valueOf(ProcessHandle.current().pid()));
		assertEquals(1, runProfile("server-status"));
	}

}
