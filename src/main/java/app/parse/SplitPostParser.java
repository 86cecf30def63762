/*
 * Splits normalized text into AA-mode posts at lines that are exactly "[SPLIT]". Each run of lines
 * between separators becomes one Post, and the item's page and count fields are set from the raw
 * line count.
 */
package app.parse;

import java.util.ArrayList;

import net.r401.yaruobbs.data.model.Item;
import net.r401.yaruobbs.data.model.Post;

import app.settings.AaMode;
import app.settings.ListState;
import app.text.AaTextNormalizer;

public class SplitPostParser extends PostParser {
  public SplitPostParser(Item item) {
    super(item);
  }

  @Override
  public ListState parse(String text, int page, int perPage, AaMode aaMode) {
    ListState listState = new ListState();
    listState.currentItem = this.item;
    ArrayList<Post> arrayList = new ArrayList<>();
    // CRLF is tried first so it counts as a single break, and the count below is of lines, not
    // posts.
    String[] lines = AaTextNormalizer.normalize(text).split("\\r\\n|\\n|\\r");
    listState.currentItem.page = 1;
    listState.currentItem.posts = lines.length;
    listState.currentItem.oldCount = listState.currentItem.posts;
    StringBuilder sb = new StringBuilder();
    for (String line : lines) {
      // The marker is dropped, so "a", "[SPLIT]", "b" gives the bodies "a\n" and "b\n". A line
      // with extra spaces around the marker stays in the body.
      if (!line.equals("[SPLIT]")) {
        sb.append(line);
        sb.append("\n");
      } else {
        // Empty chunks are skipped, so leading or repeated separators add no post.
        if (sb.length() > 0) {
          Post post = new Post();
          post.aaMode = AaMode.AA;
          // Every post gets the mode label followed by 1, so all posts share the same name.
          post.name = String.format("%s%s", post.aaMode.getLabel(), 1);
          post.body = sb.toString();
          arrayList.add(post);
        }
        sb = new StringBuilder();
      }
    }
    // Text after the last separator, or the whole text when there is none, becomes the final post.
    if (sb.length() > 0) {
      Post lastPost = new Post();
      lastPost.aaMode = AaMode.AA;
      lastPost.name = String.format("%s%s", lastPost.aaMode.getLabel(), 1);
      lastPost.body = sb.toString();
      arrayList.add(lastPost);
    }
    listState.posts = arrayList;
    return listState;
  }
}
