package com.liferay.tools.patching.product;

import com.liferay.tools.patching.Patch;
import com.liferay.tools.patching.PathUtil;
import com.liferay.tools.patching.config.Environment;
import com.liferay.tools.patching.store.FileUtil;
import com.liferay.tools.patching.store.PatchLoader;
import com.liferay.tools.patching.store.ProgressIndicator;

import de.schlichtherle.io.ArchiveDetector;
import de.schlichtherle.io.File;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import lombok.SneakyThrows;

/**
 * An installation that patches are installed on. Each payload folder of a
 * patch ("war/", ...) is copied under its root; the state is kept in
 * ".patching/" under the home folder: the installed patch ids and fixes, the
 * files that patches added, and the originals of the files they replaced in
 * "backup/".
 */
public abstract class Product {

	public void forceRevert() {
		umount();

		File backup = new File(stateDir + "backup", ArchiveDetector.NULL);

		if (backup.isDirectory()) {
			for (String path : FileUtil.listFilesRecursively(backup)) {
				copy(
					new File(backup, path, ArchiveDetector.NULL),
					new File(getTarget(path), ArchiveDetector.NULL));
			}
		}

		for (String path : readState("added.txt")) {
			new File(getTarget(path), ArchiveDetector.NULL).delete();
		}

		FileUtil.deleteRecursively(stateDir);
		umount();
	}

	public abstract String getBuildNumber();

	public String[] getInstalledFixes() {
		return readState("fixes.txt").toArray(new String[0]);
	}

	public String[] getInstalledPatches() {
		return readState("patches.txt").toArray(new String[0]);
	}

	public PluginInfo[] getPlugins() {
		return new PluginInfo[0];
	}

	public abstract String getType();

	public void install(Patch[] patches) {
		Set<String> patchIds = readState("patches.txt");
		Set<String> fixes = readState("fixes.txt");
		Set<String> added = readState("added.txt");

		List<Patch> owners = new ArrayList<Patch>();
		List<String> paths = new ArrayList<String>();

		for (Patch patch : patches) {
			for (String folder : folders) {
				for (String path : patch.getFiles(folder, true)) {
					owners.add(patch);
					paths.add(path);
				}
			}

			patchIds.add(patch.getPatchId());
			fixes.addAll(Arrays.asList(patch.getFixedIssues()));
		}

		ProgressIndicator.start("Installing patches... ", paths.size());

		for (int i = 0; i < paths.size(); i++) {
			String path = paths.get(i);
			File target = new File(getTarget(path));

			// The original is kept whole, the jar rather than the entry in
			// it, so that revert restores it byte for byte

			File original = target.isEntry() ?
				target.getTopLevelArchive() : target;

			String originalPath = path.substring(
				0,
				path.length() - target.getPath().length() +
					original.getPath().length());

			File backup = new File(
				stateDir + "backup/" + originalPath, ArchiveDetector.NULL);

			if (!backup.exists() && !added.contains(originalPath)) {
				if (original.exists()) {
					copy(
						new File(original.getPath(), ArchiveDetector.NULL),
						backup);
				}
				else {
					added.add(originalPath);
				}
			}

			copy(owners.get(i).getFile(path), target);

			ProgressIndicator.advance();
		}

		new File(stateDir).mkdirs();

		FileUtil.writeLines(new File(stateDir + "patches.txt"), patchIds);
		FileUtil.writeLines(new File(stateDir + "fixes.txt"), fixes);
		FileUtil.writeLines(new File(stateDir + "added.txt"), added);

		umount();

		ProgressIndicator.finish();
	}

	/**
	 * Throws MissingPatchException when an installed patch is not in the
	 * patches folder; else restores the installation.
	 */
	public void revert() {
		PatchLoader.checkPatches(
			PatchLoader.loadPatches(Environment.getPatchesFolder(), this));

		forceRevert();
	}

	/**
	 * @param folders the payload folders of a patch, such as "war/"
	 * @param roots   the folders they are installed under, in the same order
	 */
	protected Product(String home, String[] folders, String[] roots) {
		this.home = home;
		this.folders = folders;
		this.roots = new String[roots.length];

		for (int i = 0; i < roots.length; i++) {
			this.roots[i] = PathUtil.appendSeparator(roots[i]);
		}

		stateDir = PathUtil.appendSeparator(home) + ".patching/";
	}

	protected final String[] folders;
	protected final String home;
	protected final String[] roots;

	@SneakyThrows
	private static void copy(File source, File target) {
		target.getParentFile().mkdirs();

		File.cp(source, target);
	}

	@SneakyThrows
	private static void umount() {
		File.umount();
	}

	private String getTarget(String path) {
		return PathUtil.replace(path, folders, roots);
	}

	private Set<String> readState(String name) {
		Set<String> lines = FileUtil.readLines(new File(stateDir + name));

		return (lines == null) ? new TreeSet<String>() : new TreeSet<String>(lines);
	}

	private final String stateDir;

}
