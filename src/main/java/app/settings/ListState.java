/*
 * Mutable holder for one list screen's data: filters, items, posts and their lookup by int id,
 * plus counts, status code and HTML. Every field starts non-null.
 */
package app.settings;

import android.util.SparseArray;

import java.util.ArrayList;

import net.r401.yaruobbs.data.model.Item;
import net.r401.yaruobbs.data.model.Post;

public final class ListState {
    public ArrayList<StringBooleanPair> filters = new ArrayList<>();
    public ArrayList<ArrayList<Item>> itemGroups = new ArrayList<>();
    public ArrayList<Item> items = new ArrayList<>();
    public ArrayList<Post> posts = new ArrayList<>();
    public Item currentItem = new Item();
    public int filteredCount = 0;
    public int statusCode = 0;
    public String html = "";
    public SparseArray<Post> postsById = new SparseArray<>();
}
