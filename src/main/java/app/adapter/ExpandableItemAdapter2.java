/*
 * Feeds an expandable list with one group per filter in a ListState and one child row per Item in
 * the matching itemGroups list. getGroupView shows the filter name and reuses convertView through
 * a GroupHolder tag. getChildView inflates a layout chosen by the item's kind and fills the item's
 * details through ItemFormatter the first time they are needed. It then binds the title, subtitle,
 * a one-letter icon and a more button. Tapping more reports the group and child positions to the
 * EditorIndexFragment through its ItemActionListener interface.
 */
package app.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.board.ItemFormatter;
import app.editor.EditorIndexFragment;
import app.editor.ItemActionListener;
import app.settings.ListState;
import app.settings.StringBooleanPair;
import app.support.Logger;
import app.support.PixelConverter;

import java.util.ArrayList;

import net.r401.yaruobbs.R;
import net.r401.yaruobbs.data.model.Item;

public class ExpandableItemAdapter2 extends BaseExpandableListAdapter {

    private static final String TAG = "j";

    private final Context context;
    private final LayoutInflater inflater;
    private final ItemActionListener actionListener;
    private final int textSize;
    private final int padding;
    private final ListState data;

    public ExpandableItemAdapter2(EditorIndexFragment fragment,
                                  ListState data,
                                  int textSizePt) {
        context = fragment.requireContext();
        // The fragment itself is stored as the listener, so onItemCallbackMore calls go back to
        // the fragment that created the adapter.
        this.actionListener = fragment;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        textSize = textSizePt;

        // Padding is textSize - 2 converted to pixels, e.g. toPixels(14, context) for a text size
        // of 16; list rows use it on all sides, and other rows halve it vertically.
        padding = PixelConverter.toPixels(textSize - 2, context);

        this.data = data;
    }

    @Override
    public Object getGroup(int groupPosition) {
        // Group objects come from itemGroups, while getGroupCount counts filters; a position past
        // the end of itemGroups yields null instead of throwing.
        if (groupPosition < data.itemGroups.size()) {
            return data.itemGroups.get(groupPosition);
        }
        return null;
    }

    @Override
    public int getGroupCount() {
        // With no data or no filters the list shows no groups.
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
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // A position with no filter, or a null filter, returns convertView unchanged, which may
        // itself be null.
        if(data.filters.size() <= groupPosition) {
            return convertView;
        }

        final StringBooleanPair filter = data.filters.get(groupPosition);

        if(filter == null) {
            return convertView;
        }

        GroupHolder holder;
        // リストの生成
        if (convertView == null) {
            // A new group view gets its holder stored as a tag, so later calls with a recycled
            // view skip findViewById.
            convertView = inflater.inflate(R.layout.list_eindex_group, null);

            holder = new GroupHolder();
            holder.titleView = convertView.findViewById(R.id.item_title);

            convertView.setTag(holder);
        } else {
            holder = (GroupHolder) convertView.getTag();
        }

        holder.titleView.setText(filter.name);
        holder.titleView.setTextSize(textSize);

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are plain positions, so they are not stable across data changes.
        return false;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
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
    public View getChildView(final int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if(data.filters.size() <= groupPosition) {
            return convertView;
        }

        final ArrayList<Item> list = data.itemGroups.get(groupPosition);
        if(list == null) {
            return convertView;
        }

        Item item = list.get(childPosition);
        if(item == null) {
            return convertView;
        }

        // 通常のリスト設定
        final int layoutId;
        // List kinds get the folder layout, set kinds the file layout, and everything else the
        // generic layout.
        if(item.kind.isWebOrLocalList()) {
            layoutId = R.layout.list_eindex_folder;
        } else {
            if (item.kind.isLocalOrWebSet()) {
                layoutId = R.layout.list_eindex_file;
            } else {
                layoutId = R.layout.list_eindex_other;
            }
        }

        // convertView is not reused for children: each call inflates a fresh view, so the layout
        // always matches this item's kind.
        convertView = inflater.inflate(layoutId, null);

        ChildHolder holder = new ChildHolder();
        holder.container = convertView.findViewById(R.id.item_list_linear);
        holder.icon = convertView.findViewById(R.id.item_icon);
        holder.title = convertView.findViewById(R.id.item_title);
        holder.line1 = convertView.findViewById(R.id.item_line1);
        holder.moreButton = convertView.findViewById(R.id.item_more);
        holder.nextButton = convertView.findViewById(R.id.item_next);

        convertView.setTag(holder);

        // Details are filled lazily: an empty title or the hidden flag makes ItemFormatter bind
        // the tag, the tag and date, or the update date by kind, and clearing hidden skips this
        // step on later binds that have a title.
        if(item.details.title.isEmpty() || item.details.hidden) {
            if (item.kind.isWebOrLocalList()) {
                ItemFormatter.bindTag(item, context);
            } else if (item.kind.isLocalWebOtherWebSet()) {
                ItemFormatter.bindTagAndDate(item, context);
            } else {
                ItemFormatter.bindUpdateDate(item, context);
            }
            item.details.hidden = false;
        }

        if(holder.container != null) {
            if (item.kind.isWebOrLocalList()) {
                holder.container.setPadding(padding, padding, padding, padding);
            } else {
                holder.container.setPadding(padding, padding / 2, padding, padding / 2);
            }
        }

        if(holder.title != null) {
            holder.title.setTextSize(textSize);
            holder.title.setText(item.details.title);
        }

        if(holder.line1 != null) {
            // An empty subtitle hides the second line; otherwise it is shown two sizes smaller
            // than the title.
            if(item.details.subtitle.isEmpty()) {
                holder.line1.setVisibility(View.GONE);
            } else {
                holder.line1.setTextSize(textSize - 2);
                holder.line1.setText(item.details.subtitle);
                holder.line1.setVisibility(View.VISIBLE);
            }
        }

        if(holder.icon != null) {
            String content = "";
            // Kinds not listed leave the icon blank, and both AAPaletteSet and AAWebSet show P.
            switch (item.kind) {
                case AAStorySet:
                    content = "A";
                    break;
                case TextStorySet:
                    content = "T";
                    break;
                case AAPaletteSet:
                    content = "P";
                    break;
                case AAWebSet:
                    content = "P";
                    break;
                case AALocalSet:
                    content = "F";
                    break;
                default:
                    break;
            }
            // The icon letter is drawn 12 sizes larger than the title, e.g. 28 for a textSize of
            // 16.
            holder.icon.setTextSize(textSize + 12);
            holder.icon.setText(content);
        }

        if (holder.moreButton != null) {
            // The listener captures this row's group and child positions at bind time and passes
            // them unchanged to the action listener.
            holder.moreButton.setOnClickListener(new MoreClickListener(groupPosition, childPosition));
        }

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Children are counted from itemGroups, and a group index beyond it has zero children.
        if (groupPosition < data.itemGroups.size()) {
            return data.itemGroups.get(groupPosition).size();
        }
        return 0;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    static class ChildHolder {
        LinearLayout container;
        TextView icon;
        TextView title;
        TextView line1;

        ImageView moreButton;
        ImageView nextButton;
    }

    static class GroupHolder {
        TextView titleView;
    }

    /**
     * more ボタンタップのリスナー
     *
     */
    private class MoreClickListener implements View.OnClickListener {

        private final int groupPosition;
        private final int childPosition;

        MoreClickListener(final int groupPosition, final int childPosition) {
            this.groupPosition = groupPosition;
            this.childPosition = childPosition;
        }

        @Override
        public void onClick(View view) {
            Logger.logTagged(TAG, "ITEM More CLICK: " + groupPosition + " " + childPosition);
            actionListener.onItemCallbackMore(groupPosition, childPosition);
        }
    }
}
