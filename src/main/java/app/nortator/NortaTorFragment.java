/*
 * Lets the user pick an entry in two panes: an expandable index of sets, and the posts of the
 * chosen set. onActivityCreated reads the arguments, restores the type and order radio buttons,
 * then calls loadSavedState to load fonts, the index and the last opened set. The radio buttons,
 * search and the clear menu item all change currentItem and reload the index. Tapping an index
 * child loads its posts, and tapping a post enables the select button. Select or cancel reports
 * through SelectorCallback with the position and tag given to newInstance, and scroll positions go
 * to preferences and the database on pause and close.
 */
package app.nortator;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.PostAdapter;
import app.history.HistoryDatabase;
import app.history.ItemLoader;
import app.support.Logger;
import app.settings.AaMode;
import app.settings.FontType;
import app.settings.ListState;
import app.settings.SortOrder;
import app.settings.StorageKey;
import app.settings.StringBooleanPair;
import app.decoration.DividerDecoration;
import app.ui.fragment.ListenerFragment;
import settings.PrefKey;
import settings.PreferenceStore;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.r401.android.view.PanelButton;
import net.r401.yaruobbs.R;
import net.r401.yaruobbs.data.model.EditAA;
import net.r401.yaruobbs.data.model.Item;
import net.r401.yaruobbs.data.model.Post;

/**
 * AAセレクタ
 * ネストされたリストの中からアイテムを選択
 *
 */

public class NortaTorFragment extends ListenerFragment implements JumpSliderDialog.PageSelectListener, PostAdapter.ItemClickListener {

    public static final String TAG="l";

    /**
     * Set in onAttach and cleared in both onDetach and onDestroy, so it is only usable between
     * those callbacks.
     */
    private  SelectorCallback callback ;
    /**
     * Holds the state the index is built from. The radio buttons set kind and sortKey, and search
     * sets extra. Its kind is also the suffix of the preference keys for saved positions and for
     * the last opened set.
     */
    private Item currentItem;

    private PreferenceStore prefs;
    private int indexFontSize;
    private int aaFontSize;
    private int aaFontSizeMin;
    private int textFontSize;
    private Typeface aaTypeface;

    private Typeface defaultTypeface ;
    private AaMode renderMode;
    /**
     * Passed unchanged to PostAdapter each time the post list is rebuilt.
     */
    private int width;
    /**
     * Position and tag from the arguments. They are never changed here and are handed back in
     * every SelectorCallback call, so the caller can tell which request is answered.
     */
    private int initialPosition;


    private String fragmentTag;
    private Context attachedContext;
    private HistoryDatabase database;

        private ExpandableListView indexList;
    private app.adapter.ExpandableItemAdapter indexAdapter;
    /**
     * Both start as empty ListState objects and are replaced on each load, so the fields always
     * refer to the data shown in their list.
     */
    private ListState indexData = new ListState();
    private PostAdapter aaAdapter;
    private RecyclerView aaList;
    private ListState aaData = new ListState();

    private LinearLayout indexMessageView;
    private LinearLayout aaMessageView;

    private TextView list2Title;
    private PanelButton selectButton ;
    private PanelButton jumpButton;
    private LinearLayout bottomToolbar;
    private MenuItem searchItem;

    private LinearLayout list2Screen;
    private LinearLayout list1Screen;
    /**
     * Records which pane was touched last, so pane weights are only reapplied when the touch moves
     * to the other list. onActivityCreated starts it at TOUCH_IN_1.
     */
    private int touchState;
    private static final int TOUCH_IN_1=1;
    private static final int TOUCH_IN_2=0;
    private RadioGroup typeGroup;
    private LinearLayout indexHeader;
    private RadioGroup orderGroup;

    /**
     * Set only by onItemClick and reset to null by loadAaList. The select button is enabled only
     * while this is non-null.
     */
    private Post selectedPost; // 現在選択中の投稿

    public NortaTorFragment(){
        // Required empty public constructor
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The callback comes from getParentFragment() when that is non-null, otherwise from getActivity(). Only the getActivity()
        // path is type-checked and throws IllegalStateException, while the getParentFragment() path casts
        // directly and fails with ClassCastException if the object does not implement
        // SelectorCallback.
        Object fragment = getParentFragment();

        if (null == fragment) {
            fragment = getActivity();

            if( fragment instanceof SelectorCallback){
                callback = (SelectorCallback)fragment;
            } else {
                throw new IllegalStateException();
            }
        } else {
            callback = (SelectorCallback)fragment;
        }
        attachedContext = context;
    }

    @Override
    public void onDestroy() {
        callback = null;
        attachedContext=null;
        super.onDestroy();
    }

    private final SearchView.OnQueryTextListener searchListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String newText) {
            return false;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            // An empty query becomes null and returns false. The SearchView then handles it by
            // default, and the index is left unchanged.
            Logger.logTagged(TAG,"SEARCH submit" + query);
            if( TextUtils.isEmpty(query) ) {
                query = null;
            }

            if( query != null ) {
                // A non-empty extra hides search and shows clear in onPrepareOptionsMenu until the clear item resets
                // it.
                currentItem.extra = query;
                loadIndexList(currentItem);
                searchItem.collapseActionView();
                return true;
            }
            return false;
        }
    };

    /**
     * インデックスのクリック
     * @param parent 親
     * @param view 内容
     * @param groupPosition グループの位置
     * @param childPosition 子の位置
     * @param id 有効な値
     * @return 読み込んだら True
     */
    private boolean onIndexChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {
        Logger.logTagged(TAG, "item click: " + childPosition);

        // A group index past the loaded groups returns false, so the click is not consumed.
        if ( groupPosition >= indexData.itemGroups.size() ) {
                return false;
            }
        if ( childPosition > indexData.itemGroups.get(groupPosition).size() ) {
            return false;
        }

        Item item = indexData.itemGroups.get(groupPosition).get(childPosition);
        Logger.logTagged(TAG, "onItemClick " + item.kind);
        loadAaList(item);

        return true;
    }


    /**
     * Turns the dialog position into a scroll target. Positions of 2 or less go to the first row.
     * Higher positions scroll one row before the heading. For example, position 10 gives offset 9,
     * and scrollToIndexWithOffset scrolls to adapter position 8 with 0 pixels of offset.
     */
    @Override
    public void onPageSelected(int position) {
        Logger.logTagged(TAG,"move "+position);
        int offset = 1;
        if ( position - offset > 1 ) {
            offset = position -1 ;
        } else {
            offset = 1;
        }
        scrollToIndexWithOffset(offset);
    }

    @Override
    public void onItemClick(View view, int position) {
        Logger.logTagged(TAG, "item click: " + position);
        // Positions past the end are ignored. A valid click enables the select button, which
        // starts disabled in onCreateView.
        if ( aaData.posts.size() - 1 < position ) {
            return;
        }
        selectedPost = aaData.posts.get(position);
        selectButton.setEnabledWithBackground(true);
    }

    private final View.OnClickListener closeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Positions are saved before the caller is told, so a reopened selector starts where
            // this one stopped.
            saveCurrentPosition();
            callback.onCancel(initialPosition,fragmentTag);
            goBack();
        }
    };
    private final View.OnClickListener selectListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The set's select date is updated even when the post is not reported. The callback
            // gets the post body only when the stored EditAA has a non-zero entryId, and that
            // record is first marked quoted and written back. The fragment is closed in both
            // cases.
            database.updateEditAASetSelectDate(aaData.currentItem.id);
            EditAA quote = database.getEditAA(selectedPost.id);
            if ( quote.entryId != 0) {
                quote.quoted=true;
                database.setEditAA(quote);
                callback.onSelected(initialPosition,selectedPost.body,fragmentTag);
            }
            goBack();
        }
    };

    private final View.OnClickListener jumpListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Builds the heading list for the jump dialog. order holds 1-based post numbers, and
            // title holds the text shown for each.
            ArrayList<Integer> order = new ArrayList<>();
            ArrayList<CharSequence> title = new ArrayList<>();
            int position = 0;
            // Without MULTILINE the anchors cover the whole body, and .*? does not cross newlines.
            // Only a single-line body wrapped entirely in 【】 matches, and its inner text becomes
            // the title.
            Pattern pattern = Pattern.compile("^【(.*?)】$");
            for( Post aa : aaData.posts) {
                position++;
                Matcher matcher = pattern.matcher(aa.body);
                if (matcher.find()) {
                    order.add(position);
                    title.add(matcher.group(1));
                } else if ( aa.body.split("\n").length < 2 ){
                    // 1行のものだけを見出しとして扱う
                    order.add(position);
                    // split drops trailing empty strings, so a body like "abc\n" counts as one
                    // line. Its newline is removed, giving the title "abc".
                    title.add(aa.body.replace("\n",""));
                }
            }
            // The last visible row and the total post count are passed, so the dialog can place
            // its slider for the current view.
            JumpSliderDialog dialog = JumpSliderDialog.newInstance(
                    order,
                    title,
                    getLastVisiblePosition(),
                    aaData.posts.size());
            getChildFragmentManager()
                    .beginTransaction()
                    .add(R.id.selector_root_view, dialog, JumpSliderDialog.TAG)
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                    .commit();
        }
    };

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        // The menu is cleared before inflating, so items from a parent host are not shown next to
        // the selector's own items.
        menu.clear();
        menuInflater.inflate(R.menu.aa_selector, menu);
        searchItem = menu.findItem(R.id.menu_search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setQueryHint(getString(R.string.search_hint));
        searchView.setOnQueryTextListener(searchListener);
    }

    private void onTypeChecked(RadioGroup group, int checkedId) {
        saveTypeChoice(checkedId);
    }

    private void onOrderChecked(RadioGroup group, int checkedId) {
        onOrderChanged(checkedId);
    }

    /**
     * Each filter entry matches one group by position. Groups whose enabled flag is false get
     * expanded, because setGroupExpanded stores true for a collapsed group.
     */
    private void expandGroups(){
        int i = 0;
        for (StringBooleanPair child: indexData.filters) {
            if ( ! child.enabled ) {
                indexList.expandGroup(i);
            }
            i++;
        }

    }

    /**
     * インデックスリストの表示
     * 表示中のデータは currentItem / indexData に保存されている
     * @param newItem 表示する内容
     */
    private void loadIndexList(Item newItem ) {
        currentItem = newItem ;
        // A new ListState replaces the old one on every call. The loader receives currentItem as
        // changed by the radio buttons, search or clear.
        indexData = new ItemLoader(getContext()).load(currentItem);
        // A new adapter is built each time because the font size and data come in through the
        // constructor. Groups must be expanded after setAdapter, since expandGroup works on the
        // adapter that is set.
        indexAdapter = new app.adapter.ExpandableItemAdapter(this,indexData,indexFontSize);
        indexList.setAdapter(indexAdapter);
        expandGroups();
        // The index list's scroll position is also kept in line. It is read with the kind
        // appended to the key.
        indexData.currentItem.line = prefs.getInt(PrefKey.SP_LAST_AA_SELECTOR1_POSITION.name+currentItem.kind,0);
        indexList.setSelection(indexData.currentItem.line);

        // An empty result hides the list and shows the message view in its place.
        indexList.setVisibility(indexData.items.size() == 0  ? View.GONE : View.VISIBLE);
        indexMessageView.setVisibility(indexData.items.size() == 0  ? View.VISIBLE : View.GONE);
        // This makes onPrepareOptionsMenu run again, so search and clear visibility follow the new extra value.
        if ( null != getActivity() ) getActivity().invalidateOptionsMenu();
    }

    private void loadAaList( Item newItem ) {
        // The post list comes from the same loader, using the clicked index item.
        aaData = new ItemLoader(getContext()).load(newItem);
        // A post picked in the previous set is not carried over to this one.
        selectedPost = null;
        selectButton.setEnabledWithBackground(false);
        // The last argument is true for every kind except AAPaletteSetList.
        aaAdapter = new app.adapter.PostAdapter(this, aaData.posts,width,
                aaFontSize, aaFontSizeMin, aaTypeface, textFontSize, defaultTypeface, renderMode, currentItem.kind != StorageKey.AAPaletteSetList);
        aaList.setAdapter(aaAdapter);
        aaList.setLayoutManager(new LinearLayoutManager(getActivity()));

        scrollToIndex(aaData.currentItem.line);

        aaList.setVisibility(aaData.posts.size() == 0  ? View.GONE : View.VISIBLE);
        aaMessageView.setVisibility(aaData.posts.size() == 0  ? View.VISIBLE : View.GONE);

        list2Title.setText(newItem.name);
        // The set id is remembered per index kind, so loadSavedState can reopen the same set for
        // that kind next time.
        prefs.putLong(PrefKey.SP_LAST_AA_SELECTOR2_ID.name + indexData.currentItem.kind, newItem.id );

        Logger.logTagged(TAG, "listview2 load:"+newItem.id);
    }

    /**
     * Posting to a Handler delays the layout change until the current touch dispatch has finished,
     * instead of resizing the panes while the touch is being handled.
     */
    private void postPaneWeights(final boolean listLeft) {
        new Handler().post(() -> applyPaneWeights(listLeft));
    }

    private void applyPaneWeights(boolean listLeft) {
        LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) list1Screen.getLayoutParams();
        LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) list2Screen.getLayoutParams();
        // The weights are 1:2 for a touch in the index list and 5:1 for a touch in the post list.
        // The visible effect depends on how the layout sizes the two screens.
        if (listLeft) {
            params1.weight = 1;
            params2.weight = 2;
        } else {
            params1.weight = 5;
            params2.weight = 1;
        }
        list1Screen.setLayoutParams(params1);
        list2Screen.setLayoutParams(params2);
    }


    /**
     * position and fragmentTag only pass through. They come back unchanged in onSelected or
     * onCancel.
     */
    public static NortaTorFragment newInstance(int position, Item item,
                                                          int width, String fragmentTag){
        NortaTorFragment fragment = new NortaTorFragment();
        Bundle bundle = new Bundle();
        // These keys must match the ones read in onActivityCreated.
        bundle.putParcelable("base",item);
        bundle.putInt("width",width);
        bundle.putInt("position",position);
        bundle.putString("fragment",fragmentTag);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    @SuppressLint({"InflateParams", "ClickableViewAccessibility"})
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_aa_selector, container, false);
        if (null == view ) {
            return container;
        }

        prefs = new PreferenceStore(attachedContext);
        list1Screen = view.findViewById(R.id.list1_screen);
        list2Screen = view.findViewById(R.id.list2_screen);
        indexList = view.findViewById(R.id.list1);
        indexMessageView =view.findViewById(R.id.message_view1);
        // The header is inflated with no parent and added to the index list. The type and order
        // radio groups live inside it, so they are looked up in the header and not in the root
        // view.
        indexHeader = (LinearLayout)inflater.inflate(R.layout.index_header_aa_selector,null);
        indexList.addHeaderView(indexHeader);

        aaList = view.findViewById(R.id.list2);
        aaMessageView = view.findViewById(R.id.message_view2);
        DividerDecoration decoration = new DividerDecoration(attachedContext);
        aaList.addItemDecoration(decoration);
        list2Title = view.findViewById(R.id.list2_title);
        selectButton = view.findViewById(R.id.button_select);
        jumpButton = view.findViewById(R.id.button_jump);
        selectButton.setOnClickListener(selectListener);
        jumpButton.setOnClickListener(jumpListener);
        // Stays disabled until a post is tapped.
        selectButton.setEnabledWithBackground(false);
        bottomToolbar = view.findViewById(R.id.toolbar_bottom_index2);
        // Registering a click listener, even one that does nothing, makes these views clickable,
        // so they consume taps that would otherwise reach the views behind them.
        bottomToolbar.setOnClickListener(NortaTorFragment::onBottomToolbarClick);
        typeGroup = indexHeader.findViewById(R.id.ll_type);
        orderGroup = indexHeader.findViewById(R.id.ll_order);

        indexList.setOnTouchListener(this::onList1Touch);
        aaList.setOnTouchListener(this::onList2Touch);
        list1Screen.setOnClickListener(NortaTorFragment::onList1ScreenClick);
        list2Screen.setOnClickListener(NortaTorFragment::onList2ScreenClick);
        setupBackKey(view);
        return view;
    }

    private static void onBottomToolbarClick(View v) {
    }

    private static void onList1ScreenClick(View v) {
    }

    private static void onList2ScreenClick(View v) {
    }

    /**
     * Both touch handlers return false so the list still gets the event and scrolls normally. They
     * only trigger a weight change when the touch moves from one pane to the other.
     */
    private boolean onList1Touch(View v, MotionEvent event) {
        if ( touchState == TOUCH_IN_2 ) {
            touchState = TOUCH_IN_1;
            postPaneWeights(true);
        }
        return false;
    }

    private boolean onList2Touch(View v, MotionEvent event) {
        if ( touchState == TOUCH_IN_1 ) {
            touchState = TOUCH_IN_2;
            postPaneWeights(false);
        }
        return false;
    }

    /**
     * Only KEYCODE_BACK is consumed and other keys pass through. Unlike the close button, this
     * path does not call saveCurrentPosition before onCancel.
     */
    private boolean onBackKey(View v, int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return false;
        }
        callback.onCancel(initialPosition, fragmentTag);
        goBack();
        return true;
    }

    private void setupBackKey(@NonNull View view) {
        view.setOnKeyListener(this::onBackKey);
        // The root view has to be focusable in touch mode and hold focus, or its key listener
        // never gets the back key.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
    }

    @Override
    public void onDetach() {
        callback = null;
        super.onDetach();
    }

    /**
     * The listeners store true for a collapsed group and false for an expanded one. expandGroups
     * reads that value on the next load.
     */
    private void onGroupCollapsed(int groupPosition) {
        setGroupExpanded(true, groupPosition);
    }

    private void onGroupExpanded(int groupPosition) {
        setGroupExpanded(false, groupPosition);
    }

    /**
     * Needs prefs, database and currentItem to be ready. Fonts load first because the index
     * adapter takes indexFontSize and the post adapter takes the AA font settings.
     */
    public void loadSavedState() {
        // 現在表示中のリスト
        loadFontSettings();
        loadIndexList(currentItem);


        // 現在表示中のアイテム
        long aaListId = prefs.getLong(PrefKey.SP_LAST_AA_SELECTOR2_ID.name+ currentItem.kind,0L);
        // 0 means no set has been saved for this kind, so the post pane is left as it was.
        if ( aaListId != 0 ) {
            loadAaList(database.getEditAASet(aaListId).toItem());
        }

        }

    @SuppressLint("NonConstantResourceId")
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_search_clear_aa_selector:
                // extra is reset to "" rather than null because onPrepareOptionsMenu calls isEmpty on it.
                currentItem.extra = "";
                loadIndexList(currentItem);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    @Override
    public void onPause() {
        // Positions are saved on every pause, so leaving the screen by any route keeps the last
        // scroll positions.
        saveCurrentPosition();
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        // Either item may be missing from the menu, so each is checked for null. Clear shows only
        // while a search term is set, and search shows only while none is set.
        MenuItem clearItem    = menu.findItem(R.id.menu_search_clear_aa_selector);
        MenuItem searchMenuItem = menu.findItem(R.id.menu_search);
        if ( null != clearItem ) {
            clearItem.setVisible( ! currentItem.extra.isEmpty() );
        }
        if ( null != searchMenuItem ) {
            searchMenuItem.setVisible( currentItem.extra.isEmpty() );
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.logTagged(TAG, "onActivityCreated");
        // Order matters: database and the arguments must be set before restoreRadioState and
        // loadSavedState, which read currentItem and the database.
        database = HistoryDatabase.getInstance(attachedContext);
        touchState = TOUCH_IN_1;

        indexList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {
                return NortaTorFragment.this.onIndexChildClick(parent,view,groupPosition,childPosition,id);
            }
        });

        indexList.setOnGroupCollapseListener(this::onGroupCollapsed);

        indexList.setOnGroupExpandListener(this::onGroupExpanded);

        String tag  = "";
        Bundle bundle = getArguments();
        // Without arguments the selector starts with a default Item, zero width and zero position,
        // and an empty tag.
        if ( null == bundle ) {
            currentItem = new Item();
            width = 0;
            initialPosition = 0;
        } else {
            currentItem = bundle.getParcelable("base");
            width = bundle.getInt("width");
            initialPosition = bundle.getInt("position");
            tag = bundle.getString("fragment");
        }
        fragmentTag = tag;

        setHasOptionsMenu(true);
        // Radio buttons are checked here before their change listeners are attached, so restoring
        // them does not trigger a reload or a preference write of its own.
        restoreRadioState();

        loadSavedState();

    }


    /**
     * Both helpers return 0 when no layout manager is set.
     */
    private int getLastVisiblePosition(){
        LinearLayoutManager lm = (LinearLayoutManager) aaList.getLayoutManager();
        if (null == lm ) { return 0; }
        return lm.findLastVisibleItemPosition();
    }

    private int getFirstVisiblePosition(){
        LinearLayoutManager lm = (LinearLayoutManager) aaList.getLayoutManager();
        if (null == lm ) { return 0; }
        return lm.findFirstVisibleItemPosition();
    }

    private void setGroupExpanded(boolean isCollapsed, int groupPosition) {
        // Positions past the filter list are ignored. The stored key "eindex_" plus the filter
        // name keeps each group's collapsed state across loads.
        if (groupPosition < indexData.filters.size()) {
            StringBooleanPair pair = indexData.filters.get(groupPosition);
            if (pair != null) {
                String key = "eindex_" + pair.name;
                prefs.putBoolean(key, isCollapsed);
                pair.enabled = isCollapsed;
            }
        }
    }
    private void saveCurrentPosition(){
        // Index position is stored per kind. The post position is the selected post's number if a
        // post is selected, otherwise the first visible row. It is written to the database only
        // for a loaded set with a non-zero id.
        indexData.currentItem.line = indexList.getFirstVisiblePosition();
        prefs.putInt(PrefKey.SP_LAST_AA_SELECTOR1_POSITION.name + currentItem.kind, indexData.currentItem.line);
        aaData.currentItem.line = selectedPost != null ? selectedPost.number : getFirstVisiblePosition();
        if ( aaData.currentItem.id != 0 ) {
            database.setEditAASet(aaData.currentItem.toEditSet());
        }

    }
    public interface SelectorCallback{
        /**
         * AA selected
         */
        void onSelected(int position, String text, String tag);

        /**
         * OnCancel button pressed
         */
        void onCancel(int position, String tag);

    }

    private void scrollToIndex(int index) {
        LinearLayoutManager lm = (LinearLayoutManager) aaList.getLayoutManager();
        if (null == lm ) { return; }
        // The stored 1-based line maps to adapter position line - 1.
        lm.scrollToPosition(index-1);
    }
    private void scrollToIndexWithOffset(int index) {
        LinearLayoutManager lm = (LinearLayoutManager) aaList.getLayoutManager();
        if (null == lm ) { return; }
        int offset = 0;
        // Offset 0 puts the target row at the top of the list, not just anywhere on screen.
        lm.scrollToPositionWithOffset(index-1,offset);

    }

    private void loadFontSettings() {
        // The sizes are stored as strings and parsed by getIntFromString, with defaults of 14, 12,
        // 7 and 14. Render mode is always AA here.
        indexFontSize = prefs.getIntFromString(PrefKey.SP_EINDEX_FONT_SIZE , 14 );
        aaFontSize = prefs.getIntFromString(PrefKey.SP_ETHREAD_AA_FONT_SIZE , 12 );
        aaFontSizeMin = prefs.getIntFromString(PrefKey.SP_ETHREAD_AA_FONT_SIZE_MIN , 7 );
        textFontSize = prefs.getIntFromString(PrefKey.SP_ETHREAD_TEXT_FONT_SIZE , 14 );
        // The stored value is a font file name. Its default is the file name of one FontType
        // constant, and it is turned back into a typeface through FontType.fromFileName.
        String fontName = prefs.getString(PrefKey.SP_ETHREAD_AA_FONT_NAME , FontType.SAITAMAAR.getFileName() );
        aaTypeface = FontType.fromFileName(fontName).loadTypeface(attachedContext);
        defaultTypeface = Typeface.DEFAULT;
        renderMode = AaMode.AA;
    }

    @SuppressLint("NonConstantResourceId")
    private void saveTypeChoice(int id){
        // The stored numbers are 0 for AAStorySetList, 1 for TextStorySetList and 2 for
        // AAPaletteSetList. Any unknown id falls back to the palette list.
        int number ;
        switch (id) {
            case R.id.ll_type_TextStorySetList:
                currentItem.kind = StorageKey.TextStorySetList;
                number = 1;
                break;
            case R.id.ll_type_AAStorySetList:
                currentItem.kind = StorageKey.AAStorySetList;
                number = 0;
                break;
            case R.id.ll_type_AAPaletteSetList:
            default:
                currentItem.kind = StorageKey.AAPaletteSetList;
                number = 2;
                break;
        }
        prefs.putInt(PrefKey.SP_LAST_AA_SELECTOR_LIST,number);
        Logger.logTagged(TAG,"type_aa_selector: "+number+" "+id);
        loadIndexList(currentItem);
    }

    @SuppressLint("NonConstantResourceId")
    private void onOrderChanged(int id){
        // The stored numbers are 0 for name ascending, 1 for date descending and 2 for use
        // descending. restoreRadioState reads them back with the same mapping.
        int number ;
        switch (id) {
            case R.id.ll_order_date_desc:
                currentItem.sortKey = SortOrder.DATE_DESC;
                number = 1;
                break;
            case R.id.ll_order_use_desc:
                currentItem.sortKey = SortOrder.USE_DESC;
                number = 2;
                break;
            case R.id.ll_order_name_asc:
            default:
                currentItem.sortKey = SortOrder.NAME_ASC;
                number = 0;
                break;
        }
        prefs.putInt(PrefKey.SP_LAST_AA_SELECTOR_ORDER,number);
        Logger.logTagged(TAG,"order_aa_selector: "+number+" "+id);
        loadIndexList(currentItem);
    }


    private void restoreRadioState(){
        // Only the order comes from preferences. The type button follows currentItem.kind from the
        // arguments and ignores SP_LAST_AA_SELECTOR_LIST.
        int saved = prefs.getInt(PrefKey.SP_LAST_AA_SELECTOR_ORDER,0);
        int id;
        if ( currentItem.kind == StorageKey.AAStorySetList ) {id = R.id.ll_type_AAStorySetList;}
        else if ( currentItem.kind == StorageKey.TextStorySetList ) {id = R.id.ll_type_TextStorySetList;}
        else {id = R.id.ll_type_AAPaletteSetList;}


        ((RadioButton)indexHeader.findViewById(id)).setChecked(true);

        // Sets currentItem.sortKey along with the button, so the first loadIndexList uses the
        // restored order.
        switch (saved){
            case 1:id = R.id.ll_order_date_desc;currentItem.sortKey = SortOrder.DATE_DESC;break;
            case 2:id = R.id.ll_order_use_desc;currentItem.sortKey = SortOrder.USE_DESC;break;
            case 0:default: id = R.id.ll_order_name_asc;currentItem.sortKey = SortOrder.NAME_ASC;break;
        }

        ((RadioButton)indexHeader.findViewById(id)).setChecked(true);

        typeGroup.setOnCheckedChangeListener(NortaTorFragment.this::onTypeChecked);
        orderGroup.setOnCheckedChangeListener(NortaTorFragment.this::onOrderChecked);
    }

}
