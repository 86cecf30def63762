/*
 * Lists the stored filters of one type, read from HistoryDatabase, inside a LoadingFragment frame.
 * The type comes from the arguments: 0 selects the thread title and empty-state texts, and any
 * other value selects the post ones. onActivityCreated reads the type, gets the database and calls
 * reload, which either shows the empty state or binds a FilterAdapter. The Listener found at
 * attach time hears notifyClosed until onDetach, and the back key calls goBack.
 */
package app.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import net.r401.yaruobbs.R;

import app.adapter.FilterAdapter;
import app.history.HistoryDatabase;
import app.settings.PostFilter;
import app.support.Logger;
import app.ui.fragment.LoadingFragment;

import java.util.ArrayList;

public class FilterListFragment extends LoadingFragment {

	public interface Listener {
		void onFilterClosed();
	}

	public static final String TAG = "f";

	private Listener listener;

	private int type;

	private HistoryDatabase database;

	private TextView titleView;

	private ListView listView;

	private ArrayList<PostFilter> items;

	private FilterAdapter adapter;

	private boolean onKeyBack(View v, int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Logger.logTagged("BaseChild", "KeyBack");
			goBack();
			return true;
		}
		return false;
	}

	/**
	 * The type is stored under "type"; onActivityCreated reads it back and uses 0 when there are
	 * no arguments.
	 */
	public static FilterListFragment newInstance(int type) {
		FilterListFragment fragment = new FilterListFragment();
		Bundle args = new Bundle();
		args.putInt("type", type);
		fragment.setArguments(args);
		return fragment;
	}

	private void setupKeyListener(View view) {
		view.setOnKeyListener((View v, int keyCode, KeyEvent event) ->
				FilterListFragment.this.onKeyBack(v, keyCode, event));
		view.setFocusableInTouchMode(true);
		view.requestFocus();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.clear();
		inflater.inflate(R.menu.child, menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.layoutResId = R.layout.fragment_filter_list;
		View view = super.onCreateView(inflater, container, savedInstanceState);

		// listView and titleView are set only here, so onActivityCreated and reload, which use
		// them, must run after onCreateView.
		listView = view.findViewById(R.id.list);
		titleView = view.findViewById(R.id.list_title_left);

		setupKeyListener(view);
		return view;
	}

	@Override
	public void onDetach() {
		listener = null;
		super.onDetach();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void reload() {
		super.reload();
		items = database.getFilters(type);
		// An empty list shows the matching no-item texts through the error view instead of an
		// adapter.
		if (items.size() == 0) {
			setErrorMessages(
					getString((type == 0) ? R.string.mess_title_no_item_thread : R.string.mess_title_no_item_post),
					getString(R.string.mess_title_no_item_desc)
			);
			showError(-100);
		} else {
			adapter = new FilterAdapter(this, items);
			listView.setAdapter(adapter);
			updateProgress(100);
		}
	}

	/**
	 * Does nothing once onDetach has cleared listener.
	 */
	public void notifyClosed() {
		if (listener != null) {
			listener.onFilterClosed();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Logger.logTagged(TAG, "onActivityCreated");

		final Bundle args = getArguments();
		// Missing arguments fall back to type 0, the thread filters.
		type = (args != null) ? args.getInt("type") : 0;

		// context is not declared in this class, so it comes from LoadingFragment.
		database = HistoryDatabase.getInstance(context);
		titleView.setText(
				getText((type == 0) ? R.string.config_filter_thread : R.string.config_filter_post));

		setHasOptionsMenu(true);

		reload();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		// getParentFragment() is cast without a check. Only the getActivity() fallback throws IllegalStateException when
		// it is not a Listener.
		Object f = getParentFragment();
		if (f == null) {
			f = getActivity();
			if (f instanceof FilterListFragment.Listener) {
				listener = (FilterListFragment.Listener) f;
			} else {
				throw new IllegalStateException();
			}
		} else {
			listener = (FilterListFragment.Listener) f;
		}
	}
}
