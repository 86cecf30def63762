/*
 * Renders a list of posts in a RecyclerView, each row holding a header line and an AAImageView
 * body drawn from RenderParams. The constructor copies the post list, resolves theme colours and
 * narrows the given width by a margin; onBindViewHolder then numbers each post by its row, formats
 * its header, and builds RenderParams from either the AA scale settings or the standard text size
 * depending on mode. A click reports the row to the fragment and records it as selectedPosition,
 * and a full refresh then repaints the highlight so the recorded row uses the select colour.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.board.ItemFormatter;
import app.settings.AaMode;
import app.support.AppUtil;
import app.support.Logger;

import java.util.ArrayList;
import java.util.List;

import net.r401.yaruobbs.R;
import net.r401.yaruobbs.data.model.Post;
import net.r401.yaruobbs.view.AAImage.AAImageView;

import render.RenderParams;

/**
 * AA選択用表示Adapter
 *
 */
public class PostAdapter extends RecyclerView.Adapter<PostAdapter.PostViewHolder> {

    /**
     * Log tag passed to Logger.logTagged.
     */
    private final static String TAG = "c";
    private final ItemClickListener clickListener;
    private final Context context;
    /**
     * A separate ArrayList filled in the constructor, so later changes to the caller's list are
     * not seen; the Post objects themselves are shared, and binding writes post.number into them.
     */
    private final List<Post> posts;
    private final int aaWidth;
    private final int aaHeight;
    private final Typeface aaTypeface;
    private final int textSize;
    private final Typeface textTypeface;
    /**
     * AaMode.AA selects the scaled AA rendering in onBindViewHolder; any other value takes the
     * standard text path.
     */
    private final AaMode mode;
    /**
     * True selects formatPostHeader, false selects formatPostNumber.
     */
    private final Boolean isTextMode;
    private final int backgroundColor;
    private final int selectColor;
    private final int textColor;
    /**
     * Starts as the given width, is narrowed once in the constructor, and is passed to every
     * RenderParams.
     */
    private int contentWidth;
    /**
     * Layout position of the highlighted row; -1 matches no row, so nothing is highlighted at
     * first.
     */
    private int selectedPosition;

    /**
     * コンストラクタ
     *
     * @param fragment
     *            親Fragment
     * @param posts
     *            レス情報配列
     * @param width
     *            画面幅
     * @param aaWidth
     *            AAモードの時の横幅Scale
     * @param aaHeight
     *            AAモードの時の縦幅Scale(行間に適用)
     * @param aaTypeface
     *            AAフォント
     * @param textSize
     *            Standardモードの文字サイズ上限
     * @param textTypeface
     *            Standardモードの文字フォント
     * @param mode
     *            表示モード　TEXT / AA
     * @param isTextMode
     *            テキストモード指定かどうか
     */
    public PostAdapter(Fragment fragment, List<Post> posts, int width, int aaWidth, int aaHeight,
                       Typeface aaTypeface, int textSize, Typeface textTypeface, AaMode mode, boolean isTextMode) {
        // Throws ClassCastException at construction unless the fragment implements
        // ItemClickListener.
        this.clickListener = (ItemClickListener) fragment;

        this.context = fragment.requireContext();

        this.posts = new ArrayList<>();
        this.posts.addAll(posts);

        this.contentWidth = width;
        this.aaWidth = aaWidth;
        this.aaHeight = aaHeight;
        this.aaTypeface = aaTypeface;

        this.textSize = textSize;
        this.textTypeface = textTypeface;

        this.mode = mode;
        this.isTextMode = isTextMode;

        this.selectedPosition = -1;

        this.backgroundColor = ContextCompat.getColor(context, R.color.background_thread);
        this.selectColor = ContextCompat.getColor(context, R.color.background_select);

        this.textColor = ContextCompat.getColor(context, R.color.textColor);

        // 見た目調整用にマージンの調整値を足して出来上がる
        this.contentWidth -= (16 * fragment.getResources().getDisplayMetrics().scaledDensity);
    }

    /**
     * レス項目クリック時の処理
     *
     * @param post
     *            1投稿レス中身
     * @param v
     *            アイテムView
     */
    private void onPostClick(@NonNull Post post, @NonNull View v) {
        Logger.logTagged(TAG, "mView " + post.body);

        // The view id was set from holder.getLayoutPosition() at bind time, so it stands in for the row position.
        clickListener.onItemClick(v, v.getId());
        selectedPosition = v.getId();
        // Every row is rebound, so the row selected before loses its highlight while the new one
        // gains it.
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull PostViewHolder holder, int position) {
        final Post post = posts.get(position);

        if (post == null) {
            return;
        }
        // post.number is overwritten on every bind and is one more than holder.getLayoutPosition().
        post.number = holder.getLayoutPosition() + 1;

        // Formatting runs before the info line below reads post.headerText.
        if (isTextMode) {
            ItemFormatter.formatPostHeader(post);
        } else {
            ItemFormatter.formatPostNumber(post);
        }

        if (holder.container != null) {
            // The highlight compares holder.getLayoutPosition() with the id stored on click, so both sides must
            // use the same numbering.
            holder.container.setBackgroundColor((holder.getLayoutPosition() == selectedPosition) ? selectColor : backgroundColor);
            holder.container.setId(holder.getLayoutPosition());
            holder.container.setOnClickListener(view -> onPostClick(post, view));
        }

        if (holder.info != null) {
            // The header is drawn 2 units smaller than textSize, e.g. 14 gives 12.
            holder.info.setTextSize(textSize - 2);
            holder.info.setTypeface(this.textTypeface);
            holder.info.setText(post.headerText.toString());
        }

        if (holder.body != null) {
            RenderParams params;

            // AA mode scales width and height separately from aaWidth and aaHeight and passes
            // false as the last flag; standard mode uses the one scaled textSize for both and
            // passes true.
            if (this.mode == AaMode.AA) {
                final float transWidth = AppUtil.toScaledPixels(this.aaWidth, context);
                final float transHeight = AppUtil.toScaledPixels(this.aaHeight, context);
                final float lineHeight = AppUtil.getLineHeight(context);

                //AAモード
                params = new RenderParams(post.number, post.body, contentWidth, transWidth, transHeight, lineHeight,
                                          this.aaTypeface, textColor, false);
            } else {
                final float rendersize = AppUtil.toScaledPixels(this.textSize, context);
                final float lineHeight = AppUtil.getLineHeight(context);
                //Standardモード
                params = new RenderParams(post.number, post.body, contentWidth, rendersize, rendersize, lineHeight,
                                          textTypeface, textColor, true);
            }

            // The parameters are set first, then getBitmap is called on the same view.
            holder.body.setAAImageData(params);
            holder.body.getBitmap();
        }
    }

    @NonNull
    @Override
    public PostViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false because the RecyclerView adds the row itself.
        final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_aa_selector2, parent, false);
        return new PostViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        return posts.size();
    }

    /**
     * ItemView表示用
    */
    static class PostViewHolder extends RecyclerView.ViewHolder {

        final TextView info;
        final AAImageView body;
        final LinearLayout container;

        /**
         * A view missing from the layout stays null, and onBindViewHolder checks each one before
         * use.
         */
        PostViewHolder(View itemView) {
            super(itemView);

            this.info = itemView.findViewById(R.id.item_info);
            this.body = itemView.findViewById(R.id.item_body);
            this.container = itemView.findViewById(R.id.item_container);
        }
    }

    /**
     * レス項目選択時のコールバック
     */
    public interface ItemClickListener {

        /**
         * レス項目選択時のコールバック
         *
         * @param view
         *            ImageView
         * @param position
         *            選択したrepliesのposition
         */
        void onItemClick(View view, int position);
    }
}
