/*
 * Static helpers that read, write, compare, list and delete files through an archive-aware File
 * class, so paths may point inside archives as well as to plain files. Text is written as UTF-8 by
 * writeText and read back as UTF-8 by readFileToString, and appendContents relies on both of these
 * to merge one file into another through a temporary copy. The only shared state is the set of
 * files that have already received the append header. Changing the archive detector, or waiting
 * for write access, commits and unmounts all mounted archives first, so later File objects see
 * current contents on disk.
 */
package com.liferay.tools.patching.store;

import com.liferay.tools.patching.PathUtil;
import com.liferay.tools.patching.PatchArchiveDetector;
import com.liferay.tools.patching.common.Constants;
import com.liferay.tools.patching.filter.FileNameFilter;

import de.schlichtherle.io.ArchiveDetector;
import de.schlichtherle.io.File;
import de.schlichtherle.io.FileInputStream;
import de.schlichtherle.io.FileOutputStream;
import de.schlichtherle.io.FileReader;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;

public class FileUtil {

  private static Logger log = Logger.getLogger(FileUtil.class);

  /**
   * Absolute paths of target files that have already received the append header in this JVM, so
   * repeated appends to one file add the marker only once; entries are never removed.
   */
  private static Set appendedFiles = new HashSet();

  /**
   * Appends the contents of oldFile to newFile. A marker header is written once per non-SQL target file.
   */
  @SneakyThrows
  public static void appendContents (File oldFile, File newFile) {
    // One temporary file does all the work: it first holds a copy of oldFile to be read, then is
    // overwritten with newFile, appended to, and copied back over newFile.
    File tmpFile = new File(File.createTempFile("patching-tool", ".properties"));
    tmpFile.deleteOnExit();
    oldFile.copyTo(tmpFile);

    String oldContent = readFileToString(tmpFile);
    if (oldContent == null) {
      oldContent = "";
    }

    StringBuffer content = new StringBuffer();
    // Two line separators always come before the appended text, .sql targets included; only the
    // header is skipped for them.
    content.append(Constants.LINE_SEPARATOR + Constants.LINE_SEPARATOR);
    if (!newFile.getName().endsWith(".sql") && !appendedFiles.contains(newFile.getAbsolutePath())) {
      content.append("##" + Constants.LINE_SEPARATOR + "## Changes appended by patching tool" + Constants.LINE_SEPARATOR
          + "##" + Constants.LINE_SEPARATOR + Constants.LINE_SEPARATOR);
      appendedFiles.add(newFile.getAbsolutePath());
    }
    content.append(oldContent);
    // After this step newFile ends up as its old content, then the separators, the optional
    // header, then oldFile's content, because writeText runs in append mode on the copy.
    newFile.copyTo(tmpFile);
    writeText(tmpFile, content.toString(), false, true);
    newFile.copyFrom(tmpFile);
  }


  /**
   * Checks that the file (or, if it does not exist, its parent) is writable, updating and unmounting all archives
   * between a few retries.
   */
  @SneakyThrows
  public static boolean waitForWritable (File file) {

    // The assignment inside the condition switches the check to the parent directory when the file
    // does not exist; false comes back when neither exists.
    if ((!file.exists()) && (!(file = new File(file.getParentFile())).exists())) {
      return false;
    }

    int attempts = 0;

    while (!file.canWrite()) {
      log.debug("Doesn't have write permission to file " + file.getCanonicalPath());
      log.debug("Umounting everything, waiting 0.1 sec and trying again.");

      // Commits and unmounts every mounted archive, then waits 100 ms before canWrite is checked
      // again.
      File.update();
      File.umount();
      Thread.sleep(100);

      attempts++;
      log.debug("Iteration #" + attempts + " is over.");

      // Gives up after four failed retries: attempts reaches 4 and the loop returns false after
      // roughly 400 ms of sleeping.
      if (attempts > 3) {
        return false;
      }
    }

    return true;
  }

  @SneakyThrows
  public static void setArchiveDetector (ArchiveDetector detector) {
    // Archives mounted under the old detector are committed and unmounted before the detector is
    // replaced, so no open archive state carries over to the new one.
    File.update();
    File.umount(true, true, true, true);
    File.setDefaultArchiveDetector(detector);
  }

  public static void closeQuietly (FileInputStream fis) {
    try {
      if (fis != null) {
        fis.close();
      }
    }
    catch (IOException e) {
      log.error(e);
    }

  }

  public static boolean deleteRecursively (String path) {
    File root = new File(path);

    if (!root.exists()) {
      return true;
    }

    boolean rv = true;
    if (root.isDirectory()) {
      // Children are removed first; because && short-circuits, once one deletion fails the later
      // siblings are skipped and the root is kept.
      for (java.io.File file : root.listFiles()) {
        rv = rv && deleteRecursively(file.getPath());
      }
    }

    return rv && root.delete();
  }

  public static boolean isDirectory (String path) {
    File file = new File(path);
    return file.exists() && file.isDirectory();
  }

  public static Set getArchivedFiles () {
    ArchiveDetector defaultArchiveDetector = File.getDefaultArchiveDetector();
    // Returns null unless the current default detector is a PatchArchiveDetector.
    if (!(defaultArchiveDetector instanceof PatchArchiveDetector)) {
      return null;
    }
    return ((PatchArchiveDetector) defaultArchiveDetector).getArchives();
  }

  @SneakyThrows
  public static byte[] getMd5Digest (File file) {
    try {
      MessageDigest md = MessageDigest.getInstance("MD5");

      InputStream is = new FileInputStream(file);
      DigestInputStream dis = new DigestInputStream(is, md);

      byte[] buffer = new byte[1024];
      // The empty loop only drains the stream; DigestInputStream feeds every byte read into md.
      while (dis.read(buffer) > 0) {
      }

      dis.close();
      is.close();

      return md.digest();
    }
    catch (NoSuchAlgorithmException e) {
      // Null comes back only when MD5 is unavailable; I/O errors propagate through SneakyThrows.
      log.error(e, e);
    }

    return null;
  }

  public static String getFileExtension (String fileName) {
    // The result keeps the dot and uses the last one, e.g. "a.tar.gz" gives ".gz"; a name with no
    // dot gives "".
    int extensionIndex = fileName.lastIndexOf(".");
    if (extensionIndex != -1) {
      return fileName.substring(extensionIndex);
    }
    else {
      return "";
    }
  }

  @SneakyThrows
  public static String[] listFilesRecursively (File directory) {
    List result = new ArrayList();
    // Collected paths are relative to the directory's normalized canonical path.
    collectFiles(directory, PathUtil.normalizeBasePath(directory.getCanonicalPath()), result);
    return (String[]) result.toArray(new String[result.size()]);
  }

  public static String getFileName (String filePath) {
    // Forward slashes are tried before backslashes, e.g. "lib/x.jar" gives "x.jar".
    int slashIndex = filePath.lastIndexOf("/");
    if (slashIndex > 0) {
      return filePath.substring(slashIndex + 1);
    }

    slashIndex = filePath.lastIndexOf("\\");
    if (slashIndex > 0) {
      return filePath.substring(slashIndex + 1);
    }
    
    return filePath;
    
  }

  /**
   * Lists the names of the directory entries accepted by FileNameFilter; returns null for a null path.
   */
  public static String[] listNames (String pathToDirectory) {
    if (pathToDirectory == null) {
      return null;
    }

    File directory = new File(pathToDirectory);

    return directory.list(new FileNameFilter());
  }

  @SneakyThrows
  public static Map readManifest (File file) {
    InputStream is = null;
    Map rv = new HashMap();

    try {
      is = new FileInputStream(file);
      Manifest manifest = new Manifest(is);

      Attributes attrs = manifest.getMainAttributes();
      // Only the manifest's main section is read; values are stored as strings keyed by attribute
      // name.
      for (Object o : attrs.keySet()) {
        Object attr = attrs.get(o);
        if (attr != null) {
          rv.put(o.toString(), attr.toString());
        }
      }

    }
    finally {
      if (is != null) {
        is.close();
      }
    }

    return rv;
  }

  public static boolean isValidFileName (String fileName) {
    // Forbids < > : " / \ | ? * and the control characters 0x00 to 0x1F; the quadruple backslash
    // in Java source becomes one literal backslash in the regex.
    String limitedIllegalCharacters = "<>:\"/\\\\|?*\\x00-\\x1F";

    // Rejects reserved Windows device names and names ending in a space or dot
    String pattern =
              "^" +
              "(?!" +
                "(?:" +
                  "CON|PRN|AUX|NUL|COM[1-9]|LPT[1-9]" +
                ")" +
                "(?:\\.[^.]*)?$" +
              ")" +
              "[^" + limitedIllegalCharacters + "]*" +
              "[^" + limitedIllegalCharacters + "\\ .]$";

    // Case-insensitive, so "con" and "Com1.log" fail, while "CONSOLE" passes because the lookahead
    // needs end-of-name or an extension right after the device name; a trailing space or dot, or
    // an empty name, fails the final character class. The space in that class is escaped because
    // COMMENTS mode ignores unescaped whitespace.
    Pattern p = Pattern.compile(pattern, Pattern.UNICODE_CASE | Pattern.COMMENTS | Pattern.CASE_INSENSITIVE);
    Matcher m = p.matcher(fileName);

    return m.matches();
  }

  @SneakyThrows
  public static void printResource (String name) {
    URL resource = FileUtil.class.getClassLoader().getResource(name);

    BufferedReader br = null;

    try {
      br = new BufferedReader(new InputStreamReader((InputStream) resource.getContent()));
      String line;
      while ((line = br.readLine()) != null) {
        System.out.println(line);
      }
    }
    finally {
      if (br != null) {
        br.close();
      }
    }

  }

  @SneakyThrows
  public static String readFileToString (File file) {

    // A missing file yields null rather than ""; appendContents replaces that null with an empty
    // string.
    if (!file.exists()) {
      return null;
    }

    char[] buf = new char[1024];
    StringBuffer rv = new StringBuffer(100);
    int len;

    // Read as UTF-8, the charset that writeText writes.
    BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
    while ((len = br.read(buf)) != -1) {
      rv.append(String.valueOf(buf, 0, len));
      buf = new char[1024];
    }
    br.close();

    return rv.toString();
  }

  @SneakyThrows
  public static Properties readProperties (File file) {
    Properties rv = new Properties();
    InputStream is = new FileInputStream(file);

    try {
      rv.load(is);
    }
    finally {
      is.close();
    }

    return rv;
  }

  @SneakyThrows
  public static Set readLines (File file) {

    if (!file.exists()) {
      return null;
    }

    // Lines are trimmed into a set, so duplicates collapse and line order is lost.
    Set rv = new HashSet();
    String line;

    BufferedReader br = new BufferedReader(new FileReader(file));
    while ((line = br.readLine()) != null) {
      rv.add(line.trim());
    }
    br.close();

    return rv;
  }

  @SneakyThrows
  public static byte[] readBytes (File file) {
    if (!file.exists()) {
      return null;
    }

    // The whole file is loaded into one array sized from its length.
    byte[] rv = new byte[(int) file.length()];
    DataInputStream dis = new DataInputStream(new FileInputStream(file));
    dis.readFully(rv);
    dis.close();

    return rv;
  }

  public static boolean isSameContent (File file1, File file2) {
    // Different lengths return false without hashing either file.
    if (file1.length() != file2.length()) {
      return false;
    }

    return Arrays.equals(getMd5Digest(file1), getMd5Digest(file2));
  }

  @SneakyThrows
  public static void writeLines (File file, Set lines) {
    FileOutputStream fos = null;

    try {
      fos = new FileOutputStream(file);
      for (String line : (Set<String>) lines) {
        // Lines are encoded with the platform default charset, unlike writeText's UTF-8, and
        // follow the set's iteration order.
        fos.write(line.getBytes());
        fos.write(Constants.LINE_SEPARATOR.getBytes());
      }
    }
    finally {
      if (fos != null) {
        fos.close();
      }
    }

  }

  public static void writeFile (File file, String contents) {
    writeText(file, contents, false, false);
  }

  @SneakyThrows
  public static void writeText (File file, String contents, boolean compareToExisting, boolean appendMode) {
    if (file.getParent() != null) {
      file.getParentFile().mkdirs();
    }

    // With compareToExisting, identical content leaves the file untouched.
    if (compareToExisting && file.exists() && readFileToString(file).equals(contents)) {
      return;
    }

    // appendMode true appends to the end of the file; false replaces its contents.
    Writer writer = new OutputStreamWriter(new FileOutputStream(file, appendMode), "UTF-8");
    writer.write(contents);
    writer.close();
  }

  @SneakyThrows
  private static void collectFiles (File directory, String basePath, List collector) {
    java.io.File[] files = directory.listFiles();

    for (int i = 0; i < files.length; i++) {
      java.io.File file = files[i];

      if (file.isDirectory()) {
        collectFiles(new File(file), basePath, collector);
      }
      else {
        // Strips the base path prefix from each canonical path before normalizing it;
        // subdirectories are rewrapped in the archive-aware File before recursing.
        collector.add(PathUtil.normalizePath(file.getCanonicalPath().substring(basePath.length())));
      }
    }
  }

}
