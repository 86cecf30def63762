/*
 * Orders, groups and filters lists of Item: each sort method sorts the given list in place with
 * one of the private comparators and returns that same list, while groupByTitle and filterByTitle
 * build new lists from the items given. groupByTitle relies on normalizeTitle to turn series-style
 * titles into one shared key. The comparators read the name, timestamp, score or a SortKey of each
 * item.
 */
package app.board;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.regex.Pattern;

import app.bbs.SortKey;
import net.r401.yaruobbs.data.model.Item;

public class ItemSorter {
    /**
     * Reduces a title to a grouping key; e.g. "【新】Story12 第1話" loses the bracketed part, then the
     * last space-separated word, then trailing digits, leaving "Story". A one-word title keeps its
     * word, since the last-word step needs a leading space.
     */
    private static String normalizeTitle(String str) {
        // 全角英数字等を半角英数字等に変換する
        str = Normalizer.normalize(str, Normalizer.Form.NFKC);

        // 見出しなどの余分な空白を詰める
        str = Pattern.compile("[ \\s]+").matcher(str).replaceAll(" ");

        // 見出しなどの括弧で囲まれた部分を削除する
        str = Pattern.compile("\u3010.*?\u3011|\\(.*?\\)|\\[.*?\\]").matcher(str).replaceAll("");

        // 前後にある余分な空白を削除する
        str = Pattern.compile("^[\\s]+|[\\s]+$").matcher(str).replaceAll("");

        // 一番後ろのワードを削除する
        str = Pattern.compile(" [^ ]*?$").matcher(str).replaceAll("");

        // 一番後ろにある数字を削除する
        str = Pattern.compile("[\\d]+$").matcher(str).replaceAll("");

        return str;
    }

    private static class TitleComparator implements Comparator<Item> {
        @Override
        public int compare(Item obj1, Item obj2) {

            return obj1.name.compareTo(obj2.name);
        }
    }

    private static class DateComparator implements Comparator<Item> {
        @Override
        public int compare(Item obj1, Item obj2) {

            return obj1.timestamp.compareTo(obj2.timestamp);
        }
    }

    private static class DateDescComparator implements Comparator<Item> {
        @Override
        public int compare(Item obj1, Item obj2) {
            Long d1 = obj1.timestamp;
            Long d2 = obj2.timestamp;

            return d2.compareTo(d1);
        }
    }

    private static class TitleDescComparator implements Comparator<Item> {
        @Override
        public int compare(Item obj1, Item obj2) {
            String n1 = obj1.name;
            String n2 = obj2.name;

            return n2.compareTo(n1);
        }
    }

    private static class KeyComparator implements Comparator<Item> {
        @Override
        public int compare(Item obj1, Item obj2) {
            // A SortKey is built for both items on every comparison rather than once per item.
            var r1 = new SortKey(obj1);
            var r2 = new SortKey(obj2);

            return r1.key().compareTo(r2.key());
        }
    }

    private static class KeyDescComparator implements Comparator<Item> {
        @Override
        public int compare(Item obj1, Item obj2) {
            var o1 = new SortKey(obj1);
            var o2 = new SortKey(obj2);
            return o2.key().compareTo(o1.key());
        }
    }

    private static class RateComparator implements Comparator<Item> {
        @Override
        public int compare(Item i1, Item i2) {
            Float f1 = i1.getScore();
            Float f2 = i2.getScore();

            // Arguments are swapped, so higher scores come first.
            return f2.compareTo(f1);
        }
    }

    // ソート
    // sort
    public static ArrayList<Item> sortByDate(ArrayList<Item> items) {
        // Collections.sort is stable, so items with equal keys keep their previous relative order.
        Collections.sort(items, new DateComparator());
        return items;
    }

    // sort
    public static ArrayList<Item> sortByDateDesc(ArrayList<Item> items) {
        Collections.sort(items, new DateDescComparator());
        return items;
    }

    // sort
    public static ArrayList<Item> sortByTitle(ArrayList<Item> items) {
        Collections.sort(items, new TitleComparator());
        return items;
    }

    // sort
    public static ArrayList<Item> sortByTitleDesc(ArrayList<Item> items) {
        Collections.sort(items, new TitleDescComparator());
        return items;
    }

    // sort
    public static ArrayList<Item> sortByRate(ArrayList<Item> items) {
        Collections.sort(items, new RateComparator());
        return items;
    }

    // count
    // 同じタイトルをグループ化する
    public static ArrayList<Item> groupByTitle(ArrayList<Item> src) {
        // positions keeps, per normalized title, the source indexes in order; titles keeps
        // first-appearance order; counts only marks a title as seen.
        var positions = new HashMap<String, ArrayList<Integer>>();
        var counts = new HashMap<String, Integer>();
        var titles = new ArrayList<String>();
        var list = new ArrayList<Item>();

        int i = 0;
        for (Item s : src) {
            var name = normalizeTitle(s.name);
            var count = counts.get(name);
            counts.put(name, 1);

            var index = count == null ? new ArrayList<Integer>() : positions.get(name);
            if (count == null) {
                titles.add(name);
            }
            index.add(i++);
            positions.put(name, index);
        }

        // Groups come out in order of first appearance and each keeps source order; count is set
        // to 0 on a group's first item and 1 on the rest. E.g. A1, B1, A2 yields A1(0), A2(1),
        // B1(0). The source items themselves are changed.
        for (var title : titles) {
            var index = positions.get(title);
            int count = 0;
            for (var position : index) {
                var item = src.get(position);
                item.count = count;
                list.add(item);
                count = 1;
            }
        }

        return list;
    }

    // 昇順
    public static ArrayList<Item> sortByKey(ArrayList<Item> items) {
        Collections.sort(items, new KeyComparator());
        return items;
    }

    // 降順
    public static ArrayList<Item> sortByKeyDesc(ArrayList<Item> items) {
        Collections.sort(items, new KeyDescComparator());
        return items;
    }

    // フィルタ
    public static ArrayList<Item> filterByTitle(String filter, ArrayList<Item> src) {
        ArrayList<Item> results = new ArrayList<>();

        for (Item item : src) {
            // Case-sensitive substring match on the raw name, not the normalized title; an empty
            // filter keeps every item.
            if (item.name.contains(filter)) {
                results.add(item);
            }
        }
        return results;
    }
}
