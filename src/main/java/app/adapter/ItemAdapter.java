/*
 * Binds history and bookmark Items to list rows for a BBS index fragment. getView picks one of two
 * row layouts by item kind and fills the text lazily through ItemFormatter. It then takes the
 * mark, read state and old post count from the stored copy found in HistoryDatabase. Rows are
 * recycled through an ItemHolder kept in the view tag, so every bind resets each view it touches,
 * such as hiding the new-count badge or clearing the third line. Button presses become calls on
 * the fragment's ItemActionListener: a mark tap toggles the mark and reports selection, a long
 * press asks for removal and the more button asks to open the item.
 */
package app.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.board.ItemFormatter;
import app.history.HistoryDatabase;
import app.settings.StarRating;
import app.settings.StorageKey;
import app.support.Logger;
import app.support.PixelConverter;

import contextmenu.BbsIndexFragment;
import contextmenu.ItemActionListener;

import java.util.List;

import net.r401.yaruobbs.R;
import net.r401.yaruobbs.data.model.Item;

public class ItemAdapter extends ArrayAdapter<Item> {

    private static final String logTag = "t";
    /**
     * The fragment itself, which receives the select, remove and open requests sent by the row
     * listeners.
     */
    private final ItemActionListener callbacks;
    private final LayoutInflater inflater;
    private final HistoryDatabase helper;
    private final List<Item> items;
    private final int textSize;
    /**
     * Row padding in pixels converted from textSize - 2 dp, so textSize 16 gives 14 dp; BBS rows
     * use it whole at top and bottom, other rows use half.
     */
    private final int paddingPx;

    /**
     * Item describing the list as a whole; its kind chooses the formatter in getView and which
     * new-count rule applies.
     */
    private final Item listItem;

    /**
     * Caches a row's child views so recycled rows skip findViewById; any field stays null when the
     * inflated layout lacks that id, which is why getView null-checks each one before use.
     */
    static class ItemHolder {
        LinearLayout listLayout;
        TextView newCount;
        TextView title;
        TextView firstLine;
        TextView secondLine;
        LinearLayout childPad;
        ImageView next;
        ImageView mark;
        ImageView more;
    }

    public ItemAdapter(BbsIndexFragment fragment, List<Item> items,Item listItem, int textSize) {
        super(fragment.requireContext(), 0, items);
        Context context = getContext();
        this.callbacks = fragment;
        this.listItem = listItem;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.textSize = textSize;
        this.paddingPx = PixelConverter.dpToPx(textSize - 2, context);
        this.helper = HistoryDatabase.getInstance(fragment.getContext());
        this.items = items;
    }

    // BBS rows and the other rows use different layouts, so each kind recycles only its own rows.
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        Item item = getItem(position);
        // A null item counts as a non-BBS row, the same as the default layout branch in getView.
        return (item != null && item.kind == StorageKey.BBS) ? 0 : 1;
    }

    @SuppressLint({"InflateParams", "DefaultLocale"})
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A position past the backing list returns the recycled view untouched and binds nothing.
        if(items.size() <= position){
            return convertView;
        }

        // Falls back to an empty Item when the position is past the adapter count or getItem gives
        // null, so the binding below never works on null.
        Item item;
        if (getCount() <= position) {
            item = new Item();
        } else {
            item = getItem(position);
        }
        if (item == null) {
            item = new Item();
        }

        ItemHolder holder;

        if (convertView == null) {
            // The layout is fixed at inflate time; reuse stays consistent because getItemViewType
            // only hands back rows inflated for the same kind.
            switch (item.kind) {
                case BBS:
                    convertView = this.inflater.inflate(R.layout.list_item_multi_single, null);
                    break;

                default:
                    convertView = this.inflater.inflate(R.layout.list_item_multi, null);
                    break;
            }

            holder = new ItemHolder();

            holder.listLayout = convertView.findViewById(R.id.item_list_linear);
            holder.title = convertView.findViewById(R.id.item_title);
            holder.firstLine = convertView.findViewById(R.id.item_line1);
            holder.secondLine = convertView.findViewById(R.id.item_line2);
            holder.newCount = convertView.findViewById(R.id.item_new_count);
            holder.childPad = convertView.findViewById(R.id.item_child_pad);

            holder.mark = convertView.findViewById(R.id.item_mark);
            holder.more = convertView.findViewById(R.id.item_more);
            holder.next = convertView.findViewById(R.id.item_next);

            convertView.setTag(holder);

        } else {
            holder = (ItemHolder) convertView.getTag();
        }

        // Formatting runs only when the title is empty or the item is flagged hidden, and clearing
        // hidden afterwards keeps later binds of a titled item from formatting it again.
        if(item.details.title.isEmpty() || item.details.hidden){
            // 訪問数とか更新する
            if (this.listItem.kind.isMarkOrRecent()) {
                ItemFormatter.bindAccessCount(item, getContext());
            } else {
                if(item.kind == StorageKey.BBS) {
                    ItemFormatter.bindTitle(item);
                }else{
                    ItemFormatter.bindPostRate(item);
                }

            }

            item.details.hidden = false;
        }

        // The stored copy supplies the mark icon, readState and oldCount used below, not the
        // item being shown.
        Item cachedItem = helper.findCacheItem(item);
        // Copying the stored mark makes both the icon and the toggle in MarkClickListener start
        // from the saved state, not from whatever the list's item held.
        item.mark = cachedItem.mark;

        // 外枠のサイズを調整
        LinearLayout linearLayout = holder.listLayout;
        if(linearLayout != null) {
                if (item.kind == StorageKey.BBS) {
                    linearLayout.setPadding(paddingPx/2, paddingPx , paddingPx, paddingPx );
                } else {
                    linearLayout.setPadding(paddingPx/2, paddingPx / 2, paddingPx, paddingPx / 2);
                }

        }

        // 1行目を出す。（マーク付きのスレは太字にする）
        if(holder.title != null) {
            holder.title.setTextSize(textSize);
            holder.title.setText(item.details.title);

            int typeface = Typeface.NORMAL;
            // Only THREAD items whose stored readState is positive are shown bold.
            if((item.kind == StorageKey.THREAD)&& (cachedItem.readState > 0)) typeface = Typeface.BOLD;

            holder.title.setTypeface(Typeface.DEFAULT, typeface);
        }
        // 2行目を出す。
        if(holder.firstLine != null) {
            holder.firstLine.setTextSize(textSize - 2);
            holder.firstLine.setText(item.details.subtitle);
        }
        // 3行目を出す。
        if((holder.secondLine != null)&& (!item.details.url.isEmpty())) {
            holder.secondLine.setTextSize(textSize - 2);
            holder.secondLine.setText(item.details.url);
        } else if (holder.secondLine != null) {
            holder.secondLine.setText("");
        }

        // marks ボタンを出す
        if (holder.mark != null) {
            // Listeners are rebuilt on every bind so they capture this position's item rather than
            // the one the recycled row showed before.
            holder.mark.setOnClickListener(new MarkClickListener(item));
            holder.mark.setOnLongClickListener(new LongClickListener(item));
        }
        // more ボタンを出す
        if (holder.more != null) {
            holder.more.setOnClickListener(new MoreClickListener(item));
        }
        //next ボタンを出す
        if(holder.next != null){
            // Visibility is set on every bind: hidden for THREAD rows, shown for all other kinds.
            holder.next.setVisibility((item.kind == StorageKey.THREAD)? View.GONE :View.VISIBLE);
        }

        // marks image を出す
        if (holder.mark != null) {
            holder.mark.setImageResource(cachedItem.mark.getSmallIcon());
        }

        // 新着数を出す
        if (holder.newCount != null) {
            holder.newCount.setTextSize(textSize - 2);
            // Mark-type lists show the item's own posts minus oldCount. Other lists show posts minus
            // the stored oldCount, only while that count is positive and below posts: 120
            // posts and 100 stored gives 20. Otherwise the badge is hidden and cleared so a
            // recycled row shows no old number.
            if (this.listItem.kind.isMarkType() &&
                    ((item.posts - item.oldCount) > 0)){
                holder.newCount.setText(String.valueOf(item.posts - item.oldCount));
                holder.newCount.setVisibility(View.VISIBLE);
            }

            else if( (cachedItem.oldCount > 0) && (item.posts > cachedItem.oldCount) ) {

                holder.newCount.setText(String.valueOf(item.posts - cachedItem.oldCount));
                holder.newCount.setVisibility(View.VISIBLE);

            }
            else  {
                holder.newCount.setVisibility(View.GONE);
                holder.newCount.setText("");
            }
        }

        if (holder.childPad != null) {
            // The child pad appears only when the item's count is positive and is hidden again on
            // reuse otherwise.
            holder.childPad.setVisibility((item.count > 0) ? View.VISIBLE : View.GONE);
        }

        return convertView;

    }//GETVIEW

    /**
     * Switches MARK1 to MARK0 and any other mark to MARK1. The new mark is set before onSelectItem
     * so the callback sees it, and the tapped view's icon is changed directly.
     */
    private class MarkClickListener implements View.OnClickListener {
        private final Item item;
        MarkClickListener(Item item){
            this.item = item;
        }

        @Override
        public void onClick(View v) {
            Logger.logTagged(logTag,"ITEM Mark CLICK: "+ item.name+" ");
            item.mark = (item.mark ==StarRating.MARK1)? StarRating.MARK0:StarRating.MARK1;
            callbacks.onSelectItem(this.item);
            ((ImageView)v).setImageResource(item.mark.getSmallIcon());
        }
    }

    /**
     * Returning true consumes the long press, so the mark button's click listener does not also
     * fire for the same touch.
     */
    private class LongClickListener implements View.OnLongClickListener {
        private final Item item;
        LongClickListener(Item item){
            this.item = item;
        }

        @Override
        public boolean onLongClick(View v) {
            Logger.logTagged(logTag,"ITEM Long CLICK: "+ item.name);
            callbacks.onRemoveItem(item);
            return true;
        }
    }

    /**
     * Forwards the bound item to onOpenItem; only the more button gets this listener.
     */
    private class MoreClickListener implements View.OnClickListener {
        private final Item item;
        MoreClickListener(Item item){
            this.item = item;
        }

        @Override
        public void onClick(View v) {
            Logger.logTagged(logTag,"ITEM More CLICK: "+ item.name);

            callbacks.onOpenItem(this.item);
        }
    }
}
