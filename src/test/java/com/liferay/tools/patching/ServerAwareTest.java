/*
 * Covers the commands that change the installation and must first find the server stopped, plus
 * install-service-pack and setup. The check runs the configured script through ServerStatus with
 * the pid file as its argument, and a test flips the result by rewriting that file.
 */
package com.liferay.tools.patching;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/**
 * install-service-pack, setup, and the server check before changes.
 */
public class ServerAwareTest extends PatcherTestCase {

	@Test
	public void changesWaitForTheServerToStop() throws Exception {
		File pidFile = folder.newFile("pid");
		// ServerStatus splits the property on spaces, so the pid file path becomes the stub
		// script's argument; the script path is relative to the working folder.
		File root = binary(
			"6130",
			"server.status.script=../../stubs/server-status.sh " + pidFile);

		patch("p-a", "fix-a", "6130", "", "war/index.jsp", "index2");

		// With this JVM's own pid in the file, every command in the loop is expected to refuse
		// with exit 1, and index.jsp stays unchanged.
		write(pidFile, String.valueOf(ProcessHandle.current().pid()));

		for (String command : new String[] {
				"install", "agent-install", "revert", "install-service-pack",
				"setup", "update-plugins"}) {

			assertEquals(command, 1, runProfile(command));
			assertTrue(
				output.endsWith(
					"Server is running, please stop it before running.\n"));
		}

		assertEquals("index", read(new File(root, "index.jsp")));

		// The test expects this pid to make the script report the server as down, so install goes
		// ahead.
		write(pidFile, "999999999");
		assertEquals(0, runProfile("install"));
		assertTrue(output.startsWith("Checking server status.\nServer is down"));
		assertEquals("index2", read(new File(root, "index.jsp")));
	}

	@Test
	public void installServicePackMovesToTheNewBuild() throws Exception {
		File root = binary("6130");
		File jar = new File(root, "WEB-INF/lib/portal-impl.jar");

		patch("p-a", "fix-a", "6130", "", "war/index.jsp", "a");
		assertEquals(0, runProfile("install"));
		// With only a 6130 patch present, install-service-pack finds nothing and exits with 1.
		assertEquals(1, runProfile("install-service-pack"));
		assertEquals(
			"No Service Pack is available for the current product version.\n",
			output);

		// The service pack rewrites portal-impl.jar's manifest to build 6210 and supersedes fix-a;
		// fix-b, built for 6210, is then installed as well and replaces index.jsp.
		patch(
			"sp", "sp1", "6130", "version=6210\nsuperseded=fix-a",
			"war/WEB-INF/lib/portal-impl.jar/META-INF/MANIFEST.MF",
			"Build-Number: 6210\n", "war/WEB-INF/lib/portal-impl.jar/com/A.class",
			"a6210");
		patch("p-b", "fix-b", "6210", "", "war/index.jsp", "b");

		assertEquals(0, runProfile("install-service-pack"));
		assertTrue(
			output.endsWith("The Service Pack installation was successful.\n"));
		assertEquals("a6210", read(jar, "com/A.class"));
		assertEquals("b", read(new File(root, "index.jsp")));

		runProfile("info");
		assertTrue(output.contains(" * build number: 6210\n"));
		assertTrue(output.contains("Currently installed patches: fix-b, sp1\n"));
	}

	@Test
	public void setupWritesThePortalKeys() throws Exception {
		// The profile's portal.-prefixed key is written into portal-ext.properties without the
		// prefix, replacing the old value and keeping unrelated keys.
		File root = binary("6130", "portal.jdbc.default.username=sa");
		File file = new File(root, "WEB-INF/classes/portal-ext.properties");

		write(file, "company.name=Test\njdbc.default.username=x\n");

		assertEquals(0, runProfile("setup"));
		assertEquals(
			"Configuration was updated in the portal. Setup was successful.\n",
			output);

		String properties = read(file);

		assertTrue(properties.contains("company.name=Test"));
		assertTrue(properties.contains("jdbc.default.username=sa"));
		assertFalse(properties.contains("portal.jdbc"));

		writeProfile(
			"patching.mode=source", "source.path=" + folder.getRoot());
		assertEquals(1, runProfile("setup"));
		assertTrue(output.contains("does not point to a binary installation"));
	}

}
