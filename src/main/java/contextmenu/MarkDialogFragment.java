/*
 * Shows the star marks for one Item and lets the user set, toggle off or clear its mark. Each tap
 * changes item.mark, stores it with HistoryDatabase.setCacheMark, redraws the icons and then tells
 * the host's MarkListener: onMarkSelected with the new mark when the "call" argument was true,
 * else onDismissed. The item and that flag are read from the arguments in onActivityCreated, which
 * also sets the title and the first icons.
 */
package contextmenu;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.history.HistoryDatabase;
import app.settings.StarRating;
import app.support.Logger;
import app.ui.fragment.BackKeyFragment;

import java.util.Objects;

import net.r401.yaruobbs.R;
import net.r401.yaruobbs.data.model.Item;

import static app.settings.StarRating.MARK0;
import static app.settings.StarRating.MARK1;
import static app.settings.StarRating.MARK3;
import static app.settings.StarRating.MARK5;
import static app.settings.StarRating.MARK6;

/**
 * お気に入り マーク付けコンテクストメニュー
 */
public class MarkDialogFragment extends BackKeyFragment {

    public static final String TAG = "e0";
    /**
     * clickedItem is stored as "call" and decides which MarkListener method each tap invokes.
     */
    public static MarkDialogFragment newInstance(Item item, boolean clickedItem) {
        MarkDialogFragment fragment = new MarkDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable("item", item);
        args.putBoolean("call", clickedItem);
        fragment.setArguments(args);
        return fragment;
    }
    private TextView titleView;

    private Item item;
    /**
     * Host callback; cleared in onDestroyView and taken again in onAttach and onCreateView.
     */
    private MarkListener markListener;
    private boolean fromCall;
    private LinearLayout mark0Layout;
    private LinearLayout mark1Layout;
    private LinearLayout mark3Layout;
    private LinearLayout mark5Layout;
    private LinearLayout mark6Layout;

    private ImageView mark0Image;
    private ImageView mark1Image;
    private ImageView mark3Image;
    private ImageView mark5Image;
    private ImageView mark6Image;
    private HistoryDatabase repository;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layoutId = R.layout.fragment_dialog_mark;
        // Taken again here, since onDestroyView clears it and a view can be made again without a
        // new attach.
        markListener = (MarkListener) getCallbacks();

        View view = super.onCreateView(inflater, container, savedInstanceState);
        Objects.requireNonNull(view);
        rootView = view;

        // Looked up when the view is built, so it is set before any tap can reach setMark or
        // clearMark.
        this.repository = HistoryDatabase.getInstance(requireContext());

        titleView = rootView.findViewById(R.id.context_menu_title);

        RelativeLayout outer = rootView.findViewById(R.id.design_outer);
        outer.setOnClickListener(this::onCloseClicked);
        LinearLayout inner = rootView.findViewById(R.id.design_inner);
        // The empty listener makes the inner panel take its own clicks, so only taps outside it
        // reach the outer layout and close the dialog.
        inner.setOnClickListener(MarkDialogFragment::onInnerClick);

        mark0Layout = rootView.findViewById(R.id.context_mark0);
        mark1Layout = rootView.findViewById(R.id.context_mark1);
        mark3Layout = rootView.findViewById(R.id.context_mark3);
        mark5Layout = rootView.findViewById(R.id.context_mark5);
        mark6Layout = rootView.findViewById(R.id.context_mark6);

        mark0Image = rootView.findViewById(R.id.context_mark_image0);
        mark1Image = rootView.findViewById(R.id.context_mark_image1);
        mark3Image = rootView.findViewById(R.id.context_mark_image3);
        mark5Image = rootView.findViewById(R.id.context_mark_image5);
        mark6Image = rootView.findViewById(R.id.context_mark_image6);

        // Clicks are bound to the images, not the layouts; the mark 0 image clears the mark.
        mark0Image.setOnClickListener(this::onMark0Clicked);
        mark1Image.setOnClickListener(this::onMark1Clicked);
        mark3Image.setOnClickListener(this::onMark3Clicked);
        mark5Image.setOnClickListener(this::onMark5Clicked);
        mark6Image.setOnClickListener(this::onMark6Clicked);

        return rootView;
    }

    private static void onInnerClick(View v) {

    }

    private void onCloseClicked(View v) {
        Logger.logTagged(TAG, "close : outer fragment");
        goBack();
    }

    private void onMark0Clicked(View view) {
        clearMark();
    }

    private void onMark1Clicked(View view) {
        setMark(MARK1);
    }

    private void onMark3Clicked(View view) {
        setMark(MARK3);
    }

    private void onMark5Clicked(View view) {
        setMark(MARK5);
    }

    private void onMark6Clicked(View view) {
        setMark(MARK6);
    }

    private void setMark(StarRating mark) {
        // Tapping the current mark again turns it off, e.g. MARK3 then MARK3 gives MARK0, while
        // MARK3 then MARK5 gives MARK5.
        if (item.mark == mark) {
            mark = MARK0;
        }
        item.mark = mark;
        // Stored, redrawn, then reported, in that order; the reported value is the final mark,
        // which may be MARK0.
        repository.setCacheMark(item, mark);
        refreshMarkImages();

        if (fromCall) {
            markListener.onMarkSelected(mark);
        } else {
            markListener.onDismissed();
        }
    }

    /**
     * Same steps as setMark but always to MARK0, with no toggle check.
     */
    private void clearMark() {
        item.mark = MARK0;
        repository.setCacheMark(item, MARK0);
        refreshMarkImages();
        if (fromCall) {
            markListener.onMarkSelected(MARK0);
        } else {
            markListener.onDismissed();
        }
    }

    /**
     * Each of the four mark icons shows its selected form only when it equals item.mark; the MARK0
     * image is not redrawn here.
     */
    private void refreshMarkImages() {
        mark1Image.setImageResource(MARK1.getIcon(item.mark == MARK1));
        mark3Image.setImageResource(MARK3.getIcon(item.mark == MARK3));
        mark5Image.setImageResource(MARK5.getIcon(item.mark == MARK5));
        mark6Image.setImageResource(MARK6.getIcon(item.mark == MARK6));
    }


    @Override
    public void onDestroyView() {
        // The listener is released together with the view. onAttach and onCreateView assign it.
        markListener = null;
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.logTagged(TAG, "onActivityCreated");

        Bundle args = getArguments();
        if (args != null) {
            item = args.getParcelable("item");
            fromCall = args.getBoolean("call");
        }

        // Without an item the title and icons keep their layout values.
        if (item == null) {
            return;
        }

        titleView.setText(item.name);

        refreshMarkImages();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A ClassCastException is thrown here if the callbacks object is not a MarkListener.
        markListener = (MarkListener) getCallbacks();
    }

    /**
     * Implemented by the host to receive the chosen mark, or onDismissed when the "call" flag was
     * false.
     */
    public interface MarkListener {
        void onMarkSelected(StarRating mark);
        void onDismissed();
    }
}
