/*
 * Shows a jump overlay built from four arguments: the scroll position, its maximum, the current
 * page and the page count. Scroll requests go straight to the listener and leave the overlay open.
 * Picking a page reports its one-based number and closes the overlay. The listener comes from
 * getCallbacks in onAttach and is not cleared in this class.
 */
package app.post;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SeekBar;

import app.ui.fragment.BackKeyFragment;

import java.util.ArrayList;
import java.util.Objects;

import net.r401.yaruobbs.R;

/**
 * Overlay for moving in a thread: the seek bar (0..max) and the top and bottom buttons scroll the
 * page to a percentage; the list picks one of the thread's pages and closes the overlay.
 */
public class JumpFragment extends BackKeyFragment {
    public static final String TAG = "j0";
    private Listener callback;

    public interface Listener {
        void scrollToPercent(int position);

        void onPageSelected(int pageNumber);
    }

    public static JumpFragment newInstance(int position, int max, int pageNumber, int pageTotal) {
        JumpFragment fragment = new JumpFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        args.putInt("max", max);
        args.putInt("page", pageNumber);
        args.putInt("page_total", pageTotal);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layoutId = R.layout.fragment_context_menu_jump_slider;
        rootView = Objects.requireNonNull(super.onCreateView(inflater, container, savedInstanceState));
        Bundle args = requireArguments();
        int max = args.getInt("max");
        int page = args.getInt("page");
        int pageTotal = args.getInt("page_total");

        // A tap outside the panel closes the overlay, and the empty listener on the inner panel
        // keeps taps on it from doing so.
        rootView.findViewById(R.id.design_outer).setOnClickListener(v -> goBack());
        rootView.findViewById(R.id.design_inner).setOnClickListener(v -> { });
        // Top and bottom send 0 and 100 percent.
        rootView.findViewById(R.id.dialog_page_top).setOnClickListener(v -> callback.scrollToPercent(0));
        rootView.findViewById(R.id.dialog_page_bottom).setOnClickListener(v -> callback.scrollToPercent(100));
        SeekBar seekBar = rootView.findViewById(R.id.seek_thread_scroll);
        seekBar.setMax(max);
        seekBar.setProgress(args.getInt("position"));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Only drags by the user report; setProgress during setup does not. Integer
                    // math turns the progress into a percentage of max: 30 of 120 gives 25.
                    callback.scrollToPercent(progress * 100 / max);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // One row per page, "2 / 5", the current page marked
        ArrayList<String> pages = new ArrayList<>();
        for (int i = 1; i <= pageTotal; i++) {
            pages.add(String.format("%s / %s%s", i, pageTotal, i == page ? " ◀" : ""));
        }
        ListView pageList = rootView.findViewById(R.id.jump_slider_list);
        pageList.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, pages));
        pageList.setOnItemClickListener((parent, view, position, id) -> {
            // The row position is zero-based, so the first row reports page 1.
            callback.onPageSelected(position + 1);
            goBack();
        });
        // With one page or none, the page list and its divider line are hidden and only the scroll
        // controls remain.
        if (pageTotal < 2) {
            pageList.setVisibility(View.GONE);
            rootView.findViewById(R.id.jump_slider_list_line).setVisibility(View.GONE);
        }
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the callbacks object does not implement Listener.
        callback = (Listener) getCallbacks();
    }
}
