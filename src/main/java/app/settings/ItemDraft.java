package app.settings;

import app.bbs.SortKey;
import net.r401.yaruobbs.data.model.Item;

public class ItemDraft {
    public long id = 0L;
    public String title = "";
    public SiteType siteType = SiteType.NULL;
    public String boardUrl = "";
    public long accessedAt = 0L;
    public long updatedAt = 0L;

    /**
     * boardUrl feeds both the SortKey and item.boardUrl. The sort order is always PDATE_DESC, whatever
     * the draft holds.
     */
    public Item toItem() {
        Item item = new SortKey(this.boardUrl).createItem(StorageKey.BBS);
        item.id = this.id;
        item.name = this.title;
        item.boardUrl = this.boardUrl;
        item.siteType = this.siteType;
        item.lastRead = this.accessedAt;
        item.timestamp = this.updatedAt;
        item.sortKey = SortOrder.PDATE_DESC;
        return item;
    }
}
