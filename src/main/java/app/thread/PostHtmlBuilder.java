/*
 * Assembles a complete HTML page for a WebView from a ListState of posts. toHtml joins a head,
 * holding CSS built from the current settings, with a body made of optional up and down page
 * buttons, one div per post and trailing padding, and then appends the script tags. The fluent
 * setters only store fields and return this, so they can be called in any order, but setPosts must
 * be called before toHtml because posts has no default. The padding strings are fixed once in the
 * constructor.
 */
package app.thread;

import android.content.Context;

import java.util.ArrayList;

import app.board.ItemFormatter;

import app.settings.AaMode;
import app.settings.FontType;
import app.settings.ListState;
import app.settings.ThemeColor;

import app.support.AppUtil;

import net.r401.yaruobbs.data.model.Post;

public class PostHtmlBuilder {
    private ListState posts;
    private int currentPage = 1;
    private int pageCount = 1;
    private final String postPadding;
    private final String dateTimePadding;
    private final String aaPadding;
    private String font = FontType.ROBOTOJAA.getFileName();
    private int aaFontSize = 14;
    private int textFontSize = 16;

    private boolean tableLayout = true;

    /**
     * Only buildCss reads this pixel width, to size the table-layout columns and cap image width,
     * so a change takes effect on the next toHtml.
     */
    private int viewportWidth = 1000;
    private ThemeColor theme = ThemeColor.fromColorName("white");

    public PostHtmlBuilder(Context context) {

        // Large screens get extra bottom and left padding around each post, while smaller screens
        // get tighter, even side padding.
        if(AppUtil.isLargeScreen(context)){
            this.postPadding = "0em 0em 2em 0.8em";
            this.dateTimePadding = "0.5em 0em 0.5em 0em";
            this.aaPadding = "0.5em";
        }else{
            this.postPadding = "0em 0.5em 1em 0.5em";
            this.dateTimePadding = "0.5em 0 0.5em 0";
            this.aaPadding = "0.4em 0.4em 0.5em 0.4em";
        }
    }


    /**
     * Both scripts are deferred and are appended after the closing html tag by toHtml, so they run
     * once the document has been parsed.
     */
    private String scriptTags() {
        return "<script defer type=\"text/javascript\" src=\"file:///android_asset/jquery-3.4.1.min.js\"></script>" +
                "<script defer type=\"text/javascript\" src=\"file:///android_asset/ita.js\"></script>" ;
    }

    /**
     * Every mode other than TEXT, AUTO included, gets the raa/aa classes, which keep whitespace
     * and lay out as art; TEXT gets rtxt/txt, which wrap. The ids r<number> and c<number> let page
     * scripts find a post's wrapper and content. The body is inserted as is.
     */
    private String buildPostBody(Post p) {
        if(p.aaMode != AaMode.TEXT) {
            return String.format("<div id=\"r%s\" class=\"raa\"><div id=\"c%s\" class=\"aa\">%s</div></div>",
                    p.number, p.number, p.body);
        }else{
            return String.format("<div id=\"r%s\" class=\"rtxt\"><div id=\"c%s\" class=\"txt\">%s</div></div>",
                    p.number, p.number, p.body);
        }

    }

    /**
     * Substitutes one theme color, written without its leading #, into a rule template that
     * supplies the #.
     */
    private String styleRule(String format, String color) {
        return String.format(format, color);
    }


    private String buildHeader(Post p) {
        // Names whose trip contains ◆ use the trip class, which is drawn in the accent color; all
        // others use the gray class.
        String color =  p.trip.contains("◆") ?"trip":"gray";

        // Anchor a<number> is the in-page jump target for the post; the line shows number, name
        // and trip, mail in brackets, the date, and the ID with its count.
        return String.format("<div class=\"datetime\"><a name=\"a%s\"><span class=\"postid\">%s</span></a> <span class=\"%s\">%s%s [%s]</span> %sID:<span class=\"uid\">%s%s</span></div>",
                p.number, p.number,
                color, p.name, p.trip, p.mail,
                p.date, p.userId, p.idCount);
    }

    private String buildCss() {
        String css = "";
        // Example: a text size of 16 gives a 14px date line; any text size up to 12 gives the 10px
        // floor.
        int datetimeFontSize = Math.max(textFontSize - 2, 10);
        // With the default 1000px viewport and 16px text this is 984px, and images are capped at
        // 968px.
        int aaWidth = viewportWidth - textFontSize;
        String fontName = "AAfont";
        String fontPath = "file:///android_asset/fonts/"+font;
        css += " @font-face { font-family: '"+fontName+"'; " +
                "src:url('" +fontPath+ "'); }\n" +
         " html, body, article { padding:0; margin: 0; font-family: "+fontName+
                "; }\n" +
         " body { color:#"+theme.getTextColor()+"; background-color: #"+
                theme.getBackgroundColor() + ";\n"+
         "         border-right: solid #cacaca 1px; border-bottom: solid #cacaca 1px; font-size:"+
                 textFontSize+ "px; }\n" +
         " * { -webkit-text-size-adjust: 100%; }\n" +
         " * { -webkit-user-select: none; -webkit-touch-callout: none; }\n" +
         " img { max-width: "+ (aaWidth - 16) +"px; height: auto;} ";
        // The header colors follow as separate rules, so each part takes its own theme color on
        // top of this shared layout.
        css += " .datetime { padding:"+dateTimePadding+"; font-size:"+datetimeFontSize+
                "px; line-height:1.4; display: auto; white-space: normal; " +
                "font-family: sans-serif;} ";
        css += styleRule(" .datetime {color: #%s;}", theme.getSecondaryTextColor());
        css += styleRule(" .postid {color: #%s;}", theme.getVisitedLinkColor());
        css += styleRule(" .trip {color: #%s;}", theme.getAccentColor());
        css += styleRule(" .uid {color: #%s;}", theme.getHighlightColor());

        css += styleRule(" .btn { border:1px solid #%s; color:#ffffff; padding:2px; } ", theme.getDividerColor());
        css += styleRule(" .btn:active { border:1px solid #%s; background-color:#cacaca; padding:2px; } ", theme.getDividerColor());

        css += " .B_Arrow_Up   { margin: 20px 20px 20px 20px; } " +
               " .B_Arrow_Down { margin: 20px 20px 20px 20px; } " +
               " .btn_in { display:block; padding: 8px; }"+
               " .bottom_padding { margin: 0px 20px 60px 20px; }";


        css += styleRule(" .rpopup {color: #%s;}", theme.getLinkColor());
        css += styleRule(" .rlink {color: #%s;}", theme.getLinkColor());

        // post : layout without the body table
        String blockLayoutCss = " .post { padding: "+postPadding+ // Top R B L
                "; border-top: 1px solid #cacaca;" +
                " font-style: normal; font-weight: normal;" +
                " letter-spacing: 0; text-shadow: none;} ";
        blockLayoutCss += " .raa { overflow: auto; " +
                "white-space: nowrap; }  ";

        blockLayoutCss +=       " .rtxt {}  ";

        blockLayoutCss += " .aa  { "+
                "padding:"+aaPadding+"; "+
                "overflow: auto; "+
                "display: table-cell; "+
                "line-height:1.125; "+
                "font-size:"+aaFontSize+"px; "+
                "font-family: AAFont;} ";

        blockLayoutCss += " .txt { padding:"+
                aaPadding+"; "+
                "overflow: auto; "+
                "display: block; "+
                "     line-height:1.4; " +
                "font-size:"+textFontSize+"px; "+
                "font-family: sans-serif; word-wrap: break-word;"+
                "word-break:normal;} ";


        // Table layout makes body a table and gives the date line and text cells a fixed aaWidth.
        // .raa has no overflow: auto here, so wide art can widen the page itself instead of
        // scrolling inside its own box as in the block variant.
        String tableLayoutCss = " body{display:table;} .post { padding:"+postPadding+"; " +
                "border-top: 1px solid #cacaca;" +
                " font-style: normal; font-weight: normal;" +
                " letter-spacing: 0; text-shadow: none;} ";
        tableLayoutCss += " .raa { white-space: nowrap; }  ";

        tableLayoutCss += " .datetime {" +
                "width: "+ aaWidth+ "px; } ";
        tableLayoutCss +=       " .rtxt { display: table-cell;" +
                "width:  " + aaWidth +"px; } ";


        tableLayoutCss += " .aa  { "+
                "padding:"+aaPadding+"; "+
                "overflow: auto; "+
                "display: table-cell; "+
                "line-height:1.125; "+
                "font-size:"+aaFontSize+"px; "+
                "font-family: AAFont;} ";

        tableLayoutCss += " .txt { padding:"+
                aaPadding+"; "+
                "overflow: auto; "+
                "display: block; "+
                "     line-height:1.4; " +
                "font-size:"+textFontSize+"px; "+
                "font-family: sans-serif; word-wrap: break-word;"+
                "word-break:normal;} ";
        // Only one of the two layout blocks is emitted; every rule added before it applies to
        // both.
        css += tableLayout ? tableLayoutCss : blockLayoutCss;

        return css;
    }

    private String buildPost(Post p) {
        // For AUTO, detectPostType runs on the post before buildPostBody reads p.aaMode; a post
        // still left as AUTO is drawn as art, since only TEXT selects the text classes.
        if(p.aaMode == AaMode.AUTO) {
            ItemFormatter.detectPostType(p);
        }
        // The outer div id is the bare post number, and the header and body each sit on their own
        // line inside it.
        return String.format(
                "<div id=\"%s\" class=\"post\" ontouchstart=\"\" >" +
                           "%s\n" +
                           "%s\n" +
                           "</div>\n\n", p.number, buildHeader(p), buildPostBody(p));
    }

    private String bottomPadding() {
        return "<div class=\"bottom_padding\"></div>";
    }
    /**
     * No button is drawn at an edge: there is no down arrow on the last page and no up arrow on
     * page 1. Example: page 1 of 1 shows neither button, while page 2 of 3 shows both. The BLACK
     * theme uses white icons and every other theme black ones. A click calls nextPage or prevPage
     * on appJsInterface, which the WebView has to expose to the page.
     */
    private String navButton(boolean down, int currentPage, int pageCount) {
        String navTag;
        if(down && (currentPage == pageCount)){
            return "";
        }
        if((!down) && (currentPage == 1)){
            return "";
        }
        if (down) {
            String arrow = this.theme == ThemeColor.BLACK ?
                    "file:///android_asset/images/ic_arrow_downward_white_36dp.png" :
                    "file:///android_asset/images/ic_arrow_downward_black_36dp.png";
            String jsact = "appJsInterface.nextPage();";
            navTag = "<div class=\"B_Arrow_Down btn\"><a class=\"btn_in\" onclick=\"" + jsact + "\"><img src=\"" + arrow + "\" height=\"36\" width=\"36\"></a></div>";
        } else {
            String arrow = this.theme == ThemeColor.BLACK ?
                    "file:///android_asset/images/ic_arrow_upward_white_36dp.png" :
                    "file:///android_asset/images/ic_arrow_upward_black_36dp.png";
            String jsact = "appJsInterface.prevPage();";
            navTag = "<div class=\"B_Arrow_Up btn\"><a class=\"btn_in\" onclick=\"" + jsact + "\"><img src=\"" + arrow + "\" height=\"36\" width=\"36\"></a></div>";
        }
        return navTag;
    }
    /**
     * An empty list gives an empty article element.
     */
    private String buildPosts(ArrayList<Post> items) {
        StringBuilder postsTag = new StringBuilder();
        for (Post p : items) {
            postsTag.append(buildPost(p));
        }
        return postsTag.toString();
    }


    public PostHtmlBuilder setFont(String font) {
        this.font = font;
        return this;
    }

    public PostHtmlBuilder setAaFontSize(int aaFontSize) {
        this.aaFontSize = aaFontSize;
        return this;
    }

    public PostHtmlBuilder setTheme(ThemeColor theme) {
        this.theme = theme;
        return this;
    }

    public String toHtml() {
        // The CSS sits inside an HTML comment within the style element, and the meta viewport
        // turns off user zoom.
        String header =
                "<html>\n" +
                        "<head>\n" +
                        "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">\n" +
                        "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1, minimum-scale=1.0,maximum-scale=1.0,user-scalable=no\">\n" +
                        "<style type=\"text/css\">\n" +
                        "<!-- \n" +
                        buildCss() +
                        "\n --></style>\n" +
                        "</head>\n\n";
        // Body order is the up button, the article of posts, the down button and the bottom
        // padding; the scripts come after the closing tags.
        String body =
                "<body >\n" +
                        navButton(false, this.currentPage, this.pageCount) +
                        "<article>\n" +
                        buildPosts(posts.posts) +
                        "</article>\n" +
                        navButton(true, this.currentPage, this.pageCount) +
                        bottomPadding() +
                        "</body></html>"+
                        scriptTags();

        return header+body;
    }

    public PostHtmlBuilder setPosts(ListState p) {
        this.posts = p;
        return this;
    }

    public PostHtmlBuilder setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
        return this;
    }

    public PostHtmlBuilder setPageCount(int pageCount) {
        this.pageCount = pageCount;
        return this;
    }

    /**
     * Sets the base body size, the text-post size and the date-line size derived from it in
     * buildCss.
     */
    public PostHtmlBuilder setTextFontSize(int textFontSize) {
        this.textFontSize = textFontSize;
        return this;

    }

    public PostHtmlBuilder setTableLayout(boolean tableLayout) {
        this.tableLayout = tableLayout;
        return this;

    }

    public PostHtmlBuilder setViewportWidth(int viewportWidth) {
        this.viewportWidth = viewportWidth;
        return this;
    }
}
