/*
 * Base fragment that, on attach, requires the host activity to implement ListActions and keeps a
 * listener from it plus the attaching context. goBack removes the fragment at once with a close
 * transition and then asks the listener to refresh.
 */
package app.ui.fragment;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

public class ListenerFragment extends Fragment {
    protected ListActions listener;
    protected Context context;

    private void attachListener(Activity activity) {
        if (!(activity instanceof ListActions)) {
            throw new IllegalArgumentException();
        }
        // The stored listener is whatever the activity's getActivity returns, cast to ListActions.
        listener = (ListActions) ((ListActions) activity).getActivity();
    }

    public void goBack() {
        getParentFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE).remove(this).commitNowAllowingStateLoss();
        listener.refresh();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The context must be an Activity, or the cast throws ClassCastException before the
        // ListActions check.
        attachListener((Activity) context);
        this.context = context;
    }
}
