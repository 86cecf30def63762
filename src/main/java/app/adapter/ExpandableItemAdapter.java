/*
 * Feeds an ExpandableListView from a ListState: the group count comes from data.filters and each
 * group's children from the matching list in data.itemGroups. Group rows show the filter name and
 * child rows show each Item's memo, both at the font size given to the constructor. Both row kinds
 * recycle convertView by keeping a small holder in the view tag, so a reused row only needs its
 * text and size reset. Ids are plain positions and are reported as unstable.
 */
package app.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import app.nortator.NortaTorFragment;
import app.settings.ListState;
import app.settings.StringBooleanPair;

import java.util.ArrayList;

import net.r401.yaruobbs.R;
import net.r401.yaruobbs.data.model.Item;

/**
 * アイテムのリスト表示用Adapter
 *
 */
public class ExpandableItemAdapter extends BaseExpandableListAdapter {

    /**
     * Taken from the fragment's context; requireContext throws if the fragment is not attached
     * when the adapter is built.
     */
    private final LayoutInflater inflater;
    private final int textSize;
    /**
     * Held by reference; filters and itemGroups are read with the same group index.
     */
    private final ListState data;

    /**
     * コンストラクタ
     *
     * @param fragment 親Fragment
     * @param data     AA選択表示
     * @param fontSize フォントのpx指定
     */
    public ExpandableItemAdapter(NortaTorFragment fragment, ListState data, int fontSize) {
        this.inflater = (LayoutInflater) fragment.requireContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.textSize = fontSize;
        this.data = data;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are raw positions from getGroupId and getChildId, which shift when the lists change.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Only the group index is checked here; childPosition goes straight to the list's get.
        if (groupPosition < data.itemGroups.size()) {
            return data.itemGroups.get(groupPosition).get(childPosition);
        }
        return null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // The section is checked against filters while the child list is read from itemGroups; a
        // null list returns convertView unchanged.
        if (data.filters.size() <= groupPosition)
            return convertView;
        final ArrayList<Item> list = data.itemGroups.get(groupPosition);
        if (list == null)
            return convertView;

        final Item item = list.get(childPosition);
        ChildViewHolder holder;

        //convertViewはlistviewの使いまわし用（通常移動で表示枠に出てしまったやつの再利用って意味）
        if (convertView != null) {
            // A recycled view already carries the ChildViewHolder stored in its tag when it was
            // first inflated below.
            holder = (ChildViewHolder) convertView.getTag();
            holder.title.setText(item.memo);
        } else {
            // Inflated without a parent ViewGroup, which is why the InflateParams lint warning is
            // suppressed.
            convertView = inflater.inflate(R.layout.list_aa_selector1, null);

            holder = new ChildViewHolder();
            holder.title = convertView.findViewById(R.id.item_title);
            holder.title.setText(item.memo);

            convertView.setTag(holder);
        }
        // Applied on both the new and the reused path so every row takes the current size.
        holder.title.setTextSize(textSize);

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        if (groupPosition < data.itemGroups.size()) {
            return data.itemGroups.get(groupPosition).size();
        }
        return 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        if (groupPosition < data.itemGroups.size()) {
            return data.itemGroups.get(groupPosition);
        }
        return null;
    }

    @Override
    public int getGroupCount() {
        // A null ListState or filter list gives zero groups.
        if (data != null && data.filters != null) {
            return data.filters.size();
        }
        return 0;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getGroupView(int section, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        // An out-of-range section or null filter returns convertView as passed, which may be null.
        if (data.filters.size() <= section)
            return convertView;
        final StringBooleanPair filter = data.filters.get(section);

        if (filter == null)
            return convertView;

        GroupViewHolder holder;

        //convertViewはlistviewの使いまわし用（通常移動で表示枠に出てしまったやつの再利用って意味）
        if (convertView != null) {
            // The tag holds the GroupViewHolder set when the view was first inflated.
            holder = (GroupViewHolder) convertView.getTag();
            holder.title.setText(filter.name);
        } else {
            convertView = inflater.inflate(R.layout.list_eindex_group, null);

            holder = new GroupViewHolder();
            holder.title = convertView.findViewById(R.id.item_title);
            holder.title.setText(filter.name);

            convertView.setTag(holder);
        }
        // Set after both branches so reused rows also get the configured size.
        holder.title.setTextSize(textSize);

        return convertView;
    }

    /**
     * Group View ViewHolder
     */
    static class GroupViewHolder {
        TextView title;
    }

    /**
     * Child View ViewHolder
     */
    static class ChildViewHolder {
        TextView title;
    }
}
