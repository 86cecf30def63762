/*
 * Shows a convert menu over the editor and reports a conversion of the passed text through
 * ContextMenuListener. newInstance stores the text and the line in the arguments, onAttach takes
 * the listener from getCallbacks, onCreateView wires the outer area to close and each of the seven
 * rows to a handler, and onActivityCreated copies the arguments into fields. Rows one to six send
 * converted text through onConvert and then call goBack. Row seven asks first in a dialog and
 * sends onConfirm instead. onDestroyView drops the listener, so later clicks notify no one.
 */
package app.texteditor;

import android.content.Context;
import android.content.DialogInterface;
import android.os.BaseBundle;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;

import app.priledor.KanaHalfWidth;
import app.priledor.TextArtGenerator;
import app.support.Logger;
import app.ui.fragment.BackKeyFragment;

import java.util.Objects;

import net.r401.yaruobbs.R;

public final class ConvertMenuFragment extends BackKeyFragment {
    public static final String TAG = "j";

    private ContextMenuListener menuListener;
    private LinearLayout action1;
    private LinearLayout action2;
    private LinearLayout action3;
    private LinearLayout action4;
    private LinearLayout action5;
    private LinearLayout action6;
    private LinearLayout action7;
    /**
     * line and text are filled from the arguments in onActivityCreated and stay null if there are
     * no arguments or a key is missing. Rows five and six use both; the other rows use only text.
     */
    private String line;
    private String text;

    /**
     * Rows one to six all go through here. The null check turns a choice with no listener, such as
     * one made after onDestroyView, into a no-op, while the caller still calls goBack.
     */
    private void notifyChoice(String newText) {
        if (this.menuListener != null) {
            this.menuListener.onConvert(newText);
        }
    }

    private void onCloseClicked(View view) {
        Logger.logTagged(TAG, "close : outer fragment");
        goBack();
    }

    // Consumes clicks inside the menu so they do not reach the outer close area.
    private static void ignoreClick(View view) {
    }

    private void onAction1Clicked(View view) {
        // Rows one to four each run one KanaHalfWidth helper on the stored text at click time. The
        // result is only handed to the listener and is not kept in this fragment.
        notifyChoice(KanaHalfWidth.toHalfWidthKana(this.text));
        goBack();
    }

    private void onAction2Clicked(View view) {
        notifyChoice(KanaHalfWidth.dropLineHead(this.text));
        goBack();
    }

    private void onAction3Clicked(View view) {
        notifyChoice(KanaHalfWidth.wrapCornerBrackets(this.text));
        goBack();
    }

    private void onAction4Clicked(View view) {
        notifyChoice(KanaHalfWidth.wrapFullWidthParens(this.text));
        goBack();
    }

    private void onAction5Clicked(View view) {
        // A new TextArtGenerator is built from getContext() on each click. Rows five and six pass
        // line together with text, to cutToWidth or padToWidth.
        notifyChoice(new TextArtGenerator(getContext()).cutToWidth(this.text, this.line));
        goBack();
    }

    private void onAction6Clicked(View view) {
        notifyChoice(new TextArtGenerator(getContext()).padToWidth(this.text, this.line));
        goBack();
    }

    // Asks for confirmation before notifying the listener.
    private void onAction7Clicked(View view) {
        // Wrapping the activity in ContextThemeWrapper applies R.style.myDialog to the dialog.
        // Only a positive button is set, so dismissing the dialog any other way neither calls the
        // listener nor calls goBack, and the menu stays open.
        AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.myDialog));
        confirmBuilder.setTitle(getString(R.string.convert_action7));
        confirmBuilder.setMessage(getString(R.string.convert_action7_info));
        confirmBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The listener is read when OK is pressed, not when the dialog was built. If the
                // view was destroyed in between, onConfirm is skipped but goBack still runs.
                if (ConvertMenuFragment.this.menuListener != null) {
                    ConvertMenuFragment.this.menuListener.onConfirm();
                }
                ConvertMenuFragment.this.goBack();
            }
        });
        confirmBuilder.create().show();
    }

    /**
     * The keys "text" and "line" must match the ones read in onActivityCreated. Arguments are kept
     * when the fragment is re-created, which plain fields would not be.
     */
    public static ConvertMenuFragment newInstance(String contextText, String lineText) {
        ConvertMenuFragment convertMenuFragment = new ConvertMenuFragment();
        Bundle arguments = new Bundle();
        arguments.putString("text", contextText);
        arguments.putString("line", lineText);
        convertMenuFragment.setArguments(arguments);
        return convertMenuFragment;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        // layoutId is assigned before the super call. requireNonNull makes a null view from the
        // base class fail here with a NullPointerException, instead of at the first findViewById.
        this.layoutId = R.layout.fragment_context_menu_convert;
        this.rootView = Objects.requireNonNull(super.onCreateView(layoutInflater, viewGroup, savedInstanceState));
        this.rootView.findViewById(R.id.design_outer).setOnClickListener(view -> onCloseClicked(view));
        this.rootView.findViewById(R.id.design_inner).setOnClickListener(view -> ignoreClick(view));
        this.action1 = this.rootView.findViewById(R.id.context_menu_convert_action1);
        this.action1.setOnClickListener(view -> onAction1Clicked(view));
        this.action2 = this.rootView.findViewById(R.id.context_menu_convert_action2);
        this.action2.setOnClickListener(view -> onAction2Clicked(view));
        this.action3 = this.rootView.findViewById(R.id.context_menu_convert_action3);
        this.action3.setOnClickListener(view -> onAction3Clicked(view));
        this.action4 = this.rootView.findViewById(R.id.context_menu_convert_action4);
        this.action4.setOnClickListener(view -> onAction4Clicked(view));
        this.action5 = this.rootView.findViewById(R.id.context_menu_convert_action5);
        this.action5.setOnClickListener(view -> onAction5Clicked(view));
        this.action6 = this.rootView.findViewById(R.id.context_menu_convert_action6);
        this.action6.setOnClickListener(view -> onAction6Clicked(view));
        this.action7 = this.rootView.findViewById(R.id.context_menu_convert_action7);
        this.action7.setOnClickListener(view -> onAction7Clicked(view));
        return this.rootView;
    }

    @Override
    public void onDestroyView() {
        // The listener is cleared before super, so no callback reaches the host once the view is
        // gone. Only onAttach sets it again.
        this.menuListener = null;
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        Logger.logTagged(TAG, "onActivityCreated");
        // The arguments are read after the view exists. A missing bundle leaves text and line
        // null, and the converters then receive null.
        BaseBundle arguments = getArguments();
        if (arguments != null) {
            this.text = arguments.getString("text");
            this.line = arguments.getString("line");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the callbacks object does not implement
        // ContextMenuListener. A null result is accepted and only disables notifications.
        this.menuListener = (ContextMenuListener) getCallbacks();
    }
}
