/*
 * Plain DTOs that Gson fills from the archives JSON: Archives holds one Stem as its base and a
 * list of Leaf entries. Every field is a boxed type or a String, so a key missing from the JSON
 * stays null. JIConverter checks each field for null before copying it into an Item.
 */
package net.r401.yaruobbs.data.JsonAgent;

import java.util.ArrayList;

/**
 * JsonEntry - JSONパース用データクラス群
 * APIレスポンスのJSONをJavaオブジェクトにマッピングするDTO
 */
public class JsonEntry {

    /**
     * Leaf エントリのJSONデータクラス
     */
    public static class Leaf {
        public Long id;
        /**
         * Copied into Item.position by JIConverter.
         */
        public Long parent_id;
        public String name;
        public String full_name;
        public String url;
        public String date;
        public Integer size;
        /**
         * JIConverter treats 1 as a set; any other value keeps the list's default kind.
         */
        public Integer atype;
        public Leaf(Long id, Long parent_id, String name, String full_name, String url, String date, Integer size, Integer atype) {
            this.id = id;
            this.parent_id = parent_id;
            this.name = name;
            this.full_name = full_name;
            this.url = url;
            this.date = date;
            this.size = size;
            this.atype = atype;
        }
    }

    /**
     * Stem ベース情報のJSONデータクラス
     */
    public static class Stem {
        public Long id;
        public String name;
        public String date;
        public String type;
        public Stem(Long id, String name, String date, String type) {
            this.id = id;
            this.name = name;
            this.date = date;
            this.type = type;
        }
    }

    /**
     * Archives アーカイブ一覧のJSONデータクラス
     */
    public static class Archives {
        public Stem base;
        /**
         * Null when the JSON has no archives key; JIConverter then produces an empty item list.
         */
        public ArrayList<Leaf> archives;
        public Archives(Stem base, ArrayList<Leaf> archives) {
            this.base = base;
            this.archives = archives;
        }
    }
}
