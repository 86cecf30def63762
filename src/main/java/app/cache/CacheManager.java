/*
 * Keeps one text file per key in a "contents" folder under the app cache, which the constructor
 * creates. setKey sanitizes a key and points dataFile at the matching file, so one manager can be
 * moved to another key. exists, isFresh, readData and write all act on that file. purgeOlderThan
 * and the empty-key size act on the whole folder.
 */
package app.cache;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.board.ItemFormatter;

/**
 * A text file in the app's cache folder, named after its key. Keys are often URLs, so every
 * character that is not a letter, digit, dot, hyphen or underscore becomes an underscore. The
 * empty key names the folder itself.
 */
public class CacheManager {
  private final File cacheDir;
  protected String key;
  protected File dataFile;

  public CacheManager(Context context, String key) {
    this.cacheDir = new File(context.getCacheDir(), "contents");
    this.cacheDir.mkdirs();
    setKey(key);
  }

  public File getCacheDir() {
    return cacheDir;
  }

  public void setKey(String str) {
    this.key = str.replaceAll("[^0-9A-Za-z._-]", "_");
    this.dataFile = new File(cacheDir, this.key);
  }

  public boolean exists() {
    return dataFile.exists();
  }

  /**
   * Fresh while the file is younger than the given minutes.
   */
  public Boolean isFresh(int minutes) {
    // minutes * 60 stays an int, and the 1000L then widens the product. For example, 30 minutes
    // means the file was modified within the last 1,800,000 ms.
    return dataFile.exists() && dataFile.lastModified() > System.currentTimeMillis() - minutes * 60 * 1000L;
  }

  /**
   * A file that cannot be read reads as "".
   */
  public String readData() {
    try {
      return new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8);
    } catch (IOException e) {
      return "";
    }
  }

  public void write(String text) throws IOException {
    try (OutputStream out = new FileOutputStream(dataFile)) {
      out.write(text.getBytes(StandardCharsets.UTF_8));
    }
  }

  /**
   * Deletes the files in the folder last modified more than the given days ago; 0 deletes all.
   */
  public void purgeOlderThan(int days) {
    // 24L widens the product before it grows, so large day counts do not overflow int. With 0,
    // limit is the current time and every file not dated in the future is deleted.
    long limit = System.currentTimeMillis() - days * 24L * 3600L * 1000L;
    for (File cached : cacheDir.listFiles()) {
      if (cached.lastModified() <= limit) {
        cached.delete();
      }
    }
  }

  /**
   * The size of the file, or of every file in the folder for the empty key, e.g. "130.0KB".
   */
  public String getSizeText() {
    long size = 0;
    if (dataFile.isDirectory()) {
      for (File cached : dataFile.listFiles()) {
        size += cached.length();
      }
    } else {
      size = dataFile.length();
    }
    // The byte total is narrowed to int before formatting.
    return ItemFormatter.formatSize((int) size);
  }
}
