/*
 * Fills display text for list items and posts: the bind methods write title and subtitle into
 * item.details, the format methods build HTML that Html.fromHtml turns into styled header and body
 * text on a Post, and detectPostType settles an AUTO display mode. Subtitles share formatDateTime
 * and formatSize, so dates and sizes look alike everywhere. Only fields of the passed object are
 * written, and no state is kept between calls.
 */
package app.board;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Html;

import java.text.DateFormat;
import java.util.Date;
import java.util.regex.Pattern;

import app.settings.AaMode;
import net.r401.yaruobbs.R;
import net.r401.yaruobbs.data.model.Item;
import net.r401.yaruobbs.data.model.Post;

public class ItemFormatter {
    /*
     * ItemDetailの設定
     */

    // タイトルのみ
    public static void bindTitle(Item item) {
        item.details.title = item.name;
    }

    // スレ更新
    public static void bindUpdateDate(Item item, Context context) {
        item.details.title = item.memo;
        item.details.subtitle = String.format("更新日: %s", formatDateTime(item.timestamp, context));
    }

    // タグ
    public static void bindTag(Item item, Context context) {
        item.details.title = item.memo;
        if (item.note.isEmpty()) {
            item.details.subtitle = "";
        } else {
            item.details.subtitle = String.format("[%s]", item.note);
        }
    }

    // タグとサイズ・更新日
    public static void bindTagAndDate(Item item, Context context) {
        item.details.title = item.memo;
        if (item.note.isEmpty()) {
            // With a tag, the bracketed tag takes its own line above the size and date.
            item.details.subtitle = String.format("%s   更新日: %s", formatSize(item.size), formatDateTime(item.timestamp, context));
        } else {
            item.details.subtitle = String.format("[%s]\n%s   更新日: %s", item.note, formatSize(item.size), formatDateTime(item.timestamp, context));
        }
    }

    // 件数とアクセス日時
    @SuppressLint("DefaultLocale")
    public static void bindAccessCount(Item item, Context context) {
        item.details.title = item.name;
        item.details.subtitle = String.format("%s件  アクセス: %s", item.posts, formatDateTime(item.lastRead, context));
    }

    // 件数と1日あたりの投稿数
    @SuppressLint("DefaultLocale")
    public static void bindPostRate(Item item) {
        item.details.title = item.name;
        item.details.subtitle = String.format("%s件  %.2f 投稿/日", item.posts, item.getScore());
    }

    /*
     * 投稿の書式設定
     */

    // 番号のみ
    public static void formatPostNumber(Post post) {
        post.headerText = Html.fromHtml(String.format("<font color='#3069b4'>%s</font>", post.number));
    }

    // 番号と名前
    public static void formatPostHeader(Post post) {
        post.headerText = Html.fromHtml(String.format("<font color='#3069b4'>%s</font>", post.number).concat(String.format(" <font color='#65382b'>%s</font>", post.name)));
    }

    // 投稿
    public static void formatPost(Post post) {
        post.bodyText = Html.fromHtml(post.body);

        String number = String.format("<font color='#3069b4'>%s</font>", post.number);
        // A non-empty trip switches the author colour, and the trailing <br> puts the date and ID
        // on a second header line.
        String author = String.format("<font color='#%s'> %s %s[%s]</font><br>", post.trip.isEmpty() ? "666666" : "5fbb68", post.name, post.trip, post.mail);
        String date = String.format("<font color='#65382b'>%s</font> &nbsp; ", post.date);
        // idCount carries the "(n/total)" text set by PostFilter.markIdCounts, which must run
        // first for the counts to appear.
        String id = String.format("<font color='#2b654f'>%s %s</font> ", post.userId, post.idCount);

        post.headerText = Html.fromHtml(number.concat(author).concat(date).concat(id));
    }

    // 投稿タイプ（AAかテキストかを判定する）
    public static void detectPostType(Post post) {
        // Any mode other than AUTO is kept as already chosen.
        if (post.aaMode != AaMode.AUTO) {
            return;
        }

        var line = Pattern.compile("[\\u2500-\\u254b\\u25a0-\\u266f\\\"-~]");
        // AA is chosen when the body holds either full-width space run or wholly matches line;
        // TEXT only when none of the three checks hold.
        post.aaMode = !post.body.contains("　 　") && !post.body.contains("　　　　") && !line.matcher(post.body).matches() ? AaMode.TEXT : AaMode.AA;
    }

    /*
     * 描画メソッド
     */

    // 日付と時刻を端末の書式で返す
    private static String formatDateTime(Long timestamp, Context context) {
        // Zero shows a placeholder instead of the epoch date; the Long is unboxed here, so it must
        // not be null.
        if (timestamp == 0) {
            return "-- --";
        }

        // Both formats follow the device locale and its 12/24-hour setting, read through the
        // context.
        DateFormat date = android.text.format.DateFormat.getLongDateFormat(context);
        DateFormat time = android.text.format.DateFormat.getTimeFormat(context);

        Date dateTime = new Date(timestamp);
        return date.format(dateTime) + " " + time.format(dateTime);
    }

    // フィルタされた件数の表示
    @SuppressLint("DefaultLocale")
    public static String formatFilterTitle(int size, Context context) {
        if (size <= 0) {
            return "";
        }

        return String.format("%s : %d", context.getString(R.string.title_filterd), size);
    }

    // 130KB
    public static String formatSize(int size) {
        // Integer division picks the unit, so MB starts only above 1024 KiB: 2,000,000 bytes gives
        // 1953 and rounds to 1.9MB, while 1,048,576 bytes stays 1024.0KB; whole values print with
        // .0.
        if (size / 1024 > 1024) {
            return String.format("%sMB", Math.round(size / 1024.0 / 1024.0 * 10.0) / 10.0);
        } else {
            return String.format("%sKB", Math.round(size / 1024.0 * 10.0) / 10.0);
        }
    }

    // 一覧に表示するタイトル
    @SuppressLint("DefaultLocale")
    public static String formatItemTitle(Item item, Context context) {
        String pages = "";
        // Pages show only beyond two, e.g. page 3 of 5 adds " 3/5".
        if (item.pages > 2) {
            pages = String.format(" %d/%d", item.page, item.pages);
        }

        // Without extra, an empty name falls back to the kind's localized title and unread adds a
        // prefix; with extra, a search label replaces the name.
        if (item.extra.isEmpty()) {
            String baseTitle = item.name.isEmpty() ? item.kind.getLocalizedTitle(context) + pages : item.name + pages;
            return (item.unread ? "[過去ログ]" : "") + baseTitle;
        }
        return String.format("[%s:%s] %s", context.getString(R.string.menu_search), item.extra, pages);
    }

}
