/*
 * Shows a two-panel picker for choosing a post. The upper expandable list is filled by ItemLoader
 * from currentItem, whose kind, sort key and search text come from the header radio groups and the
 * search box. Tapping a child whose kind is AAWebSet loads that set's posts into the lower
 * RecyclerView, and tapping a post enables the select button, which reports the post body through
 * SelectionListener and leaves. Each list loads on a new-thread scheduler and is delivered on
 * SchedulerHolder's scheduler, with one subscription per list that a new load replaces and onStop
 * cancels. The call order is onAttach (listener and context), then onCreateView (prefs and views),
 * then onActivityCreated (arguments, radio state, first load).
 */
package app.nortator;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.PostAdapter;
import app.adapter.WebExpandableAdapter;
import app.decoration.DividerDecoration;
import app.history.HistoryDatabase;
import app.history.ItemLoader;
import app.settings.AaMode;
import app.settings.FontType;
import app.settings.ListState;
import app.settings.SortOrder;
import app.settings.StorageKey;
import app.settings.StringBooleanPair;
import app.support.LocalBroadcaster;
import app.support.Logger;
import app.mainthread.SchedulerHolder;
import app.ui.fragment.ListenerFragment;

import settings.PrefKey;
import settings.PreferenceStore;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.r401.android.view.PanelButton;
import net.r401.yaruobbs.R;
import net.r401.yaruobbs.data.model.Item;
import net.r401.yaruobbs.data.model.Post;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;

/**
 * Acts as JumpSliderDialog.PageSelectListener, so a page picked in the jump dialog scrolls the
 * post list, and as PostAdapter.ItemClickListener, so a tapped post is recorded as the pending
 * selection.
 */
public class NortaTorFragment2 extends ListenerFragment implements JumpSliderDialog.PageSelectListener, PostAdapter.ItemClickListener {

    public static final String TAG = "w";

    private String messageTitle = "";
    private String messageDescription = "";
    /**
     * Resolved in onAttach and cleared in onDetach and onDestroy; the click handlers call it
     * without a null check, so they rely on the fragment still being attached.
     */
    private SelectionListener selectionListener;
    /**
     * Created in onActivityCreated; updateProgress registers a list receiver on status 0, and
     * onStop unregisters both receivers.
     */
    private LocalBroadcaster receiverRegistry;
    /**
     * Font settings read by loadDisplaySettings; indexFontSize goes to the upper list's adapter
     * and the aa and text sizes go to each new PostAdapter.
     */
    private int indexFontSize;
    private int aaFontSize;
    private int aaFontSizeMin;
    private int textFontSize;
    private Typeface aaTypeface;
    private Typeface textTypeface;
    private AaMode displayMode;
    /**
     * Set in onAttach and nulled in onDestroy; prefs, the database, typeface loading and
     * imageGetter all read it, so they work only while the fragment is attached.
     */
    private Context attachedContext;

    // UI
    private LinearLayout headerView;
    private LinearLayout messageView1;
    private LinearLayout messageView2;
    private TextView messageTitle1;
    private TextView messageDescription1;
    private TextView messageTitle2;
    private TextView messageDescription2;
    private ProgressBar progressBar;
    /**
     * list1 is the upper index of items; list2 below it shows the posts of one set.
     */
    private ExpandableListView list1;
    private RecyclerView list2;
    private LinearLayout bottomToolbar;
    /**
     * Wrapping panels whose layout weights setPanelWeights swaps to give one list more room.
     */
    private LinearLayout list1Screen;
    private LinearLayout list2Screen;

    private TextView list2Title;

    /**
     * Select starts disabled until a post is tapped; jump starts disabled until a set with posts
     * is loaded.
     */
    private PanelButton selectButton;
    private PanelButton jumpButton;
    private PanelButton closeButton;
    private RadioGroup typeGroup;
    private RadioGroup orderGroup;

    // model
    private WebExpandableAdapter listAdapter1;
    private PostAdapter listAdapter2;
    /**
     * The query for the upper list: kind, sortKey and extra (the search text, empty when there is
     * no search). The radio groups, search, clear and back key all change it and then call
     * loadList1.
     */
    private Item currentItem;
    /**
     * The post tapped in list2; it is set by onItemClick and reset to null whenever a new set is
     * loaded.
     */
    private Post selectedPost;
    private String fragmentName;
    private PreferenceStore prefs;
    /**
     * Each load replaces these objects wholesale with the loader's result; data1 feeds the upper
     * list (items, itemGroups, filters) and data2 feeds the posts.
     */
    private ListState data1 = new ListState();
    private ListState data2 = new ListState();
    private HistoryDatabase database;
    /**
     * The in-flight load for each list; a new load unsubscribes the previous one so only the
     * latest result reaches the views.
     */
    private Subscription loadSubscription1;
    private Subscription loadSubscription2;
    /**
     * initialPosition and fragmentName are passed back unchanged to SelectionListener; width is
     * handed to PostAdapter.
     */
    private int initialPosition;
    private int width;
    /**
     * Records which weight pair was last applied: 1 after a list1 touch (weights 1:2), 0 after a
     * list2 touch (weights 5:1). Only a change of state posts new weights.
     */
    private int touchState;

    private MenuItem searchMenuItem;

    // status 1001: data changed, above 105: error, otherwise progress
    private final BroadcastReceiver list1Receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra reads as 0, which updateProgress treats as the start of a load.
            int status = intent.getIntExtra("LB_STATUS", 0);
            if (status == 1001) {
                listAdapter1.notifyDataSetChanged();
            } else if (status > 105) {
                // Every status above 105 except 1001 lands here, including 1000, so showError
                // shows the timeout text for it and updateProgress's own 1000 case is never
                // reached from this receiver.
                NortaTorFragment2.this.showError(status, 1);
            } else {
                // Statuses of 105 and below, negatives included, go here; only 0, 100, 101 and 105
                // have an effect there.
                NortaTorFragment2.this.updateProgress(status, 1);
            }
        }
    };

    /**
     * Mirrors list1Receiver, but refreshes the post adapter and routes errors and progress to the
     * lower list's views.
     */
    private final BroadcastReceiver list2Receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int status = intent.getIntExtra("LB_STATUS", 0);
            if (status == 1001) {
                listAdapter2.notifyDataSetChanged();
            } else if (status > 105) {
                NortaTorFragment2.this.showError(status, 2);
            } else {
                NortaTorFragment2.this.updateProgress(status, 2);
            }
        }
    };

    /**
     * Html.ImageGetter that resolves an img source name as a drawable resource in the attached
     * context's package; a name that resolves to nothing yields a transparent drawable instead of
     * null.
     */
    private final Html.ImageGetter imageGetter = new Html.ImageGetter() {
        @Override
        public Drawable getDrawable(String source) {
            int id = getResources().getIdentifier(source, "drawable", attachedContext.getPackageName());
            if (id == 0) {
                // the drawable resource wasn't found in our package: use a transparent placeholder
                return new ColorDrawable(Color.TRANSPARENT);
            } else {
                // prepare the drawable for display in the text view
                Drawable d = ResourcesCompat.getDrawable(getResources(), id, null);
                if(null != d){
                    // Html image spans draw within the drawable's bounds, so without bounds the
                    // image would have zero size; intrinsic size keeps it at its natural
                    // dimensions.
                    d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                    return d;
                }
                return new ColorDrawable(Color.TRANSPARENT);
            }
        }
    };

    /**
     * Builds the fragment with its arguments; initialPosition and fragmentName are echoed back in
     * every SelectionListener callback so the receiver can tell which caller opened this picker.
     */
    public static NortaTorFragment2 newInstance(int initialPosition, Item currentItem, int width, String fragmentName) {
        NortaTorFragment2 f = new NortaTorFragment2();
        Bundle arg = new Bundle();
        // These keys must match the ones read back in onActivityCreated. When there are no arguments, onActivityCreated falls
        // back to an empty Item, width 0 and position 0.
        arg.putParcelable("base", currentItem);
        arg.putInt("width", width);
        arg.putInt("position", initialPosition);
        arg.putString("fragment", fragmentName);
        f.setArguments(arg);
        return f;
    }

    /**
     * The framework recreates fragments through a public no-argument constructor, so state travels
     * only through the arguments Bundle.
     */
    public NortaTorFragment2() {
    }

    /**
     * onSelected receives the chosen post's body as key; onCancel is used when the picker closes
     * without a selection.
     */
    public interface SelectionListener {
        void onSelected(int position, String key, String fragment);
        void onCancel(int position, String fragment);
    }

    /**
     * Called by reloadCurrent before each upper-list reload. The values are only used when
     * loadList2 builds a new PostAdapter, so changed preferences take effect on the next set that
     * is opened. Display mode is always AA and the text typeface is always the default.
     */
    private void loadDisplaySettings() {

        indexFontSize = prefs.getIntFromString(PrefKey.SP_EINDEX_FONT_SIZE, 14);

        aaFontSize = prefs.getIntFromString(PrefKey.SP_ETHREAD_AA_FONT_SIZE, 12);
        aaFontSizeMin = prefs.getIntFromString(PrefKey.SP_ETHREAD_AA_FONT_SIZE_MIN, 7);
        textFontSize = prefs.getIntFromString(PrefKey.SP_ETHREAD_TEXT_FONT_SIZE, 14);

        // The aa font preference stores a font file name; FontType maps it back and loads the
        // typeface from the context.
        FontType aaFont = FontType.fromFileName(prefs.getString(PrefKey.SP_ETHREAD_AA_FONT_NAME, FontType.SAITAMAAR.getFileName()));
        aaTypeface = aaFont.loadTypeface(attachedContext);
        textTypeface = Typeface.DEFAULT;
        displayMode = AaMode.AA;
    }

    /**
     * Takes a 1-based line and scrolls to the 0-based adapter index, so a stored line of 5 brings
     * row 4 into view. It does nothing until list2 has a layout manager, which loadList2 sets just
     * before calling it.
     */
    private void scrollToPosition(int position) {
        LinearLayoutManager llm = (LinearLayoutManager)list2.getLayoutManager();
        if(null == llm){
            return;
        }
        llm.scrollToPosition(position - 1);
    }

    /**
     * Like scrollToPosition, but offset 0 places the row at the top edge; the jump dialog path
     * uses it.
     */
    private void scrollToPositionWithOffset(int position) {
        LinearLayoutManager llm = (LinearLayoutManager)list2.getLayoutManager();
        if(null == llm){
            return;
        }
        llm.scrollToPositionWithOffset(position - 1, 0);
    }

    /**
     * Unlike closeClickListener, it saves both list positions before reporting the cancel.
     */
    private final View.OnClickListener clearClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            saveListPosition();
            selectionListener.onCancel(initialPosition, fragmentName);
            goBack();
        }
    };

    private final View.OnClickListener selectClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Stamps the selection date on the set currently shown in list2 before control leaves
            // the fragment.
            database.setAAWebSelectDate(data2.currentItem);
            // selectedPost is set only in onItemClick, which is also where the button gets
            // setEnabledWithBackground(true), so selection needs a prior item click.
            selectionListener.onSelected(initialPosition, selectedPost.body, fragmentName);
            goBack();
        }
    };

    /**
     * Builds a table of contents for the jump dialog from data2.posts. A body that is exactly
     * 【title】 contributes its title, and any other body without an inner line break contributes
     * itself with newlines removed; multi-line bodies are skipped. Indexes are 1-based, so posts
     * "【A】", "x\ny" and "note" give positions [1, 3] and names ["A", "note"].
     */
    private final View.OnClickListener jumpClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Without MULTILINE, ^ and $ anchor to the whole body and the dot does not cross line
            // breaks, so a multi-line body never matches.
            Pattern ptn = Pattern.compile("^【(.*?)】$");
            ArrayList<Integer> posList = new ArrayList<>();
            ArrayList<CharSequence> names = new ArrayList<>();
            int index = 0;
            for(Post p : data2.posts){
                index += 1;
                Matcher m = ptn.matcher(p.body);
                if(m.find()) {
                    posList.add(index);
                    names.add(m.group(1));
                } else {
                    // split drops trailing empty strings, so "note\n" still counts as one line and
                    // the replace below strips its newline.
                    String[] lines = p.body.split("\n");
                    if(lines.length >= 2){
                        continue;
                    }
                    posList.add(index);
                    names.add(p.body.replace("\n",""));
                }
            }
            // The current position passed is the 0-based last visible row; the row the user picks
            // comes back through onPageSelected.
            JumpSliderDialog f = JumpSliderDialog.newInstance( posList, names, getLastVisibleItem(), data2.posts.size());
            // The child fragment manager keeps the dialog inside this fragment's
            // selector_root_view, so it goes away together with this fragment.
            getChildFragmentManager()
                    .beginTransaction()
                    .add(R.id.selector_root_view, f, JumpSliderDialog.TAG)
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                    .commit();
        }
    };

    /**
     * Cancels without saving list positions, unlike clearClickListener.
     */
    private final View.OnClickListener closeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            selectionListener.onCancel(initialPosition, fragmentName);
            goBack();
        }
    };

    /**
     * Persists both lists' positions. list1's first visible row (the header counts as row 0, just
     * as it does for setSelection on restore) goes to prefs under a key per kind. list2's line
     * goes to the database.
     */
    private void saveListPosition() {
        // line holds the first visible row of list1 here.
        data1.currentItem.line = list1.getFirstVisiblePosition();
        prefs.putInt(PrefKey.SP_LAST_AA_WEB_SELECTOR1_POSITION.name + currentItem.kind, data1.currentItem.line);
        // The picked post's index wins over the scroll position, so reopening the set returns to
        // the selection rather than to wherever the list was scrolled.
        data2.currentItem.line = (selectedPost != null ? selectedPost.index : this.getFirstVisibleItem());
        // Nothing is written while the set id is 0.
        if(data2.currentItem.id != 0) {
            database.setAAWeb(data2.currentItem);
        }
    }

    /**
     * A child of kind AAWebSet opens its posts in list2. Any other kind becomes the new
     * currentItem and reloads list1, which moves one level down. Returning true marks the click as
     * handled.
     */
    private boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        Logger.logTagged(TAG, "item click: " + childPosition);
        // Drops clicks on positions that fall outside data1.itemGroups, returning false so the
        // list treats them as unhandled.
        if (groupPosition >= data1.itemGroups.size() || childPosition > data1.itemGroups.get(groupPosition).size()) {
            return false;
        }

        Item item = data1.itemGroups.get(groupPosition).get(childPosition);
        Logger.logTagged(TAG, "onItemClick " + item.kind);
        if (item.kind == StorageKey.AAWebSet) { // AAWebSet
            loadList2(item);
        } else {
            loadList1(item);
        }
        return true;
    }

    /**
     * Returns a 0-based adapter position, RecyclerView.NO_POSITION (-1) when nothing is visible,
     * and 0 before any layout manager exists.
     */
    private int getFirstVisibleItem() {
        LinearLayoutManager llm = (LinearLayoutManager) list2.getLayoutManager();
        if (llm == null) {
            return 0;
        }
        return llm.findFirstVisibleItemPosition();
    }

    /**
     * Same rules as getFirstVisibleItem, but for the last visible row.
     */
    private int getLastVisibleItem() {
        LinearLayoutManager llm = (LinearLayoutManager) list2.getLayoutManager();
        if (llm == null) {
            return 0;
        }
        return llm.findLastVisibleItemPosition();
    }

    /**
     * Collapse stores true and expand stores false, so a true flag in data1.filters marks a
     * collapsed group; expandVisibleGroups reopens only groups whose flag is false.
     */
    private void onGroupCollapsed(int groupPosition) {
        setGroupExpanded(true, groupPosition);
    }

    private void onGroupExpanded (int groupPosition) {
        setGroupExpanded(false, groupPosition);
    }

    /**
     * Setting a click listener makes the view clickable, so taps on the toolbar are consumed
     * instead of reaching views behind it; the empty screen handlers below work the same way.
     */
    private static void onBottomToolbarClick(View v) {
    }

    /**
     * Always returns false so the list still scrolls and handles clicks; the weight change only
     * rides along with the touch.
     */
    private boolean onList1Touch(View v, MotionEvent event) {
        if(touchState == 0) {
            touchState = 1;
            postPanelWeights(true);
            return false;
        }
        return false;
    }

    private boolean onList2Touch(View v, MotionEvent event) {
        if(touchState == 1) {
            touchState = 0;
            postPanelWeights(false);
            return false;
        }
        return false;
    }

    private static void onScreen1Click(View unusedView) {
    }
    private static void onScreen2Click(View unusedView) {
    }

    /**
     * top true gives weights 1:2 in favour of list2; false gives 5:1 in favour of list1.
     * Reassigning the params requests a new layout.
     */
    private void setPanelWeights(boolean top) {
        LinearLayout.LayoutParams lp1  = (LinearLayout.LayoutParams)list1Screen.getLayoutParams();
        LinearLayout.LayoutParams lp2  = (LinearLayout.LayoutParams)list2Screen.getLayoutParams();

        if(top) {
            lp1.weight = 1;
            lp2.weight = 2;
        } else {
            lp1.weight = 5;
            lp2.weight = 1;
        }
        list1Screen.setLayoutParams(lp1);
        list2Screen.setLayoutParams(lp2);
    }

    /**
     * Posts through a Handler on the calling thread's looper, so the resize runs after the current
     * touch has been dispatched rather than in the middle of it.
     */
    private void postPanelWeights(boolean panelCollapsed) {
        new Handler().post(() -> setPanelWeights(panelCollapsed));
    }

    /**
     * The root view receives key events only while it is focused, so it is made focusable in touch
     * mode and takes focus here.
     */
    private void setupBackKey(View view) {
        view.setOnKeyListener((v, keyCode, event) -> NortaTorFragment2.this.onBackKey(v, keyCode, event));
        view.setFocusableInTouchMode(true);
        view.requestFocus();
    }

    /**
     * Reacts only to ACTION_DOWN, so one press is not handled twice on ACTION_UP. While
     * currentItem has a nonzero id, back moves up a level by making the last entry of data1.items
     * current and reloading; otherwise it cancels and leaves.
     */
    private boolean onBackKey(View v, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            Logger.logTagged(TAG, "BACK: base_id:" + currentItem.id);
            if (currentItem.id != 0) {
                currentItem = data1.items.get(data1.items.size() - 1);
                reloadCurrent();
                return true;
            }
            selectionListener.onCancel(initialPosition, fragmentName);
            goBack();
            return true;
        }
        return false;
    }

    /**
     * Looks up the views and attaches the listeners that need no data. prefs is created here, so
     * this must run before onActivityCreated calls initRadioGroups and loadDisplaySettings.
     */
    @SuppressLint({"InflateParams", "ClickableViewAccessibility"})
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_aa_web_selector, container, false);

        if (view == null) {
            return container;
        }

        /// model
        prefs = new PreferenceStore(attachedContext);

        /// UI
        progressBar = view.findViewById(R.id.progress);
        list1Screen = view.findViewById(R.id.list1_screen);
        list2Screen = view.findViewById(R.id.list2_screen);
        list1 = view.findViewById(R.id.list1);
        list2 = view.findViewById(R.id.list2);
        messageView1 = view.findViewById(R.id.message_view1);
        messageView2 = view.findViewById(R.id.message_view2);
        messageTitle1 = view.findViewById(R.id.message_title1);
        messageTitle2 = view.findViewById(R.id.message_title2);
        messageDescription1 = view.findViewById(R.id.message_description1);
        messageDescription2 = view.findViewById(R.id.message_description2);

        // The header holding the type and order radio groups scrolls as part of list1 and takes
        // position 0 there. It is inflated without a parent, which is why InflateParams is
        // suppressed.
        headerView = (LinearLayout) inflater.inflate(R.layout.index_header_aa_web_selector, null);
        list1.addHeaderView(headerView);

        list2.addItemDecoration(new DividerDecoration(attachedContext));
        list2Title = view.findViewById(R.id.list2_title);

        selectButton = view.findViewById((R.id.button_select));
        jumpButton = view.findViewById(R.id.button_jump);
        closeButton = view.findViewById(R.id.button_close);

        selectButton.setOnClickListener(selectClickListener);
        jumpButton.setOnClickListener(jumpClickListener);
        closeButton.setOnClickListener(closeClickListener);
        selectButton.setEnabledWithBackground(false);
        jumpButton.setEnabled(false);

        bottomToolbar = view.findViewById(R.id.toolbar_bottom_index2);
        bottomToolbar.setOnClickListener(NortaTorFragment2::onBottomToolbarClick);

        typeGroup = headerView.findViewById(R.id.ll_type);
        orderGroup = headerView.findViewById(R.id.ll_order);

        list1.setOnTouchListener((v, event) -> NortaTorFragment2.this.onList1Touch(v, event));
        list2.setOnTouchListener((v, event) -> NortaTorFragment2.this.onList2Touch(v, event));

        list1Screen.setOnClickListener(NortaTorFragment2::onScreen1Click);
        list2Screen.setOnClickListener(NortaTorFragment2::onScreen2Click);

        setupBackKey(view);

        return view;
    }

    /**
     * Rereads display settings and then reloads list1 for currentItem; onActivityCreated and the
     * back key use it.
     */
    public void reloadCurrent() {
        loadDisplaySettings();
        loadList1(currentItem);
    }

    /**
     * Writes the given item to the history database as it is.
     */
    public void itemCallbackMark(Item item) {
        Logger.logTagged(TAG, "itemCallbackMark: " + item.name);
        database.setAAWeb(item);
    }

    /**
     * Maps the checked type button to a kind and stores 1 for the marks list or 0 for anything
     * else; initRadioGroups decodes the same numbers. An unknown id falls back to the view list.
     */
    @SuppressLint("NonConstantResourceId")
    private void saveAaTypeSelection(int id) {
        int type = 0;
        switch (id) {
            case R.id.ll_type_l7_aa_web_marks_list:
                type = 1;
                currentItem.kind = StorageKey.AAWebMarksList;
                break;
            case R.id.ll_type_l6_aa_web_view_list:
            default:
                currentItem.kind = StorageKey.AAWebViewList;
                break;
        }
        prefs.putInt(PrefKey.SP_LAST_AA_WEB_SELECTOR_LIST, type);
        Logger.logTagged(TAG, "type_aa_selector: " + type + " " + id);
        loadList1(currentItem);
    }

    /**
     * Stores 0 for name ascending, 1 for date descending and 2 for use descending, the same codes
     * initRadioGroups reads; an unknown id falls back to name ascending.
     */
    @SuppressLint("NonConstantResourceId")
    private void onOrderChanged(int id) {
        int order = 0;
        switch (id) {
            case R.id.ll_order_date_desc:
                order = 1;
                currentItem.sortKey = SortOrder.DATE_DESC;
                break;
            case R.id.ll_order_use_desc:
                order = 2;
                currentItem.sortKey = SortOrder.USE_DESC;
                break;
            case R.id.ll_order_name_asc:
            default:
                currentItem.sortKey = SortOrder.NAME_ASC;
                break;
        }
        prefs.putInt(PrefKey.SP_LAST_AA_WEB_SELECTOR_ORDER, order);
        Logger.logTagged(TAG, "order_aa_selector: " + order + " " + id);
        loadList1(currentItem);
    }

    /**
     * Only drops references; the loads were already unsubscribed and the receivers unregistered in
     * onStop.
     */
    @Override
    public void onDestroy() {
        loadSubscription1 = null;
        loadSubscription2 = null;
        selectionListener = null;

        attachedContext = null;
        super.onDestroy();
    }

    /**
     * position is a 0-based index into data2.posts; an index beyond the list is ignored. Positions
     * are saved at once so the pick is remembered even if the user leaves without selecting.
     */
    @Override
    public void onItemClick(View view, int position) {
        Logger.logTagged(TAG, "item click: " + position);
        if (data2.posts.size() - 1 < position) {
            return;
        }
        selectedPost = data2.posts.get(position);
        selectButton.setEnabledWithBackground(true);
        saveListPosition();
    }

    @Override
    public void onDetach() {
        selectionListener = null;
        super.onDetach();
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Besides clearing the search, the reload refreshes the menu through
        // invalidateOptionsMenu.
        switch (item.getItemId()) {
            case R.id.menu_search_clear_aa_selector:
                // An empty extra means no search. onPrepareOptionsMenu uses it to bring the search item back.
                currentItem.extra = "";
                loadList1(currentItem);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        // Saving here covers leaving the fragment by any route, not only through the buttons.
        saveListPosition();
        super.onPause();
    }

    /**
     * Shows exactly one of the two items: clear while a search text is set, search otherwise.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem clear = menu.findItem(R.id.menu_search_clear_aa_selector);
        MenuItem search = menu.findItem(R.id.menu_search);
        if(clear != null){
            clear.setVisible(!currentItem.extra.isEmpty());
        }
        if(search != null) {
            search.setVisible(currentItem.extra.isEmpty());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        // Cancels in-flight loads so their callbacks do not touch views after the fragment stops.
        if(loadSubscription1 != null) {
            loadSubscription1.unsubscribe();
        }
        if(loadSubscription2 != null) {
            loadSubscription2.unsubscribe();
        }
        receiverRegistry.unregister(list1Receiver);
        receiverRegistry.unregister(list2Receiver);
        super.onStop();
    }

    /**
     * An empty or null query returns false and leaves the SearchView's default handling. A real
     * query becomes currentItem.extra, reloads list1 and collapses the search field.
     */
    private final SearchView.OnQueryTextListener searchListener =  new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String newText) {
            return false;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            Logger.logTagged(TAG, "SEARCH submit" + query);
            // TextUtils.isEmpty is true for both null and "", so the single null check below
            // covers both cases.
            if(TextUtils.isEmpty(query)) {
                query = null;
            }
            if(null == query){
                return false;
            }
            currentItem.extra = query;
            loadList1(currentItem);
            searchMenuItem.collapseActionView();
            return true;
        }
    };

    /**
     * The menu is cleared first so only this fragment's items remain. searchMenuItem is kept for
     * searchListener, which collapses it after a submit.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.clear();
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.aa_selector, menu);

        searchMenuItem = menu.findItem(R.id.menu_search);
        SearchView searchView = (SearchView) searchMenuItem.getActionView();
        searchView.setQueryHint(getString(R.string.search_hint));
        searchView.setOnQueryTextListener(searchListener);
    }

    protected void setMessage(String title, String description) {
        messageTitle = title;
        messageDescription =  description;
    }

    /**
     * Progress is hidden first for every status, and -100 stops there without showing a message;
     * loadList2 uses it for an empty set. Other statuses are mapped to a title and description,
     * for example 403 gives the generic error title with "STATUS CODE: 403". listNo 1 targets the
     * upper list's views and any other value targets the lower list's.
     */
    protected void showError(int status, int listNo) {
        String msg = "";
        String desc = "";
        hideProgress();
        switch (status) {
            case -100:
                return;
            case 0:
                msg = getString(R.string.mess_title_no_item_http);
                break;
            case 404:
                msg = getString(R.string.mess_title_error);
                desc = getString(R.string.mess_http_404);
                break;
            case 500:
            case 503:
                msg = getString(R.string.mess_title_error);
                desc = getString(R.string.mess_http_500);
                break;
            case 504:
                desc = getString(R.string.mess_data_zero);
                msg = getString(R.string.mess_net_error);
                break;
            case 1000:
                msg = getString(R.string.mess_title_error);
                desc = getString(R.string.mess_timeout);
                break;
            case 999:
                msg = getString(R.string.mess_title_error);
                desc = getString(R.string.mess_data_zero);
                break;
            default:
                msg = getString(R.string.mess_title_error);
                desc = "STATUS CODE: " + status;
        }
        (listNo == 1 ? messageTitle1 : messageTitle2).setText(msg);
        (listNo == 1 ? messageDescription1 : messageDescription2).setText(desc);
        (listNo == 1 ? messageView1 : messageView2).setVisibility(View.VISIBLE);
    }

    /**
     * Two steps of adjustment happen here: minus 1 clamped to at least 1, then minus 1 again in
     * scrollToPositionWithOffset. So position 10 scrolls to adapter index 8, and positions 0 to 2
     * all scroll to index 0.
     */
    @Override
    public void onPageSelected(int position) {
        Logger.logTagged(TAG, "move " + position);
        int pos = position - 1;
        pos = pos < 1 ? 1 : pos;
        scrollToPositionWithOffset(pos);
    }

    protected void hideProgress() {
        // The bar is parked at 100 before it is hidden; a new load restarts it at 1.
        progressBar.setProgress(100);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * ObjectAnimator drives ProgressBar.setProgress through the "progress" property and, with a
     * single target value, starts from the current progress, decelerating over 2 seconds.
     */
    private void animateProgress(int animTo) {
        ObjectAnimator animator = ObjectAnimator.ofInt(progressBar, "progress", animTo);
        animator.setDuration(2000);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.start();
    }

    /**
     * Status 0 restarts the bar at 1 and animates it toward 90, registering the matching list
     * receiver. 100 and 1000 hide it. 101 and 105 nudge it by 1 or 2 only while it reads from 90
     * to 96, so 96 plus 2 gives 98 and a bar at 97 or higher stays put. During the initial
     * 2-second animation the bar reads below 90, so nudges are ignored.
     */
    protected void updateProgress(int status, int listNo){
        // Broadcasts can arrive before onCreateView has found the bar.
        if(progressBar == null){
            return;
        }
        switch(status){
            case 0:
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(1);
                receiverRegistry.register(listNo == 1 ?  list1Receiver : list2Receiver);
                animateProgress(90);
                break;
            case 1000:
            case 100:
                hideProgress();
                break;
            case 101:
                int v1 = progressBar.getProgress();
                if (v1 >= 90 && v1 < 97) {
                    animateProgress(v1 + 1);
                }
                break;
            case 105:
                int v2 = progressBar.getProgress();
                if (v2 >= 90 && v2 < 97) {
                    animateProgress(v2 + 2);
                }
                break;
            default:
        }
    }

    /**
     * Runs after onCreateView. initRadioGroups must come before reloadCurrent because it writes
     * kind and sortKey into currentItem, which the first load reads.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.logTagged(TAG, "onActivityCreated");
        receiverRegistry = new LocalBroadcaster(getActivity());

        setMessage(getString(R.string.mess_title_no_item_http), "");

        database = HistoryDatabase.getInstance(attachedContext);
        // Starting at 1 means a first touch on list1 changes nothing, while a first touch on list2
        // applies the 5:1 weights.
        touchState = 1;

        list1.setOnChildClickListener((parent, v, groupPosition, childPosition, id) -> NortaTorFragment2.this.onChildClick(parent, v, groupPosition, childPosition, id));
        list1.setOnGroupCollapseListener(groupPosition -> NortaTorFragment2.this.onGroupCollapsed(groupPosition));
        list1.setOnGroupExpandListener(groupPosition -> NortaTorFragment2.this.onGroupExpanded(groupPosition));
        Bundle arg = getArguments();
        // Without arguments the fragment starts from an empty Item, so the first load runs with
        // the kind and order from saved preferences.
        String fragmentName = "";
        if (arg != null) {
            currentItem = arg.getParcelable("base");
            width = arg.getInt("width");
            initialPosition = arg.getInt("position");
            fragmentName = arg.getString("fragment");
        } else {
            currentItem = new Item();
            width = 0;
            initialPosition = 0;
            fragmentName = "";
        }
        this.fragmentName = fragmentName;

        setHasOptionsMenu(true);

        initRadioGroups();
        reloadCurrent();
    }

    /**
     * Decodes the stored type and order codes into currentItem and checks the matching buttons.
     * The listeners are attached only afterwards, so restoring the saved state does not call
     * saveAaTypeSelection or onOrderChanged and start extra loads.
     */
    private void initRadioGroups() {
        int type = prefs.getInt(PrefKey.SP_LAST_AA_WEB_SELECTOR_LIST, 0);
        int order = prefs.getInt(PrefKey.SP_LAST_AA_WEB_SELECTOR_ORDER, 0);

        int typeId = R.id.ll_type_l6_aa_web_view_list;
        switch (type) {
            case 1:
                currentItem.kind = StorageKey.AAWebMarksList;
                typeId = R.id.ll_type_l7_aa_web_marks_list;
                break;
            case 0:
            default:
                currentItem.kind = StorageKey.AAWebViewList;
                typeId = R.id.ll_type_l6_aa_web_view_list;
                break;
        }
        RadioButton rb = headerView.findViewById(typeId);
        rb.setChecked(true);
        int orderId = R.id.ll_order_name_asc;
        switch(order){
            case 1:
                currentItem.sortKey = SortOrder.DATE_DESC;
                orderId = R.id.ll_order_date_desc;
                break;
            case 2:
                currentItem.sortKey = SortOrder.USE_DESC;
                orderId = R.id.ll_order_use_desc;
                break;
            default:
                currentItem.sortKey = SortOrder.NAME_ASC;
                orderId = R.id.ll_order_name_asc;
                break;
        }
        RadioButton rb2 = headerView.findViewById(orderId);
        rb2.setChecked(true);

        typeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                saveAaTypeSelection(checkedId);
            }
        });
        orderGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                onOrderChanged(checkedId);
            }
        });
    }

    /**
     * Keeps the context for prefs, the database and resources, and resolves the listener that
     * receives the selection result.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Object listenerSource = this.getParentFragment();
        if (listenerSource == null) {
            listenerSource = this.getActivity();
            // The listener comes from getParentFragment() when that is non-null, otherwise from getActivity(), which must
            // implement SelectionListener or IllegalStateException is thrown. A non-null getParentFragment() of
            // another type fails at the cast below instead.
            if (!(listenerSource instanceof NortaTorFragment2.SelectionListener)) {
                throw new IllegalStateException();
            }
        }

        this.selectionListener = ((NortaTorFragment2.SelectionListener) listenerSource);
        this.attachedContext = context;
    }

    /**
     * Makes the given item current, cancels any earlier upper-list load and runs ItemLoader on a
     * new thread, delivering the result on SchedulerHolder's scheduler. onNext swaps in the result
     * and restores the saved row, onError shows status 999, and onCompleted hides progress.
     */
    private void loadList1(Item currentItem) {
        Logger.logTagged(TAG, "loadList1");
        this.currentItem = currentItem;
        if (loadSubscription1 != null){
            loadSubscription1.unsubscribe();
        }
        final NortaTorFragment2 fragment = this;
        loadSubscription1 = Observable.create(new Observable.OnSubscribe<ListState>() {
                @Override
                public void call(Subscriber<? super ListState> observer) {
                    // Reads the currentItem field when the worker runs, not the parameter, which
                    // is the same object since it was just assigned above.
                    observer.onNext(new ItemLoader(getContext()).load(NortaTorFragment2.this.currentItem));
                    observer.onCompleted();
                }
            })
            .observeOn(SchedulerHolder.getScheduler())
            .subscribeOn(app.scheduler.SchedulerHolder.getNewThreadScheduler())
            .subscribe(new Observer<ListState>() {
                @Override
                public void onNext(ListState listState) {
                    Logger.logTagged(TAG, "onNext");
                    messageView1.setVisibility(View.GONE);
                    // The old list is emptied and its adapter notified before data1 is replaced.
                    data1.items.clear();
                    if (listAdapter1 != null) {
                        listAdapter1.notifyDataSetChanged();
                    }
                    updateProgress(95, 1);
                    data1 = listState;
                    Item base = NortaTorFragment2.this.currentItem;
                    Logger.logTagged(TAG, "QQ: base: " + base.id + "/" + base.position);
                    // A fresh adapter is bound to each result; the fragment is passed in so the
                    // adapter can reach it.
                    listAdapter1 = new WebExpandableAdapter(fragment, data1, indexFontSize);
                    list1.setAdapter(listAdapter1);
                    expandVisibleGroups();
                    // Reads the same per-kind key that saveListPosition writes, so each list type
                    // returns to its own row; the value counts the header as row 0.
                    data1.currentItem.line = prefs.getInt(PrefKey.SP_LAST_AA_WEB_SELECTOR1_POSITION.name + base.kind, 0);
                    list1.setSelection(data1.currentItem.line);
                    // An HTTP error status of the archive request is shown in place of the list.
                    if (data1.statusCode >= 400) {
                        showError(data1.statusCode, 1);
                    }
                }

                @Override
                public void onError(Throwable error) {
                    Logger.logTagged(TAG, "onError " + error.getMessage());
                    data1.items.clear();
                    if (listAdapter1 != null) {
                        listAdapter1.notifyDataSetChanged();
                    }
                    showError(999, 1);
                    listener.onLoadFailed(NortaTorFragment2.this.currentItem);
                    loadSubscription1.unsubscribe();
                    System.gc();
                }

                @Override
                public void onCompleted() {
                    Logger.logTagged(TAG, "onComp");
                    updateProgress(100, 1);
                    loadSubscription1.unsubscribe();
                    System.gc();
                }
            });
        if(getActivity() != null) {
            // Refreshes the menu so onPrepareOptionsMenu can swap the search and clear items after currentItem.extra
            // has changed.
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * Relies on data1.filters lining up with list1's groups by index. It expands each group whose
     * flag is false and leaves the rest alone, so filters [A false, B true] expand group 0 only.
     */
    private void expandVisibleGroups() {
        int i = 0;
        for (StringBooleanPair g : data1.filters) {
            if (!g.enabled) {
                list1.expandGroup(i);
            }
            ++i;
        }
    }

    /**
     * Same scheduling as loadList1, but loads the tapped set's posts for list2. onNext clears any
     * pending selection, restores the last saved line from the database and builds the post
     * adapter; onError shows status 999 for the lower list.
     */
    private void loadList2(Item item) {
        Logger.logTagged(TAG, "loadList2");
        if (loadSubscription2 != null){
            loadSubscription2.unsubscribe();
        }
        NortaTorFragment2 fragment = this;
        loadSubscription2 = Observable.create(new Observable.OnSubscribe<ListState>() {
            @Override
            public void call(Subscriber<? super ListState> observer) {
                // item is captured from the parameter, so a later currentItem change does not
                // alter which set this load fetches.
                observer.onNext(new ItemLoader(getContext()).load(item));
                observer.onCompleted();
            }
        })
            .observeOn(SchedulerHolder.getScheduler())
            .subscribeOn(app.scheduler.SchedulerHolder.getNewThreadScheduler())
            .subscribe(new Observer<ListState>() {
                @Override
                public void onNext(ListState listState) {
                    Logger.logTagged(TAG, "onNext");
                    updateProgress(95, 2);
                    data2 = listState;
                    // A post picked in the previous set is not carried over to this one.
                    selectedPost = null;
                    selectButton.setEnabledWithBackground(false);
                    // The stored record supplies the line saved by saveListPosition and the title
                    // shown above the posts.
                    Item storedItem = database.getAAWebItem(data2.currentItem.id);
                    data2.currentItem.line = storedItem.line;
                    if (data2.posts.size() == 0) {
                        setMessage(getString(R.string.mess_title_no_item_http), getString(R.string.mess_title_no_item_http_desc));
                        showError(-100, 2);
                    } else {
                        listAdapter2 = new PostAdapter(fragment, data2.posts, width,
                                aaFontSize, aaFontSizeMin, aaTypeface,
                                textFontSize, textTypeface,
                                displayMode, false);
                        list2.setAdapter(listAdapter2);
                        // The layout manager must be in place before scrollToPosition, which does
                        // nothing without one.
                        list2.setLayoutManager(new LinearLayoutManager(getActivity()));
                        scrollToPosition(data2.currentItem.line);
                        Logger.logTagged(TAG, "onNext line:" + data2.currentItem.line);
                        list2.setVisibility(data2.posts.size() == 0 ? View.GONE: View.VISIBLE);
                        messageView2.setVisibility(data2.posts.size() == 0 ? View.VISIBLE: View.GONE);
                        list2Title.setText(storedItem.name);
                        // Remembers the opened set's id per kind under
                        // SP_LAST_AA_WEB_SELECTOR2_ID.
                        prefs.putLong(PrefKey.SP_LAST_AA_WEB_SELECTOR2_ID.name + data2.currentItem.kind, storedItem.id);
                        jumpButton.setEnabled(data2.posts.size() > 0);
                    }
                }

                @Override
                public void onError(Throwable error) {
                    Logger.logTagged(TAG, "onError " + error.getMessage());
                    data2.items.clear();
                    if (listAdapter2 != null) {
                        listAdapter2.notifyDataSetChanged();
                    }
                    showError(999, 2);
                    listener.onLoadFailed(item);
                    if (loadSubscription2 != null) {
                        loadSubscription2.unsubscribe();
                    }
                    System.gc();
                }

                @Override
                public void onCompleted() {
                    Logger.logTagged(TAG, "onComp");
                    updateProgress(100, 2);
                    if (loadSubscription2 != null) {
                        loadSubscription2.unsubscribe();
                    }
                    System.gc();
                }
            });
    }

    /**
     * Persists a group's flag under "eindex_" plus the group name and mirrors it into
     * data1.filters so expandVisibleGroups sees it without a reload. Positions beyond the filters
     * are ignored.
     */
    private void setGroupExpanded(boolean expanded, int groupPosition) {
        if (groupPosition < data1.filters.size()) {
            StringBooleanPair group = data1.filters.get(groupPosition);
            if (group != null) {
                prefs.putBoolean("eindex_" + group.name, expanded);
                group.enabled = expanded;
            }
        }
    }
}
