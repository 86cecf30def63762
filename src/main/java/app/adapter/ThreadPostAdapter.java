/*
 * Shows a thread's posts read-only in a RecyclerView and draws each post body as an AA image for
 * the EditorMltFragment host. onBindViewHolder numbers each post from its position and formats its
 * header. It renders the body either at once or through an AsyncBitmapRenderTask, depending on how
 * many nearby rows were just drawn in a run. The per-row manipulation icon is always hidden, so
 * these rows never take the grey selected highlight.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.board.ItemFormatter;
import app.editor.EditorMltFragment;
import touch.SelectableViewHolder;
import app.support.AppUtil;

import java.util.List;

import net.r401.android.view.HorizontalScrollViewWithChild;
import net.r401.yaruobbs.R;
import net.r401.yaruobbs.data.model.Post;
import net.r401.yaruobbs.view.AAImage.AAImageView;
import net.r401.yaruobbs.view.AAImage.CImageView;
import render.AsyncBitmapRenderTask;
import render.RenderParams;

public class ThreadPostAdapter extends RecyclerView.Adapter<ThreadPostAdapter.PostHolder> {

    private final EditorMltFragment host;
    private final Context context;
    private final List<Post> posts;
    private final int fontSize;
    /**
     * Render width, narrowed once in the constructor by 16 times the display's scaledDensity.
     */
    private int contentWidth;
    private final Typeface typeface;
    private final int imageSize;

    private final int backgroundColor;
    private final int textColor;

    // 一度に描画する数を制限する
    private int loadCount;
    private int lastPosition;

    public ThreadPostAdapter(EditorMltFragment host, List<Post> posts, int contentWidth, int fontSize,
                             int imageSize, Typeface typeface) {
        this.host = host;
        this.context = host.requireContext();
        this.posts = posts;
        this.contentWidth = contentWidth;
        this.fontSize = fontSize;
        this.imageSize = imageSize;
        this.typeface = typeface;
        // For example, 1080 pixels at a scaledDensity of 3.0 leaves 1080 - 48 = 1032.
        this.contentWidth = (int) (contentWidth - host.getResources().getDisplayMetrics().scaledDensity * 16.0F);

        backgroundColor = ContextCompat.getColor(context, R.color.background_thread );
        textColor = ContextCompat.getColor(context, R.color.textColor);

        // 一度に描画する数を制限する
        loadCount = 0;
        lastPosition = 0;
    }

    @Override
    public void onBindViewHolder(PostHolder holder, int position) {
        final Post post = posts.get(position);
        if (post == null) {
            return;
        }

        // 自分の要素のインデックス＋１の読み替えを採用中
        post.number = holder.getBindingAdapterPosition() + 1;

        // 投稿ヘッダ
        ItemFormatter.formatPostNumber(post);

        // The header uses the post typeface two sizes below fontSize, e.g. 12 for 14.
        final TextView headerView = holder.info;
        if(headerView != null) {
            headerView.setTextSize(fontSize - 2);
            headerView.setTypeface(typeface);
            headerView.setText(post.headerText.toString());
        }

        // Recycled holders get their background reset on each bind.
        holder.container.setBackgroundColor(backgroundColor);

        if(holder.body != null) {
            final float emSizeFont = AppUtil.toEmSize(fontSize, context);
            final float emSizeIcon = AppUtil.toEmSize(imageSize, context);

            final float heightMaximum = AppUtil.getMaxHeight(context);
            // Font and icon em sizes come from fontSize and imageSize, and the height is capped by
            // AppUtil.getMaxHeight.
            final RenderParams params = new RenderParams(post.id, post.body,
                    contentWidth, emSizeFont, emSizeIcon, heightMaximum,
                    typeface, textColor, false);

            // 一度に描画する数を制限する
            if(Math.abs(lastPosition - position) > 3) {
                // A bind more than 3 rows from the previous one resets the count, so at most 5
                // nearby binds in a run draw directly. Binding rows 0 to 6 in order draws rows 0
                // to 4 directly and sends rows 5 and 6 to the async task; jumping next to row 20
                // resets the count and draws it directly.
                loadCount = 0;
            }
            lastPosition = position;

            if( loadCount < 5 ) {
                ++loadCount;

                holder.body.setAAImageData(params);
                holder.body.getBitmap();
            } else {
                // Later binds in the run hand the params to AsyncBitmapRenderTask along with the
                // white0 colour.
                new AsyncBitmapRenderTask(holder.body, host.getResources().getColor(R.color.white0)).execute(params);
            }
        }

        // 操作アイコンは使用しない.
        // 閉じておく
        View manip = holder.manip;
        if(manip != null) {
            manip.setVisibility(View.GONE);
        }
    }

    @Override
    public PostHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_ethread, parent, false);
        return new PostHolder(view);
    }

    @Override
    public int getItemCount() {
        return posts.size();
    }

    /**
     * Same view lookup as the editable list's holder; scroller is found but never given a listener
     * here.
     */
    public static class PostHolder extends RecyclerView.ViewHolder implements SelectableViewHolder {
        final LinearLayout container;
        final TextView info;
        final AAImageView body;
        final CImageView manip;
        // スクロールするやつは、この場で使わない.
        final HorizontalScrollViewWithChild scroller;

        PostHolder(View v) {
            super(v);
            container = v.findViewById(R.id.item_aa_container);
            // スクロールするやつは、この場で使わない.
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
            // manip is hidden on every bind, so this highlight does not apply to bound rows.
            if (manip.getVisibility() == View.VISIBLE) {
                itemView.setBackgroundColor(Color.LTGRAY);
            }
        }
    }
}
