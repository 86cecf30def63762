package app.ui.fragment;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.Fragment;

public class ListenerFragment extends Fragment {
    protected ListActions listener;
    protected Context context;

    /**
     * The context must be an Activity that implements ListActions, or attaching throws.
     */
    private void attachListener(Activity activity) {
        if (!(activity instanceof ListActions)) {
            throw new IllegalArgumentException();
        }
        listener = (ListActions) ((ListActions) activity).getActivity();
    }

    public void goBack() {
        O0().m().t(8194).p(this).k();
        // The listener is refreshed right after the removal is committed.
        listener.refresh();
    }

    @Override
    public void w1(Context context) {
        super.w1(context);
        attachListener((Activity) context);
        this.context = context;
    }
}
