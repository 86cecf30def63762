/*
 * Shows a titled list of SelectPod entries. Tapping a row hands the caller's dataType and that
 * entry's text to PartSelectListener and then closes the panel; the outer area and the close
 * button close it without reporting anything. newInstance stores title, message, list and dataType
 * as arguments. onCreateView finds the views and wires the clicks, and onActivityCreated, which
 * needs those views, reads the arguments and binds a PodAdapter. The listener comes from
 * getCallbacks() in onAttach and onCreateView and is cleared in onDestroyView.
 */
package app.nortator;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.adapter.PodAdapter;
import app.support.Logger;
import app.ui.fragment.BackKeyFragment;

import java.util.ArrayList;
import java.util.Objects;

import net.r401.android.view.TextButton;
import net.r401.yaruobbs.R;
import net.r401.yaruobbs.data.model.SelectPod;

public final class PartsSelectorDialog extends BackKeyFragment {
    public static final String TAG = "h0";
    protected String title, message;
    /**
     * Passed through unchanged from newInstance to onPartSelected, and also handed to PodAdapter.
     */
    protected int dataType;
    protected TextView titleView, messageView;
    private ListView listView;
    private ArrayList<SelectPod> pods;
    private PartSelectListener partListener;

    private void onOuterClicked(View v) {
        Logger.logTagged(TAG, "close : outer fragment");
        goBack();
    }

    /**
     * Does nothing; it gives the inner panel its own click handler, separate from the outer one
     * that closes the panel.
     */
    private static void onInnerClicked(View v) {

    }

    private void onCloseClicked(View v) {
        goBack();
    }

    private void onItemClicked(AdapterView<?> parent, View view, int position, long id) {
        applySelection(view, position);
    }

    public static PartsSelectorDialog newInstance(String title, String message, ArrayList<SelectPod> list, int dataType) {
        PartsSelectorDialog fragment = new PartsSelectorDialog();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        args.putParcelableArrayList("list", list);
        args.putInt("data_type",dataType);
        fragment.setArguments(args);
        return fragment;
    }

    private void applySelection(View view, int position) {
        // Ignores rows past the end of the list: with 3 pods, position 3 returns here because 2 <
        // 3.
        if (this.pods.size() - 1 < position) return;
        SelectPod pod = this.pods.get(position);
        partListener.onPartSelected(dataType, pod.text);
        // Closes the panel only after the listener has been told.
        goBack();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layoutId = R.layout.fragment_post_parts_selector;
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        Objects.requireNonNull(rootView);
        listView = rootView.findViewById(R.id.list);
        titleView = rootView.findViewById(R.id.list_title);
        messageView = rootView.findViewById(R.id.list_message);
        rootView.findViewById(R.id.design_outer).setOnClickListener(this::onOuterClicked);
        rootView.findViewById(R.id.design_inner).setOnClickListener(PartsSelectorDialog::onInnerClicked);
        TextButton closeButton = rootView.findViewById(R.id.list_close);
        closeButton.setOnClickListener(this::onCloseClicked);
        listView.setOnItemClickListener(this::onItemClicked);
        // Set again here since onDestroyView clears it while the fragment stays attached.
        partListener = (PartSelectListener) getCallbacks();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        partListener = null;
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.logTagged(TAG, "onActivityCreated");
        Bundle args = getArguments();
        if (args != null) {
            title = args.getString("title");
            message = args.getString("message");
            dataType = args.getInt("data_type");
            pods = args.getParcelableArrayList("list");
        } else {
            // Without arguments the panel shows empty texts, uses dataType 0 and has no rows.
            title = "";
            message = "";
            dataType = 0;
            pods = new ArrayList<>();
        }
        titleView.setText(title);
        messageView.setText(message);
        // The adapter also receives this fragment and the dataType, not only the entries.
        BaseAdapter adapter = new PodAdapter(this, pods, dataType);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        partListener = (PartSelectListener) getCallbacks();
    }

    /**
     * Receives the data type and text of the picked part.
     */
    public interface PartSelectListener {
        void onPartSelected(int dataType, String data);
    }
}
