/*
 * Turns a board's subject list into THREAD items. Each item copies the board's type, URL, category
 * and board id from the parsed item. Lines that do not match the pattern are skipped without
 * error.
 */
package app.parse;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.r401.yaruobbs.data.model.Item;

import app.settings.AaMode;
import app.settings.ListState;
import app.settings.StorageKey;

/**
 * Parses a board's thread list, one thread a line: "1234567890.dat<>title (12)", or
 * "1234567890.cgi,title(12)" on SHITARABA boards. Each thread becomes a THREAD item at the board's
 * location; its timestamp is the key, the creation time in seconds.
 */
public class SubjectParser extends PostParser {
  /**
   * Group 1 is the key, 2 the title without the one space before the count, and 3 the post count.
   * For example, 1234567890.dat<>Title (12) gives key 1234567890, title Title and 12 posts.
   */
  private final Pattern linePattern = Pattern.compile("^([0-9]+)\\.(?:dat<>|cgi,)(.*?) ?\\(([0-9]+)\\)\\s*$");

  public SubjectParser(Item item) {
    super(item);
  }

  @Override
  public ListState parse(String text, int page, int perPage, AaMode aaMode) {
    ListState listState = new ListState();
    listState.currentItem = this.item;
    long now = System.currentTimeMillis();
    for (String line : text.split("\n")) {
      Matcher m = linePattern.matcher(line);
      if (!m.find()) {
        continue;
      }
      Item thread = new Item(StorageKey.THREAD);
      thread.siteType = this.item.siteType;
      thread.boardUrl = this.item.boardUrl;
      thread.category = this.item.category;
      thread.boardId = this.item.boardId;
      thread.threadId = m.group(1);
      thread.name = m.group(2);
      thread.posts = Integer.valueOf(m.group(3));
      thread.timestamp = Long.valueOf(m.group(1));
      // Every thread is scored against the same time, taken once before the loop.
      thread.updateScore(now);
      listState.items.add(thread);
    }
    return listState;
  }
}
