/*
 * Checks that HtmlThreadParser turns read.cgi-style HTML rows into dat lines of number, name,
 * mail, date, body and title separated by <>, giving the title only on line one.
 */
package app.parse;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HtmlThreadParserTest {

    @Test
    public void rowsWithoutMailOrIdLeaveThoseFieldsEmpty() {
        String html = "<title>スレタイ</title>\n"
                + "<dt>1 ：<font color=\"#008800\"><b>名無し</b></font>：2020/01/01(水) 12:00:00<dd> 本文\n"
                + "<dt>2 ：<b>名無し</b>◆trip<b></b>：2020/01/01(水) 12:00:02<dd> 二番目\n";
        assertEquals("1<>名無し<><>2020/01/01(水) 12:00:00<> 本文<>スレタイ<>\n"
                + "2<>名無し</b>◆trip<b><><>2020/01/01(水) 12:00:02<> 二番目<><>\n", new HtmlThreadParser().parseThread(html));
    }
}
