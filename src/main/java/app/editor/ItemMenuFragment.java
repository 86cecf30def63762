/*
 * Shows a context menu over one entry and reports the chosen action to the host. newInstance
 * stores the entry's position in the arguments. onAttach takes the listener from getCallbacks and
 * onActivityCreated reads the position, so a tap reports the right entry only after both have run.
 * Every button goes through notifyAction, which always closes the menu, even when no listener is
 * attached.
 */
package app.editor;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Objects;

import app.ui.fragment.BackKeyFragment;

import net.r401.yaruobbs.R;

/**
 * Menu for one entry of an edit set. Each button reports its action code (101 copy, 103
 * screenshot, 104 delete) with the entry's position, then closes the menu.
 */
public final class ItemMenuFragment extends BackKeyFragment {
    public static final String TAG = "f0";

    public interface ActionListener {
        void onItemMenuAction(int action, int position);
    }

    private ActionListener actionListener;
    private int position;

    public static ItemMenuFragment newInstance(int position) {
        ItemMenuFragment fragment = new ItemMenuFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The listener is cleared in onDetach, so a tap after detaching only closes the menu.
     */
    private void notifyAction(int action) {
        if (actionListener != null) {
            actionListener.onItemMenuAction(action, position);
        }
        goBack();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layoutId = R.layout.fragment_context_menu_ethread;
        // requireNonNull makes a missing view fail here rather than at the first findViewById.
        rootView = Objects.requireNonNull(super.onCreateView(inflater, container, savedInstanceState));

        // A tap outside the panel closes the menu; taps on the panel itself do nothing.
        rootView.findViewById(R.id.design_outer).setOnClickListener(v -> goBack());
        rootView.findViewById(R.id.design_inner).setOnClickListener(v -> { });
        rootView.findViewById(R.id.context_menu_ethread_copy).setOnClickListener(v -> notifyAction(101));
        rootView.findViewById(R.id.context_menu_ethread_screenshot).setOnClickListener(v -> notifyAction(103));
        rootView.findViewById(R.id.context_menu_ethread_delete).setOnClickListener(v -> notifyAction(104));
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The position comes from the arguments bundle set in newInstance, which the fragment
        // keeps when it is re-created.
        position = requireArguments().getInt("position");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the callbacks object does not implement
        // ActionListener.
        actionListener = (ActionListener) getCallbacks();
    }

    @Override
    public void onDetach() {
        actionListener = null;
        super.onDetach();
    }
}
