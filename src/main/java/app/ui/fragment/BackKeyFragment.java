/*
 * Fragment base whose root view catches the back key and removes the fragment from its parent
 * fragment manager with a fade. A subclass must set layoutId before onCreateView inflates it. The
 * key listener and focus are set up at view creation and set up again on each resume, so the root
 * keeps receiving key events. The fragment also enables and replaces the options menu with the
 * child menu.
 */
package app.ui.fragment;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import contextmenu.BbsEditFragment.Refreshable;
import app.support.Logger;

import net.r401.yaruobbs.R;

/**
 * Inflates layoutId and turns the back key on the root view into goBack().
 */
public class BackKeyFragment extends ListenerFragment {
    /**
     * Short tag passed to Logger for this fragment's log lines.
     */
    protected static final String logTag = "b";

    protected int layoutId;
    protected View rootView ;

    private boolean handleKey(View view , int keyCode , KeyEvent event) {
        // Only the back key is consumed; any other key returns false and keeps its default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Logger.logTagged(logTag, "KeyBack");
            goBack();
            return true;
        }
        return false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu , MenuInflater inflater) {
        // Clearing first keeps items added by other menu owners from showing beside the child
        // menu.
        menu.clear();
        inflater.inflate(R.menu.child , menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater , ViewGroup container , Bundle savedInstanceState) {
        // Not attached to the container here, because the fragment manager adds the returned view
        // itself.
        rootView = inflater.inflate(layoutId , container , false);
        setupKeyListener(this.rootView);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers the key listener again and takes focus back; rootView stays null until onCreateView has
        // run.
        if (rootView != null) {
            setupKeyListener(this.rootView);
        }
    }

    @Override
    public void goBack() {
        // Replaces the inherited close transition with a fade. Unlike ListenerFragment.goBack, it
        // does not call listener.refresh. commitNow removes the fragment before this method
        // returns.
        getParentFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).remove(this).commitNowAllowingStateLoss();
    }

    /**
     * The removal commit runs asynchronously, while refresh is called at once and even when no
     * fragment has that tag.
     */
    public void removeFragmentByTag(String tag) {
        FragmentManager manager = getParentFragmentManager();
        Fragment fragment = manager.findFragmentByTag(tag);
        if (fragment != null) {
            manager.beginTransaction().remove(fragment).commit();
        }
        listener.refresh();
    }

    /**
     * A parent fragment is returned without any type check. Only the activity fallback must
     * implement Refreshable, otherwise IllegalStateException is thrown.
     */
    protected Object getCallbacks() {
        Object callbacks = getParentFragment();
        if (callbacks == null) {
            callbacks = getActivity();
            if (!(callbacks instanceof Refreshable)) {
                throw new IllegalStateException();
            }
        }
        return callbacks;
    }

    protected void setupKeyListener(View rootView) {
        rootView.setOnKeyListener((view , keyCode , keyEvent) -> handleKey(view , keyCode , keyEvent));
        // Focusable in touch mode lets requestFocus succeed on a touch device, and key events
        // reach only the focused view.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this call, onCreateOptionsMenu is never invoked for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }
}
