/*
 * Adds a JSON sidecar file named after the cache key to the base cache entry. The sidecar holds a
 * line count, a raw size and a last-modified string. writeMeta updates both the public fields and
 * the file, readMeta loads them back, and deleting or purging removes the sidecar together with
 * its data file.
 */
package app.parse;

import android.content.Context;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;

import org.json.JSONException;
import org.json.JSONObject;

import app.cache.CacheManager;

public class DatCache extends CacheManager {
  /**
   * A field initializer runs after the superclass constructor returns, so it sees the key set
   * there; setKey rebuilds the path so it follows later key changes.
   */
  private File metaFile = new File(getCacheDir(), key + ".json");
  public int datLine = 0;
  public int rawDataSize = 0;
  public String lastModified = "";

  public DatCache(Context context, String key) {
    super(context, key);
  }

  @Override
  public void setKey(String str) {
    super.setKey(str);
    this.metaFile = new File(getCacheDir(), key + ".json");
  }

  @Override
  public void purgeOlderThan(int days) {
    // The 24L factor makes the product long, so 30 days gives 2,592,000,000 ms instead of
    // overflowing int.
    long cutoff = System.currentTimeMillis() - days * 24L * 3600L * 1000L;
    for (File cached : getCacheDir().listFiles(new FilenameFilter() {

      @Override
      public boolean accept(File dir, String name) {
        // Metadata files are left out here and are deleted only together with their data file
        // below.
        return !name.contains(".json");
      }
    })) {
      // Files whose modification time reads 0 are kept, and only files strictly older than the
      // cutoff are removed.
      if (!(cached.lastModified() == 0 || cached.lastModified() >= cutoff)) {
        cached.delete();
        File cachedMeta = new File(cached.toString() + ".json");
        if (cachedMeta.exists()) {
          cachedMeta.delete();
        }
      }
    }
  }

  @Override
  public Boolean isFresh(int minutes) {
    // A file counts as fresh only if it was modified within the last minutes minutes; with minutes
    // = 5, a file written 3 minutes ago gives TRUE. A missing file reports 0 and is never fresh.
    long cutoff = System.currentTimeMillis() - minutes * 60 * 1000;
    if (dataFile.lastModified() != 0 && dataFile.lastModified() > cutoff) {
      return Boolean.TRUE;
    }
    if (dataFile.lastModified() != 0) {
      return Boolean.FALSE;
    }
    return Boolean.FALSE;
  }

  @Override
  public String readData() {
    // A missing data file yields "" without calling the superclass.
    if (dataFile.exists()) {
      return super.readData();
    }
    return "";
  }

  public int countLines(String str) {
    // split drops trailing empty strings, so "a\nb\n" counts 2, while "" still counts 1.
    return str.split("\n").length;
  }

  public boolean readMeta() {
    if (!this.metaFile.exists()) {
      return false;
    }
    try {
      InputStream fileInputStream = new FileInputStream(this.metaFile);
      // The whole file is read into a buffer sized by available() and decoded with the platform
      // default charset.
      byte[] bytes = new byte[fileInputStream.available()];
      fileInputStream.read(bytes);
      fileInputStream.close();
      JSONObject json = new JSONObject(new String(bytes));
      // Numbers are stored as strings and parsed back here. A missing key makes getString throw
      // JSONException, which returns false after any earlier fields were already assigned.
      this.datLine = json.getString("DatLine") != null ? Integer.valueOf(json.getString("DatLine")).intValue() : 0;
      this.rawDataSize = json.getString("RawDataSize") != null ? Integer.valueOf(json.getString("RawDataSize")).intValue() : 0;
      this.lastModified = json.getString("LastModified");
      return true;
    } catch (IOException e) {
      e.printStackTrace();
      return false;
    } catch (JSONException e) {
      e.printStackTrace();
      return false;
    }
  }

  public boolean deleteCache() {
    if (this.metaFile.exists()) {
      this.metaFile.delete();
    }
    // The result reflects only whether the data file was deleted.
    return this.dataFile.delete();
  }

  public void writeMeta(int datLine, int rawDataSize, String lastModified) {
    // The in-memory fields change even if the JSON build or the file write below fails. Numbers
    // are written as strings so that readMeta can parse them back.
    this.datLine = datLine;
    this.rawDataSize = rawDataSize;
    this.lastModified = lastModified;
    JSONObject json = new JSONObject();
    try {
      json.put("DatLine", String.valueOf(datLine));
      json.put("RawDataSize", String.valueOf(this.rawDataSize));
      json.put("LastModified", lastModified);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    this.metaFile.delete();
    try {
      PrintWriter printWriter = new PrintWriter(new BufferedWriter(new FileWriter(this.metaFile)));
      printWriter.write(json.toString());
      printWriter.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
}
