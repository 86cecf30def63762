/*
 * Shows a merge mode menu as a radio group and reports the selected AntiAliasMode to the
 * ContextMenuListener. newInstance stores the key of the current mode, onAttach takes the listener
 * from getCallbacks, onCreateView wires the outer area to close and the radio group to
 * applyMergeMode, and onActivityCreated checks the button that matches the stored key. Unlike the
 * other two menus, a selection does not call goBack, so the menu stays open until the outer area
 * is tapped.
 */
package app.texteditor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.BaseBundle;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import app.settings.AntiAliasMode;
import app.support.Logger;
import app.ui.fragment.BackKeyFragment;

import java.util.Objects;

import net.r401.yaruobbs.R;

public final class MergeModeMenuFragment extends BackKeyFragment {
    public static final String TAG = "m0";

    private ContextMenuListener menuListener;
    private RadioGroup modeGroup;

    /**
     * Resource ids used as switch labels trip the NonConstantResourceId lint check, which is
     * suppressed here.
     */
    @SuppressLint("NonConstantResourceId")
    private void applyMergeMode(int checkedId) {
        // Any id that is not listed falls back to NormalAA, including context_menu_merge_mode2 and
        // the -1 that RadioGroup passes when its selection is cleared. Example: tapping mode3
        // sends DeleteRight, and tapping mode2 sends NormalAA through this default.
        AntiAliasMode selectedMode = AntiAliasMode.NormalAA;
        // With no listener, nothing is mapped and nothing is sent.
        if (this.menuListener != null) {
            switch (checkedId) {
                case R.id.context_menu_merge_mode0:
                    selectedMode = AntiAliasMode.NonTransparency;
                    break;
                case R.id.context_menu_merge_mode1:
                    selectedMode = AntiAliasMode.NormalAAWithPad;
                    break;
                case R.id.context_menu_merge_mode3:
                    selectedMode = AntiAliasMode.DeleteRight;
                    break;
                case R.id.context_menu_merge_mode4:
                    selectedMode = AntiAliasMode.DeleteLeft;
                    break;
            }
            this.menuListener.onMergeModeSelected(selectedMode);
        }
    }

    private void onCloseClicked(View view) {
        Logger.logTagged(TAG, "close : outer fragment");
        goBack();
    }

    // Consumes clicks inside the menu so they do not reach the outer close area.
    private static void ignoreClick(View view) {
    }

    /**
     * Only the checked id is used; the group argument is ignored.
     */
    private void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        applyMergeMode(checkedId);
    }

    /**
     * Stores an AntiAliasMode key, not a view id. onActivityCreated turns it back into a mode with
     * fromKey.
     */
    public static MergeModeMenuFragment newInstance(int modeKey) {
        MergeModeMenuFragment mergeModeMenuFragment = new MergeModeMenuFragment();
        Bundle arguments = new Bundle();
        arguments.putInt("merge_mode_id", modeKey);
        mergeModeMenuFragment.setArguments(arguments);
        return mergeModeMenuFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // layoutId is assigned before the super call. requireNonNull makes a null view from the
        // base class fail here.
        this.layoutId = R.layout.fragment_context_menu_merge_mode;
        this.rootView = Objects.requireNonNull(super.onCreateView(inflater, container, savedInstanceState));
        this.rootView.findViewById(R.id.design_outer).setOnClickListener(view -> onCloseClicked(view));
        this.rootView.findViewById(R.id.design_inner).setOnClickListener(view -> ignoreClick(view));
        this.modeGroup = this.rootView.findViewById(R.id.context_menu_merge_mode);
        this.modeGroup.setOnCheckedChangeListener((radioGroup, checkedId) -> onCheckedChanged(radioGroup, checkedId));
        return this.rootView;
    }

    @Override
    public void onDestroyView() {
        // The listener is cleared before super, so later radio changes send nothing. Only onAttach
        // sets it again.
        this.menuListener = null;
        super.onDestroyView();
    }

    // Preselects the radio button of the mode passed in the arguments.
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.logTagged(TAG, "onActivityCreated");
        BaseBundle arguments = getArguments();
        if (arguments != null) {
            // getInt yields 0 when the key is absent, and that 0 goes to fromKey like any other
            // key.
            int modeKey = arguments.getInt("merge_mode_id");
            // modeGroup is set because onCreateView runs before this callback. RadioGroup.check
            // notifies the listener set in onCreateView when the selection changes, so
            // preselecting a button can also send that mode to the host once.
            switch (AntiAliasMode.fromKey(modeKey)) {
                case NormalAA:
                    this.modeGroup.check(R.id.context_menu_merge_mode2);
                    return;
                case NonTransparency:
                    this.modeGroup.check(R.id.context_menu_merge_mode0);
                    return;
                case NormalAAWithPad:
                    this.modeGroup.check(R.id.context_menu_merge_mode1);
                    return;
                case DeleteRight:
                    this.modeGroup.check(R.id.context_menu_merge_mode3);
                    return;
                case DeleteLeft:
                    this.modeGroup.check(R.id.context_menu_merge_mode4);
                    return;
                // Any other mode leaves the group with nothing checked.
                default:
                    return;
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the callbacks object does not implement
        // ContextMenuListener. A null result only disables notifications.
        this.menuListener = (ContextMenuListener) getCallbacks();
    }
}
