/*
 * Edits one AA entry made of stored parts, each with text, a type, a label, an x/y position, an
 * order number and a deleted flag. loadEditAa reads the non-deleted parts into editAa.parts, which
 * drives the canvas, and into a reversed copy that drives the list. refreshCanvas then draws them
 * and enables undo and merge from counts read back from storage. Part edits are written to storage
 * one part at a time, and most of them end in reload, which rebuilds both lists, the adapter and
 * the touch helper. saveToDatabase renders the live parts into one body text, applies the save
 * options and stores it.
 */
package synolin;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.EditPartAdapter;
import app.priledor.AaLayout;
import app.priledor.AaTextLayout;
import app.nortator.NortaTorFragment;
import app.editor.ContextMenuEcanvasFragment;
import app.settings.AaMode;
import app.settings.AntiAliasMode;
import app.settings.FontType;
import app.settings.StorageKey;
import app.support.Logger;
import app.texteditor.TextEditFragment;
import app.thread.HtmlEscaper;
import app.ui.ConfigFragment;
import app.ui.fragment.RecyclerListFragment;
import settings.PrefKey;

import touch.DragStarter;
import touch.ItemTouchCallback;

import app.screenshot.ScreenshotSaver;
import share.ShareExporter;

import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;

import net.r401.android.view.PanelButton;
import net.r401.yaruobbs.R;
import net.r401.yaruobbs.data.model.EditAA;
import net.r401.yaruobbs.data.model.EditAAPart;
import net.r401.yaruobbs.data.model.Item;
import net.r401.yaruobbs.fragment.editor.canvas.CanvasView;

/**
 * Screen that stacks AA and text parts on a canvas and lists them for reorder, delete, merge and
 * undo. Part changes are written to the database as they happen, while the merged text is written
 * only when hasUnsavedChanges is set and the fragment pauses.
 */
public class AaCanvasFragment extends RecyclerListFragment implements NortaTorFragment.SelectorCallback, TextEditFragment.EditCallback, CanvasCallback, DragStarter, ContextMenuEcanvasFragment.ActionListener, ConfigFragment.Callback {


    public static final String TAG = "f";
    private PanelButton swapButton;
    private PanelButton removeButton;
    private PanelButton undoButton;
    private PanelButton mergeButton;

    private EditPartAdapter partAdapter;
    private Typeface aaTypeface;
    private Typeface sansTypeface;

    /**
     * Grid height in character cells; loadPreferences replaces this initial value with the stored
     * one, which defaults to 40.
     */
    private int editorHeight = 30;
    private int indexFontSize;
    private int canvasFontSize;
    private int serifFontSize;
    /**
     * A value of 1 makes textMerger an AaTextLayout, and any other value an AaLayout.
     */
    private int mergeVersion;
    /**
     * Renders a list of parts into one text for merge, save and image share, and gives the canvas
     * its cell metrics; it is rebuilt whenever canvasFontSize changes.
     */
    private AaLayout textMerger;
    private View.OnClickListener onAddAaClick =  view -> onAddAaClicked(view);
    private View.OnClickListener onAddTxtClick =  view -> onAddTxtClicked(view);
    private View.OnClickListener onAddAaWebClick =  view -> onAddAaWebClicked(view);
    private View.OnClickListener onUndoClick =  view -> onUndoClicked(view);
    private PanelButton addAaButton;
    private PanelButton addTxtButton;


    private EditAA editAa;
    /**
     * Reversed shallow copy of editAa.parts, holding the same part objects. Adapter positions
     * index this list, so they are mapped to editAa.parts by part id before use.
     */
    private ArrayList<EditAAPart> displayedParts;

    /**
     * Read from the "position" argument and passed back through listener.updateText when the body
     * is saved.
     */
    private int itemPosition = 0;
    /**
     * Id of the edited entry; loadEditAa replaces it when no entry is stored yet.
     */
    private long editAaId = 0;
    private ItemTouchHelper itemTouchHelper;
    private ItemTouchCallback dragCallbackHelper;

    /**
     * Set by part changes and cleared by saveToDatabase; while it is false, onPause stores
     * nothing.
     */
    private boolean hasUnsavedChanges = false;
    private CanvasView canvasView;
    // 0: normal, 2: delete, 3: drag to reorder
    private int swapMode = 0;
    /**
     * 0 is normal and 1 is comic; in mode 0 an image share renders the merged text, in other modes
     * it captures the canvas view.
     */
    private int viewMode = 0;
    /**
     * Grid width in character cells; loadPreferences replaces it with the stored value, which
     * defaults to 90.
     */
    private int editorWidth = 100;
    private PanelButton addAaWebButton;

    public AaCanvasFragment() {
    }

    /**
     * The "position" and "id" arguments are read back in onActivityCreated.
     */
    public static AaCanvasFragment newInstance(int position, long itemId) {
        AaCanvasFragment fragment = new AaCanvasFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("position", position);
        bundle.putLong("id", itemId);
        fragment.setArguments(bundle);

        return fragment;
    }

    private View.OnClickListener onSwapClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Logger.logTagged(TAG, "action swap " + swapMode);
            // Toggles between 0 and 3, so pressing it in delete mode 2 goes straight to drag mode
            // 3.
            swapMode = (swapMode == 3 ? 0 : 3);
            dragCallbackHelper.setDragEnabled(swapMode == 3);
            partAdapter.setMode(swapMode);
        }
    };

    private View.OnClickListener onRemoveClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Logger.logTagged(TAG, "action REMOVE " + swapMode);
            // Mode 0 goes to delete mode 2, and either 2 or 3 goes back to 0.
            swapMode = (swapMode == 0 ? 2 : 0);
            partAdapter.setMode(swapMode);
            hasUnsavedChanges = true;
            // Clears the size or location readout, which no longer matches the parts.
            titleLeft.setText("");
        }
    };

    private View.OnClickListener onMergeClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Logger.logTagged(TAG, "action MERGE");
            mergeParts();
        }
    };

    /**
     * Counts live parts in storage rather than editAa.parts, so merging needs at least two stored
     * non-deleted parts.
     */
    private boolean canMerge() {
        ArrayList<EditAAPart> parts = database.getEditAAPartsByDel(editAa.entryId, false);
        return parts.size() > 1;
    }

    /**
     * True while any part in storage is flagged deleted, meaning there is a deletion or merge to
     * undo.
     */
    private boolean canUndo() {
        ArrayList<EditAAPart> parts = database.getEditAAPartsByDel(editAa.entryId, true);
        return parts.size() > 0;
    }

    /**
     * Copies the part as a new stored part one cell right and one cell down, with a fresh order
     * number and a label numbered one past the highest in the entry; reload then shows it in both
     * lists.
     */
    private void duplicatePart(EditAAPart part) {
        EditAAPart newPart = new EditAAPart();
        newPart.entryId = editAa.entryId;
        newPart.type = part.type;
        newPart.orderNo = System.currentTimeMillis();
        newPart.label = String.format("%s%s", part.type.getLabel(), database.getMaxEditAANumber(editAa.entryId) + 1);
        newPart.text = part.text;
        newPart.x = part.x + 1;
        newPart.y = part.y + 1;
        newPart.partId = database.setEditAAPart(newPart);

        reload();
    }

    /**
     * Returns -1 when the id is not in editAa.parts.
     */
    private int indexOfPartId(long partId) {
        int i = 0;
        for (EditAAPart part : editAa.parts) {
            if (part.partId == partId) {
                return i;
            }
            i++;
        }
        return -1;
    }

    /**
     * A type of 0 opens the palette list, 2 the web list, and other values the text editor.
     */
    private void addPart(final AaMode aaMode, int type) {
        // The new part is appended to editAa.parts, so its index there is the old size.
        int index = editAa.parts.size();

        final EditAAPart newPart = new EditAAPart();
        newPart.entryId = editAa.entryId;
        newPart.type = aaMode.toRenderMode();
        newPart.orderNo = System.currentTimeMillis();
        newPart.label = String.format("%s%s", aaMode.getLabel(), database.getMaxEditAANumber(editAa.entryId) + 1);

        // The part is stored before any list holds it, so it already has its partId when callbacks
        // find it by position or id.
        newPart.partId = database.setEditAAPart(newPart);

        // The list is hidden while the entry is empty, so it has to be shown again for the first
        // part.
        if (recyclerView.getVisibility() == View.GONE) {
            recyclerView.setVisibility(View.VISIBLE);
            messageView.setVisibility(View.GONE);
        }
        editAa.parts.add(index, newPart);
        // displayedParts runs in reverse, so the appended part goes at its top.
        displayedParts.add(0, newPart);
        partAdapter.notifyItemInserted(0);
        // Every row is rebound, since the insert at 0 moved every other display position down by
        // one.
        partAdapter.notifyItemRangeChanged(0, displayedParts.size());
        // The picker or editor opens only from onFinish, 600 ms after the insert; onTick has
        // nothing to do.
        CountDownTimer timer = new CountDownTimer(600, 600) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {

                if (aaMode == AaMode.AA && type == 0) {
                    // editAa.parts.size() - 1 is the new part's index in editAa.parts, the index
                    // that onSelected and onEditSaved use to find it.
                    listener.openSetList(editAa.parts.size() - 1, new Item(StorageKey.AAPaletteSetList), bottomToolbar.getWidth(), TAG);
                } else if (aaMode == AaMode.AA && type == 2) {
                    listener.openWebSetList(editAa.parts.size() - 1, new Item(StorageKey.AAWebSetList), bottomToolbar.getWidth(), TAG);
                } else {
                    listener.submitEditAA(editAa.parts.size() - 1, newPart, true, TAG);
                }
            }

        };
        timer.start();
    }

    private void onAddAaClicked(View view) {
        Logger.logTagged(TAG, "action AA");
        addPart(AaMode.AA, 0);
    }

    private void onAddTxtClicked(View view) {
        Logger.logTagged(TAG, "action TXT");
        addPart(AaMode.TEXT, 1);
    }

    private void onAddAaWebClicked(View view) {
        Logger.logTagged(TAG, "action AA");
        addPart(AaMode.AA, 2);
    }

    private void onUndoClicked(View view) {
        Logger.logTagged(TAG, "action UNDO");
        // undo parts
        undoParts();
    }

    private void mergeParts() {
        ArrayList<EditAAPart> parts = database.getEditAAPartsByDel(editAa.entryId, false);
        // The text is rendered from the sources before they are flagged, since afterwards the live
        // query would no longer return them.
        String mergedText = textMerger.render(editorWidth, editorHeight, parts);

        // Each source part is flagged deleted and kept in storage rather than deleted. undoParts
        // clears this flag to bring the sources back.
        for (EditAAPart part : parts) {
            part.deleted = true;
            database.setEditAAPart(part);
        }
        EditAAPart mergedPart = new EditAAPart();
        mergedPart.entryId = editAa.entryId;
        mergedPart.type = AntiAliasMode.NormalAA;
        mergedPart.label = mergedPart.type.getLabel() + String.format("%s", database.getMaxEditAANumber(editAa.entryId) + 1);
        // An order number of 1 is lower than the millisecond timestamps that addPart and
        // duplicatePart assign.
        mergedPart.orderNo = 1;
        mergedPart.text = mergedText;
        database.setEditAAPart(mergedPart);

        try {
            // Byte sizes are measured after HTML escaping, in both encodings; when they match, one
            // size is shown, for example "size:1200", otherwise both.
            int sjis = HtmlEscaper.escapeText(mergedText, "Windows-31j").getBytes("Windows-31j").length;
            int euc = HtmlEscaper.escapeText(mergedText, "EUC-JP").getBytes("EUC-JP").length;

            if (sjis == euc) {
                titleLeft.setText(String.format("%s:%s", context.getString(R.string.postSize), sjis));
            } else {
                titleLeft.setText(
                        String.format("%s %s:%s %s:%s",
                                context.getString(R.string.postSize),
                                context.getString(R.string.postSizeSJIS),
                                sjis,
                                context.getString(R.string.postSizeEUC),
                                euc));

            }
        } catch (UnsupportedEncodingException e) {
            // A missing encoding only leaves the size readout unchanged; the merge is already
            // stored and reload still runs.
            e.printStackTrace();
        }

        reload();
    }

    /**
     * Removes the flagged parts from storage for good, so undo can no longer bring them back.
     */
    private void deleteTempParts() {
        for (EditAAPart part : database.getEditAAPartsByDel(editAa.entryId, true)) {
            database.deleteEditAAPart(part.partId);
        }
    }

    /**
     * Does nothing unless hasUnsavedChanges is set; otherwise it renders the live parts, applies
     * the save options in a fixed order and stores the result as the entry body.
     */
    private void saveToDatabase() {

        if (hasUnsavedChanges) {
            ArrayList<EditAAPart> parts = database.getEditAAPartsByDel(editAa.entryId, false);
            String text = textMerger.render(editorWidth, editorHeight, parts);

            // Save options are stored as strings, and only "1" turns this one on.
            String deleteChar = preferences.getString(PrefKey.SP_EDITOR_SAVE_OPTION_DELETE_CHARS, "0");
            if (deleteChar.equals("1")) {
                AaTextLayout textLayout = new AaTextLayout(aaTypeface, canvasFontSize, context);
                text = textLayout.wrapText(text, editorWidth);
            }

            String addTwoLinesBeforeText = preferences.getString(PrefKey.SP_EDITOR_SAVE_OPTION_TOP_TWO_LINES, "0");
            if (addTwoLinesBeforeText.equals("1")) {
                text = SaveTextFormatter.ensureLeadingBlankLine(text);
            }


            String addTwoLinesOptions = preferences.getString(PrefKey.SP_EDITOR_SAVE_OPTION_BOTTOM_TWO_LINES, "0");
            // "1" ensures a trailing blank line, "2" ensures a closing dot line, and any other
            // value strips one trailing blank line.
            switch (addTwoLinesOptions) {
                case "1":
                    text = SaveTextFormatter.ensureTrailingBlankLine(text);
                    break;
                case "2":
                    text = SaveTextFormatter.ensureDotEnding(text);
                    break;
                default:
                    text = SaveTextFormatter.stripTrailingBlankLine(text);
                    break;

            }

            editAa.body = text;
            editAa.quoted = false;
            database.setEditAA(editAa);

            hasUnsavedChanges = false;
            // The caller gets the saved text for the list item at itemPosition.
            listener.updateText(itemPosition,text);
        }
    }

    /**
     * Must run before reload, because refreshCanvas uses the typefaces, grid size and textMerger
     * set here.
     */
    private void loadPreferences() {
        canvasFontSize = preferences.getIntFromString(PrefKey.SP_EDITOR_CANVAS_FONT_SIZE, 12);
        String fontType = preferences.getString(PrefKey.SP_ETHREAD_AA_FONT_NAME, FontType.SAITAMAAR.getFileName());
        aaTypeface = FontType.fromFileName(fontType).loadTypeface(context);
        sansTypeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
        indexFontSize = preferences.getIntFromString(PrefKey.SP_EINDEX_FONT_SIZE, 14);
        serifFontSize = preferences.getIntFromString(PrefKey.SP_EDITOR_SERIF_FONT_SIZE, 14);
        editorWidth = preferences.getIntFromString(PrefKey.SP_EDITOR_WIDTH, 90);
        editorHeight = preferences.getIntFromString(PrefKey.SP_EDITOR_HEIGHT, 40);

        viewMode = preferences.getInt(PrefKey.SP_EDITOR_VIEW_MODE, 0);
        mergeVersion = preferences.getIntFromString(PrefKey.SP_EDITOR_MERGE_VERSION, 1);

        // textMerger is built from the font and size read above, so it has to come after them.
        textMerger = (mergeVersion == 1 ? new AaTextLayout(aaTypeface, canvasFontSize, context) : new AaLayout(aaTypeface, canvasFontSize, context));

        // The right title shows the grid size in cells.
        titleRight.setText(String.format("%s: %s %s: %s",
                context.getString(R.string.width),
                editorWidth,
                context.getString(R.string.height),
                editorHeight));

    }

    /**
     * A missing output file shows a snackbar instead of failing.
     */
    private void shareImage() {
        try {
            if (viewMode == 0) {
                ArrayList<EditAAPart> parts = database.getEditAAPartsByDel(editAa.entryId, false);
                String mergedText = textMerger.render(editorWidth, editorHeight, parts);

                ScreenshotSaver.save(mergedText, aaTypeface, canvasFontSize, getContext());
            } else {
                ShareExporter.saveImage(canvasView.getScreenShotView(), getContext());
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            listener.showSnackbar(context.getString(R.string.mess_screen_shot_error));
        }
    }

    /**
     * More than one flagged part means a merge of several parts is being undone: the live parts,
     * including the merged one, are removed and every flagged source is restored. Otherwise the
     * single part left flagged by deletePart is restored.
     */
    private void undoParts() {
        ArrayList<EditAAPart> parts = database.getEditAAPartsByDel(editAa.entryId, true);
        if (parts.size() > 1) {
            for (EditAAPart part : database.getEditAAPartsByDel(editAa.entryId, false)) {
                database.deleteEditAAPart(part.partId);
            }
            for (EditAAPart part : database.getEditAAPartsByDel(editAa.entryId, true)) {
                part.deleted = false;
                database.setEditAAPart(part);
            }
            // The size readout belonged to the merged text, which is gone now.
            titleLeft.setText("");
        } else {
            for (EditAAPart part : parts) {
                part.deleted = false;
                database.setEditAAPart(part);
            }
        }
        reload();
    }

    /**
     * Opens the item menu as a child fragment over the root view; the chosen action comes back
     * through onItemAction with the same position.
     */
    private void showItemMenu(@IntRange(from = 0) final int position, @NonNull String itemLabel) {

        ContextMenuEcanvasFragment fragment = ContextMenuEcanvasFragment.newInstance(position, itemLabel);

        getChildFragmentManager()
                .beginTransaction()
                .add(R.id.fragment_root_view, fragment, ContextMenuEcanvasFragment.TAG)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .commit();
    }

    /**
     * The canvas draws editAa.parts in their stored order, and its grid cell size comes from
     * textMerger's metrics. Each call also makes two storage queries to enable the undo and merge
     * buttons.
     */
    private void refreshCanvas() {
            int cellWidth = (int) textMerger.getLineHeight();
            int cellHeight = (int) textMerger.getFontSize();
            canvasView.setGrid(editorWidth, editorHeight, cellWidth, cellHeight, this);
            canvasView.setViewMode(viewMode);
            canvasView.setParts(editAa.parts, aaTypeface, canvasFontSize, sansTypeface, serifFontSize, this);
            undoButton.setEnabled(canUndo());
            mergeButton.setEnabled(canMerge());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing first leaves only the canvas menu items, with none left over from the activity
        // or other fragments.
        menu.clear();

        inflater.inflate(R.menu.editor_canvas, menu);
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layoutResId = R.layout.fragment_editor_canvas;
        // The base class inflates layoutResId; if it returns no view, the container is returned
        // and no buttons are wired.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (view == null) {
            return container;
        }

        canvasView = view.findViewById(R.id.canvas);
        addAaButton = view.findViewById(R.id.button_add_AA);
        addTxtButton = view.findViewById(R.id.button_add_TXT);
        addAaWebButton = view.findViewById(R.id.button_add_AA_Web);
        swapButton = view.findViewById(R.id.button_swap);
        removeButton = view.findViewById(R.id.button_remove);
        undoButton = view.findViewById(R.id.button_undo);
        mergeButton = view.findViewById(R.id.button_merge);

        // Each button is wired only if the layout has it.
        if ( addAaButton != null ) {
            addAaButton.setOnClickListener(onAddAaClick);
        }

        if ( addTxtButton != null ) {
            addTxtButton.setOnClickListener(onAddTxtClick);
        }

        if ( addAaWebButton != null ) {
            addAaWebButton.setOnClickListener(onAddAaWebClick);
        }

        if ( swapButton != null ) {
            swapButton.setOnClickListener(onSwapClick);
        }

        if ( removeButton != null ) {
            removeButton.setOnClickListener(onRemoveClick);
        }

        if ( undoButton != null ) {
            undoButton.setOnClickListener(onUndoClick);
        }

        if ( mergeButton != null ) {
            mergeButton.setOnClickListener(onMergeClick);
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // The field is dropped here; loadEditAa creates a new adapter on the next load.
        partAdapter = null;
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_econfig_canvas:
                showEditorConfigFragment();
                return true;
            case R.id.menu_config_canvas:
                showConfigFragment();
                return true;
            case R.id.menu_share_image:
                this.shareImage();
                return true;
            case R.id.menu_view_mode_normal:
                item.setChecked(true);

                // The mode is stored before loadEditAa, so onPrepareOptionsMenu and later loads
                // see it.
                viewMode = 0;
                preferences.putInt(PrefKey.SP_EDITOR_VIEW_MODE, viewMode);
                loadEditAa(editAaId);
                return true;
            case R.id.menu_view_mode_comic:
                item.setChecked(true);
                viewMode = 1;
                preferences.putInt(PrefKey.SP_EDITOR_VIEW_MODE, viewMode);
                loadEditAa(editAaId);

                // The comic mode hint is shown once; the flag is cleared before the dialog opens.
                boolean firstShowMode = preferences.getBoolean(PrefKey.SP_EDITOR_FIRST_VIEW_MODE, true);
                if (firstShowMode) {
                    preferences.putBoolean(PrefKey.SP_EDITOR_FIRST_VIEW_MODE, false);
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(getString(R.string.mess_title_comic));
                    builder.setMessage(getString(R.string.mess_title_comic_desc));
                    AlertDialog alert = builder.create();
                    alert.show();
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        // The body is saved before the base pause runs.
        saveToDatabase();
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        // The mode is read again from preferences so the check mark follows the stored value.
        viewMode = preferences.getInt(PrefKey.SP_EDITOR_VIEW_MODE, 0);

        switch (viewMode) {
            case 1:
                MenuItem comicMenuItem = menu.findItem(R.id.menu_view_mode_comic);
                if (comicMenuItem == null) {
                    break;
                }
                comicMenuItem.setChecked(true);
                break;
            case 0:
            default:
                MenuItem normalMenuItem = menu.findItem(R.id.menu_view_mode_normal);
                if (normalMenuItem == null) {
                    break;
                }
                normalMenuItem.setChecked(true);
                break;

        }

    }

    /**
     * The size is scaled by the square root of the pinch factor and then clamped: at size 12, a
     * factor of 4 gives 2 × 12 = 24, a factor of 0.25 gives 6, and a factor of 9 gives 36, which
     * is clamped to 24.
     */
    @Override
    public void onCanvasScale(float scaleFactor) {
        // font size is kept between 6 and 24
        canvasFontSize = Math.min(Math.max((int) Math.round(Math.sqrt(scaleFactor) * canvasFontSize), 6), 24);

        // The layout is rebuilt because it captures the font size when it is created.
        textMerger = (mergeVersion == 1 ? new AaTextLayout(aaTypeface, canvasFontSize, context) : new AaLayout(aaTypeface, canvasFontSize, context));
        refreshCanvas();
    }

    /**
     * pos1 and pos2 are display positions. Offsets are swapped and saved, then the parts are
     * swapped in editAa.parts at their own indexes, since that list runs in the opposite
     * order.
     */
    public void swapParts(int pos1, int pos2) {
        Logger.logTagged(TAG, "SWAP: " + String.format("%s <--> %s", pos1, pos2));
        EditAAPart part1 = displayedParts.get(pos1);
        EditAAPart part2 = displayedParts.get(pos2);
        // Swapping the order numbers makes storage keep the new order across reloads.
        long tmp = part1.orderNo;
        part1.orderNo = part2.orderNo;
        part2.orderNo = tmp;
        database.setEditAAPart(part1);
        database.setEditAAPart(part2);

        int actualPos1 = indexOfPartId(part1.partId);
        int actualPos2 = indexOfPartId(part2.partId);

        // If either part is missing from editAa.parts, it reloads from storage instead.
        if (actualPos1 == -1 || actualPos2 == -1) {
            reload();
        } else {
            // Only the canvas list is swapped here; the list rows are moved through the adapter
            // and touch helper.
            Collections.swap(editAa.parts, actualPos1, actualPos2);
            refreshCanvas();
            hasUnsavedChanges = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The first load also happens here, whenever the list has no adapter yet.
        if (recyclerView.getAdapter() == null) {
            reload();
        }
    }

    public void loadEditAa(long editAaId) {
        this.editAaId = editAaId;
        currentItem = database.getCacheItem(this.editAaId);
        editAa = database.getEditAA(this.editAaId);
        displayedParts = new ArrayList<>();

        // An entryId of 0 means no entry is stored for this item, so a new one is created with the
        // current item's id as its threadId and its id is adopted from then on.
        if (editAa.entryId == 0) {
            EditAA newEditAa = new EditAA();
            newEditAa.threadId = currentItem.id;

            long newEditAaId = database.setEditAA(newEditAa);
            newEditAa.entryId = newEditAaId;
            editAa.entryId = newEditAaId;
            this.editAaId = newEditAaId;

        } else {
            editAa.parts = database.getEditAAPartsByDel(editAa.entryId, false);
            // A shallow copy that holds the same part objects, so text or position changes show in
            // both lists.
            displayedParts = (ArrayList<EditAAPart>) editAa.parts.clone();
            Collections.reverse(displayedParts);
        }

        // An empty entry hides the list and shows the empty message.
        if (editAa.parts.size() == 0) {
            setErrorMessages(context.getString(R.string.mess_title_no_item_canvas_desc), context.getString(R.string.empty));
            recyclerView.setVisibility(View.GONE);
            showError(-100);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            messageView.setVisibility(View.GONE);
        }

        // A fresh adapter and touch helper are made on each load, and dragging and swiping start
        // disabled.
        partAdapter = new EditPartAdapter(this, displayedParts, indexFontSize, this);
        recyclerView.setAdapter(partAdapter);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        dragCallbackHelper = new ItemTouchCallback(partAdapter);
        dragCallbackHelper.setDragEnabled(false);
        dragCallbackHelper.setSwipeEnabled(false);

        itemTouchHelper = new ItemTouchHelper(dragCallbackHelper);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        refreshCanvas();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * The position is a display position, so it picks from displayedParts; positions past the end
     * are ignored.
     */
    public void onItemClick(View view, int position) {
        Logger.logTagged(TAG, "item click: " + position);
        if (editAa.parts.size() - 1 < position) {
            return;
        }
        EditAAPart part = displayedParts.get(position);
        listener.submitEditAA(position, part, true, TAG);
    }

    @Override
    public void onPartDrop(int position, int x, int y) {
        if (editAa.parts.size() - 1 < position) {
            return;
        }
        final EditAAPart part = editAa.parts.get(position);
        part.x = x;
        part.y = y;
        part.orderNo = System.currentTimeMillis();
        database.setEditAAPart(part);

        hasUnsavedChanges = true;
        titleLeft.setText("");
    }

    public void onItemLongClick(final int position) {
        Logger.logTagged(TAG, "item long click: " + position);
        // Stale positions past the end of the list are ignored.
        if (displayedParts.size() - 1 < position) {
            return;
        }
        showItemMenu(position, displayedParts.get(position).label);

    }

    @Override
    public void onSelected(int position, String text, String author) {
        Logger.logTagged(TAG, "POSITION:" + position);
        if (editAa.parts.size() - 1 < position) {
            return;
        }
        deleteTempParts();
        EditAAPart part = editAa.parts.get(position);
        part.text = text;
        database.setEditAAPart(part);
        Logger.logTagged(TAG, "POSITION ID:" + part.partId);
        reload();

        hasUnsavedChanges = true;
        titleLeft.setText("");
    }

    /**
     * The display position is mapped to editAa.parts by part id. Older flagged parts are removed
     * for good first, so undo restores only this deletion: delete A, then B, and undo brings back
     * B while A is gone.
     */
    public void deletePart(int position) {
        if (position >= displayedParts.size()) {
            return;
        }

        for (EditAAPart part : database.getEditAAPartsByDel(editAa.entryId, true)) {
            database.deleteEditAAPart(part.partId);
        }

        hasUnsavedChanges = true;
        int actualPosition = indexOfPartId(displayedParts.get(position).partId);
        EditAAPart part = editAa.parts.get(actualPosition);
        // The part is flagged deleted and saved rather than deleted from storage. This is the flag
        // undoParts clears.
        part.deleted = true;
        database.setEditAAPart(part);
        editAa.parts.remove(actualPosition);
        displayedParts.remove(position);
        // Rows after the removed one shift up, so every row is rebound.
        partAdapter.notifyItemRemoved(position);
        partAdapter.notifyItemRangeChanged(0, editAa.parts.size());
        refreshCanvas();
    }

    @Override
    public void onCancel(int position, String text) {
        if (editAa.parts.size() - 1 < position) {
            return;
        }

        EditAAPart part = editAa.parts.get(position);
        if (part.text.isEmpty()) {

            // displayedParts runs in reverse, so the part's display position is found with
            // indexOf.
            int shownPosition = displayedParts.indexOf(part);
            editAa.parts.remove(position);
            displayedParts.remove(shownPosition);
            database.deleteEditAAPart(part.partId);
            partAdapter.notifyItemRemoved(shownPosition);
            partAdapter.notifyItemRangeChanged(shownPosition, displayedParts.size());
        }

    }

    @Override
    public void startDrag(RecyclerView.ViewHolder viewHolder) {
        itemTouchHelper.startDrag(viewHolder);
    }

    @Override
    public void reload() {
        super.reload();
        Logger.logTagged(TAG, "load");
        loadEditAa(editAaId);
    }

    @Override
    public void onEditSaved(int position, EditAAPart part, String text) {
        if (editAa.parts.size() - 1 < position) {
            return;
        }
        EditAAPart originalPart = editAa.parts.get(position);

        originalPart.text = part.text;
        database.setEditAAPart(part);
        reload();

        hasUnsavedChanges = true;
        titleLeft.setText("");
    }

    @Override
    public void onItemAction(int action, int position) {
        if (editAa.parts.size() - 1 < position) {
            return;
        }
        // 104: delete, 105: duplicate
        switch (action) {
            case 104:
                deletePart(position);
                break;
            case 105:
                duplicatePart(displayedParts.get(position));
                break;
        }
    }

    @Override
    public void onBack() {
        loadPreferences();
        reload();
    }

    @Override
    public void onPartMove(int pos, int x, int y) {
        titleLeft.setText(String.format("%s: %s:%s", context.getString(R.string.stringLocation), x, y));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.logTagged(TAG, "onActivityCreated");
        // Without arguments, position and id keep their defaults of 0.
        final Bundle bundle = getArguments();
        if (bundle != null) {
            itemPosition = bundle.getInt("position");
            editAaId = bundle.getLong("id");
        }

        setHasOptionsMenu(true);
        loadPreferences();
        reload();

        // The pinch hint is shown once; the flag is cleared before the dialog opens.
        boolean firstShowConfig = preferences.getBoolean(PrefKey.SP_EDITOR_FIRST_CANVAS, true);
        if (firstShowConfig) {
            preferences.putBoolean(PrefKey.SP_EDITOR_FIRST_CANVAS, false);
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(getString(R.string.mess_title_pinch));
            builder.setMessage(getString(R.string.mess_title_pinch_canvas_desc));
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

}
