/*
 * Shows an error trace in a dialog, with the text carried in the fragment's arguments so it
 * survives recreation.
 */
package dialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import net.r401.yaruobbs.R;

/**
 * Shows a stored error trace once, with an OK button.
 */
public class ErrorDialogFragment extends DialogFragment {

    /**
     * This replaces any earlier arguments, and it must be called before the fragment is attached.
     */
    public ErrorDialogFragment setTrace(String trace) {
        Bundle args = new Bundle();
        args.putString("trace", trace);
        setArguments(args);
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // requireArguments throws if setTrace was never called. The null listener means OK simply
        // dismisses the dialog.
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.mess_title_error)
                .setMessage(requireArguments().getString("trace"))
                .setPositiveButton("OK", null)
                .create();
    }
}
