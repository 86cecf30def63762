/*
 * A placeholder fragment that hands off to the real content screen once its activity exists.
 * newInstance stores a ViewType under "mode". onActivityCreated reads it back, has
 * FragmentSwitcher show the matching tagged fragment and remove this placeholder in the same
 * transaction, then calls MainActivity.refresh. With no arguments or no activity, it only queues
 * its own removal.
 */
package app.ui.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import net.r401.yaruobbs.MainActivity;
import net.r401.yaruobbs.R;

import app.settings.ViewType;
import app.support.Logger;

public class BbsIndexHostFragment extends Fragment {
    public static final String TAG = "q";

    /**
     * Building through this factory is what gives the fragment its "mode" argument; without
     * arguments onActivityCreated skips the switch.
     */
    public static BbsIndexHostFragment newInstance(ViewType listType) {
        BbsIndexHostFragment fragment = new BbsIndexHostFragment();
        Bundle args = new Bundle();
        // The ViewType key is stored under "mode" and turned back into a ViewType with fromKey in
        // onActivityCreated.
        args.putInt("mode", listType.getKey());
        fragment.setArguments(args);
        return fragment;
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_bbs_index, container, false);

        if (root == null) {
            return container;
        }
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Logger.logTagged(TAG, "onActivityCreated");
        Bundle bundle = getArguments();

        // The parent manager holds both this fragment and the tagged siblings that
        // FragmentSwitcher looks up.
        FragmentManager manager = getParentFragmentManager();
        if (bundle != null) {
            ViewType mode = ViewType.fromKey(bundle.getInt("mode"));
            MainActivity mainActivity = (MainActivity) getActivity();
            if (mainActivity != null) {

                // Passing this as target makes the switch commit also remove the placeholder; the
                // return skips the second removal below.
                FragmentSwitcher.switchFragment(mode, manager, this);
                mainActivity.refresh();
                return;
            }
        }
        manager.beginTransaction().remove(this).commit();
    }
}
