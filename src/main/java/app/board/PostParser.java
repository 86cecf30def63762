/*
 * Turns one "<>"-separated line into a Post: each parse method creates a fresh Post in the shared
 * post field, and parseName and parseDateAndId write into that field, so they must run after it is
 * set. Bodies pass through linkifyBody to become HTML with link, image and reply anchors.
 * threadTitle keeps the last title read, and replyNumbers keeps growing across collectReplies
 * calls.
 */
package app.board;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.text.AaTextNormalizer;
import net.r401.yaruobbs.data.model.Post;

public class PostParser {
    public Post post;
    private final Pattern tagPattern = Pattern.compile("<.*?>");
    private final Pattern namePattern = Pattern.compile("(.*?) (.*+)");

    private final Pattern linkPattern = Pattern.compile("(https?)(:\\/\\/[-_.!~*'()a-zA-Z0-9;\\/?:\\@&=+\\$,%#]+)");
    private final Pattern ttpLinkPattern = Pattern.compile("(?<!h)(ttps?)(:\\/\\/[-_.!~*'()a-zA-Z0-9;\\/?:\\@&=+\\$,%#]+)");
    private final Pattern imageLinkPattern = Pattern.compile("(https?)(:\\/\\/[-_.!~*'()a-zA-Z0-9;\\/?:\\@&=+\\$,%#]+).(jpg|png|jpeg|JPG|PNG)</a>");

    private final Pattern wavyDashPattern = Pattern.compile("&#8726;");
    private final Pattern replyPattern = Pattern.compile("&gt;&gt;([0-9]*+)");

    public ArrayList<Integer> replyNumbers = new ArrayList<>();
    public String threadTitle = "";

    // 「日付 ID:xxx」を日付とIDに分ける
    private void parseDateAndId(String text) {
        // Only a line with exactly one " ID:" is split, e.g. "D ID:abc" gives date "D" and ID
        // "abc"; otherwise date and ID are left unset.
        String[] dateline = text.split(" ID:");
        if (dateline.length != 2) {
            return;
        }

        var date = dateline[0];
        if (date != null) {
            post.date = date;
        }

        var id = dateline[1];
        if (id != null) {
            post.userId = id;
        }
    }

    private String linkifyBody(String text) {
        text = ttpLinkPattern.matcher(text).replaceAll("h$1$2");
        text = linkPattern.matcher(text).replaceAll("<a class=\"rlink\" data-url=\"$1$2\" onclick=\"appJsInterface.linkPage(this.getAttribute('data-url'));\">$1$2</a>");
        text = imageLinkPattern.matcher(text).replaceAll("<br><img src=\"$1$2.$3\"></a><br>$1$2.$3<br>");
        // Only escaped ">>" markers are wrapped, with the whole marker as link text and the digits
        // passed to the popup.
        text = replyPattern.matcher(text).replaceAll("<a class=\"rpopup\" onclick=\"appJsInterface.popupPost('$1')\">$0</a>");

        var wavyDash = wavyDashPattern.matcher(text);
        if (wavyDash.find()) {
            text = wavyDash.replaceAll("&#10741;");
        }
        return text;
    }

    private void parseName(String text) {
        text = tagPattern.matcher(text).replaceAll("");

        var matcher = namePattern.matcher(text);
        // The text splits at its first space, e.g. "Name ◆abc" gives name "Name" and trip "◆abc";
        // with no space, text holding ◆ becomes the trip.
        if (matcher.find()) {
            post.name = matcher.group(1);
            post.trip = matcher.group(2);
        } else if (text.contains("◆")) {
            post.trip = text;
        } else {
            post.name = text;
        }
    }

    // 名前<>メール<>日付 ID:xxx<>本文<>... の1行を読み込む
    public Post parsePost(String line, int number) {
        post = new Post();
        String[] fields = line.split("<>");
        post.number = number;

        // String.split drops trailing empty fields; with fewer than four fields the post gets only
        // its number.
        if (fields.length > 3 && fields[3] != null) {
            parseName(fields[0]);
            post.mail = fields[1];
            parseDateAndId(fields[2]);
            post.body = linkifyBody(fields[3]);
        }

        // 1のレスにある場合のみ
        if (number == 1 && fields.length > 4) {
            threadTitle = AaTextNormalizer.normalize(fields[4]);
        }

        return post;
    }

    public void collectReplies(String line) {
        var matcher = replyPattern.matcher(line);
        while (matcher.find()) {
            // The possessive digit group can match nothing, so empty matches are skipped before
            // parsing.
            if (!matcher.group(1).isEmpty()) {
                replyNumbers.add(Integer.valueOf(matcher.group(1)));
            }
        }
    }

    // 番号<>名前<>メール<>日付<>本文<>...<>ID の1行を読み込む
    public Post parseStoredPost(String line) {
        post = new Post();
        String[] fields = line.split("<>");
        // Needs at least five fields and a numeric first field, or this throws.
        post.number = Integer.parseInt(fields[0]);
        parseName(fields[1]);
        post.mail = fields[2];
        post.date = fields[3];
        post.body = linkifyBody(fields[4]);
        // Unlike parseLogPost, this resets threadTitle to empty when no sixth field exists.
        threadTitle = fields.length > 5 ? AaTextNormalizer.normalize(fields[5]) : "";

        // 7列目はID（無い場合もある）
        if (fields.length > 6 && fields[6] != null) {
            post.userId = fields[6];
        }

        return post;
    }

    // 番号<>名前<>メール<>日付<>本文<>...<>ID の1行を読み込む（6列目は使わない）
    public Post parseLogPost(String line) {
        post = new Post();
        String[] fields = line.split("<>");
        post.number = Integer.parseInt(fields[0]);
        parseName(fields[1]);
        post.mail = fields[2];
        post.date = fields[3];
        post.body = linkifyBody(fields[4]);

        // 7列目はID（無い場合もある）
        if (fields.length > 6 && fields[6] != null) {
            post.userId = fields[6];
        }

        return post;
    }
}
