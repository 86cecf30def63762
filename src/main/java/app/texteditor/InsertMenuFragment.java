/*
 * Shows an insert menu and reports one of eight fixed DigitSpace symbols to the
 * ContextMenuListener through onInsert. newInstance puts the context text in the arguments,
 * onAttach takes the listener from getCallbacks, onCreateView wires the outer area to close and
 * each option row to its handler, and onActivityCreated copies the text into a field. Each option
 * sends its symbol and then calls goBack. onDestroyView drops the listener, so a click after that
 * still calls goBack but notifies no one.
 */
package app.texteditor;

import android.content.Context;
import android.os.BaseBundle;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.priledor.DigitSpace;
import app.support.Logger;
import app.ui.fragment.BackKeyFragment;

import java.util.Objects;

import net.r401.yaruobbs.R;

public final class InsertMenuFragment extends BackKeyFragment {
    public static final String TAG = "i0";

    private ContextMenuListener menuListener;
    /**
     * Filled from the "text" argument in onActivityCreated. No handler here reads it, and the
     * symbols that are sent do not depend on it.
     */
    private String text;

    private LinearLayout option1;
    private LinearLayout option2;
    private LinearLayout option3;
    private LinearLayout option4;
    private LinearLayout option5;
    private LinearLayout option6;
    private LinearLayout option7;
    private LinearLayout option8;

    /**
     * Every option goes through here. With no listener, the symbol is dropped silently, while the
     * caller still calls goBack.
     */
    private void notifyChoice(String symbol) {
        if (this.menuListener != null) {
            this.menuListener.onInsert(symbol);
        }
    }

    private void onCloseClicked(View view) {
        Logger.logTagged(TAG, "close : outer fragment");
        goBack();
    }

    // Consumes clicks inside the menu so they do not reach the outer close area.
    private static void ignoreClick(View view) {
    }

    private void onOption1Clicked(View view) {
        // Options one to eight map in order to dot0, dot1, dot2, dot5, dot7, dot12, dot13 and
        // dot21. Each symbol is fetched with getSymbol at click time.
        notifyChoice(DigitSpace.dot0.getSymbol());
        goBack();
    }

    private void onOption2Clicked(View view) {
        notifyChoice(DigitSpace.dot1.getSymbol());
        goBack();
    }

    private void onOption3Clicked(View view) {
        notifyChoice(DigitSpace.dot2.getSymbol());
        goBack();
    }

    private void onOption4Clicked(View view) {
        notifyChoice(DigitSpace.dot5.getSymbol());
        goBack();
    }

    private void onOption5Clicked(View view) {
        notifyChoice(DigitSpace.dot7.getSymbol());
        goBack();
    }

    private void onOption6Clicked(View view) {
        notifyChoice(DigitSpace.dot12.getSymbol());
        goBack();
    }

    private void onOption7Clicked(View view) {
        notifyChoice(DigitSpace.dot13.getSymbol());
        goBack();
    }

    private void onOption8Clicked(View view) {
        notifyChoice(DigitSpace.dot21.getSymbol());
        goBack();
    }

    /**
     * The "text" key must match the one read in onActivityCreated. Arguments are kept when the
     * fragment is re-created.
     */
    public static InsertMenuFragment newInstance(String contextText) {
        InsertMenuFragment insertMenuFragment = new InsertMenuFragment();
        Bundle arguments = new Bundle();
        arguments.putString("text", contextText);
        insertMenuFragment.setArguments(arguments);
        return insertMenuFragment;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        // layoutId is assigned before the super call. requireNonNull makes a null view from the
        // base class fail here, not at the first findViewById.
        this.layoutId = R.layout.fragment_context_menu_insert;
        this.rootView = Objects.requireNonNull(super.onCreateView(layoutInflater, viewGroup, savedInstanceState));
        this.rootView.findViewById(R.id.design_outer).setOnClickListener(view -> onCloseClicked(view));
        this.rootView.findViewById(R.id.design_inner).setOnClickListener(view -> ignoreClick(view));
        this.option1 = this.rootView.findViewById(R.id.context_menu_insert_insert1);
        this.option1.setOnClickListener(view -> onOption1Clicked(view));
        this.option2 = this.rootView.findViewById(R.id.context_menu_insert_insert2);
        this.option2.setOnClickListener(view -> onOption2Clicked(view));
        this.option3 = this.rootView.findViewById(R.id.context_menu_insert_insert3);
        this.option3.setOnClickListener(view -> onOption3Clicked(view));
        this.option4 = this.rootView.findViewById(R.id.context_menu_insert_insert4);
        this.option4.setOnClickListener(view -> onOption4Clicked(view));
        this.option5 = this.rootView.findViewById(R.id.context_menu_insert_insert5);
        this.option5.setOnClickListener(view -> onOption5Clicked(view));
        this.option6 = this.rootView.findViewById(R.id.context_menu_insert_insert6);
        this.option6.setOnClickListener(view -> onOption6Clicked(view));
        this.option7 = this.rootView.findViewById(R.id.context_menu_insert_insert7);
        this.option7.setOnClickListener(view -> onOption7Clicked(view));
        this.option8 = this.rootView.findViewById(R.id.context_menu_insert_insert8);
        this.option8.setOnClickListener(view -> onOption8Clicked(view));
        return this.rootView;
    }

    @Override
    public void onDestroyView() {
        // The listener is cleared before super so no symbol reaches the host after the view is
        // gone. onAttach is the only place that sets it again.
        this.menuListener = null;
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        Logger.logTagged(TAG, "onActivityCreated");
        // A missing bundle or key leaves text null.
        BaseBundle arguments = getArguments();
        if (arguments != null) {
            this.text = arguments.getString("text");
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
