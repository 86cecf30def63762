/*
 * Builds AA-mode posts only from lines enclosed between a "[SPLIT]" line and a "[SPLIT_END]" line.
 * All other lines are discarded, and the item's page and count fields are set from the raw line
 * count.
 */
package app.parse;

import java.util.ArrayList;

import net.r401.yaruobbs.data.model.Item;
import net.r401.yaruobbs.data.model.Post;

import app.settings.AaMode;
import app.settings.ListState;
import app.text.AaTextNormalizer;

public class BlockPostParser extends PostParser {
  public BlockPostParser(Item item) {
    super(item);
  }

  @Override
  public ListState parse(String text, int page, int perPage, AaMode aaMode) {
    ListState listState = new ListState();
    listState.currentItem = this.item;
    ArrayList<Post> arrayList = new ArrayList<>();
    String[] lines = AaTextNormalizer.normalize(text).split("\\r\\n|\\n|\\r");
    listState.currentItem.page = 1;
    listState.currentItem.posts = lines.length;
    listState.currentItem.oldCount = listState.currentItem.posts;
    StringBuilder sb = new StringBuilder();
    boolean inBlock = false;
    for (String line : lines) {
      // Markers must match the whole line, so " [SPLIT]" with a space is ordinary text. A second
      // "[SPLIT]" before an end marker throws away the lines gathered so far.
      if (line.equals("[SPLIT]")) {
        sb = new StringBuilder();
        inBlock = true;
      } else if (line.equals("[SPLIT_END]")) {
        // An empty block adds no post. The buffer is not cleared here, but nothing is appended
        // again until the next "[SPLIT]" resets it.
        if (sb.length() > 0) {
          Post post = new Post();
          post.aaMode = AaMode.AA;
          post.name = String.format("%s%s", post.aaMode.getLabel(), 1);
          post.body = sb.toString();
          arrayList.add(post);
        }
        inBlock = false;
      } else if (inBlock) {
        sb.append(line);
        sb.append("\n");
      }
    }
    listState.posts = arrayList;
    return listState;
  }
}
