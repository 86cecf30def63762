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

/**
 * Converts AA sets between the database and AST, MLT and YBBS text files.
 */
public class AaFileIo {
    private static String toAstChunk(EditAA editAA) {
        // Every AA gets its own "[AA][]" header line, and stored LF breaks become CRLF.
        return "[AA][]\r\n"
                + editAA.title.replaceAll("\n", "\r\n") + (editAA.title.endsWith("\n") ? "" : "\r\n");
    }

    /**
     * z is true only for the first AA, so "[SPLIT]" separates entries but never comes before the
     * first one.
     */
    private static String toMltChunk(EditAA editAA, boolean z) {
        StringBuilder sb2 = new StringBuilder();
        if (!z) {
            sb2.append("[SPLIT]\r\n");
        }
        sb2.append(editAA.title.replaceAll("\n", "\r\n"));
        if (!editAA.title.endsWith("\n")) {
            sb2.append("\r\n");
        }
        return sb2.toString();
    }

    /**
     * The title and each part are made to end with a newline so the closing tags always sit on
     * their own lines.
     */
    private static String toYbbsChunk(EditAA editAA, ArrayList<EditAAPart> arrayList) {
        StringBuilder sb2 = new StringBuilder();
        sb2.append("[SPLIT]\n");
        sb2.append(editAA.title);
        String str = editAA.title;
        if (!str.endsWith("\n")) {
            sb2.append("\n");
        }
        sb2.append("[SPLIT_END]\n");
        int i = 0;
        for (EditAAPart next : arrayList) {
            // A part with an empty label is written as "AA1".
            String str2 = next.label.isEmpty() ? "AA1" : next.label;
            i++;
            // Header fields are label, type code, rows, cols and 1-based position; the second part
            // labelled "AA1" gives "[SPLIT_PART:AA1:<code>:<rows>:<cols>:2]".
            sb2.append(String.format("[SPLIT_PART:%s:%s:%s:%s:%s]\n", str2, Integer.valueOf(next.type.getCode()),
                    Integer.valueOf(next.rows), Integer.valueOf(next.cols), Integer.valueOf(i)));
            sb2.append(next.text);
            String str3 = next.text;
            if (!str3.endsWith("\n")) {
                sb2.append("\n");
            }
            sb2.append("[SPLIT_PART_END]\n");
        }
        return sb2.toString();
    }

    public static boolean exportAst(Item item, String directory, boolean isSJIS, HistoryDatabase db) {
        ArrayList<EditAA> editAAList = db.getEditAAListBySetId(item.id);
        StringBuilder sb3 = new StringBuilder();
        for (EditAA next : editAAList) {
            sb3.append(toAstChunk(next));
        }
        String str = sb3.toString();
        // Escaping against Windows-31j is applied to the whole text, and only when writing SJIS.
        if (isSJIS) {
            str = HtmlEscaper.escapeText(str, "Windows-31j");
        }
        String str3 = directory + "/" + item.name + ".ast";
        FileUtil fileUtil = new FileUtil(directory, str3);
        try {
            if (isSJIS) {
                fileUtil.writeSjis(str);
            } else {
                fileUtil.writeText(str);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean exportMlt(Item item, String directory, boolean isSJIS, HistoryDatabase db) {
        ArrayList<EditAA> editAAList = db.getEditAAListBySetId(item.id);
        StringBuilder sb3 = new StringBuilder();
        boolean z = true;
        for (EditAA next : editAAList) {
            sb3.append(toMltChunk(next, z));
            z = false;
        }
        String str = sb3.toString();
        if (isSJIS) {
            str = HtmlEscaper.escapeText(str, "Windows-31j");
        }
        String str3 = directory + "/" + item.name + ".mlt";
        FileUtil fileUtil = new FileUtil(directory, str3);
        try {
            if (isSJIS) {
                fileUtil.writeSjis(str);
            } else {
                fileUtil.writeText(str);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean exportYbbs(Item item, String directory, boolean isSJIS, HistoryDatabase db) {
        ArrayList<EditAA> editAAList = db.getEditAAListBySetId(item.id);
        StringBuilder sb3 = new StringBuilder();
        for (EditAA next : editAAList) {
            sb3.append(toYbbsChunk(next, db.getEditAAPartsByDel(next.entryId, false)));
        }
        String str = sb3.toString();
        if (isSJIS) {
            str = HtmlEscaper.escapeText(str, "Windows-31j");
        }
        String str3 = directory + "/" + item.name + ".ybbs";
        FileUtil fileUtil = new FileUtil(directory, str3);
        try {
            if (isSJIS) {
                fileUtil.writeSjis(str);
            } else {
                fileUtil.writeText(str);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private static void importAst(String str, String str2, HistoryDatabase db) {
        EditAASet editAASet = new EditAASet();
        editAASet.name = str;
        editAASet.type = StorageKey.AAPaletteSet;
        // The set row is inserted first to get its id; it is removed again if parsing stored no
        // AA, so an empty file leaves no set behind.
        long editAASet2 = db.setEditAASet(editAASet);
        if (!AaFileIo.parseAstText(str2, editAASet2, db)) {
            db.deleteEditAASet(editAASet2);
        }
    }

    public static void importText(String name, String str, HistoryDatabase historyDatabase) {
        // Order matters: YBBS files also hold "[SPLIT]" lines and AA text may contain "[AA][", so
        // YBBS is checked first; anything unmatched is read as MLT.
        if (str.contains("[SPLIT_END]")) {
            Logger.logTagged("IMPORT", "TYPE YBBS");
            importYbbs(name, str, historyDatabase);
        } else if (str.contains("[AA][")) {
            Logger.logTagged("IMPORT", "TYPE AST");
            importAst(name, str, historyDatabase);
        } else {
            Logger.logTagged("IMPORT", "TYPE MLT");
            importMlt(name, str, historyDatabase);
        }
    }

    private static void importMlt(String str, String str2, HistoryDatabase db) {
        EditAASet editAASet = new EditAASet();
        editAASet.name = str;
        editAASet.type = StorageKey.AAPaletteSet;
        long editAASet2 = db.setEditAASet(editAASet);
        if (!AaFileIo.parseMltText(str2, editAASet2, db)) {
            db.deleteEditAASet(editAASet2);
        }
    }

    public static void importYbbs(String name, String str, HistoryDatabase historyDatabase) {
        EditAASet editAASet = new EditAASet();
        editAASet.name = name;
        editAASet.type = StorageKey.AAPaletteSet;
        long editAASet2 = historyDatabase.setEditAASet(editAASet);
        if (!AaFileIo.parseYbbsText(str, editAASet2, historyDatabase)) {
            historyDatabase.deleteEditAASet(editAASet2);
        }
    }

    private static boolean parseAstText(String str, long j, HistoryDatabase historyDatabase) {
        StringBuilder sb = new StringBuilder();
        // Splits on CRLF, LF or CR, so line endings from any platform give the same lines.
        String[] astText = AaTextNormalizer.normalize(str).split("\\r\\n|\\n|\\r");
        int i = 1;
        for (String astLine : astText) {
            // The whole marker line is dropped, including any text after "[AA][". Empty blocks,
            // such as the one before the first marker, store nothing.
            if (astLine.contains("[AA][")) {
                if (sb.length() > 0) {
                    EditAA editAA = new EditAA();
                    editAA.threadId = j;
                    editAA.title = sb.toString();
                    // Versions count 1, 2, 3 in file order; i ends one past the last stored AA.
                    editAA.version = i;
                    long j2 = historyDatabase.setEditAA(editAA);
                    i++;
                    EditAAPart part = new EditAAPart();
                    part.index = j2;
                    part.type = AntiAliasMode.NormalAA;
                    // Each entry becomes a single NormalAA part at offset 1 that repeats the AA
                    // text.
                    part.offset = 1L;
                    part.label = String.format("%s%s", AaMode.AA.getLabel(), Long.valueOf(part.offset));
                    part.text = editAA.title;
                    historyDatabase.setEditAAPart(part);
                }
                sb = new StringBuilder();
            } else {
                sb.append(astLine);
                sb.append("\n");
            }
        }
        // Flushes the last block, which has no marker after it.
        if (sb.length() > 0) {
            EditAA editAA2 = new EditAA();
            editAA2.threadId = j;
            editAA2.title = sb.toString();
            editAA2.version = i;
            long j3 = historyDatabase.setEditAA(editAA2);
            i++;
            EditAAPart part2 = new EditAAPart();
            part2.index = j3;
            part2.type = AntiAliasMode.NormalAA;
            part2.offset = 1L;
            part2.label = String.format("%s%s", AaMode.AA.getLabel(), Long.valueOf(part2.offset));
            part2.text = editAA2.title;
            historyDatabase.setEditAAPart(part2);
        }
        // True only if at least one AA was stored.
        return i > 1;
    }

    private static boolean parseMltText(String str, long setId, HistoryDatabase historyDatabase) {
        if (str.isEmpty()) {
            return false;
        }
        StringBuilder sb = new StringBuilder();
        String[] mltText = AaTextNormalizer.normalize(str).split("\\r\\n|\\n|\\r");
        int i = 1;
        for (String mltLine : mltText) {
            // Only a line exactly equal to "[SPLIT]" separates; with surrounding spaces it counts
            // as text.
            if (mltLine.equals("[SPLIT]")) {
                if (sb.length() > 0) {
                    EditAA editAA = new EditAA();
                    editAA.threadId = setId;
                    editAA.title = sb.toString();
                    editAA.version = i;
                    long j = historyDatabase.setEditAA(editAA);
                    i++;
                    EditAAPart part = new EditAAPart();
                    part.index = j;
                    part.type = AntiAliasMode.NormalAA;
                    part.offset = 1L;
                    part.label = String.format("%s%s", AaMode.AA.getLabel(), Long.valueOf(part.offset));
                    part.text = editAA.title;
                    historyDatabase.setEditAAPart(part);
                }
                sb = new StringBuilder();
            } else {
                sb.append(mltLine);
                sb.append("\n");
            }
        }
        if (sb.length() > 0) {
            EditAA editAA2 = new EditAA();
            editAA2.threadId = setId;
            editAA2.title = sb.toString();
            editAA2.version = i;
            long j2 = historyDatabase.setEditAA(editAA2);
            i++;
            EditAAPart part2 = new EditAAPart();
            part2.index = j2;
            part2.type = AntiAliasMode.NormalAA;
            part2.offset = 1L;
            part2.label = String.format("%s%s", AaMode.AA.getLabel(), Long.valueOf(part2.offset));
            part2.text = editAA2.title;
            historyDatabase.setEditAAPart(part2);
        }
        return i > 1;
    }

    private static boolean parseYbbsText(String str, long setId, HistoryDatabase historyDatabase) {
        // Group 1 keeps the leading letters of the label and drops its digits; group 5 is the
        // position and may be negative.
        Pattern compile = Pattern.compile("\\[SPLIT_PART:([A-z]+)[0-9]+:([0-9]+):([0-9]+):([0-9]+):([-0-9]+)");
        EditAAPart part = new EditAAPart();
        StringBuilder sb = new StringBuilder();
        String[] ybbsText = AaTextNormalizer.normalize(str).split("\\r\\n|\\n|\\r");
        // Highest part index in the file; not used further
        int maxPartIndex = 0;
        // This first pass only collects the highest position.
        for (String ybbsLine : ybbsText) {
            Matcher matcher = compile.matcher(ybbsLine);
            if (matcher.find()) {
                String group = matcher.group(5);
                maxPartIndex = Math.max(Integer.parseInt(group), maxPartIndex);
            }
        }
        // Zero means no AA has been stored yet, so part headers are ignored.
        long entryId = 0L;
        int version = 1;
        for (String text : ybbsText) {
            Matcher entry = compile.matcher(text);
            // The "[SPLIT]" line itself is skipped; the lines up to "[SPLIT_END]" form the AA
            // title.
            if (!text.equals("[SPLIT]")) {
                if (entry.find()) {
                    // A part header only starts a new part once its AA has been stored
                    if (entryId != 0L) {
                        part = new EditAAPart();
                        part.index = entryId;
                        // The label is rebuilt from the letters plus the position: "AA1" at
                        // position 3 becomes "AA3".
                        part.label = entry.group(1) + entry.group(5);
                        String group2 = entry.group(2);
                        part.type = AntiAliasMode.fromValue(Integer.parseInt(group2));
                        String group3 = entry.group(3);
                        part.rows = Integer.parseInt(group3);
                        String group4 = entry.group(4);
                        part.cols = Integer.parseInt(group4);
                        String group5 = entry.group(5);
                        // offset takes the position from group 5.
                        part.offset = Integer.parseInt(group5);
                    }
                } else if (text.equals("[SPLIT_END]")) {
                    // Stores the AA and keeps its id so the parts that follow attach to it.
                    if (sb.length() > 0) {
                        EditAA editAA = new EditAA();
                        editAA.threadId = setId;
                        editAA.title = sb.toString();
                        editAA.version = version;
                        entryId = historyDatabase.setEditAA(editAA);
                        version++;
                    }
                    sb = new StringBuilder();
                } else if (text.equals("[SPLIT_PART_END]")) {
                    // A part with no body lines is not stored.
                    if (sb.length() > 0) {
                        part.text = sb.toString().replace("\n$", "");
                        historyDatabase.setEditAAPart(part);
                    }
                    sb = new StringBuilder();
                } else {
                    sb.append(text);
                    sb.append("\n");
                }
            }
        }
        // Text left after the last closing tag is stored as an AA with no parts.
        if (sb.length() > 0) {
            EditAA editAA2 = new EditAA();
            editAA2.threadId = setId;
            editAA2.title = sb.toString();
            editAA2.version = version;
            historyDatabase.setEditAA(editAA2);
        }
        // True only if some "[SPLIT_END]" stored an AA.
        return version > 1;
    }
}
