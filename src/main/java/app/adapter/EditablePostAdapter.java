/*
 * Shows a list of posts in an editor as a RecyclerView, draws each post body as an AA image, and
 * sends taps, long presses and a per-row icon back to the hosting EditorThreadFragment. The mode
 * field decides what the icon does. onBindViewHolder shows the matching drawable and stores the
 * row position in the icon's id. A tap then goes through onIconTouch, onIconClick and
 * dispatchIconAction to the host's insert or delete call, while in mode 3 a touch-down starts a
 * drag through DragStarter. The ItemTouchListener methods reorder or remove entries in the shared
 * posts list and notify the view, and onItemMove also tells the host.
 */
package app.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.board.ItemFormatter;
import app.editor.EditorThreadFragment;
import app.settings.AaMode;
import app.support.AppUtil;

import java.util.Collections;
import java.util.List;

import net.r401.android.view.HorizontalScrollViewWithChild;
import net.r401.yaruobbs.R;
import net.r401.yaruobbs.data.model.Post;
import net.r401.yaruobbs.view.AAImage.AAImageView;
import net.r401.yaruobbs.view.AAImage.CImageView;
import render.RenderParams;
import touch.DragStarter;
import touch.ItemTouchListener;
import touch.SelectableViewHolder;

/**
 * Acts as the ItemTouchListener for its own list, so reorder and dismiss callbacks edit the same
 * posts list that getItemCount and onBindViewHolder read.
 */
public class EditablePostAdapter extends RecyclerView.Adapter<EditablePostAdapter.EditablePostHolder> implements ItemTouchListener {

    private final EditorThreadFragment host;
    private final Context context;
    private final List<Post> posts;

    private final int aaFontSize;
    private final int aaImageSize;
    private final Typeface aaTypeface;

    private final int textSize;
    private final Typeface textTypeface;

    /**
     * Width given to every RenderParams; the constructor shrinks it by a 16-unit scaled margin
     * before any row is bound.
     */
    private int contentWidth;

    private final int normalColor;
    private final int pressedColor;
    private final int textColor;

    // 1:挿入 2:削除 3:移動
    private int mode;

    private final Boolean editable;

    /**
     * Used only in mode 3, where touching down on a row's icon hands that holder over to begin a
     * drag.
     */
    private final DragStarter dragStarter;

    // 一度に描画する数を制限する
    private int loadCount;
    private int lastPosition;

    public EditablePostAdapter(EditorThreadFragment host, List<Post> posts, int contentWidth,
                               int aaFontSize, int aaImageSize, Typeface aaTypeface,
                               int textSize, Typeface textTypeface,
                               boolean editable, int mode, DragStarter dragStarter) {
        this.host = host;
        this.context = host.requireContext();
        this.dragStarter = dragStarter;

        this.posts = posts;

        this.contentWidth = contentWidth;

        this.aaFontSize = aaFontSize;
        this.aaImageSize = aaImageSize;
        this.aaTypeface = aaTypeface;

        this.textSize = textSize;
        this.textTypeface = textTypeface;

        this.mode = mode;
        this.editable = editable;

        // Subtracts 16 times scaledDensity from the width: 1080 pixels with a scaledDensity of
        // 2.625 gives 1080 - 42 = 1038.
        this.contentWidth = (int) (this.contentWidth - host.getResources().getDisplayMetrics().scaledDensity * 16.0F);

        normalColor = ContextCompat.getColor(context, R.color.background_thread );
        pressedColor = ContextCompat.getColor(context, R.color.background_press_thread );
        textColor = ContextCompat.getColor(context, R.color.textColor);

        // 一度に描画する数を制限する
        loadCount = 0;
        lastPosition = 0;

    }

    /**
     * Every row must be rebound because the icon drawable and its visibility are read from mode at
     * bind time.
     */
    public void setMode(int newMode) {
        this.mode = newMode;
        notifyDataSetChanged();
    }

    /*
     * 項目タップで呼ばれる
     *
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    private void onItemClick(EditablePostHolder holder, View v) {
        // The body's id was set to its bind position, so the host receives the row index; the
        // background is reset because the touch handlers may have left the pressed colour.
        this.host.onItemClick(v, v.getId());
        holder.container.setBackgroundColor(normalColor);
    }

    /**
     * Returning true consumes the long press, so no click follows it.
     */
    private boolean onItemLongClick(EditablePostHolder holder, View v) {
        this.host.onItemLongClick(v.getId());
        holder.container.setBackgroundColor(normalColor);
        return true;
    }

    /*
     * ＡＡ部分のタッチイベント.
     */
    @SuppressLint("ClickableViewAccessibility")
    private boolean onAaTouch(EditablePostHolder holder, View v, MotionEvent event) {
        // 押した時だけ、背景色を変える
        // はずしたら戻す
        updateHighlight(holder.container, event);
        // Returning false leaves the event to the view, so its click and long-click listeners
        // still fire after the colour change.
        return false;
    }

    @SuppressLint("ClickableViewAccessibility")
    private boolean onScrollTouch(EditablePostHolder holder, View v, MotionEvent event) {
        // 範囲外になった、触らなくなった場合は戻す.
        updateHighlight(holder.container, event);
        // Returning false lets the scroll view keep scrolling while an up or cancel from it
        // restores the normal colour.
        return false;
    }

    /*
     * アイコンタップ
     */
    private void onIconClick(View v) {
        // 挿入か、削除かのどちらか
        // 移動は別で処理しているはず
        dispatchIconAction(v.getId());
    }

    @SuppressLint("ClickableViewAccessibility")
    private boolean onIconTouch(EditablePostHolder holder, View v, MotionEvent event) {
        // In mode 3 the icon is a drag handle: touch-down starts the drag at once, and the later
        // click reaches dispatchIconAction, which does nothing for mode 3.
        if (mode == 3) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                dragStarter.startDrag(holder);
            }
        }
        // うまくクリックイベントを呼んでくれないので、手動で呼ぶ
        if (event.getAction() == MotionEvent.ACTION_UP) {
            v.performClick();
        }
        // Returning true consumes every event on the icon, which is why ACTION_UP has to trigger
        // the click by hand.
        return true;
    }

    /**
     * アイコンがタップされた時の処理
     */
    private void dispatchIconAction(int position) {
        // The position comes from the icon's id, which is set at bind time to the holder's adapter
        // position.
        switch (mode) {
            case 1:
                // Insertion targets the slot after the tapped row: tapping row 2 asks the host to
                // insert at 3.
                host.insertItem(position + 1);
                break;
            case 2:
                host.deleteItem(position);
                break;
            default:
                break;
        }
    }

    /**
     * 押した時に背景色を変える
     */
    private void updateHighlight(View view, MotionEvent event) {
        int color;
        switch (event.getAction()) {
            // 押された
            case MotionEvent.ACTION_DOWN:
                color = pressedColor;
                break;

            // ボタン押下
            case MotionEvent.ACTION_BUTTON_PRESS:
                // A button press also fires the view's click listener before the row is shown as
                // pressed.
                view.performClick();
                color = pressedColor;
                break;

            // キャンセルされた/はずした
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_SCROLL:
            case MotionEvent.ACTION_UP:
                color = normalColor;
                break;
            // Any other action, such as ACTION_MOVE, returns here and keeps whatever colour the
            // row already has.
            default:
                return;
        }
        view.setBackgroundColor(color);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onBindViewHolder(EditablePostHolder holder, int position) {

        final Post post = posts.get(position);
        // A null entry leaves the holder showing whatever it was last bound to.
        if (post == null) {
            return;
        }

        // 自分の要素のインデックス＋１の読み替えを採用中
        post.number = holder.getLayoutPosition() + 1;

        // 投稿ヘッダ
        if (editable) {
            // post.number was just set to the layout position plus one, so the first row is 1,
            // before either formatter runs.
            ItemFormatter.formatPostHeader(post);
        } else {
            ItemFormatter.formatPostNumber(post);
        }

        final TextView headerView = holder.info;
        if(headerView != null) {
            // The header uses the body text typeface two sizes smaller, e.g. 12 for a textSize of
            // 14.
            headerView.setTextSize(textSize - 2);
            headerView.setTypeface(textTypeface);
            headerView.setText(post.headerText.toString());
        }

        // Holders are recycled, so a row still tinted by an earlier press is reset here.
        holder.container.setBackgroundColor(normalColor);

        if(holder.body != null) {
            RenderParams params;

            // AA posts render with the AA font size, AA image size and AA typeface, and a final
            // flag of false.
            if (post.aaMode == AaMode.AA) {
                final float emSizeFont = AppUtil.toEmSize(aaFontSize, context);
                final float emSizeIcon = AppUtil.toEmSize(aaImageSize, context);
                final float heightMaximum = AppUtil.getMaxHeight(context);
                params = new RenderParams(post.id, post.body,
                        contentWidth, emSizeFont, emSizeIcon, heightMaximum,
                        aaTypeface, textColor, false);
            } else {
                // Other posts use textSize for both the font and the icon em size, the text
                // typeface, and a final flag of true.
                final float emSizeFont = AppUtil.toEmSize(textSize, context);
                final float heightMaximum = AppUtil.getMaxHeight(context);
                params = new RenderParams(post.id, post.body,
                        contentWidth, emSizeFont, emSizeFont, heightMaximum,
                        textTypeface, textColor, true);
            }

            // 一度に描画する数を制限する
            if(Math.abs(lastPosition - position) > 3) {
                // A bind more than 3 rows from the previous one, such as a jump from row 2 to row
                // 10, starts the count again.
                loadCount = 0;
            }
            lastPosition = position;

            ++loadCount;
            holder.body.setAAImageData(params);
            holder.body.getBitmap();
            // The id doubles as the row index that onItemClick and onItemLongClick pass to the
            // host.
            holder.body.setId(position);
            holder.body.setOnClickListener((v1) -> onItemClick(holder, v1));
            holder.body.setOnLongClickListener((v1) -> onItemLongClick(holder, v1));

            // Both touch listeners only tint the container and return false, so body clicks and
            // horizontal scrolling still work.
            holder.body.setOnTouchListener((v, event) -> onAaTouch(holder, v, event));
            holder.scroller.setOnTouchListener((v, event) -> onScrollTouch(holder, v, event));
        }

        // イベントをつける
        CImageView manip = holder.manip;

        if(manip != null) {
            final int imageId;
            // Modes 1, 2 and 3 show the add, remove and drag-handle drawables; any other mode
            // hides the icon, which also keeps onSelected from greying the row.
            switch (mode) {

                case 1:
                    imageId = R.drawable.ic_add_circle_outline_black_24dp;
                    holder.manip.setImageResource(imageId);
                    holder.manip.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    imageId = R.drawable.ic_remove_circle_outline_black_24dp;
                    holder.manip.setImageResource(imageId);
                    holder.manip.setVisibility(View.VISIBLE);
                    break;
                case 3:
                    imageId = R.drawable.ic_drag_handle_black_24dp;
                    holder.manip.setImageResource(imageId);
                    holder.manip.setVisibility(View.VISIBLE);
                    break;
                default:
                    holder.manip.setVisibility(View.GONE);

                    break;
            }

            // The adapter position stored as the id is what dispatchIconAction later reads as the
            // row to insert after or delete.
            holder.manip.setId(holder.getAdapterPosition());
            holder.manip.setTag(post.id);
            holder.manip.setOnClickListener((v) -> onIconClick(v));

            // This touch handler consumes every event, so the click listener above is reached only
            // through the manual performClick on ACTION_UP.
            holder.manip.setOnTouchListener((v, event) -> onIconTouch(holder, v, event));

        }
    }

    @Override
    public EditablePostHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_ethread, parent, false);
        return new EditablePostHolder(view);
    }

    @Override
    public int getItemCount() {
        return posts.size();
    }

    @Override
    public void onItemDismiss(int position) {
        // When an item is dismissed
        posts.remove(position);
        // The list entry is removed before notifyItemRemoved, so the count RecyclerView reads
        // already excludes the row.
        notifyItemRemoved(position);
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        if (posts.size() < fromPosition || posts.size() < toPosition) {
            return false;
        }

        // The list is swapped before notifyItemMoved, so the adapter data matches the animated
        // order.
        Collections.swap(posts, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);

        // The ids are read after the swap, so from is the id of the post that was at toPosition
        // and to is the id of the post being moved.
        int from = posts.get(fromPosition).id;
        int to = posts.get(toPosition).id;

        host.swapItems(from, to);
        return true;
    }

    /**
     * Holds the row views looked up once from list_ethread; onBindViewHolder checks info, body and
     * manip for null before using them.
     */
    public static class EditablePostHolder extends RecyclerView.ViewHolder implements SelectableViewHolder {
        final LinearLayout container;
        final TextView info;
        final AAImageView body;
        final CImageView manip;
        final HorizontalScrollViewWithChild scroller;

        EditablePostHolder(View v) {
            super(v);
            container = v.findViewById(R.id.item_aa_container);
            scroller = v.findViewById(R.id.item_aa_scroll_container);
            info = v.findViewById(R.id.item_info);
            body = v.findViewById(R.id.item_body);
            manip = v.findViewById(R.id.item_manip);
        }

        @Override
        public void onDeselected() {
            itemView.setBackgroundColor(Color.TRANSPARENT);
        }

        @Override
        public void onSelected() {
            // Highlights the row only while its icon is visible, so rows in a mode without an icon
            // never turn grey.
            if (manip.getVisibility() == View.VISIBLE) {
                itemView.setBackgroundColor(Color.LTGRAY);
            }
        }
    }
}
