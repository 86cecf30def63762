/*
 * Shows each link string as a single text row in a MiniThreadFragment list, drawn two units larger
 * than the given text size.
 */
package app.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.post.MiniThreadFragment;

import java.util.ArrayList;

import net.r401.yaruobbs.R;

public class LinkAdapter extends ArrayAdapter<String> {

    private final LayoutInflater inflater;
    private final ArrayList<String> links;
    private final int textSize;

    public LinkAdapter(MiniThreadFragment fragment, ArrayList<String> links, int textSize) {
        super(fragment.requireContext(), 0, links);
        this.inflater = (LayoutInflater) fragment.requireContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.links = links;
        this.textSize = textSize;
    }

    @SuppressLint({"InflateParams", "ViewHolder"})
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String link = this.links.get(position);
        // A null entry returns the recycled view unchanged instead of a row.
        if (link == null)
            return convertView;

        // A new row is inflated on every call and convertView is not reused, so no holder is kept.
        convertView = this.inflater.inflate(R.layout.list_item_link, null);

        // Formatting with %s yields the link text itself.
        String formattedItem = String.format("%s", link);

        TextView nameView = convertView.findViewById(R.id.item_name);
        nameView.setTextSize(textSize + 2);
        nameView.setText(formattedItem);

        return convertView;
    }
}
