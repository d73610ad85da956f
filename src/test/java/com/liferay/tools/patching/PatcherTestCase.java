package com.liferay.tools.patching;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Runs Patcher in the test's working folder (target/test-run) with a profile
 * of the test's own, on installations and patches made in a temporary folder.
 */
public abstract class PatcherTestCase {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	protected String output;
	protected final String profile = "test" + System.nanoTime();

	@After
	public void deleteProfiles() {
		new File(profile + ".properties").delete();
		new File("default.properties").delete();
	}

	/**
	 * Makes ROOT (with portal-impl.jar of the build and util-java.jar), the
	 * global lib folder and a binary profile with the given extra lines.
	 */
	protected File binary(String build, String... lines) throws Exception {
		File root = new File(folder.getRoot(), "webapps/ROOT");

		zip(
			new File(root, "WEB-INF/lib/portal-impl.jar"),
			"META-INF/MANIFEST.MF", "Build-Number: " + build + "\n",
			"com/A.class", "a");
		zip(new File(root, "WEB-INF/lib/util-java.jar"), "com/U.class", "u");
		zip(
			new File(folder.getRoot(), "lib/portal-service.jar"),
			"com/S.class", "s");
		write(new File(root, "index.jsp"), "index");

		writeProfile(
			concat(
				lines, "patching.mode=binary", "war.path=" + root,
				"global.lib.path=" + folder.getRoot() + "/lib"));

		return root;
	}

	protected static String[] concat(String[] a, String... b) {
		String[] rv = Arrays.copyOf(a, a.length + b.length);

		System.arraycopy(b, 0, rv, a.length, b.length);

		return rv;
	}

	/**
	 * Makes a patch archive in the patches folder: patch.properties with id
	 * and base.version, the extra properties, then path and content pairs.
	 */
	protected File patch(
			String name, String id, String build, String properties,
			String... entries)
		throws Exception {

		File file = new File(folder.getRoot(), "patches/" + name + ".zip");

		zip(
			file,
			concat(
				new String[] {
					"patch.properties",
					"id=" + id + "\nbase.version=" + build + "\n" + properties
				},
				entries));

		return file;
	}

	protected static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	protected static String read(File jar, String entry) throws Exception {
		try (ZipFile zipFile = new ZipFile(jar)) {
			ZipEntry zipEntry = zipFile.getEntry(entry);

			if (zipEntry == null) {
				return null;
			}

			return new String(
				zipFile.getInputStream(zipEntry).readAllBytes(), "UTF-8");
		}
	}

	/**
	 * Runs Patcher and keeps what it printed in output.
	 */
	protected int run(String... args) {
		PrintStream stdout = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();

		System.setOut(new PrintStream(bytes, true));

		try {
			return Patcher.run(args);
		}
		finally {
			System.setOut(stdout);

			output = new String(bytes.toByteArray(), StandardCharsets.UTF_8);

			stdout.print(output);
		}
	}

	protected int runProfile(String... args) {
		return run(concat(new String[] {profile}, args));
	}

	protected static void write(File file, String content) throws Exception {
		file.getAbsoluteFile().getParentFile().mkdirs();

		Files.write(file.toPath(), content.getBytes("UTF-8"));
	}

	/**
	 * Writes the test's profile, with the patches and store folders in the
	 * temporary folder.
	 */
	protected void writeProfile(String... lines) throws Exception {
		write(
			new File(profile + ".properties"),
			String.join(
				"\n",
				concat(
					lines, "patches.folder=" + folder.getRoot() + "/patches",
					"store.folder=" + folder.getRoot() + "/store")));
	}

	protected static void zip(File file, String... entries) throws Exception {
		file.getAbsoluteFile().getParentFile().mkdirs();

		try (ZipOutputStream zos = new ZipOutputStream(
				new FileOutputStream(file))) {

			for (int i = 0; i < entries.length; i += 2) {
				zos.putNextEntry(new ZipEntry(entries[i]));
				zos.write(entries[i + 1].getBytes("UTF-8"));
			}
		}
	}

}
