/*
 * Writes text to a fixed path, in UTF-8 or Windows-31j, after creating the directory it was given.
 * The static readText reads any file back whole in a named charset. The directory and the path are
 * stored separately, so mkdirs only helps when path lies inside directory.
 */
package app.file;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * Reads a whole text file, and writes one text file into a folder, made when missing.
 */
public class FileUtil {
    private final String directory;
    private final String path;

    public FileUtil(String directory, String path) {
        this.directory = directory;
        this.path = path;
    }

    public static String readText(File file, String charset) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), charset);
    }

    public void writeText(String text) throws IOException {
        write(text, "UTF-8");
    }

    public void writeSjis(String text) throws IOException {
        write(text, "Windows-31j");
    }

    private void write(String text, String charset) throws IOException {
        new File(directory).mkdirs();
        // FileOutputStream replaces any existing content of the file.
        try (OutputStream out = new FileOutputStream(path)) {
            out.write(text.getBytes(charset));
        }
    }
}
