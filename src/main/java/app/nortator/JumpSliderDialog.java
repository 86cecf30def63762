/*
 * Shows a jump panel with a seek bar, top and bottom buttons and an optional list of labelled
 * entries, and reports each chosen position through PageSelectListener, which comes from
 * getCallbacks(). newInstance packs the ids, labels, current position and maximum position into
 * the arguments. onCreateView finds the views and wires the clicks, and onActivityCreated, which
 * needs those views, reads the arguments, fills the list and places the seek bar. The listener is
 * set in onAttach and again in onCreateView and cleared in onDestroyView, so no notification goes
 * out while no view exists. Tapping the outer area closes the panel through goBack().
 */
package app.nortator;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.support.AppUtil;
import app.support.Logger;
import app.ui.fragment.BackKeyFragment;

import java.util.ArrayList;
import java.util.Objects;

import net.r401.yaruobbs.R;

public class JumpSliderDialog extends BackKeyFragment {
    public static final String TAG = "c0";
    private SeekBar seekBar;
    private ImageButton topButton, bottomButton;
    private ListView listView;
    private LinearLayout listLine;
    private ArrayList<CharSequence> listTexts;
    private ArrayList<Integer> listIds;
    /**
     * Position shown when the panel opens; together with maxPosition it sets the seek bar's
     * starting percentage.
     */
    private int currentPosition;
    private int maxPosition;
    private Drawable selectorDrawable;
    private PageSelectListener pageListener;

    public JumpSliderDialog() {
    }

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

    private void onTopClicked(View v) {
        // setProgress also fires onProgressChanged when the value changes, so the listener can be
        // told 0 twice.
        seekBar.setProgress(0);
        notifyPosition(0);
    }

    private void onBottomClicked(View v) {
        // Max is 100, so onProgressChanged reports (100 / 100) * maxPosition, which is the same
        // value the next line sends.
        seekBar.setProgress(seekBar.getMax());
        notifyPosition(maxPosition);
    }

    private void onItemClicked(AdapterView<?> parent, View view, int position, long id) {
        notifyItemPicked(position);
    }

    private void notifyPosition(int position) {
        if (pageListener != null)
            pageListener.onPageSelected(position);
    }

    private void notifyItemPicked(int position) {
        if (pageListener != null) {
            // The tapped row index picks the id at the same index, so listIds and listTexts must
            // share length and order; row 2 with ids [5, 9, 14] reports 14.
            pageListener.onPageSelected(listIds.get(position));
        }
    }

    public static JumpSliderDialog newInstance(ArrayList<Integer> idList, ArrayList<CharSequence> textList, int currentPosition, int maxPosition) {
        JumpSliderDialog fragment = new JumpSliderDialog();
        Bundle args = new Bundle();
        args.putIntegerArrayList("list_id", idList);
        args.putCharSequenceArrayList("list_text", textList);
        args.putInt("current_position", currentPosition);
        args.putInt("max_position", maxPosition);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layoutId = R.layout.fragment_context_menu_jump_slider;
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        Objects.requireNonNull(rootView);
        topButton = rootView.findViewById(R.id.dialog_page_top);
        bottomButton = rootView.findViewById(R.id.dialog_page_bottom);
        seekBar = rootView.findViewById(R.id.seek_thread_scroll);
        listView = rootView.findViewById(R.id.jump_slider_list);
        listLine = rootView.findViewById(R.id.jump_slider_list_line);
        selectorDrawable = ContextCompat.getDrawable(getContext(), R.drawable.selector_imageview);
        rootView.findViewById(R.id.design_outer).setOnClickListener(this::onOuterClicked);
        rootView.findViewById(R.id.design_inner).setOnClickListener(JumpSliderDialog::onInnerClicked);
        topButton.setOnClickListener(this::onTopClicked);
        bottomButton.setOnClickListener(this::onBottomClicked);
        listView.setOnItemClickListener(this::onItemClicked);
        // Set again here since onDestroyView clears it while the fragment stays attached.
        pageListener = (PageSelectListener) getCallbacks();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        pageListener = null;
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.logTagged(TAG, "onActivityCreated");
        Bundle args = getArguments();
        if (args != null) {
            currentPosition = args.getInt("current_position");
            maxPosition = args.getInt("max_position");
            listIds = args.getIntegerArrayList("list_id");
            listTexts = args.getCharSequenceArrayList("list_text");
        } else {
            currentPosition = 0;
            maxPosition = 1;
            listIds = new ArrayList<>();
            listTexts = new ArrayList<>();
        }
        if (listTexts != null) {
            ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(context, android.R.layout.simple_list_item_1, listTexts) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    TextView item = (TextView) super.getView(position, convertView, parent);
                    item.setTextSize(12);
                    item.setBackgroundResource(R.drawable.selector_imageview);
                    return item;
                }
            };
            listView.setAdapter(adapter);
            // More than three rows get a fixed height of 160dp so the list scrolls instead of
            // growing; three or fewer rows keep the layout's height.
            if (listTexts.size() > 3) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        AppUtil.dpToPx(160, context)
                );
                listView.setLayoutParams(params);
            }
        }
        // A null or empty list hides both the list and its divider line.
        if (listTexts == null || listTexts.size() == 0) {
            listView.setVisibility(View.GONE);
            listLine.setVisibility(View.GONE);
        }
        seekBar.setMax(100);
        // Percentage of maxPosition: position 30 of 120 gives 0.25 * 100 = 25. This runs before
        // the change listener is attached, so the starting position is not reported.
        int progress = Math.round(Math.abs((float) currentPosition / maxPosition) * 100);
        seekBar.setProgress(progress);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Last progress seen by onProgressChanged; it stays 0 if the thumb is touched and
            // released without moving.
            float lastProgress;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                lastProgress = progress;
                // Maps the percentage back to a position, truncating: progress 33 with maxPosition
                // 10 gives 3.3, reported as 3. This fires for every change, whether from the user
                // or from code.
                int p = (int) ((lastProgress / 100) * maxPosition);
                notifyPosition(p);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Sends the position of the last progress value again when the drag ends.
                int p = (int) ((lastProgress / 100) * maxPosition);
                notifyPosition(p);
            }
        });


    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        pageListener = (PageSelectListener) getCallbacks();
    }

    /**
     * Receives the position picked from the slider or the list.
     */
    public interface PageSelectListener {

        void onPageSelected(int position);
    }
}
