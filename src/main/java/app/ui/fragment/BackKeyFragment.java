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

import app.main.MainContract.Refreshable;
import app.support.Logger;

import net.r401.yaruobbs.R;

/**
 * Inflates layoutId and turns key code 4 on the root view into goBack().
 */
public class BackKeyFragment extends ListenerFragment {
    protected static final String logTag = "b";

    protected int layoutId;
    protected View rootView ;

    private boolean handleKey(View view , int keyCode , KeyEvent event) {
        // Only key code 4 is consumed; any other key returns false and keeps its default handling.
        if (keyCode == 4) {
            Logger.logTagged(logTag, "KeyBack");
            goBack();
            return true;
        }
        return false;
    }

    @Override
    public void C1(Menu menu , MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.child , menu);
    }

    @Override
    public View D1(LayoutInflater inflater , ViewGroup container , Bundle savedInstanceState) {
        // layoutId must be set before this runs, since it is the only layout used.
        rootView = inflater.inflate(layoutId , container , false);
        setupKeyListener(this.rootView);
        return rootView;
    }

    @Override
    public void U1() {
        super.U1();
        // Registers the key listener again and takes focus back; rootView stays null until D1 has
        // run.
        if (rootView != null) {
            setupKeyListener(this.rootView);
        }
    }

    @Override
    public void goBack() {
        O0().m().t(4099).p(this).k();
    }

    public void removeFragmentByTag(String tag) {
        FragmentManager manager = O0();
        Fragment fragment = manager.i0(tag);
        if (fragment != null) {
            manager.m().p(fragment).h();
        }
        // refresh() runs even when no fragment carries the tag.
        listener.refresh();
    }

    protected Object getCallbacks() {
        Object callbacks = N0();
        if (callbacks == null) {
            callbacks = t0();
            // Only the fallback source is checked to be Refreshable.
            if (!(callbacks instanceof Refreshable)) {
                throw new IllegalStateException();
            }
        }
        return callbacks;
    }

    protected void setupKeyListener(View rootView) {
        rootView.setOnKeyListener((view , i , keyEvent) -> handleKey(view , i , keyEvent));
        // Needed so the root can hold focus in touch mode and receive key events.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
    }

    @Override
    public void t1(Bundle savedInstanceState) {
        super.t1(savedInstanceState);
        K2(true);
    }

    @Override
    public void w1(Context context) {
        super.w1(context);
    }
}
