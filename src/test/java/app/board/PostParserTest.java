/*
 * Checks that both parsers accept lines with missing fields. parsePost takes a dat line plus its
 * post number, and parseStoredPost takes a line that begins with the number itself.
 */
package app.board;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PostParserTest {

    @Test
    public void linesWithoutTheTrailingFieldsStillParse() {
        // A first dat line with an empty title, and a rawmode line with no title and no ID
        PostParser parser = new PostParser();
        assertEquals("本文", parser.parsePost("名無し<><>2020/01/01 ID:abc<>本文<>", 1).body);
        assertEquals("二番目", parser.parseStoredPost("2<>名無し<><>2020/01/01<>二番目<><>").body);
    }
}
