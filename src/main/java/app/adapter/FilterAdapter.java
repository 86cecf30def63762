/*
 * Lists saved post filters in an ArrayAdapter, showing each filter's text, a label for its type
 * and a button that deletes it. Deleting removes the filter from the HistoryDatabase store, then
 * from the adapter's list, refreshes the view and notifies the FilterListFragment host.
 */
package app.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import app.history.HistoryDatabase;
import app.settings.PostFilter;
import app.support.Logger;
import app.ui.FilterListFragment;

import java.util.ArrayList;

import net.r401.yaruobbs.R;

public class FilterAdapter extends ArrayAdapter<PostFilter> {

	private static final String TAG = "s";

    private final LayoutInflater inflater;
	private final ArrayList<PostFilter> filters;

	private final HistoryDatabase filterStore;

	private final FilterListFragment host;

	public FilterAdapter(FilterListFragment host, ArrayList<PostFilter> filters) {
		// The same filters list is handed to ArrayAdapter, so remove() in the click listener
		// changes the list that getView reads.
		super(host.requireContext(), 0, filters);

		this.host = host;

		inflater = (LayoutInflater) host.requireContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		filterStore = HistoryDatabase.getInstance(host.getContext());

        this.filters = filters;
	}

	@SuppressLint({"InflateParams", "ViewHolder"})
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		PostFilter item = filters.get(position);

		if (item == null) {
			return convertView;
		}

		// A new row is inflated on every call; convertView is not reused.
		convertView = inflater.inflate(R.layout.list_item_filter, null);

		// Formatting with %s turns a null text into the string null rather than throwing.
		String name = String.format("%s", item.text);
		String type = "";

		// Types other than UID, TRIP and THREAD get an empty label.
		switch (item.type){
			case UID :
				type = "ID";
				break;
			case TRIP :
				type = "トリップ";
				break;
			case THREAD :
				type = "スレッド";
				break;
            default:
                break;
		}

		TextView nameView = convertView.findViewById(R.id.item_name);
		nameView.setText(name);

		TextView infoView = convertView.findViewById(R.id.item_info);
		infoView.setText(type);

		Button removeButton = convertView.findViewById(R.id.button_filter_remove);
		if(removeButton != null) {
			removeButton.setOnClickListener(new FilterRemoveListener(item));
		}

		return convertView;
	}

	private class FilterRemoveListener implements View.OnClickListener {

		private final PostFilter filter;

		FilterRemoveListener (PostFilter filter) {
			this.filter = filter;
		}

		@Override
		public void onClick(View v) {
			Logger.logTagged(TAG, "ITEM CLICK:" + filter.id);

			// The stored filter is deleted by id before the in-memory entry is removed and the
			// host is notified.
			filterStore.deleteFilter(filter.id);
			remove(filter);
			notifyDataSetChanged();
			host.notifyClosed();
		}
	}
}
