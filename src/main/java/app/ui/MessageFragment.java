/*
 * Shows a fixed message layout whose OK button removes the fragment from its parent fragment
 * manager. The layout comes from the protected layoutId field, which is read when onCreateView
 * inflates the view. The remaining lifecycle overrides only call through to the superclass or log.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import net.r401.yaruobbs.R;

import app.support.Logger;
import app.ui.fragment.ListenerFragment;

public class MessageFragment extends ListenerFragment {

	public static final String TAG = "g";

	protected int layoutId = R.layout.fragment_message;

	private void closeFragment() {
		// commit() schedules the removal rather than running it at once, unlike the
		// commitNowAllowingStateLoss used in ConfigFragment.
		getParentFragmentManager()
				.beginTransaction()
				.remove(this)
				.commit();
	}

	public static MessageFragment newInstance() {
		MessageFragment fragment = new MessageFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is inflated with attachToRoot false, so the fragment manager adds it to the
		// container itself.
		View v = inflater.inflate(layoutId, container, false);
		LinearLayout ok = v.findViewById(R.id.ok);

		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Logger.logTagged(TAG, "close fragment");
				closeFragment();
			}
		});
		return v;
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Logger.logTagged(TAG, "onActivityCreated");
	}

}
