/*
 * Shows the editor's AA sets in an expandable, grouped list and runs edit, copy, export and delete
 * on the selected set. onCreateView finds the views, and onActivityCreated then creates the
 * preference store, attaches the listeners and restores the saved kind and sort order. reload
 * reads a ListState from ItemLoader on a new-thread scheduler and delivers it on the main
 * scheduler, where it replaces pagerModel and the adapter. Radio-group changes, searches, saves
 * and finished operations all end in reload through a new or changed currentItem. Copy, delete and
 * export share operationSubscription, while list loading uses loadSubscription.
 */
package app.editor;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.FragmentTransaction;

import java.util.List;

import app.quanerel.AaFileIo;
import app.adapter.ExpandableItemAdapter2;
import app.ui.fragment.IndexFragment;
import app.board.ItemFormatter;
import app.history.ItemLoader;
import app.support.Logger;
import app.settings.AaMode;
import app.settings.ListState;
import app.settings.SortOrder;
import app.settings.StringBooleanPair;
import app.settings.StorageKey;
import app.list.ListType;
import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import app.scheduler.SchedulerHolder;
import settings.PrefKey;
import settings.PreferenceStore;
import storage.DirProvider;

import net.r401.android.view.PanelButton;
import net.r401.yaruobbs.R;
import net.r401.yaruobbs.data.model.EditAA;
import net.r401.yaruobbs.data.model.EditAAPart;
import net.r401.yaruobbs.data.model.EditAASet;
import net.r401.yaruobbs.data.model.Item;

/**
 * Acts as the listener for the edit menu, the per-row action menu and adapter item callbacks, so
 * those child fragments and the adapter report back through the methods below.
 */
public class EditorIndexFragment extends IndexFragment implements
        EditAasetMenuFragment.EditAasetListener,
        EindexMenuFragment.EindexMenuListener, ItemActionListener {

    /**
     * Tag passed to every Logger.logTagged call in this class.
     */
    public static final String TAG = "g0";

    private PanelButton collapseButton;
    private PanelButton downloadButton;
    private PanelButton addButton;
    private PanelButton homeButton;
    private LinearLayout waitingView;
    private TextView waitingMessage;
    private ProgressBar waitingProgress;
    private ExpandableItemAdapter2 listAdapter;
    private PreferenceStore settings;
    private int fontSize;
    /**
     * One flag for all groups. onListToggle flips it and then expands or collapses every group
     * together, whatever state each group was in before.
     */
    private Boolean listExpanded = false;
    private LinearLayout orderLine;
    private RadioGroup typeGroup;
    private RadioGroup orderGroup;
    /**
     * Holds the current list load. reload cancels it before starting a new one, and onStop cancels
     * it.
     */
    private Subscription loadSubscription;
    /**
     * Shared by copy, delete and export, so starting any of them cancels the subscription of the
     * one still running.
     */
    private Subscription operationSubscription;

    public EditorIndexFragment() {
    }

    /**
     * Stores the item in the arguments under the key "base".
     */
    public static EditorIndexFragment newInstance(Item item) {
        EditorIndexFragment fragment = new EditorIndexFragment();
        Bundle args = new Bundle();
        args.putParcelable("base", item);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * onItemLoaded is empty in this class, so the visible effect is removing the footer and asking
     * the current adapter to redraw.
     */
    private void refreshItem(Item item) {

        onItemLoaded(item);

        if (footerView != null) listView.removeFooterView(footerView);

        if (listAdapter != null) listAdapter.notifyDataSetChanged();
    }

    @SuppressLint("NonConstantResourceId")
    private void setOrder(int checkedId) {
        // Only the date-descending button maps to index 1. Any other id maps to 0. For example,
        // checking ll_order_date_desc selects getSortOptions().get(1) as the new sort key.
        selectedOrder = checkedId == R.id.ll_order_date_desc ? 1 : 0;
        // The change is made on a copy that then replaces currentItem, so the Item object held
        // before keeps its old sort key.
        Item copy = currentItem.copy();
        copy.sortKey = (SortOrder) currentItem.kind.getSortOptions().get(selectedOrder);
        Logger.logTagged(TAG, "order_eindex:" + " " + selectedOrder + " " + checkedId);

        // onActivityCreated reads this index back and resets it to 0 if it is out of range for the
        // restored kind.
        settings.putInt(PrefKey.SP_INDEX_ORDER, selectedOrder);
        currentItem = copy;
        onDataRefresh();
    }

    private void onOrderChecked(RadioGroup view, int checkedId) {
        setOrder(checkedId);
    }

    @Override
    public void onSaved(int group, int child, EditAASet aaset) {
        // Indices outside the loaded groups fall through to a full reload. A new set from
        // onAddClick arrives with group equal to filters.size(), so when itemGroups has no more
        // entries than filters it takes that path.
        if (group < pagerModel.itemGroups.size() && child < pagerModel.itemGroups.get(group).size()) {
            Logger.logTagged(TAG, "itemSaved eidtaaset:" + aaset.setId + " " + aaset.name);

            Item row = pagerModel.itemGroups.get(group).get(child);

            // Forces a reload when a plain name gains a comma, or when a comma-containing name
            // changes at all. For example, "A" to "A,B" reloads, while "A" to "C" or "A,B" to
            // "A,B" patches the row in place.
            if ((!row.name.contains(",") && aaset.name.contains(","))
                    || row.name.contains(",") && !row.name.equals(aaset.name)) {
                onDataRefresh();
            } else {
                // In-place update: memo mirrors the new name, and kind takes the saved set's type.
                row.name = aaset.name;
                row.memo = row.name;
                row.kind = aaset.type;
                // The timestamp becomes the save time, and the row's details are marked hidden
                // before the adapter is invalidated.
                row.timestamp = System.currentTimeMillis();
                row.details.hidden = true;
                if (listAdapter != null) listAdapter.notifyDataSetInvalidated();
            }
        } else onDataRefresh();
    }

    @Override
    public void showBottomToolbar() {
    }

    private static void onWaitingClick(View view) {
    }

    /**
     * Reuses this fragment for the web set list. showItem swaps currentItem and reloads, and
     * onCompleted then hides the download button because the kind is AAWebSetList.
     */
    private void onDownloadClick(View view) {
        listener.prepareNavigation();
        Logger.logTagged(TAG, "download");
        showItem(new Item(StorageKey.AAWebSetList));
    }

    /**
     * The new set's type follows the list kind being shown. Kinds not named in the switch keep the
     * AAStorySet default.
     */
    private void onAddClick(View view) {
        Logger.logTagged(TAG, "action ADD");
        EditAASet editAASet = new EditAASet();
        StorageKey type = StorageKey.AAStorySet;
        switch (currentItem.kind) {
            case TextStorySetList:
                type = StorageKey.TextStorySet;
                break;
            case AAStorySetList:
                type = StorageKey.AAStorySet;
                break;
            case AAPaletteSetList:
                type = StorageKey.AAPaletteSet;
                break;
        }
        editAASet.type = type;
        // The default name is a fixed literal followed by the type's localized title.
        editAASet.name = "新規" + editAASet.type.getTitle(getContext());
        // Passes group = filters.size() and child 0, so the row indices point past the existing
        // groups. onSaved then takes its reload path for this new set.
        showEditFragment(pagerModel.filters.size(), 0, editAASet);
    }

    private void onHomeClick(View view) {
        Logger.logTagged(TAG, "action home");
        // Returns to the mode switcher with no item.
        listener.navigateTo(ListType.MODE_SWITCHER_BBS, null);
    }

    /**
     * Method references kept in fields, so each listener is created once per fragment and reused
     * every time onCreateView binds the buttons.
     */
    private final View.OnClickListener collapseClickListener = this::onListToggle;
    private final View.OnClickListener downloadClickListener = this::onDownloadClick;
    private final View.OnClickListener addClickListener = this::onAddClick;
    private final View.OnClickListener homeClickListener = this::onHomeClick;

    @SuppressLint("NonConstantResourceId")
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Search clear empties the query and falls back to sort option 0 before reloading. The
        // order radio group and the stored order preference are not changed here.
        switch (item.getItemId()) {
            case R.id.menu_config_eindex:
                openConfigFragment();
                return true;
            case R.id.menu_econfig_eindex:
                openEditorConfigFragment();
                return true;
            // An empty extra also makes an empty result show the editor's "no item" message
            // instead of the search one.
            case R.id.menu_search_clear:
                currentItem.extra = "";
                currentItem.sortKey = (SortOrder) currentItem.kind.getSortOptions().get(0);
                onDataRefresh();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStop() {
        // Cancelling here stops pending load and operation callbacks from reaching the views after
        // the fragment stops.
        if (loadSubscription != null) loadSubscription.unsubscribe();
        if (operationSubscription != null) operationSubscription.unsubscribe();
        super.onStop();
    }

    private final SearchView.OnQueryTextListener searchListener = new SearchView.OnQueryTextListener() {
        // Returning false leaves typing to the SearchView's default handling. Only a submitted
        // query changes the list.
        @Override
        public boolean onQueryTextChange(String newText) {
            return false;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            Logger.logTagged(TAG, "SEARCH submit" + query);
            // TextUtils.isEmpty treats both null and "" as empty, so a blank submission returns
            // false and leaves currentItem untouched.
            if (TextUtils.isEmpty(query)) query = null;

            if (query == null) return false;
            // The query is stored in extra on the current item itself, not on a copy. reload's
            // onNext also reads extra to choose the empty-result message.
            currentItem.extra = query;
            showItem(currentItem);

            // Collapses the search action view once the query has been applied.
            searchMenuItem.collapseActionView();

            return true;
        }
    };

    /**
     * Group indices come from counting pagerModel.filters. Each expand or collapse call fires the
     * group listeners, which persist the new state per group.
     */
    private void onListToggle(View view) {
        Logger.logTagged(TAG, "list");
        listExpanded = !listExpanded;
        int i = 0;
        for (StringBooleanPair ignored : pagerModel.filters) {
            if (listExpanded) {
                listView.expandGroup(i);
            } else {
                listView.collapseGroup(i);
            }
            i++;
        }
    }

    private void onTypeChecked(RadioGroup view, int checkedId) {
        setType(checkedId);
    }

    /**
     * A filter's enabled flag holds the collapsed state, as written by setGroupCollapsed. So this
     * expands groups that were not collapsed and have at least one item. For example, enabled
     * false with 3 items expands, while enabled true stays closed. It reads itemGroups at each
     * filter index.
     */
    private void expandUnfoldedGroups() {
        int i = 0;
        for (StringBooleanPair group : pagerModel.filters) {
            if (!group.enabled && pagerModel.itemGroups.get(i).size() > 0)
                listView.expandGroup(i);
            i++;
        }
    }

    private void onGroupCollapsed(int groupPosition) {
        setGroupCollapsed(true, groupPosition);
    }

    private void onGroupExpanded(int groupPosition) {
        setGroupCollapsed(false, groupPosition);
    }

    /**
     * Converts the flat list position to a packed position to get the group and child.
     */
    private boolean onRowLongClick(AdapterView<?> parent, View view, int position, long id) {
        long packedPos = listView.getExpandableListPosition(position);
        int itemType = ExpandableListView.getPackedPositionType(packedPos);
        int groupPosition = ExpandableListView.getPackedPositionGroup(packedPos);
        int childPosition = ExpandableListView.getPackedPositionChild(packedPos);

        // Only child rows open the action menu. A long press on a group header returns false,
        // which leaves the event unconsumed.
        if (itemType == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
            onItemLongClick(view, groupPosition, childPosition);
            return true;
        }

        return false;
    }

    @Override
    @SuppressLint("InflateParams")
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // These inherited fields are set before super.onCreateView, so that call already sees this
        // list type, layout and menu.
        listType = ListType.INDEX_STORY_LIST;
        layoutResId = R.layout.fragment_editor_index;
        menuResource = R.menu.editor_index;

        View v = super.onCreateView(inflater, container, savedInstanceState);
        // Without an inflated view the container is returned, and none of the view fields below
        // are assigned.
        if (v == null) {
            return container;
        }

        this.collapseButton = v.findViewById(R.id.button_editor_list_collapse);
        this.downloadButton = v.findViewById(R.id.button_aa_download);
        this.addButton = v.findViewById(R.id.button_add);
        this.homeButton = v.findViewById(R.id.button_home);

        this.collapseButton.setOnClickListener(collapseClickListener);
        this.downloadButton.setOnClickListener(downloadClickListener);
        this.addButton.setOnClickListener(addClickListener);
        this.homeButton.setOnClickListener(homeClickListener);

        this.waitingView = v.findViewById(R.id.waiting_view);
        this.waitingMessage = v.findViewById(R.id.waiting_message);
        this.waitingProgress = v.findViewById(R.id.waiting_progress);

        this.typeGroup = v.findViewById(R.id.ll_type);
        this.orderGroup = v.findViewById(R.id.ll_order);
        this.orderLine = v.findViewById(R.id.ll_order_line);
        return v;
    }

    @Override
    public void onDestroy() {
        loadSubscription = null;
        operationSubscription = null;
        listener = null;
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {

        // Rebinds the list to a new adapter built from the current pagerModel and font size, but
        // only when an adapter had already been created.
        if (this.listView != null && listAdapter != null) {
            listAdapter = new ExpandableItemAdapter2(this, pagerModel, fontSize);
            this.listView.setAdapter(listAdapter);
        }
        super.onDestroyView();
    }

    /**
     * Runs at the start of each reload, so the font size read here is the one the new adapter in
     * onNext uses. The font size is stored as a string preference with a default of 14.
     */
    private void updateHeader() {
        // Reads settings, so it depends on onActivityCreated having created the preference store
        // first.
        fontSize = settings.getIntFromString(PrefKey.SP_EINDEX_FONT_SIZE, 14);
        currentItem.viewType = AaMode.fromPreference(settings.getString(PrefKey.SP_THREAD_AA_RECOGNIZER, "aa_mode_auto"));
        int visible = View.VISIBLE;
        // Set lists show the type and order controls. Any other kind hides both rows with GONE and
        // uses the local-set title.
        if (currentItem.kind.isSetList()) {
            this.setTitleLeft(getString(R.string.set_list));
        } else {
            this.setTitleLeft(getString(R.string.aa_local_set));
            visible = View.GONE;
        }
        typeGroup.setVisibility(visible);
        orderLine.setVisibility(visible);
    }

    @SuppressLint("NonConstantResourceId")
    private void setType(int checkedId) {

        // Preference codes are 0 for AAStorySetList, 1 for TextStorySetList and 2 for
        // AAPaletteSetList. They must match the decoding in onActivityCreated. An unknown id falls
        // back to AAStorySetList with code 0.
        int order = 0;
        StorageKey type = StorageKey.AAStorySetList;
        switch (checkedId) {
            case R.id.ll_type_TextStorySetList:
                type = StorageKey.TextStorySetList;
                order = 1;
                break;
            case R.id.ll_type_AAStorySetList:
                type = StorageKey.AAStorySetList;
                break;
            case R.id.ll_type_AAPaletteSetList:
                type = StorageKey.AAPaletteSetList;
                order = 2;
                break;
        }
        Logger.logTagged(TAG, "type_eindex:" + " " + order);
        // onActivityCreated decodes this code on the next start to restore both the kind and the
        // checked button.
        settings.putInt(PrefKey.SP_INDEX_TYPE, order);

        // As in setOrder, the kind is changed on a copy that then replaces currentItem, and the
        // list reloads.
        Item copy = currentItem.copy();
        copy.kind = type;
        currentItem = copy;
        onDataRefresh();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads only when no adapter is set. onNext installs an adapter only for a non-empty
        // result, so an empty list is reloaded again on each resume.
        if (listView.getAdapter() == null) reload();
    }

    @Override
    public void reload() {
        // The header runs before the load is started, so the font size and AA mode are set on
        // currentItem before ItemLoader reads it.
        super.reload();

        this.updateHeader();

        // Set lists restore the saved scroll position into line. onCompleted later passes it to
        // setSelection. onChildItemClick stores the first visible row there before navigating away.
        if (currentItem.kind.isSetList()) {
            Item item = dataStore.findCacheItem(currentItem);
            currentItem.line = item.line;
        }

        // Cancels any earlier load, so only the latest request delivers a result.
        if (loadSubscription != null) loadSubscription.unsubscribe();

        // Observable.create emits once and completes. subscribeOn moves the load to a new thread,
        // and observeOn delivers onNext, onCompleted and onError on the main scheduler.
        loadSubscription = Observable.create(new Observable.OnSubscribe<ListState>() {
            @Override
            public void call(Subscriber<? super ListState> observer) {
                // The background call reads currentItem when it runs, not when reload was called.
                observer.onNext(new ItemLoader(getContext()).load(currentItem));
                observer.onCompleted();
            }
        })
                .observeOn(app.mainthread.SchedulerHolder.getScheduler())
                .subscribeOn(SchedulerHolder.getNewThreadScheduler())
                .subscribe(new Observer<ListState>() {
                    @Override
                    public void onNext(ListState state) {
                        Logger.logTagged(TAG, "onNext");
                        // The footer is removed and the old adapter notified before pagerModel is
                        // replaced by the new state.
                        refreshItem(currentItem);

                        updateProgress(95);
                        pagerModel = state;
                        setTitleRight(ItemFormatter.formatFilterTitle(pagerModel.filteredCount, getContext()));

                        // An empty result keeps the previous adapter and shows error -100. The
                        // message depends on extra: a search query gives the "no item" HTTP
                        // messages, and no query gives the editor ones.
                        if (pagerModel.items.size() == 0) {
                            // エラー
                            if (!pagerModel.currentItem.extra.isEmpty()) {
                                setErrorMessages(getString(R.string.mess_title_no_item_http), getString(R.string.mess_title_no_item_http_desc));
                                showError(-100);
                            } else {
                                setErrorMessages(getString(R.string.mess_title_no_item_editor), getString(R.string.mess_title_no_item_editor_desc));
                                showError(-100);
                            }
                        } else {
                            // A fresh adapter is built for each non-empty result and passed the
                            // fragment as its item callback listener.
                            listAdapter = new ExpandableItemAdapter2(EditorIndexFragment.this, pagerModel, fontSize);
                            listView.setAdapter(listAdapter);
                        }

                        updatePagerButtons();
                    }

                    @Override
                    public void onCompleted() {
                        Logger.logTagged(TAG, "onComp");
                        updateProgress(100);
                        // Progress moves from 95 in onNext to 100 here. The list view is then set
                        // up with the number of loaded items.
                        listView.setup(EditorIndexFragment.this, pagerModel.items.size());
                        listener.onItemLoaded(currentItem);
                        loadSubscription.unsubscribe();
                        // Restores the scroll row that reload copied into currentItem.line for set
                        // lists.
                        listView.setSelection(currentItem.line);

                        // Reopens the groups that were left expanded, using the freshly loaded
                        // filters.
                        expandUnfoldedGroups();
                        Logger.logTagged(TAG, "download : " + currentItem.kind);
                        // The download button is hidden only while the web set list itself is
                        // shown.
                        listener.setDownloadVisible(currentItem.kind != StorageKey.AAWebSetList);

                        System.gc();
                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger.logTagged(TAG, "onError " + e.getMessage());

                        refreshItem(currentItem);

                        // On failure, error 999 is shown, and the list view is still set up with
                        // the item count of the previous pagerModel.
                        showError(999);
                        listView.setup(EditorIndexFragment.this, pagerModel.items.size());
                        listener.onItemLoaded(currentItem);
                        loadSubscription.unsubscribe();
                        System.gc();
                    }
                });
    }

    // Persists whether the group is collapsed
    private void setGroupCollapsed(boolean collapsed, int groupPosition) {
        // Ignores positions past the filter list. The state is stored under "eindex_" plus the
        // group name. For example, collapsing group "Foo" writes eindex_Foo = true and sets its
        // enabled flag to true.
        if (groupPosition < pagerModel.filters.size()) {
            StringBooleanPair groupState = pagerModel.filters.get(groupPosition);
            if (groupState != null) {
                settings.putBoolean("eindex_" + groupState.name, collapsed);
                groupState.enabled = collapsed;
            }
        }
    }

    /**
     * Opens the per-row menu with the group, child and row name. onMenuAction later receives the
     * same indices and looks the row up again.
     */
    @Override
    public void onItemCallbackMore(int group, int child) {
        Logger.logTagged(TAG, "itemCallbackMore: " + group + " " + child);

        if (group < pagerModel.itemGroups.size() && child <= pagerModel.itemGroups.get(group).size())
            showMoreFragment(group, child, pagerModel.itemGroups.get(group).get(child).name);
    }

    /**
     * Returns false, leaving the click unhandled, when no groups are loaded or the indices are out
     * of range.
     */
    public boolean onChildItemClick(ExpandableListView parent, View v, int group, int child, long id) {
        if (pagerModel.itemGroups.size() == 0 || group >= pagerModel.itemGroups.size()
                || child > pagerModel.itemGroups.get(group).size()) {
            return false;
        }

        // Saving the first visible row and caching currentItem lets a later reload of a set list
        // scroll back to the same place.
        currentItem.line = listView.getFirstVisiblePosition();
        dataStore.setCacheItem(currentItem);

        final Item item = pagerModel.itemGroups.get(group).get(child);
        Logger.logTagged(TAG, "onItemClick " + item.kind);
        // Local and web AA sets open through the listener. Story, palette and text sets open in
        // the thread view. Any other kind, such as a nested list, is loaded into this fragment
        // through showItem.
        switch (item.kind) {
            case AALocalSet:
            case AAWebSet:
                listener.openAaSet(item);
                break;

            case AAStorySet:
            case AAPaletteSet:
            case TextStorySet:
                openThread(item, v);
                break;

            default:
                showItem(item);
                break;
        }
        return true;
    }

    public void onItemLongClick(View v, int group, int child) {
        Logger.logTagged(TAG, "item long click: " + group + " " + child + "::" + currentItem.kind);
        // Blocked based on the kind of list being shown, not the row's kind, so web lists and web
        // sets never open the action menu.
        if (currentItem.kind != StorageKey.AAWebSetList && currentItem.kind != StorageKey.AAWebSet) {
            onItemCallbackMore(group, child);
        }
    }

    /**
     * Cancel has no handler, so it only closes the dialog. Delete runs deleteItem on the same
     * item.
     */
    private void showDeleteConfirm(Item item) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(getString(R.string.attention_delete));
        builder.setMessage(getString(R.string.attention_delete_desc));
        builder.setNegativeButton(R.string.cancel, null);

        builder.setPositiveButton(R.string.context_menu_edit_delete, (dialog, which) -> onDeleteConfirmed(item, dialog, which));
        builder.create().show();
    }

    /**
     * The waiting overlay stays up until the background delete completes or fails.
     */
    private void deleteItem(Item item) {
        showWaiting(true, getString(R.string.now_deleting));
        Observable.OnSubscribe<Boolean> source = new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> observer) {
                // The Boolean from deleteEditAASet is emitted, but onNext does not look at it.
                observer.onNext(dataStore.deleteEditAASet(item.id));
                observer.onCompleted();
            }
        };

        // Cancels any copy, delete or export still running, since all of them share this
        // subscription.
        if (operationSubscription != null) operationSubscription.unsubscribe();
        updateProgress(10);

        operationSubscription =
                Observable.create(source)
                        .observeOn(app.mainthread.SchedulerHolder.getScheduler())
                        .subscribeOn(SchedulerHolder.getNewThreadScheduler())
                        .subscribe(new Observer<Boolean>() {
                            @Override
                            public void onCompleted() {
                                // Only a completed delete reloads the list. onError hides the
                                // overlay and leaves the list as it was.
                                showWaiting(false, "");
                                operationSubscription.unsubscribe();
                                onDataRefresh();
                            }

                            @Override
                            public void onNext(Boolean result) {
                                showWaiting(true, getString(R.string.now_deleting));
                            }

                            @Override
                            public void onError(Throwable e) {
                                showWaiting(false, "");
                                operationSubscription.unsubscribe();
                            }
                        });
    }

    private void onDeleteConfirmed(Item item, DialogInterface dialog, int which) {
        deleteItem(item);
    }

    /**
     * Follows the same pattern as deleteItem: background copySet, then hide the overlay and reload
     * on completion, or hide it only on error.
     */
    private void copyItem(Item item) {
        showWaiting(true, getString(R.string.now_copying));
        Observable.OnSubscribe<Boolean> source = new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> observer) {
                // copySet runs on the new-thread scheduler. TRUE is emitted whenever it returns
                // without throwing.
                copySet(item);
                observer.onNext(Boolean.TRUE);
                observer.onCompleted();
            }
        };

        if (operationSubscription != null) operationSubscription.unsubscribe();
        updateProgress(10);

        operationSubscription =
                Observable.create(source)
                        .observeOn(app.mainthread.SchedulerHolder.getScheduler())
                        .subscribeOn(SchedulerHolder.getNewThreadScheduler())
                        .subscribe(new Observer<Boolean>() {
                            @Override
                            public void onCompleted() {
                                showWaiting(false, "");
                                operationSubscription.unsubscribe();
                                onDataRefresh();
                            }

                            @Override
                            public void onNext(Boolean result) {
                                showWaiting(true, getString(R.string.now_copying));
                            }

                            @Override
                            public void onError(Throwable e) {
                                showWaiting(false, "");
                                operationSubscription.unsubscribe();
                            }
                        });
    }

    /**
     * Runs on the background scheduler. Each insert returns the id that the next level refers to.
     * The set id becomes threadId of each copied AA, and each new AA's entryId becomes entryId of
     * its parts, so inserts must stay in this order.
     */
    private void copySet(Item item) {
        EditAASet set = new EditAASet();
        // The copy gets the source name with a " - COPY" suffix and keeps the source row's kind as
        // its set type.
        set.name = item.name + " - COPY";
        set.type = item.kind;

        set.setId = dataStore.setEditAASet(set);

        // The source AAs are looked up by the row's id, while each copy is linked to the new
        // setId.
        List<EditAA> editaas = dataStore.getEditAAListBySetId(item.id);
        for (EditAA aa : editaas) {
            EditAA newAa = new EditAA();
            newAa.threadId = set.setId;
            newAa.body = aa.body;
            newAa.orderNo = aa.orderNo;
            newAa.entryId = dataStore.setEditAA(newAa);

            // Parts are read with the source AA's old entryId, and the copies are attached to
            // newAa.entryId.
            List<EditAAPart> parts = dataStore.getEditAAPartsByDel(aa.entryId, false);
            for (EditAAPart part : parts) {
                EditAAPart partNew = new EditAAPart();
                partNew.entryId = newAa.entryId;
                partNew.text = part.text;
                partNew.label = part.label;
                partNew.type = part.type;
                partNew.orderNo = part.orderNo;
                partNew.x = part.x;
                partNew.y = part.y;
                partNew.partId = dataStore.setEditAAPart(partNew);
            }
        }
    }

    /**
     * The waiting overlay shows until the export finishes. A snackbar then reports success or
     * failure.
     */
    private void exportItem(final int action, final Item item) {
        showWaiting(true, getString(R.string.now_exporting));

        // Action 103 writes MLT and 106 writes AST, both with true as the third argument. Any
        // other action, which from onMenuAction is 105, writes YBBS with false. All three write
        // into the export directory.
        Observable.OnSubscribe<Boolean> source = (action == 103) ?
                new Observable.OnSubscribe<Boolean>() {
                    @Override
                    public void call(Subscriber<? super Boolean> observer) {
                        observer.onNext(AaFileIo.exportMlt(item, DirProvider.getExportDir(getContext()), true, dataStore));
                        observer.onCompleted();
                    }
                } :
                (action == 106) ?
                        new Observable.OnSubscribe<Boolean>() {
                            @Override
                            public void call(Subscriber<? super Boolean> observer) {
                                observer.onNext(AaFileIo.exportAst(item, DirProvider.getExportDir(getContext()), true, dataStore));
                                observer.onCompleted();
                            }
                        } :
                        new Observable.OnSubscribe<Boolean>() {
                            @Override
                            public void call(Subscriber<? super Boolean> observer) {
                                observer.onNext(AaFileIo.exportYbbs(item, DirProvider.getExportDir(getContext()), false, dataStore));
                                observer.onCompleted();
                            }
                        };

        // Shares operationSubscription with copy and delete, so starting an export cancels one of
        // those still running.
        if (operationSubscription != null) operationSubscription.unsubscribe();
        updateProgress(10);

        operationSubscription =
                Observable.create(source)
                        .observeOn(app.mainthread.SchedulerHolder.getScheduler())
                        .subscribeOn(SchedulerHolder.getNewThreadScheduler())
                        .subscribe(new Observer<Boolean>() {
                            @Override
                            public void onCompleted() {
                                // The exporter's Boolean is not inspected. The success snackbar
                                // depends only on completing without an exception.
                                listener.showSnackbar(getString(R.string.export_succeed));
                                showWaiting(false, "");
                                operationSubscription.unsubscribe();
                            }

                            @Override
                            public void onNext(Boolean result) {
                                showWaiting(true, getString(R.string.now_exporting));
                            }

                            // Any thrown exception is logged and reported with the failure
                            // snackbar.
                            @Override
                            public void onError(Throwable e) {
                                Logger.logTagged(TAG, "ERROR: " + e.toString());
                                listener.showSnackbar(getString(R.string.export_failed));
                                showWaiting(false, "");
                                operationSubscription.unsubscribe();
                            }
                        });
    }

    /**
     * Action codes are 101 edit, 102 copy, 103 MLT export, 104 delete after confirmation,
     * 105 YBBS export and 106 AST export. The set is read from storage before the switch for every action.
     */
    @Override
    public void onMenuAction(int action, int group, int child) {
        // Rows are looked up again by the group and child indices held by the menu fragment.
        // Indices past the loaded groups make the action do nothing.
        if (group < pagerModel.itemGroups.size() && child <= pagerModel.itemGroups.get(group).size()) {
            Item item = pagerModel.itemGroups.get(group).get(child);
            // Only edit (101) uses this stored set. The other actions work from the list row item.
            EditAASet set = dataStore.getEditAASet(item.id);
            switch (action) {
                case 101:
                    showEditFragment(group, child, set);
                    break;
                case 102:
                    copyItem(item);
                    break;
                case 103:
                    exportItem(103, item);
                    break;
                case 105:
                    exportItem(105, item);
                    break;
                case 104:
                    showDeleteConfirm(item);
                    break;
                case 106:
                    exportItem(106, item);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Every save, type or order change and finished copy or delete comes through here to a full
     * reload.
     */
    @Override
    public void onDataRefresh() {
        reload();
    }

    /**
     * Another entry point to the same full reload.
     */
    public void onReloadRequested() {
        Logger.logTagged(TAG, "QQ REALOAD");
        onDataRefresh();
    }

    @Override
    public void onClosed() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The preference store exists only from this point on. setType, setOrder,
        // setGroupCollapsed and updateHeader all rely on it.
        settings = new PreferenceStore(context);
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                return onChildItemClick(parent, v, groupPosition, childPosition, id);
            }
        });
        // Long presses go through onRowLongClick to filter out group headers. Collapse and expand
        // events persist each group's state.
        listView.setOnItemLongClickListener(this::onRowLongClick);
        listView.setOnGroupCollapseListener(this::onGroupCollapsed);
        listView.setOnGroupExpandListener(this::onGroupExpanded);
        typeGroup.setOnCheckedChangeListener(this::onTypeChecked);
        orderGroup.setOnCheckedChangeListener(this::onOrderChecked);
        waitingView.setOnClickListener(EditorIndexFragment::onWaitingClick);

        // A stored order outside the current kind's list resets to 0 before it is used as an
        // index.
        selectedOrder = settings.getInt(PrefKey.SP_INDEX_ORDER, 0);
        if (selectedOrder >= currentItem.kind.getSortOptions().size()) {
            selectedOrder = 0;
        }
        currentItem.sortKey = (SortOrder) currentItem.kind.getSortOptions().get(selectedOrder);
        // Index 1 checks the date-descending button and any other index the name-ascending one.
        // The radio listeners are already attached here, so a check that changes the selection can
        // call setOrder, which saves the value and reloads.
        orderGroup.check(selectedOrder == 1 ? R.id.ll_order_date_desc : R.id.ll_order_name_asc);

        // Decodes the code written by setType: 1 is TextStorySetList, 2 is AAPaletteSetList, and
        // any other value, including the default 0, is AAStorySetList.
        int type = settings.getInt(PrefKey.SP_INDEX_TYPE, 0);
        int typeId = R.id.ll_type_AAStorySetList;
        if (type == 1) {
            currentItem.kind = StorageKey.TextStorySetList;
            typeId = R.id.ll_type_TextStorySetList;
        } else if (type == 2) {
            currentItem.kind = StorageKey.AAPaletteSetList;
            typeId = R.id.ll_type_AAPaletteSetList;
        } else {
            currentItem.kind = StorageKey.AAStorySetList;
        }
        // As with the order group, the listener is already attached, so a changed selection goes
        // through setType, which saves the code and reloads.
        typeGroup.check(typeId);
    }

    @Override
    public void onItemLoaded(Item item) {
    }

    @Override
    public void initMenu() {
        // The options menu resource depends on the kind of list being shown.
        menuResource = currentItem.kind.getMenuResId();
        setHasOptionsMenu(true);
    }

    private void openThread(Item item, View v) {
        Logger.logTagged(TAG, "viewEThread " + item.id + " " + item.name);
        // Hands the set to the thread viewer through the listener. The view argument is not used
        // here.
        listener.navigateTo(ListType.VIEW_ETHREAD, item);
    }

    public void showItem(Item item) {
        // Replaces currentItem with the given item itself, not a copy, and loads it into this
        // fragment.
        currentItem = item;
        reload();
    }

    private void showMoreFragment(int group, int child, String name) {
        // Added inside fragment_root_view as a child of this fragment, with a fade transition.
        EindexMenuFragment fragment = EindexMenuFragment.newInstance(group, child, name);
        getChildFragmentManager().beginTransaction()
                .add(R.id.fragment_root_view, fragment, EindexMenuFragment.TAG)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .commit();
    }

    private void showEditFragment(int group, int child, EditAASet editAASet) {
        // Uses EindexMenuFragment.TAG as its fragment tag, the same tag as the action menu.
        EditAasetMenuFragment fragment = EditAasetMenuFragment.newInstance(group, child, editAASet);
        getChildFragmentManager().beginTransaction()
                .add(R.id.fragment_root_view, fragment, EindexMenuFragment.TAG)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .commit();
    }

    /**
     * Showing sets the progress bar to 1 and the message. Hiding clears the message, resets the
     * progress to 0 and removes the overlay with GONE.
     */
    private void showWaiting(boolean show, String message) {
        if (show) {
            this.waitingView.setVisibility(View.VISIBLE);
            this.waitingProgress.setProgress(1);
            this.waitingMessage.setText(message);
            return;
        }
        this.waitingMessage.setText("");
        this.waitingProgress.setProgress(0);
        this.waitingView.setVisibility(View.GONE);
    }
}
