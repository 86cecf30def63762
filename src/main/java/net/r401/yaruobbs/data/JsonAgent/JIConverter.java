/*
 * Converts the parsed JsonEntry.Archives DTOs into the app's ListState and Item models.
 * json2itemlist records the HTTP status, maps the base entry to currentItem and each archive leaf
 * to an Item. It fills a fixed default for every absent field before copying whatever the JSON
 * supplied. Date strings go through setDateISO, which falls back to the current time.
 */
package net.r401.yaruobbs.data.JsonAgent;

import android.annotation.SuppressLint;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import net.r401.yaruobbs.data.model.Item;

import app.settings.ListState;
import app.settings.StorageKey;
import app.settings.SortOrder;

public final class JIConverter {

    /**
     * statusCode carries the HTTP status; with a null body only that is set.
     */
    static ListState json2itemlist(JsonEntry.Archives arc, int page_count, StorageKey item_kind) {

        ListState resp = new ListState();
        resp.statusCode = page_count;
        if (arc == null) return resp;

        resp.currentItem = convBase(arc.base, item_kind);
        // "やる夫RSS+インデックス"  →　"AAパレット(MLT) ダウンロード"
        if (resp.currentItem.name.equals("やる夫RSS+インデックス")) {
            resp.currentItem.name = "AAパレット(MLT) ダウンロード";
        }

        resp.items = convItems(arc.archives, item_kind);

        return resp;
    }

    private static Item convBase(JsonEntry.Stem in, StorageKey item_kind) {
        Item out = new Item(item_kind);

        // initial values()
        out.id = 0;
        out.timestamp = 0L;
        out.kind = item_kind;
        out.name = "";
        out.sortKey = SortOrder.NAME_ASC;

        // overwrite
        if (in.id != null) out.id = in.id;
        if (in.name != null) out.name = in.name;
        if (in.date != null) {
            out.timestamp = setDateISO(in.date);
        }
        return out;
    }

    /**
     * A null archive list yields an empty list, not null, so callers can iterate items without a
     * check.
     */
    private static ArrayList<Item> convItems(ArrayList<JsonEntry.Leaf> in, StorageKey default_item_kind) {

        ArrayList<Item> out = new ArrayList<>();
        if (in == null) return out;
        for (JsonEntry.Leaf i : in) {
            Item tmp = new Item();

            // initial values()
            tmp.id = 0;
            tmp.position = 0;
            tmp.timestamp = 0L;
            tmp.kind = default_item_kind;
            tmp.name = "";
            tmp.note = "";
            tmp.key = "";
            tmp.size = 0;

            // overwrite
            if (i.id != null) tmp.id = i.id;
            // The leaf's parent_id is stored in the Item's position field.
            if (i.parent_id != null) tmp.position = i.parent_id;
            if (i.name != null) tmp.name = i.name;
            if (i.full_name != null) tmp.note = i.full_name;
            if (i.url != null) tmp.key = i.url;
            if (i.date != null) {
                tmp.timestamp = setDateISO(i.date);
            }
            if (i.size != null) tmp.size = i.size;
            // atype 1 marks a set (AAWebSet); any other atype, or none, keeps the kind passed in.
            if (i.atype != null)
                tmp.kind = (i.atype == 1) ? StorageKey.AAWebSet : default_item_kind;
            tmp.sortKey = SortOrder.NAME_ASC;

            out.add(tmp);
        }
        return out;
    }

    @SuppressLint("SimpleDateFormat")
    private static Long setDateISO(String in) {
        if (in != null && !in.equals("")) {

            // ISO 8601形式の日時を "yyyy-MM-dd HH:mm:ss" 形式に変換する

            in = in.replaceAll("T", " ");
            in = in.replaceAll("Z", "");

            // Parsed in the device's default time zone; parse stops after the seconds, so trailing
            // text such as fractional seconds is not read.
            DateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                return f.parse(in).getTime();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        // Null, empty or unparseable input yields the current time rather than zero or null.
        return System.currentTimeMillis();
    }
}
