/*
 * Callbacks for opening, selecting or removing one Item.
 */
package contextmenu;

import net.r401.yaruobbs.data.model.Item;

public interface ItemActionListener {
    void onOpenItem(Item item);
    void onSelectItem(Item item);
    void onRemoveItem(Item item);
}
