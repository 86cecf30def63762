/*
 * Turns a whole thread's text into posts, one per line, and then cuts out one page. The paging
 * totals are written back onto the item. SHITARABA lines go through parseStoredPost, and others
 * through parsePost together with their line number.
 */
package app.parse;

import java.util.ArrayList;

import net.r401.yaruobbs.data.model.Item;
import net.r401.yaruobbs.data.model.Post;

import app.settings.AaMode;
import app.settings.ListState;
import app.settings.SiteType;

/**
 * Parses a thread's data: dat lines (name<>mail<>date ID:x<>body<>title), or numbered rawmode
 * lines for SHITARABA items. parse takes the page number and the posts per page; posts holds that
 * page and postsById every post.
 */
public class DatPostParser extends PostParser {
  public DatPostParser(Item item) {
    super(item);
  }

  @Override
  public ListState parse(String text, int page, int perPage, AaMode aaMode) {
    ListState listState = new ListState();
    listState.currentItem = this.item;
    app.board.PostParser lineParser = new app.board.PostParser();
    ArrayList<Post> all = new ArrayList<>();
    int n = 0;
    for (String line : text.split("\n")) {
      n++;
      Post post = this.item.siteType == SiteType.SHITARABA
          ? lineParser.parseStoredPost(line)
          : lineParser.parsePost(line, n);
      post.aaMode = aaMode;
      // The first post carries the thread title.
      if (n == 1 && !lineParser.threadTitle.isEmpty()) {
        this.item.name = lineParser.threadTitle;
      }
      // A repeated post number keeps only the later post in postsById, while all keeps both.
      listState.postsById.put(post.number, post);
      all.add(post);
    }
    // Ceiling division with a floor of 1: 25 posts at 10 per page give 3 pages.
    int lastPage = Math.max(1, (all.size() + perPage - 1) / perPage);
    // Clamps the requested page into range: page 0 becomes 1, and page 9 of 3 becomes 3.
    page = Math.max(1, Math.min(page, lastPage));
    this.item.page = page;
    this.item.pages = lastPage;
    this.item.posts = all.size();
    // For page 3 of 25 posts at 10 per page, this takes indexes 20 to 24. The slice is copied into
    // a new list.
    listState.posts = new ArrayList<>(all.subList((page - 1) * perPage, Math.min(page * perPage, all.size())));
    return listState;
  }
}
