/*
 * Shows a context menu for one entry, identified by a group and a child position, with a title and
 * six action buttons. Each button sends its own action code with both positions to the host's
 * EindexMenuListener and then closes the menu; tapping outside closes it without sending anything.
 * Positions and title come from the newInstance arguments and are read in onActivityCreated, after
 * the host is told the menu opened.
 */
package app.editor;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.support.Logger;

import java.util.Objects;

import net.r401.yaruobbs.R;

import app.ui.fragment.BackKeyFragment;

final public class EindexMenuFragment extends BackKeyFragment {
    public static final String TAG = "n";
    private TextView titleView;
    private LinearLayout editButton;
    private LinearLayout duplicateButton;
    private LinearLayout exportMltButton;
    private LinearLayout exportAstButton;
    private LinearLayout exportYbbsButton;
    private LinearLayout deleteButton;

    private int groupPosition;
    private int childPosition;

    private EindexMenuListener menuListener;

    public interface EindexMenuListener {
        void onMenuAction(int action, int groupPosition, int childPosition);
    }

    /**
     * menuListener is null before attach and after onDetach, so actions in those windows are
     * dropped without error.
     */
    private void notifyAction(int action, int groupPosition, int childPosition) {
        if(menuListener != null) {
            menuListener.onMenuAction(action, groupPosition, childPosition);
        }
    }

    private void onOuterClick(View view) {
        Logger.logTagged(TAG, "close : outer fragment");
        goBack();
    }

    private static void ignoreClick(View view) {
        // Fragmentの内部をタップしてもダイアログが閉じないようにするためのダミーメソッド
    }

    private void onEditClick(
            View view
    ) {
        // Each handler reports first and calls goBack second.
        notifyAction(101, groupPosition, childPosition);
        goBack();
    }

    private void onDuplicateClick(
            View view
    ) {
        notifyAction(102, groupPosition, childPosition);
        goBack();
    }

    private void onExportMltClick(
            View view
    ) {
        notifyAction(103, groupPosition, childPosition);
        goBack();
    }

    /**
     * Codes do not follow button order: the AST export sends 106 and the YBBS export sends 105.
     */
    private void onExportAstClick(
            View view
    ) {
        notifyAction(106, groupPosition, childPosition);
        goBack();
    }

    private void onExportYbbsClick(
            View view
    ) {
        notifyAction(105, groupPosition, childPosition);
        goBack();
    }

    private void onDeleteClick(
            View view
    ) {
        notifyAction(104, groupPosition, childPosition);
        goBack();
    }


    /**
     * The name is used only as the menu title.
     */
    static public EindexMenuFragment newInstance(int groupPosition, int childPosition, String name) {
        EindexMenuFragment fragment = new EindexMenuFragment();

        Bundle args = new Bundle();
        args.putInt("gposition", groupPosition);
        args.putInt("cposition", childPosition);
        args.putString("name", name);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        layoutId = R.layout.fragment_context_menu_eindex;

        rootView = Objects.requireNonNull(super.onCreateView(inflater, container, savedInstanceState));

        RelativeLayout outerView = rootView.findViewById(R.id.design_outer);
        // A tap on the surrounding area closes the menu without reporting any action.
        outerView.setOnClickListener(v -> onOuterClick(v));

        LinearLayout innerView = rootView.findViewById(R.id.design_inner);
        innerView.setOnClickListener(v -> ignoreClick(v));

        editButton = rootView.findViewById(R.id.context_menu_edit);
        editButton.setOnClickListener(this::onEditClick);

        duplicateButton = rootView.findViewById(R.id.context_menu_edit_duplicate);
        duplicateButton.setOnClickListener(this::onDuplicateClick);

        exportMltButton = rootView.findViewById(R.id.context_menu_edit_export_mlt);
        exportMltButton.setOnClickListener(this::onExportMltClick);

        exportAstButton = rootView.findViewById(R.id.context_menu_edit_export_ast);
        exportAstButton.setOnClickListener(this::onExportAstClick);

        exportYbbsButton = rootView.findViewById(R.id.context_menu_edit_export_ybbs);
        exportYbbsButton.setOnClickListener(this::onExportYbbsClick);

        deleteButton = rootView.findViewById(R.id.context_menu_edit_delete);
        deleteButton.setOnClickListener(this::onDeleteClick);

        titleView = rootView.findViewById(R.id.context_menu_title);

        return rootView;
    }

    @Override
    public void onDetach() {
        menuListener = null;
        super.onDetach();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.logTagged(TAG, "onActivityCreated");

        // The host is told the menu opened before the arguments are read, even when there are
        // none.
        listener.onContextMenuOpened();

        Bundle args = getArguments();
        // Without arguments both positions stay 0 and the title keeps its layout text.
        if(args != null) {
            groupPosition = args.getInt("gposition");
            childPosition = args.getInt("cposition");
            String name = args.getString("name");
            titleView.setText(name);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host callbacks must implement EindexMenuListener, otherwise this cast throws
        // ClassCastException at attach.
        menuListener = (EindexMenuListener)getCallbacks();
    }
}
