/*
 * Edits the text of one EditAAPart and reports it to a parent that implements EditCallback.
 * newInstance packs the part and options into arguments, and onAttach picks the parent fragment or
 * activity as the callback. onCreateView binds the views and buttons, then onActivityCreated reads
 * the arguments, applies font and highlight settings, and loads the text into the undo manager.
 * Text edits refresh the character and byte counts, and cursor reports refresh the width readouts
 * and keep lineBeforeCursor. Child menus answer through onConvert, onInsert, onConfirm and
 * onMergeModeSelected, and onStop writes the edited text back through the callback.
 */
package app.texteditor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentTransaction;

import app.priledor.TextArtGenerator;
import app.priledor.TextWidth;
import app.history.HistoryDatabase;
import app.settings.AaMode;
import app.settings.AntiAliasMode;
import app.settings.FontType;
import app.support.Logger;
import app.ui.fragment.ListenerFragment;

import settings.PrefKey;
import settings.PreferenceStore;

import textedit.SpaceHighlighter;
import textedit.SpaceInputFilter;
import textedit.UndoRedoManager;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Objects;

import net.r401.android.view.PanelButton;
import net.r401.yaruobbs.R;
import net.r401.yaruobbs.data.model.EditAA;
import net.r401.yaruobbs.data.model.EditAAPart;
import net.r401.yaruobbs.view.TextView.EditTextCursorWatch;

/**
 * The fragment listens to its own editor as a TextWatcher and acts as the listener for the frame,
 * insert, convert and merge-mode menus it opens.
 */
public class TextEditFragment extends ListenerFragment implements TextWatcher
        , ContextMenuListener, textedit.EditCallback {

    public static final String TAG = "x0";

    /**
     * Created in onCreateView and read in applySettings and in the first-run hint check.
     */
    protected PreferenceStore settings;

    private TextView locationView;
    private TextView charCountView;
    private TextView byteCountView;
    private TextView previewView;
    private TextView widthView;
    private TextView widthsView;
    private EditTextCursorWatch bodyEditor;

    private PanelButton cancelButton;
    private PanelButton zenkakuButton;
    private PanelButton insertButton;
    private PanelButton frameButton;
    private PanelButton convertButton;

    /**
     * Set in onAttach; saveEdit does nothing once onDetach has cleared it.
     */
    private EditCallback callback;

    /**
     * Passed back unchanged to onEditSaved so the parent can tell which item was edited.
     */
    private int position;
    private boolean useAaFontType;
    private String fragmentName;
    /**
     * Comes from the "item" argument. saveEdit and onConfirm change its fields in place before
     * passing it on.
     */
    private EditAAPart editPart;

    private UndoRedoManager undoManager;
    private boolean unicodeSpaceColored;
    private boolean zenkakuSpaceColored;
    private boolean hankakuSpaceColored;
    private Typeface bodyTypeface;
    private Typeface aaTypeface;
    private int fontSize;

    /**
     * Set to "" in onActivityCreated and then replaced on every onCursorMoved. The convert menu
     * and the split in onConfirm use it as the cut width.
     */
    private String lineBeforeCursor;

    /**
     * Focus is read from the activity because the focused view may be outside this fragment's own
     * view.
     */
    private void hideKeyboard() {
        View view = this.requireActivity().getCurrentFocus();
        if (view != null) {
            Activity activity = this.getActivity();
            if (activity != null) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                } // if
            } // if
        } // if
    } // hideKeyboard

    /**
     * With no context attached, no dialog is shown and the request is dropped.
     */
    private void showQuitDialog() {
        Context context = this.getContext();
        if (context != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.attention_text_edit);
            builder.setMessage(this.getString(R.string.attention_text_edit_q));
            builder.setPositiveButton(this.getString(R.string.attention_text_edit_quit)
                    , (dialog, which) -> this.onQuitConfirmed(dialog, which));
            builder.setNegativeButton(this.getString(R.string.cancel)
                    , (dialog, which) -> onCancelClicked(dialog, which));
            builder.create().show();
        } // if
    } // showQuitDialog

    // largest multiple of 16 not above the rounded size, at least 16
    private int roundFontSize(final float source) {
        int size = 16;
        // Example: 40.4 rounds to 40, and the loop walks down 40, 39 and so on to 32, which is the
        // first multiple of 16. 20 finds none above 16 and keeps 16. 10 never enters the loop.
        for (int i = Math.round(source) ; i > 16 ; i--) {
            if (i % 16 == 0) {
                size = i;
                break;
            } // if
        } // for
        return size;
    } // roundFontSize

    // -- event handler --
    private void onQuitConfirmed(DialogInterface dialog, int which) {
        // Puts the stored text back into the editor before closing, so the following saveEdit
        // writes the unedited text and the edits are dropped.
        this.bodyEditor.setText(this.editPart.text);
        this.goBack();
    } // onQuitConfirmed

    private static void onCancelClicked(DialogInterface dialog, int which) {
        // no op
    } // onCancelClicked

    private static void onRootClicked(View view) {
        // no op
    } // onRootClicked

    /**
     * Replaces the selection, or inserts at the caret when the selection is empty, with an
     * ideographic space. min and max keep the range ordered when the text was selected backwards.
     */
    private void insertIdeographicSpace(View view) {
        this.bodyEditor.requestFocus();
        int startPoint = this.bodyEditor.getSelectionStart();
        int endPoint = this.bodyEditor.getSelectionEnd();
        this.bodyEditor.getText().replace(Math.min(startPoint, endPoint)
                , Math.max(startPoint, endPoint), "\u3000");
    } // insertIdeographicSpace

    private void openInsertMenu(View view) {
        String text = Objects.requireNonNull(this.bodyEditor.getText()).toString();

        InsertMenuFragment fragment = InsertMenuFragment.newInstance(text);
        this.getChildFragmentManager().beginTransaction().add(R.id.text_edit_root_view, fragment, InsertMenuFragment.TAG)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .commit();
    } // openInsertMenu

    private void openFrameMenu(View view) {
        String text = Objects.requireNonNull(this.bodyEditor.getText()).toString();

        ContextMenuFragment fragment = ContextMenuFragment.newInstance(text);
        this.getChildFragmentManager().beginTransaction().add(R.id.text_edit_root_view, fragment, ContextMenuFragment.TAG)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .commit();
    } // openFrameMenu

    private void openConvertMenu(View view) {
        String text = Objects.requireNonNull(this.bodyEditor.getText()).toString();

        // lineBeforeCursor stays empty until the editor first reports through onCursorMoved.
        ConvertMenuFragment fragment = ConvertMenuFragment.newInstance(text, this.lineBeforeCursor);
        this.getChildFragmentManager().beginTransaction().add(R.id.text_edit_root_view, fragment, ConvertMenuFragment.TAG)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .commit();
    } // openConvertMenu

    /**
     * The current part's type key preselects the menu. The chosen mode comes back through
     * onMergeModeSelected, which changes editPart.type only, and that change is saved with the
     * part on the next saveEdit.
     */
    private void openMergeModeMenu(View view) {
        MergeModeMenuFragment fragment = MergeModeMenuFragment.newInstance(this.editPart.type.getKey());
        this.getChildFragmentManager().beginTransaction().add(R.id.text_edit_root_view, fragment, MergeModeMenuFragment.TAG)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .commit();
    } // openMergeModeMenu

    /**
     * Keys other than back return false, so the editor keeps handling ordinary typing.
     */
    private boolean onKeyBack(View view, int keyCode, KeyEvent keyEvent) {
        boolean handled = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Key-down and key-up both arrive here; only the release closes the editor.
            if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                this.goBack();
            }
            // Both key-down and key-up of the back key are consumed, so the back press does not
            // also reach the activity.
            handled = true;
        } // if

        return handled;
    } // onKeyBack

    /**
     * factory method
     */
    public static TextEditFragment newInstance(int position, EditAAPart target, Boolean useAaFontType, String fragmentName) {
        // These argument keys must match the ones read in onActivityCreated. A null useAaFontType
        // throws NullPointerException when it is unboxed for putBoolean.
        TextEditFragment fragment = new TextEditFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        args.putParcelable("item", target);
        args.putBoolean("use_aa_font_type", useAaFontType);
        args.putString("fragment", fragmentName);
        fragment.setArguments(args);
        return fragment;
    } // newInstance

    // closes the editor on the back key
    private void setupKeyHandling(View view) {
        // The view must be focusable in touch mode and hold focus, or it never receives key
        // events.
        view.setOnKeyListener((button, keyCode, keyEvent) -> this.onKeyBack(button, keyCode, keyEvent));
        view.setFocusableInTouchMode(true);
        view.requestFocus();
    } // setupKeyHandling

    @SuppressWarnings("CharsetObjectCanBeUsed")
    private void updateCounts(String content) {
        int count = content.length();
        int byteCount = 0;
        try {
            // Counts bytes as Shift_JIS. If the charset is not supported the count stays 0.
            byteCount = content.getBytes("Shift_JIS").length;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // NO OP
        } // try - catch
        // split drops trailing empty strings, so "ab\ncd" gives 2 lines and "ab\n" gives 1. An
        // empty text also gives 1.
        int lineCount = content.split("\n").length;

        String countText = String.format("%s:%s(%s)"
                , this.getString(R.string.stringCountFull), count, lineCount);
        String bytesText = String.format("%s:%s"
                , this.getString(R.string.stringCountBytes), byteCount);

        this.charCountView.setText(countText);
        this.byteCountView.setText(bytesText);
    } // updateCounts

    private void updateInfo(int column, int line, String charBeforeCursor, String lineBeforeCursor) {
        String locationText = String.format("%s:%s:%s", this.getString(R.string.stringLocation)
                , column, line + 1);
        this.locationView.setText(locationText);

        // Widths are always measured in the AA typeface at size 16, whatever font the editor body
        // uses, so the readouts stay comparable between modes.
        float charWidth = TextWidth.measureMaxWidth(charBeforeCursor, this.aaTypeface, 16);
        float lineWidth = TextWidth.measureMaxWidth(lineBeforeCursor, this.aaTypeface, 16);

        String previewText = String.format("[%s]", charBeforeCursor);
        String widthText = String.format("%s:%s", this.getString(R.string.stringWidth), charWidth);
        String widthsText = String.format("%s:%s", this.getString(R.string.stringsWidth), lineWidth);

        this.previewView.setText(previewText);
        this.widthView.setText(widthText);
        this.widthsView.setText(widthsText);
    } // updateInfo

    /**
     * Reads the stored preferences. By default only full-width spaces are colored; half-width and
     * other Unicode spaces are not.
     */
    private void applySettings() {
        // input filter
        this.hankakuSpaceColored = this.settings.getBoolean(PrefKey.SP_EDITOR_COLOR_SPACE_HANKAKU, false);
        this.zenkakuSpaceColored = this.settings.getBoolean(PrefKey.SP_EDITOR_COLOR_SPACE_ZENKAKU, true);
        this.unicodeSpaceColored = this.settings.getBoolean(PrefKey.SP_EDITOR_COLOR_SPACE_UNICODE, false);
        // setFilters replaces any filters the editor had before with this single space filter.
        InputFilter[] filters = new InputFilter[1];
        filters[0] = new SpaceInputFilter(this.zenkakuSpaceColored
                , this.hankakuSpaceColored, this.unicodeSpaceColored);
        this.bodyEditor.setFilters(filters);

        // font size
        this.aaTypeface = FontType.SAITAMAAR.loadTypeface(this.getContext());
        // In AA mode the chosen AA font is used at a size in pixels rounded down to a multiple of
        // 16. Otherwise the default typeface is used, and the single-argument setTextSize takes
        // its value in sp.
        if (this.useAaFontType) {
            FontType fontType = FontType.fromFileName(
                    this.settings.getString(PrefKey.SP_ETHREAD_AA_FONT_NAME
                            , FontType.SAITAMAAR.getFileName())
            );
            this.bodyTypeface = fontType.loadTypeface(this.getContext());
            this.fontSize = roundFontSize(this.settings.getIntFromString(PrefKey.SP_ETHREAD_EDITOR_AA_FONT_SIZE, 16));
            this.bodyEditor.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX, this.fontSize);
            // The extra line spacing grows with size: 16 px adds 1 and 32 px adds 2. Because
            // fontSize is a multiple of 16 the division is exact.
            this.bodyEditor.setLineSpacing(Math.round((float)this.fontSize / 16), 1.0f);
        } else {
            this.bodyTypeface = Typeface.DEFAULT;
            this.fontSize = this.settings.getIntFromString(PrefKey.SP_ETHREAD_EDITOR_TEXT_FONT_SIZE, 14);
            this.bodyEditor.setTextSize(this.fontSize);
        } // if - else
        this.bodyEditor.setTypeface(this.bodyTypeface);
        this.bodyEditor.setUseAAFontType(this.useAaFontType);
    } // applySettings

    private void saveEdit() {
        if (this.callback != null) {
            // The part is changed in place and the same object is passed on. Nothing is saved once
            // onDetach has set callback to null.
            this.editPart.text = Objects.requireNonNull(this.bodyEditor.getText()).toString();
            this.callback.onEditSaved(this.position, this.editPart, this.fragmentName);
        } // if
    } // saveEdit

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing first drops items added earlier to the same menu, so only the editor's own
        // items are shown.
        menu.clear();
        inflater.inflate(R.menu.text_editor, menu);
    } // onCreateOptionsMenu

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container
            , Bundle savedInstanceState) {

        View fragmentView = inflater.inflate(R.layout.fragment_text_edit, container, false);

        this.settings = new PreferenceStore(this.context);

        this.locationView = fragmentView.findViewById(R.id.info_title1_left);
        this.charCountView = fragmentView.findViewById(R.id.info_title1_center);
        this.byteCountView = fragmentView.findViewById(R.id.info_title1_right);

        this.previewView = fragmentView.findViewById(R.id.info_title2_left);
        this.widthView = fragmentView.findViewById(R.id.info_title2_center);
        this.widthsView = fragmentView.findViewById(R.id.info_title2_right);

        this.bodyEditor = fragmentView.findViewById(R.id.post_page_body);

        this.cancelButton = fragmentView.findViewById(R.id.text_edit_cancel_button);
        this.zenkakuButton = fragmentView.findViewById(R.id.text_edit_zenkaku_button);
        this.insertButton = fragmentView.findViewById(R.id.text_edit_insert_button);
        this.frameButton = fragmentView.findViewById(R.id.text_edit_frame_button);
        this.convertButton = fragmentView.findViewById(R.id.text_edit_convert_button);

        RelativeLayout rootLayout = fragmentView.findViewById(R.id.text_edit_root_view);
        // Making the root clickable consumes taps on empty areas so they do not pass through to
        // views behind this fragment.
        rootLayout.setOnClickListener(button -> onRootClicked(button)); // dummy

        this.zenkakuButton.setOnClickListener(button -> this.insertIdeographicSpace(button));
        this.insertButton.setOnClickListener(button -> this.openInsertMenu(button));
        this.frameButton.setOnClickListener(button -> this.openFrameMenu(button));
        this.convertButton.setOnClickListener(button -> this.openConvertMenu(button));
        // The cancel button opens the merge-mode menu.
        this.cancelButton.setOnClickListener(button -> this.openMergeModeMenu(button));

        // The back-key listener goes on the body editor because that view holds focus while
        // typing.
        this.setupKeyHandling(this.bodyEditor);
        this.bodyEditor.requestFocus();

        return fragmentView;
    } // onCreateView

    @Override
    public void onDetach() {
        super.onDetach();
        this.callback = null;
    } // onDetach

    @Override
    public void onCursorMoved(int column, int line
            , final String charBeforeCursor, final String lineBeforeCursor) {
        updateInfo(column, line, charBeforeCursor, lineBeforeCursor);
        // Kept for later use by openConvertMenu and onConfirm.
        this.lineBeforeCursor = lineBeforeCursor;
    } // onCursorMoved

    @SuppressLint("NonConstantResourceId")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.menu_undo:
                // The counts are refreshed right after undo and redo so the readouts match the
                // restored text.
                this.undoManager.undo();
                this.updateCounts(Objects.requireNonNull(this.bodyEditor.getText()).toString());
                return true;

            case R.id.menu_redo:
                this.undoManager.redo();
                this.updateCounts(Objects.requireNonNull(this.bodyEditor.getText()).toString());
                return true;

            case R.id.menu_close:
                this.showQuitDialog();
                return true;

            default:
                // nothing to do.
        } // switch

        return super.onOptionsItemSelected(item);
    } // onOptionsItemSelected

    @Override
    public void onStop() {
        // Saving comes before the keyboard is hidden and before super.onStop. onStop runs ahead of
        // onDetach, so the callback is normally still set at this point.
        this.saveEdit();
        this.hideKeyboard();
        super.onStop();
    } // onStop

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // NO OP
    } // beforeTextChanged

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // NO OP
    } // onTextChanged

    @Override
    public void afterTextChanged(Editable s) {
        // Every edit recounts the whole text, not only the changed range.
        this.updateCounts(s.toString());
    } // afterTextChanged

    @Override
    public void onConvert(final String content) {
        // The converted text replaces the whole editor content, with spaces highlighted using the
        // current color settings.
        Spannable src = Spannable.Factory.getInstance().newSpannable(content);
        Spannable spannable = SpaceHighlighter.applySpaceHighlights(src, content
                , 0, content.length()
                , this.zenkakuSpaceColored, this.hankakuSpaceColored, this.unicodeSpaceColored);
        this.bodyEditor.setText(spannable);
        this.updateCounts(Objects.requireNonNull(this.bodyEditor.getText()).toString());
    } // onConvert

    @Override
    public void onInsert(final String content) {
        this.bodyEditor.requestFocus();
        int startPoint = this.bodyEditor.getSelectionStart();
        int endPoint = this.bodyEditor.getSelectionEnd();
        // Same selection handling as insertIdeographicSpace, but the given content is inserted in
        // place of the fixed space.
        this.bodyEditor.getText().replace(Math.min(startPoint, endPoint)
                , Math.max(startPoint, endPoint), content);
    } // onInsert

    @Override
    public void onConfirm() {
        Logger.logTagged(TAG, "onCallbackContextMenuConvertSplit");
        // The text is split at the width of lineBeforeCursor. The current part keeps the padded
        // text and newPart gets the cut text.
        EditAAPart newPart = this.editPart.withEntryId(this.editPart.entryId);
        TextArtGenerator taGenerator = new TextArtGenerator(this.getContext());
        // split the text into the current part and a new part
        this.editPart.text = taGenerator.padToWidth(
                Objects.requireNonNull(this.bodyEditor.getText()).toString(), this.lineBeforeCursor);
        newPart.text = taGenerator.cutToWidth(
                Objects.requireNonNull(this.bodyEditor.getText()).toString(), this.lineBeforeCursor);

        // The current part is saved with its padded text before the editor shows it, so the parent
        // already holds the shortened part.
        this.callback.onEditSaved(this.position, this.editPart, this.fragmentName);
        this.bodyEditor.setText(this.editPart.text);

        // Reads the stored entry and its parts to get the entry id and the next label number for
        // the new part.
        HistoryDatabase database = HistoryDatabase.getInstance(this.context);
        EditAA editAA = database.getEditAA(this.editPart.entryId);
        List<EditAAPart> list = database.getEditAAParts(this.editPart.entryId);
        long maxNum = 0;
        for (EditAAPart item : list) {
            if (maxNum < item.orderNo) {
                maxNum = item.orderNo;
            } //if
        } //for
        newPart.entryId = editAA.entryId;
        // The new part follows the current one: its orderNo is one higher. Its label is "AA" plus
        // the next number, e.g. "AA4" when the highest number is 3.
        newPart.orderNo = this.editPart.orderNo + 1;
        newPart.label = String.format("%s%s", AaMode.AA.name(), database.getMaxEditAANumber(this.editPart.entryId) + 1);
        // Places the new part to the right of the kept text, at x plus the kept width counted in
        // ideographic-space widths and truncated. Example: a width of 160 with a space width of 16
        // moves it 10 to the right. y stays the same.
        newPart.x = this.editPart.x + (int)(
                TextWidth.measureMaxWidth(this.editPart.text, this.aaTypeface, 16)
                / TextWidth.measureMaxWidth("\u3000", this.aaTypeface, 16));
        newPart.y = this.editPart.y;
        database.setEditAAPart(newPart);
        this.goBack();
    } // onConfirm

    @Override
    public void onMergeModeSelected(AntiAliasMode mode) {
        // Changes the in-memory part only; the new type is saved with it on the next saveEdit.
        this.editPart.type = mode;
    } // onMergeModeSelected

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.logTagged(TAG, "onActivityCreated");

        this.setHasOptionsMenu(true);

        Bundle sourceArgs = this.getArguments();
        if (sourceArgs != null) {
            this.editPart = sourceArgs.getParcelable("item");
            this.position = sourceArgs.getInt("position");
            this.useAaFontType = sourceArgs.getBoolean("use_aa_font_type");
            this.fragmentName = sourceArgs.getString("fragment");
        } // if

        // Must run after the arguments are read, since it depends on useAaFontType, and after
        // onCreateView has found bodyEditor.
        this.applySettings();

        // The text is loaded with highlights through the undo manager. editPart must have come
        // from the arguments, since its text is read directly.
        this.undoManager = new UndoRedoManager(this.bodyEditor);

        Spannable src = Spannable.Factory.getInstance().newSpannable(this.editPart.text);
        Spannable spannable = SpaceHighlighter.applySpaceHighlights(src
                , this.editPart.text, 0, this.editPart.text.length()
                , this.zenkakuSpaceColored, this.hankakuSpaceColored, this.unicodeSpaceColored);
        this.undoManager.resetText(spannable);
        this.lineBeforeCursor = "";

        // The watcher is added only after the text is loaded, so the counts for the loaded text
        // come from the updateCounts call below.
        this.bodyEditor.addTextChangedListener(this);

        this.updateCounts(this.editPart.text);

        this.bodyEditor.setFocusable(true);

        if (this.getActivity() != null) {
            InputMethodManager imm = (InputMethodManager) this.getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            // Asks for the keyboard at once so the editor can be typed in without tapping it
            // first.
            if (imm != null) imm.showSoftInput(this.bodyEditor, InputMethodManager.SHOW_FORCED);
        } // if

        this.bodyEditor.setCursorListener(this);

        // show the pinch hint only the first time
        if (this.settings.getBoolean(PrefKey.SP_EDITOR_FIRST_TEXT_EDITOR, true)) {
            // The flag is written before the dialog opens, so the hint appears only once even if
            // the dialog is never dismissed normally.
            this.settings.putBoolean(PrefKey.SP_EDITOR_FIRST_TEXT_EDITOR, false);
            AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
            builder.setTitle(this.getString(R.string.mess_title_pinch));
            builder.setMessage(this.getString(R.string.mess_title_pinch_text_editor_desc));
            builder.create().show();
        } // if
    } // onActivityCreated

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // If getParentFragment() returns null, getActivity() is used and must implement EditCallback, else
        // IllegalStateException is thrown. A non-null getParentFragment() result is cast without a check and
        // throws ClassCastException if it is not an EditCallback.
        Object parent = this.getParentFragment();
        if (parent == null) {
            parent = this.getActivity();
            if (!(parent instanceof EditCallback)) {
                throw new IllegalStateException();
            } // if
        } // if
        this.callback = (EditCallback)parent;
    } // onAttach

    public interface EditCallback {
        void onEditSaved(final int position, final EditAAPart target, final String fragmentName);
    } // interface EditCallback

} // class TextEditFragment
