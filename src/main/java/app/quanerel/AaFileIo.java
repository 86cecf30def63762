/*
 * Moves sets of AA entries between HistoryDatabase and three text formats: AST, MLT and YBBS. Each
 * export loads the entries stored under item.id and renders them one by one with the matching
 * to...Chunk helper. It may pass the text through HtmlEscaper for Windows-31j, then writes it with
 * FileUtil, returning false only on IOException. importText picks a format from marker strings.
 * The import method then inserts an EditAASet row first so the parser can attach entries and parts
 * to its id, and deletes that set when the parser returns false. All methods are static and share
 * no state.
 */
package app.quanerel;

import app.thread.HtmlEscaper;
import app.file.FileUtil;
import app.history.HistoryDatabase;
import app.settings.AaMode;
import app.settings.AntiAliasMode;
import app.settings.StorageKey;
import app.support.Logger;
import app.text.AaTextNormalizer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.r401.yaruobbs.data.model.EditAA;
import net.r401.yaruobbs.data.model.EditAAPart;
import net.r401.yaruobbs.data.model.EditAASet;
import net.r401.yaruobbs.data.model.Item;

public class AaFileIo {
    /**
     * Example: body "a\nb" gives "[AA][]\r\na\r\nb\r\n". The CRLF tail is added only when the body
     * lacks a final newline, so the next "[AA][]" header always starts on a fresh line.
     */
    private static String toAstChunk(EditAA editAA) {
        return "[AA][]\r\n"
                + editAA.body.replaceAll("\n", "\r\n") + (editAA.body.endsWith("\n") ? "" : "\r\n");
    }

    /**
     * isFirst is true only for the first AA, so "[SPLIT]" separates entries but never comes before
     * the first one.
     */
    private static String toMltChunk(EditAA editAA, boolean isFirst) {
        StringBuilder sb = new StringBuilder();
        if (!isFirst) {
            sb.append("[SPLIT]\r\n");
        }
        // This uses the same LF-to-CRLF conversion as AST chunks. For example, a body "x" that is
        // not first yields "[SPLIT]\r\nx\r\n".
        sb.append(editAA.body.replaceAll("\n", "\r\n"));
        if (!editAA.body.endsWith("\n")) {
            sb.append("\r\n");
        }
        return sb.toString();
    }

    /**
     * The body and each part are made to end with a newline so the closing tags always sit on
     * their own lines.
     */
    private static String toYbbsChunk(EditAA editAA, ArrayList<EditAAPart> parts) {
        StringBuilder sb = new StringBuilder();
        // YBBS chunks keep plain LF line ends, unlike the CRLF written for AST and MLT. The entry
        // body sits between "[SPLIT]" and "[SPLIT_END]", and each part follows it.
        sb.append("[SPLIT]\n");
        sb.append(editAA.body);
        if (!editAA.body.endsWith("\n")) {
            sb.append("\n");
        }
        sb.append("[SPLIT_END]\n");
        int position = 0;
        for (EditAAPart part : parts) {
            // An empty label falls back to "AA1". parseYbbsText only recognises labels made of
            // letters followed by digits, as this default is.
            String label = part.label.isEmpty() ? "AA1" : part.label;
            position++;
            // Header fields are label, type code, x, y and 1-based position; the second part
            // labelled "AA1" gives "[SPLIT_PART:AA1:<code>:<x>:<y>:2]".
            sb.append(String.format("[SPLIT_PART:%s:%s:%s:%s:%s]\n", label, part.type.getCode(),
                    part.x, part.y, position));
            sb.append(part.text);
            if (!part.text.endsWith("\n")) {
                sb.append("\n");
            }
            sb.append("[SPLIT_PART_END]\n");
        }
        return sb.toString();
    }

    public static boolean exportAst(Item item, String directory, boolean isSJIS, HistoryDatabase db) {
        ArrayList<EditAA> editAAList = db.getEditAAListBySetId(item.id);
        StringBuilder sb = new StringBuilder();
        for (EditAA editAA : editAAList) {
            sb.append(toAstChunk(editAA));
        }
        String text = sb.toString();
        // With isSJIS the text goes through HtmlEscaper.escapeText with the Windows-31j charset
        // name before writeSjis. Otherwise it is written unchanged by writeText.
        if (isSJIS) {
            text = HtmlEscaper.escapeText(text, "Windows-31j");
        }
        String path = directory + "/" + item.name + ".ast";
        FileUtil fileUtil = new FileUtil(directory, path);
        try {
            if (isSJIS) {
                fileUtil.writeSjis(text);
            } else {
                fileUtil.writeText(text);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Same flow as exportAst, but with the MLT chunk helper and the ".mlt" extension.
     */
    public static boolean exportMlt(Item item, String directory, boolean isSJIS, HistoryDatabase db) {
        ArrayList<EditAA> editAAList = db.getEditAAListBySetId(item.id);
        StringBuilder sb = new StringBuilder();
        boolean isFirst = true;
        for (EditAA editAA : editAAList) {
            sb.append(toMltChunk(editAA, isFirst));
            // This is cleared after the first chunk, so only later entries get a "[SPLIT]"
            // separator. An empty list yields empty text.
            isFirst = false;
        }
        String text = sb.toString();
        if (isSJIS) {
            text = HtmlEscaper.escapeText(text, "Windows-31j");
        }
        String path = directory + "/" + item.name + ".mlt";
        FileUtil fileUtil = new FileUtil(directory, path);
        try {
            if (isSJIS) {
                fileUtil.writeSjis(text);
            } else {
                fileUtil.writeText(text);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Same flow as exportAst, but it also loads each entry's parts with
     * getEditAAPartsByDel(entryId, false), making one database query per entry, and writes the
     * parts after the entry's body.
     */
    public static boolean exportYbbs(Item item, String directory, boolean isSJIS, HistoryDatabase db) {
        ArrayList<EditAA> editAAList = db.getEditAAListBySetId(item.id);
        StringBuilder sb = new StringBuilder();
        for (EditAA editAA : editAAList) {
            sb.append(toYbbsChunk(editAA, db.getEditAAPartsByDel(editAA.entryId, false)));
        }
        String text = sb.toString();
        if (isSJIS) {
            text = HtmlEscaper.escapeText(text, "Windows-31j");
        }
        String path = directory + "/" + item.name + ".ybbs";
        FileUtil fileUtil = new FileUtil(directory, path);
        try {
            if (isSJIS) {
                fileUtil.writeSjis(text);
            } else {
                fileUtil.writeText(text);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The set row is inserted first because its generated id is the threadId every parsed entry is
     * stored under. If parsing stores no entry, the empty set is removed.
     */
    private static void importAst(String name, String text, HistoryDatabase db) {
        EditAASet editAASet = new EditAASet();
        editAASet.name = name;
        editAASet.type = StorageKey.AAPaletteSet;
        long setId = db.setEditAASet(editAASet);
        if (!AaFileIo.parseAstText(text, setId, db)) {
            db.deleteEditAASet(setId);
        }
    }

    /**
     * The format is chosen by content, not by file extension. YBBS is tested first because its
     * files carry "[SPLIT]" lines as MLT does, but also "[SPLIT_END]". Any text with neither YBBS
     * nor AST markers, including empty text, is treated as MLT. text must not be null.
     */
    public static void importText(String name, String text, HistoryDatabase historyDatabase) {
        if (text.contains("[SPLIT_END]")) {
            Logger.logTagged("IMPORT", "TYPE YBBS");
            importYbbs(name, text, historyDatabase);
        } else if (text.contains("[AA][")) {
            Logger.logTagged("IMPORT", "TYPE AST");
            importAst(name, text, historyDatabase);
        } else {
            Logger.logTagged("IMPORT", "TYPE MLT");
            importMlt(name, text, historyDatabase);
        }
    }

    private static void importMlt(String name, String text, HistoryDatabase db) {
        EditAASet editAASet = new EditAASet();
        editAASet.name = name;
        editAASet.type = StorageKey.AAPaletteSet;
        long setId = db.setEditAASet(editAASet);
        if (!AaFileIo.parseMltText(text, setId, db)) {
            db.deleteEditAASet(setId);
        }
    }

    public static void importYbbs(String name, String text, HistoryDatabase historyDatabase) {
        EditAASet editAASet = new EditAASet();
        editAASet.name = name;
        editAASet.type = StorageKey.AAPaletteSet;
        long setId = historyDatabase.setEditAASet(editAASet);
        if (!AaFileIo.parseYbbsText(text, setId, historyDatabase)) {
            historyDatabase.deleteEditAASet(setId);
        }
    }

    /**
     * Any line containing "[AA][" closes the buffered block and starts a new one, and every other
     * line is buffered with an LF. Example: "[AA][]\nX\n[AA][]\nY" stores "X\n" as order 1 and
     * "Y\n" as order 2, then returns true.
     */
    private static boolean parseAstText(String text, long setId, HistoryDatabase historyDatabase) {
        StringBuilder sb = new StringBuilder();
        // CRLF is the first alternative in the split regex, so a CRLF pair counts as one break
        // rather than two breaks with an empty line between them.
        String[] astText = AaTextNormalizer.normalize(text).split("\\r\\n|\\n|\\r");
        // i is the next order number, so it ends one above the count of stored entries; i > 1
        // means at least one entry was saved.
        int i = 1;
        for (String astLine : astText) {
            if (astLine.contains("[AA][")) {
                // A non-empty buffer is stored even before the first marker. A blank line still
                // counts, since it adds an LF, while the empty buffer at a leading marker stores
                // nothing.
                if (sb.length() > 0) {
                    EditAA editAA = new EditAA();
                    editAA.threadId = setId;
                    editAA.body = sb.toString();
                    editAA.orderNo = i;
                    long entryId = historyDatabase.setEditAA(editAA);
                    i++;
                    EditAAPart part = new EditAAPart();
                    part.entryId = entryId;
                    part.type = AntiAliasMode.NormalAA;
                    // Each entry becomes a single NormalAA part at order number 1 that repeats the AA
                    // text.
                    part.orderNo = 1L;
                    part.label = String.format("%s%s", AaMode.AA.getLabel(), part.orderNo);
                    part.text = editAA.body;
                    historyDatabase.setEditAAPart(part);
                }
                sb = new StringBuilder();
            } else {
                sb.append(astLine);
                sb.append("\n");
            }
        }
        // The last block has no closing marker, so it is flushed here. String.split drops trailing
        // empty strings, so a final newline adds no blank line.
        if (sb.length() > 0) {
            EditAA editAA = new EditAA();
            editAA.threadId = setId;
            editAA.body = sb.toString();
            editAA.orderNo = i;
            long entryId = historyDatabase.setEditAA(editAA);
            i++;
            EditAAPart part = new EditAAPart();
            part.entryId = entryId;
            part.type = AntiAliasMode.NormalAA;
            part.orderNo = 1L;
            part.label = String.format("%s%s", AaMode.AA.getLabel(), part.orderNo);
            part.text = editAA.body;
            historyDatabase.setEditAAPart(part);
        }
        return i > 1;
    }

    /**
     * Uses the same block scheme as parseAstText, except that a separator must be a line exactly
     * equal to "[SPLIT]". A line that merely contains it stays in the body.
     */
    private static boolean parseMltText(String text, long setId, HistoryDatabase historyDatabase) {
        // Empty input stores nothing and returns false, so the caller deletes the newly created
        // set.
        if (text.isEmpty()) {
            return false;
        }
        StringBuilder sb = new StringBuilder();
        String[] mltText = AaTextNormalizer.normalize(text).split("\\r\\n|\\n|\\r");
        int i = 1;
        for (String mltLine : mltText) {
            if (mltLine.equals("[SPLIT]")) {
                if (sb.length() > 0) {
                    EditAA editAA = new EditAA();
                    editAA.threadId = setId;
                    editAA.body = sb.toString();
                    editAA.orderNo = i;
                    long entryId = historyDatabase.setEditAA(editAA);
                    i++;
                    EditAAPart part = new EditAAPart();
                    part.entryId = entryId;
                    part.type = AntiAliasMode.NormalAA;
                    part.orderNo = 1L;
                    part.label = String.format("%s%s", AaMode.AA.getLabel(), part.orderNo);
                    part.text = editAA.body;
                    historyDatabase.setEditAAPart(part);
                }
                sb = new StringBuilder();
            } else {
                sb.append(mltLine);
                sb.append("\n");
            }
        }
        if (sb.length() > 0) {
            EditAA editAA = new EditAA();
            editAA.threadId = setId;
            editAA.body = sb.toString();
            editAA.orderNo = i;
            long entryId = historyDatabase.setEditAA(editAA);
            i++;
            EditAAPart part = new EditAAPart();
            part.entryId = entryId;
            part.type = AntiAliasMode.NormalAA;
            part.orderNo = 1L;
            part.label = String.format("%s%s", AaMode.AA.getLabel(), part.orderNo);
            part.text = editAA.body;
            historyDatabase.setEditAAPart(part);
        }
        return i > 1;
    }

    /**
     * After a pre-scan, one pass reads the file. "[SPLIT_END]" saves the buffered body as an entry
     * and keeps its id. Each part header then creates a part for that entry, and
     * "[SPLIT_PART_END]" saves the buffered part text. Returns true only if some "[SPLIT_END]"
     * closed a non-empty body.
     */
    private static boolean parseYbbsText(String text, long setId, HistoryDatabase historyDatabase) {
        // Groups are 1 the label's letters, 2 the type code, 3 x, 4 y and 5 the position; the
        // label's digits are matched but not captured. Example: "[SPLIT_PART:AA1:1:3:4:2]" gives
        // "AA", "1", "3", "4" and "2", so the rebuilt label is "AA2".
        Pattern partHeader = Pattern.compile("\\[SPLIT_PART:([A-z]+)[0-9]+:([0-9]+):([0-9]+):([0-9]+):([-0-9]+)");
        EditAAPart part = new EditAAPart();
        StringBuilder sb = new StringBuilder();
        String[] ybbsText = AaTextNormalizer.normalize(text).split("\\r\\n|\\n|\\r");
        // Highest part index in the file; not used further
        int maxPartIndex = 0;
        for (String ybbsLine : ybbsText) {
            Matcher matcher = partHeader.matcher(ybbsLine);
            if (matcher.find()) {
                maxPartIndex = Math.max(Integer.parseInt(matcher.group(5)), maxPartIndex);
            }
        }
        long entryId = 0L;
        // version is the order number for the next entry and starts at 1.
        int version = 1;
        for (String ybbsLine : ybbsText) {
            Matcher entry = partHeader.matcher(ybbsLine);
            // The "[SPLIT]" line itself is skipped; the lines up to "[SPLIT_END]" form the AA
            // body.
            if (!ybbsLine.equals("[SPLIT]")) {
                // Headers are found with find(), so a header may sit anywhere in a line. The
                // markers below must match the whole line.
                if (entry.find()) {
                    // A part header only starts a new part once its AA has been stored
                    if (entryId != 0L) {
                        part = new EditAAPart();
                        part.entryId = entryId;
                        part.label = entry.group(1) + entry.group(5);
                        part.type = AntiAliasMode.fromValue(Integer.parseInt(entry.group(2)));
                        part.x = Integer.parseInt(entry.group(3));
                        part.y = Integer.parseInt(entry.group(4));
                        // orderNo takes the position from group 5.
                        part.orderNo = Integer.parseInt(entry.group(5));
                    }
                } else if (ybbsLine.equals("[SPLIT_END]")) {
                    if (sb.length() > 0) {
                        EditAA editAA = new EditAA();
                        editAA.threadId = setId;
                        editAA.body = sb.toString();
                        editAA.orderNo = version;
                        // Parts that follow are tied to this id until the next "[SPLIT_END]"
                        // replaces it.
                        entryId = historyDatabase.setEditAA(editAA);
                        version++;
                    }
                    // The buffer is cleared even when empty, so part text after this line never
                    // includes body lines.
                    sb = new StringBuilder();
                } else if (ybbsLine.equals("[SPLIT_PART_END]")) {
                    if (sb.length() > 0) {
                        part.text = sb.toString().replace("\n$", "");
                        historyDatabase.setEditAAPart(part);
                    }
                    sb = new StringBuilder();
                } else {
                    sb.append(ybbsLine);
                    sb.append("\n");
                }
            }
        }
        // Text left after the last marker becomes one more entry. version is not increased here,
        // so this entry does not count toward the return value.
        if (sb.length() > 0) {
            EditAA editAA = new EditAA();
            editAA.threadId = setId;
            editAA.body = sb.toString();
            editAA.orderNo = version;
            historyDatabase.setEditAA(editAA);
        }
        return version > 1;
    }
}
