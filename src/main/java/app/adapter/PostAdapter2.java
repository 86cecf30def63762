/*
 * Renders thread posts as list rows: each bind formats the post, settles whether its body is ASCII
 * art or text, and hands an AAImageView the render parameters. AA bodies use the AA typeface with
 * the thumb size converted to pixels, while text bodies use the body typeface at the text size.
 * When the rendered AA comes out scaled, the body view is wrapped in a HorizontalScrollView for
 * sideways scrolling. Because rows are recycled, each bind moves the body view into or out of such
 * a scroll view to match the current post.
 */
package app.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.board.ItemFormatter;
import app.settings.AaMode;
import app.support.AppUtil;
import app.ui.fragment.BackKeyFragment;

import java.util.List;

import net.r401.yaruobbs.R;
import net.r401.yaruobbs.data.model.Post;
import net.r401.yaruobbs.view.AAImage.AAImageView;

import render.RenderParams;

public class PostAdapter2 extends ArrayAdapter<Post> {

    private final Context context;
    private final LayoutInflater inflater;
    private final List<Post> posts;
    private final Typeface typeface;
    private final int textSize;
    private final Typeface bodyTypeface;
    private final int textColor;
    private final AaMode imageMode;

    /**
     * Width available to the body in pixels: the screen width less a 16 sp margin, reduced once in
     * the constructor.
     */
    private int maxWidth;
    private final int thumbWidth;
    private final int thumbHeight;

    /**
     * Holds the header and body views in the row tag so recycled rows skip findViewById.
     */
    static class PostHolder {
        TextView  infoView;
        AAImageView bodyView;
    }

    /**
     * typeface is used for AA bodies and bodyFont for the header and text bodies; pixelWidth and
     * pixelHeight are converted with AppUtil.toPixels at bind time.
     */
    public PostAdapter2(BackKeyFragment fragment, List<Post> posts, int screenWidth, int pixelWidth, int pixelHeight, Typeface typeface, int textSize, Typeface bodyFont, AaMode imageMode) {
        super(fragment.requireContext(), 0, posts);
        this.context = fragment.requireContext();
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.maxWidth = screenWidth;
        this.thumbWidth = pixelWidth;
        this.thumbHeight = pixelHeight;
        this.typeface = typeface;
        this.textSize = textSize;
        this.bodyTypeface = bodyFont;
        this.imageMode = imageMode;
        // The text colour is resolved once from resources and passed to every render.
        this.textColor= ContextCompat.getColor(this.context, R.color.textColor);
        this.posts = posts;
        // scaledDensity times 16 turns 16 sp into pixels; the compound subtraction truncates back
        // to int, so 1080 wide at scaledDensity 2.625 gives 1080 - 42.0 = 1038.
        float margin = this.context.getResources().getDisplayMetrics().scaledDensity * 16;
        this.maxWidth -= margin;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A position past the post list returns the recycled view untouched; an empty Post
        // replaces a missing one below.
        if(posts.size() <= position){
            return convertView;
        }

        Post post;
        if (getCount() <= position) {
            post = new Post();
        } else {
            post = getItem(position);
        }
        if (post == null) {
            post = new Post();
        }

        PostHolder holder;

        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.list_post, null);
            holder = new PostHolder();
            holder.infoView = convertView.findViewById(R.id.item_info);
            holder.bodyView = convertView.findViewById(R.id.item_body);
            convertView.setTag(holder);
        } else {
            holder = (PostHolder) convertView.getTag();
        }

        // Formatting comes first; in AUTO mode detectPostType then sets aaMode, while any other
        // setting is forced onto the post.
        ItemFormatter.formatPost(post);

        if (imageMode == AaMode.AUTO)
            ItemFormatter.detectPostType(post);
        else
            post.aaMode = imageMode;

        if (holder.infoView != null) {

            // Both views are tagged with the current position, refreshed on every bind.
            holder.infoView.setTag(position);
            // テキストサイズ
            holder.infoView.setTextSize(textSize-2);
            holder.infoView.setTypeface(bodyTypeface);
            holder.infoView.setText(post.headerText);

        }


        if (holder.bodyView != null) {

            // AA画像
            holder.bodyView.setTag(position);

            if (post.aaMode == AaMode.AA) {

                // Thumb width and height become pixel sizes for the AA render; the last
                // RenderParams argument is false here and true for text bodies.
                float w = AppUtil.toPixels(this.thumbWidth, this.context);
                float h = AppUtil.toPixels(this.thumbHeight, this.context);
                float density = AppUtil.getDensity(this.context);
                RenderParams param = new RenderParams(post.number, post.body.toString(), this.maxWidth, w, h, density, this.typeface, this.textColor, false);
                holder.bodyView.setAAImageData(param);
                holder.bodyView.getBitmap();
                // 縮小されたAAは横スクロールで包む
                if(holder.bodyView.scaled) {
                    // A scaled body not yet inside a HorizontalScrollView is moved into a new one
                    // added to the same parent. The early return skips the re-add below, also for
                    // a body already inside its scroll view.
                    if (!holder.bodyView.getParent().getClass().equals(HorizontalScrollView.class)) {

                        ViewGroup vg = (ViewGroup) holder.bodyView.getParent();
                        vg.removeView(holder.bodyView);

                        HorizontalScrollView hv = new HorizontalScrollView(getContext());
                        vg.addView(hv);
                        hv.addView(holder.bodyView);
                    }
                    return convertView;
                }

                // The body is detached from its current parent and appended as the row's last
                // child; a scroll view left from an earlier scaled bind is removed. This requires
                // the row root to be a ViewGroup.
                ViewGroup vg = (ViewGroup) holder.bodyView.getParent();
                vg.removeView(holder.bodyView);
                if (vg.getClass().equals(HorizontalScrollView.class)) {
                    ((ViewGroup) convertView).removeView(vg);
                }

                vg = (ViewGroup) convertView;
                vg.addView(holder.bodyView);

            } else {

                // For text, the same pixel font size is passed for both size arguments, together
                // with the body typeface.
                float fontSize = AppUtil.toPixels(this.textSize, getContext());
                float density = AppUtil.getDensity(getContext());
                RenderParams param = new RenderParams(post.number, post.body.toString(), this.maxWidth, fontSize, fontSize, density, this.bodyTypeface, this.textColor, true);
                holder.bodyView.setAAImageData(param);
                holder.bodyView.getBitmap();

                // A text body left inside a scroll view from an earlier AA bind is moved back into
                // the row itself, and the emptied scroll view is removed.
                if (holder.bodyView.getParent().getClass().equals(HorizontalScrollView.class)) {

                    ViewGroup vg = (ViewGroup) holder.bodyView.getParent();
                    vg.removeView(holder.bodyView);
                    ((ViewGroup) convertView).removeView(vg);

                    vg = (ViewGroup) convertView;
                    vg.addView(holder.bodyView);

                }

            }

        }

        return convertView;

    }

}
