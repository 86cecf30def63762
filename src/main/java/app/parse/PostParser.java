/*
 * Base for the parsers here, holding the Item whose page and count fields subclasses reset while
 * parsing.
 */
package app.parse;

import net.r401.yaruobbs.data.model.Item;

import app.settings.AaMode;
import app.settings.ListState;

public class PostParser {
  protected Item item;

  public PostParser(Item item) {
    this.item = item;
  }

  public ListState parse(String text, int page, int perPage, AaMode aaMode) {
    throw null;
  }
}
