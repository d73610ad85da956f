/*
 * Checks the plugin commands on a binary installation that plugins() extends with three plugin
 * folders under webapps, each with a 1.0 manifest. The hook has a custom JSP, the ext has an
 * ext-impl jar and an ext-web JSP, and the portlet holds a copy of util-java.jar. Several tests
 * then switch the profile to source mode to show which commands refuse or print nothing.
 */
package com.liferay.tools.patching;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * list-plugins, list-customizations, list-collisions, update-plugins and
 * support-info.
 */
public class PluginTest extends PatcherTestCase {

	@Test
	public void listCollisionsFindsHookAndExtFilesThatPatchesChange()
		throws Exception {

		plugins();

		// Of the four patched sources, a.jsp matches the hook's custom JSP, A.java and b.jsp match
		// ext's class and JSP, and c.jsp matches nothing, so three collisions are expected, with
		// the ext ones before the hook.
		patch(
			"p-a", "fix-a", "6130", "", "src/portal-web/docroot/html/a.jsp",
			"a", "src/portal-impl/src/com/A.java", "A",
			"src/portal-web/docroot/html/b.jsp", "b",
			"src/portal-web/docroot/html/c.jsp", "c");

		assertEquals(0, runProfile("list-collisions"));
		assertEquals(
			"Listing collisions (file, plugin, patch): \n" +
				"  portal-impl/src/com/A.java, ext, p-a\n" +
				"  portal-web/docroot/html/b.jsp, ext, p-a\n" +
				"  portal-web/docroot/html/a.jsp, hook, p-a\n",
			output);

		// In source mode list-collisions exits with 1.
		writeProfile(
			"patching.mode=source", "source.path=" + folder.getRoot());
		assertEquals(1, runProfile("list-collisions"));
	}

	@Test
	public void listCustomizationsPrintsHooksAndExtensions() throws Exception {
		plugins();

		assertEquals(0, runProfile("list-customizations"));
		assertEquals(
			"ext: \n  WEB-INF/ext-impl/ext-impl.jar/com/A.class (ext)\n" +
				"  WEB-INF/ext-web/docroot/html/b.jsp (ext)\n" +
				"hook: \n  html/a.jsp (hook)\n",
			output);
	}

	@Test
	public void listPluginsPrintsNamesAndVersions() throws Exception {
		plugins();

		assertEquals(0, runProfile("list-plugins"));
		assertEquals("ext :: 1.0\nhook :: 1.0\nportlet :: 1.0\n", output);

		// In source mode list-plugins succeeds but lists no plugins.
		writeProfile(
			"patching.mode=source", "source.path=" + folder.getRoot());
		assertEquals(0, runProfile("list-plugins"));
		assertEquals("", output);
	}

	@Test
	public void supportInfoWritesTheListsIntoAFile() throws Exception {
		plugins();

		assertEquals(0, runProfile("support-info"));

		// The console gets only two lines; the regex cuts the log file's path out of the first
		// one.
		String[] lines = output.split("\n");

		assertEquals(2, lines.length);
		assertEquals("The log file is ready.", lines[1]);

		File file = new File(
			lines[0].replaceAll(".* writing the output to (.*)\\.$", "$1"));
		String text = read(file);

		file.delete();

		for (String command : new String[] {
				"info", "list-plugins", "list-customizations",
				"list-collisions"}) {

			assertTrue(text.contains("Executing " + command + ": "));
		}

		assertTrue(text.contains("hook :: 1.0"));

		// Plugin output reaches the console again, so after support-info System.out is no longer
		// going to the log file.
		runProfile("list-plugins");
		assertEquals("ext :: 1.0\nhook :: 1.0\nportlet :: 1.0\n", output);

		// a failing list-collisions gives the console back all the same
		writeProfile(
			"patching.mode=source", "source.path=" + folder.getRoot());
		// A failing list-collisions makes support-info exit with 1; (?s) lets the regex span lines
		// to find the path so that log can be deleted too.
		assertEquals(1, runProfile("support-info"));
		new File(
			output.replaceAll("(?s).* writing the output to (.*?)\\.\n.*", "$1")
		).delete();
		assertEquals(1, runProfile("list-collisions"));
		assertTrue(output.startsWith("You can only run the list-collisions"));
	}

	@Test
	public void updatePluginsCopiesThePortalJars() throws Exception {
		File root = plugins();
		File portalJar = new File(root, "WEB-INF/lib/util-java.jar");
		File pluginJar = new File(
			root.getParentFile(), "portlet/WEB-INF/lib/util-java.jar");

		// The patch changes util-java.jar only in the portal, so install leaves the portlet's copy
		// at "u" and reports that it differs.
		patch(
			"p-a", "fix-a", "6130", "",
			"war/WEB-INF/lib/util-java.jar/com/U.class", "u2");

		assertEquals(0, runProfile("install"));
		assertTrue(output.contains(pluginJar + " differs from "));
		assertEquals("u", read(pluginJar, "com/U.class"));

		// update-plugins copies the patched portal jar over the plugin's copy byte for byte.
		assertEquals(0, runProfile("update-plugins"));
		assertTrue(
			output.contains(
				"The plugin libraries have been updated.\n\nTo update the"));
		assertArrayEquals(
			Files.readAllBytes(portalJar.toPath()),
			Files.readAllBytes(pluginJar.toPath()));

		// The profile is rewritten as its current text plus auto.update.plugins=true; writeProfile
		// appends the patches and store lines again, so they appear twice.
		writeProfile(
			read(new File(profile + ".properties")),
			"auto.update.plugins=true");
		assertEquals(0, runProfile("revert"));
		assertEquals("u", read(pluginJar, "com/U.class"));
		assertEquals(0, runProfile("update-plugins"));
		// With that flag set, update-plugins prints only the first sentence, without the follow-up
		// text seen earlier.
		assertEquals("The plugin libraries have been updated.\n", output);
	}

	/**
	 * Makes a binary installation with a hook, an ext and a portlet plugin
	 * that has a copy of util-java.jar.
	 */
	private File plugins() throws Exception {
		File root = binary("6130");
		File webapps = root.getParentFile();

		// Implementation-Version is the 1.0 that list-plugins prints for each plugin.
		for (String plugin : new String[] {"hook", "ext", "portlet"}) {
			write(
				new File(webapps, plugin + "/META-INF/MANIFEST.MF"),
				"Implementation-Version: 1.0\n");
		}

		write(
			new File(
				webapps, "hook/WEB-INF/classes/META-INF/custom_jsps/html/a.jsp"),
			"a");
		zip(
			new File(webapps, "ext/WEB-INF/ext-impl/ext-impl.jar"),
			"com/A.class", "A");
		write(
			new File(webapps, "ext/WEB-INF/ext-web/docroot/html/b.jsp"), "b");

		File lib = new File(webapps, "portlet/WEB-INF/lib");

		lib.mkdirs();
		Files.copy(
			new File(root, "WEB-INF/lib/util-java.jar").toPath(),
			new File(lib, "util-java.jar").toPath());

		return root;
	}

}
