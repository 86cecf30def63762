/*
 * Shows a list of Item records whose kind decides the options menu, the sort options, the add
 * action and the empty-list message. reload() copies sort and display preferences into currentItem
 * and cancels any earlier load. It then runs ItemLoader.load on a new-thread scheduler and hands
 * the resulting ListState back on the main-thread scheduler. There onNext swaps in the new list
 * and adapter, and onCompleted finishes setting up the list view. Taps go through openItem. Long
 * presses, panel buttons and menu entries add child fragments over fragment_root_view, which call
 * back through the implemented interfaces and mostly end in reload or refreshAdapter. currentItem,
 * listState and listAdapter are shared state that setCurrentItem and each load replace.
 */
package contextmenu;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.fragment.app.FragmentTransaction;

import app.support.AppUtil;
import app.support.Logger;
import h4.PanelController;
import settings.PrefKey;
import app.adapter.ItemAdapter;
import app.history.ItemLoader;
import app.list.ListType;
import app.bbs.SortKey;
import net.r401.android.view.PanelButton;
import net.r401.yaruobbs.R;
import net.r401.yaruobbs.data.model.Item;
import app.board.ItemFormatter;
import app.settings.AaMode;
import app.settings.ListState;
import app.settings.StarRating;
import app.settings.StorageKey;
import app.ui.fragment.IndexFragment2;
import rx.Observable;
import rx.Observer;
import rx.Subscription;

/**
 * Acts as the host for the edit form, the thread context menu and the mark dialog by implementing
 * their callback interfaces.
 */
public class BbsIndexFragment extends IndexFragment2
    implements ItemActionListener,
        BbsEditFragment.Refreshable,
        ThreadContextMenuFragment.ContextMenuCallback,
        MarkDialogFragment.MarkListener {

  public static final String TAG = "n0";

  private PanelButton marksButton;
  private PanelButton recentsButton;
  private PanelButton addButton;
  private PanelButton panelReloadButton;
  private PanelButton homeButton;
  private PanelController panel;
  /**
   * Last layout mode passed to panel.update, compared in updateLayoutMode to decide whether the
   * panel must be redrawn.
   */
  private boolean wideLayout;

  /**
   * The load in flight. It is cancelled by the next reload and by onStop, and it unsubscribes
   * itself once it completes or fails.
   */
  private Subscription loadSubscription;
  /**
   * Null until the first non-empty load, which is why refreshAdapter checks for null.
   */
  private ItemAdapter listAdapter;

  /**
   * Index font size read in loadSortPrefs and handed to each new ItemAdapter.
   */
  private int fontSize;

  private void onAddClicked(View v) {
    Logger.logTagged(TAG, "action ADD");
    // Inside a BBS list the button starts a new thread through the editor. On the BBS list it
    // opens an empty BBS edit form. Every other kind only logs.
    switch (currentItem.kind) {
      case BBS:
        {
          Item copy = currentItem.copy();
          // Only the copy gets threadId "new". currentItem keeps its own threadId.
          copy.threadId = "new";
          listener.openEditor(copy, "");
          break;
        }
      case BBSes:
        Item copy = new Item(StorageKey.BBS);
        showBbsEditFragment(copy);
        break;
      default:
        Logger.logTagged(TAG, "Add no action implemented: " + currentItem.kind.getKey());
        break;
    }
  }

  private void onReloadClicked(View v) {
    Logger.logTagged(TAG, "action reload");
    onDataRefresh();
  }

  private void onHomeClicked(View v) {
    Logger.logTagged(TAG, "action home");
    listener.navigateTo(ListType.MODE_SWITCHER_EDIT, null);
  }

  private void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // List positions count the header row at position 0, so the first entry of listState.items is
    // at position 1. The header and the footer themselves open nothing.
    position--; // header type
    // With 3 items, list positions 1 to 3 map to indices 0 to 2, while position 0 (-1) and
    // position 4, the footer (3), return early.
    if (position < 0 || position >= listState.items.size()) return;
    openItem(view, position);
  }

  private boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
    position--; // header type
    // Returning false for the header or the footer leaves the long press unconsumed. Other rows
    // are consumed even when onOpenItem has no menu for their kind.
    if (position < 0 || position >= listState.items.size()) return false;
    onOpenItem(listState.items.get(position));
    return true;
  }

  /**
   * The item goes into the fragment arguments under "base", so it survives re-creation of the
   * fragment.
   */
  public static BbsIndexFragment newInstance(Item selectItem) {
    BbsIndexFragment f = new BbsIndexFragment();
    Bundle args = new Bundle();
    args.putParcelable("base", selectItem);
    f.setArguments(args);
    return f;
  }

  /**
   * Listener objects are created once per instance and attached to the panel buttons in
   * onCreateView.
   */
  private final View.OnClickListener marksClickListener = v -> onMarksClicked(v);
  private final View.OnClickListener recentsClickListener = v -> onRecentsClicked(v);
  private final View.OnClickListener addClickListener = v -> onAddClicked(v);
  private final View.OnClickListener reloadClickListener = v -> onReloadClicked(v);
  private final View.OnClickListener homeClickListener = v -> onHomeClicked(v);

  private void openItem(View view, int position) {
    Item item = listState.items.get(position);
    // A null entry in the list opens nothing.
    if (item == null) return;

    // The cached record supplies rank. The item's read time, visited flag and readState are
    // refreshed before it is stored as recently read.
    Item cache = database.findCacheItem(item);

    item.lastRead = System.currentTimeMillis();
    item.details.hidden = true;
    item.readState = 1;

    item.line = cache.line;
    item.viewType = cache.viewType;
    // Stores the refreshed item as recently read, then redraws the list so its new read state
    // shows at once.
    database.setRecentRead(item, true);
    refreshAdapter();

    // A thread leaves this list for the thread viewer. Any other kind becomes the new currentItem,
    // and the list reloads in place.
    if (item.kind == StorageKey.THREAD) {
      viewThread(item);
    } else {
      setCurrentItem(item);
    }
  }

  /**
   * Runs before a new list is installed and after a failed load. Removing the footer first keeps a
   * later addFooterView from stacking a second footer.
   */
  private void clearItemList(Item useItem) {
    buildOrderSegments(useItem);
    if (footerLayout != null) {
      listView.removeFooterView(footerLayout);
    }

    if (listAdapter != null) {
      listAdapter.clear();
      refreshAdapter();
    }
  }

  private void updateLayoutMode(boolean forceUpdate) {
    int rotateDisplay = preferences.getIntFromString(PrefKey.SP_ROTATE_DISPLAY, 0);
    // The layout is wide on a large screen, in landscape, or when the rotate-display preference is
    // above 1.
    boolean wideHeader =
        AppUtil.isLargeScreen(getContext())
            || AppUtil.isLandscape(listener.getActivity())
            || rotateDisplay > 1;

    // A wide layout is redrawn on every call. A narrow one is redrawn only when it turns wide or
    // when forced. For example, narrow to narrow without force skips panel.update.
    if (wideLayout || wideHeader != wideLayout || forceUpdate) {
      wideLayout = wideHeader;
      panel.update(getActivity(), wideLayout);
    }
  }

  private void updateAddButton() {
    // Mark and recent lists take no add action, so the button is disabled for them.
    addButton.setEnabled(!currentItem.kind.isMarkOrRecent());
  }

  private void loadSortPrefs() {
    fontSize = preferences.getIntFromString(PrefKey.SP_INDEX_FONT_SIZE, 14);

    // Each list category keeps its own sort index under "order_" plus the category name.
    String orderKey = "order_" + currentItem.kind.getCategoryName();
    selectedOrder = preferences.getInt(orderKey, 0);

    // Index 0 leaves the item's sortKey as it is. Any other index replaces it with that entry of
    // the kind's sort options.
    if (selectedOrder != 0) {
      currentItem.sortKey = currentItem.kind.getSortOptions().get(selectedOrder);
    }
    currentItem.viewType =
        AaMode.fromPreference(
            preferences.getString(PrefKey.SP_THREAD_AA_RECOGNIZER, "aa_mode_auto"));
  }

  private void showBbsEditFragment(Item item) {
    BbsEditFragment fragment = BbsEditFragment.newInstance(item);

    // Each child fragment is added over the list with its own TAG, so it can later be found or
    // removed by that tag.
    getChildFragmentManager()
        .beginTransaction()
        .add(R.id.fragment_root_view, fragment, BbsEditFragment.TAG)
        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
        .commit();
  }

  private void showThreadMenuFragment(Item item) {
    ThreadContextMenuFragment fragment = ThreadContextMenuFragment.newInstance(item, true);

    getChildFragmentManager()
        .beginTransaction()
        .add(R.id.fragment_root_view, fragment, ThreadContextMenuFragment.TAG)
        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
        .commit();
  }

  /**
   * isMarkIndex is true when the menu opens the dialog for the current list, and false when
   * onRemoveItem opens it for one item.
   */
  private void showMarkFragment(Item item, boolean isMarkIndex) {
    MarkDialogFragment fragment = MarkDialogFragment.newInstance(item, isMarkIndex);

    getChildFragmentManager()
        .beginTransaction()
        .add(R.id.fragment_root_view, fragment, MarkDialogFragment.TAG)
        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
        .commit();
  }

  private void viewThread(Item item) {
    item.readState = 1;
    Logger.logTagged(TAG, "viewThread " + item.category + " " + item.boardId + " " + item.threadId);
    listener.navigateTo(ListType.VIEW_THREAD, item);
  }

  private void onMarksClicked(View v) {
    StorageKey target = StorageKey.MARK0;
    Logger.logTagged(TAG, "listMarks " + target.getCategoryName());
    // The mark sort index is always read under MARK0's category name. 1 maps to MARK3, 2 to MARK5,
    // 3 to MARK6, and anything else to MARK1. For example, a stored 2 lists MARK5.
    int order = preferences.getInt("order_" + target.getCategoryName(), 0);

    switch (order) {
      case 1:
        target = StorageKey.MARK3;
        break;
      case 2:
        target = StorageKey.MARK5;
        break;
      case 3:
        target = StorageKey.MARK6;
        break;
      default:
        target = StorageKey.MARK1;
        break;
    }
    setCurrentItem(new Item(target));
  }

  private void onRecentsClicked(View v) {
    Logger.logTagged(TAG, "listRecents");

    StorageKey target = StorageKey.RECENT_READ;
    int order = preferences.getInt("order_" + target.getCategoryName(), 0);
    // Any non-zero stored order lists recent posts instead of recent reads.
    if (order != 0) {
      target = StorageKey.RECENT_POST;
    }
    setCurrentItem(new Item(target));
  }

  @Override
  public void resetMenu() {
    // The options menu resource follows the current item's kind.
    menuResId = currentItem.kind.getMenuResId();
    setHasOptionsMenu(true);
  }

  @Override
  @SuppressLint("InflateParams")
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Set before super.onCreateView, so the base class inflates this layout.
    layoutResId = R.layout.fragment_bbs_index;
    View view = super.onCreateView(inflater, container, savedInstanceState);
    // When the base class yields no view, the container is returned, and the panel and buttons are
    // never set up.
    if (view == null) return container;

    // The panel must exist before the forced layout update on the next line.
    panel = new PanelController(inflater, container, view);
    updateLayoutMode(true);

    marksButton = view.findViewById(R.id.button_marks);
    recentsButton = view.findViewById(R.id.button_recents);
    addButton = view.findViewById(R.id.button_add);
    panelReloadButton = view.findViewById(R.id.button_reload);
    homeButton = view.findViewById(R.id.button_home);

    marksButton.setOnClickListener(marksClickListener);
    recentsButton.setOnClickListener(recentsClickListener);
    addButton.setOnClickListener(addClickListener);
    panelReloadButton.setOnClickListener(reloadClickListener);
    homeButton.setOnClickListener(homeClickListener);

    return view;
  }

  @Override
  public void onMarkSelected(StarRating mark) {
    currentItem.mark = mark;
    // Invalidating the menu makes onPrepareOptionsMenu redraw the mark icon for the new mark.
    listener.getActivity().invalidateOptionsMenu();
  }

  @Override
  public void onDestroy() {
    loadSubscription = null;
    listener = null;
    super.onDestroy();
  }

  @Override
  public void onOpenItem(Item item) {
    Logger.logTagged(TAG, "itemCallbackMore: " + item.name + " " + item.viewType);
    switch (item.kind) {
      case BBS:
        showBbsEditFragment(item);
        break;
      case THREAD:
        showThreadMenuFragment(item);
        break;
      default:
        break;
    }
  }

  @Override
  public void onModeChanged(AaMode mode) {}

  @Override
  @SuppressLint("NonConstantResourceId")
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.menu_config:
        showConfigFragment();
        return true;
      case R.id.menu_thread_filter:
        // 0 opens the thread filter list and 1 opens the author filter list.
        showFilterListFragment(0);
        return true;
      case R.id.menu_author_filter:
        showFilterListFragment(1);
        return true;
      case R.id.menu_mark_index:
        showMarkFragment(currentItem, true);
        return true;

      case R.id.menu_delete_history:
        // Clears the read flags in the database, then reloads so the list drops its read markers.
        database.resetReadFlags();
        listener.showSnackbar(getString(R.string.mess_delete_history));
        onDataRefresh();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  public void refreshAdapter() {
    // Does nothing until a non-empty load has created an adapter.
    if (listAdapter == null) return;
    listAdapter.notifyDataSetChanged();
  }

  @Override
  public void onContentChanged() {
    onDataRefresh();
  }

  @Override
  public void onPause() {
    // The panel is null when onCreateView returned early.
    if (panel != null) {
      panel.pause();
    }
    super.onPause();
  }

  /**
   * Used by openItem, the marks and recents buttons, and thread search. It replaces the item,
   * refreshes the menu and reloads.
   */
  public void setCurrentItem(Item item) {
    currentItem = item;
    listener.getActivity().invalidateOptionsMenu();

    reload();
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    MenuItem markMenu = menu.findItem(R.id.menu_mark_index);
    // Only menus that contain the mark-index entry get its icon.
    if (markMenu != null) {
      markMenu.setIcon(currentItem.mark.getSmallIcon());
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    // The list view gets an adapter only from a non-empty load, so a fragment whose loads have all
    // been empty reloads on every resume.
    if (listView.getAdapter() == null) {
      reload();
    }
    if (panel != null) {
      panel.resume();
    }
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
  }

  @Override
  public void onStop() {
    // Cancelling here keeps the load's callbacks from touching the views of a stopped fragment.
    if (loadSubscription != null) {
      loadSubscription.unsubscribe();
    }
    super.onStop();
  }

  @Override
  public void onRemoveItem(Item item) {
    // Opens the mark dialog for this single item rather than for the whole list.
    Logger.logTagged(TAG, "itemCallbackLongClickMark: " + item.name);
    showMarkFragment(item, false);
  }

  @Override
  public void reload() {
    super.reload();
    menuResId = currentItem.kind.getMenuResId();
    listener.getActivity().invalidateOptionsMenu();

    Logger.logTagged(TAG, "QQ list: " + currentItem.kind);

    // Runs before the load starts, so the item handed to the loader already carries the current
    // sort key and view type.
    loadSortPrefs();

    // "reload" - dispose
    if (loadSubscription != null) {
      // Without this, a slower earlier load could deliver onNext after this one and overwrite the
      // new list.
      loadSubscription.unsubscribe();
    }

    Logger.logTagged(
        TAG, "load[thread param] " + currentItem.category + " " + currentItem.boardId + " " + currentItem.threadId);

    // Captured because inside the anonymous classes below, this refers to the anonymous object.
    BbsIndexFragment owner = this;
    loadSubscription =
        Observable.create(
                new Observable.OnSubscribe<ListState>() {
                  @Override
                  public void call(rx.Subscriber<? super ListState> emitter) {
                    // subscribeOn makes this run on a new thread, and an exception thrown by load
                    // is delivered to onError.
                    ItemLoader loader = new ItemLoader(getContext());
                    ListState ls = loader.load(currentItem);
                    emitter.onNext(ls);
                    emitter.onCompleted();
                  }
                })
            .observeOn(app.mainthread.SchedulerHolder.getScheduler())
            .subscribeOn(app.scheduler.SchedulerHolder.getNewThreadScheduler())
            .subscribe(
                new Observer<ListState>() {
                  @Override
                  public void onCompleted() {
                    Logger.logTagged(TAG, "onComp");
                    updateProgress(100);
                    // The list view is set up with the item count of the list state onNext just
                    // installed.
                    listView.setup(owner, listState.items.size());
                    listener.onItemLoaded(currentItem);
                    loadSubscription.unsubscribe();
                    updateLayoutMode(false);
                    System.gc();
                  }

                  @Override
                  public void onNext(ListState list) {
                    Logger.logTagged(TAG, "onNext");
                    // The old footer and adapter contents are cleared before listState is
                    // replaced, since openItem indexes into listState.items.
                    clearItemList(currentItem);
                    updateProgress(95);
                    listState = list;
                    setTitleLeft(ItemFormatter.formatItemTitle(listState.currentItem, getContext()));
                    setTitleRight(ItemFormatter.formatFilterTitle(listState.filteredCount, getContext()));

                    // An empty list picks its message from the item: a non-empty extra gives the
                    // no-item message, mark kinds and recent kinds get their own texts, and all
                    // other kinds fall to the status code.
                    if (listState.items.size() == 0) {
                      if (!listState.currentItem.extra.isEmpty()) {
                        setErrorMessages(
                            getString(R.string.mess_title_no_item_http),
                            getString(R.string.mess_title_no_item_http_desc));
                        showError(-100);
                      } else
                        switch (list.currentItem.kind) {
                          case MARK1:
                          case MARK2:
                          case MARK3:
                          case MARK4:
                          case MARK5:
                          case MARK6:
                            setErrorMessages(
                                getString(R.string.mess_title_no_item_mark),
                                getString(R.string.mess_title_no_item_mark_desc));
                            showError(-100);
                            break;
                          case RECENT_READ:
                          case RECENT_POST:
                            setErrorMessages(
                                getString(R.string.mess_title_no_item_recent),
                                getString(R.string.mess_title_no_item_recent_desc));
                            showError(-100);
                            break;
                          default:
                            // A statusCode of exactly 200 shows the illegal-response message. Any
                            // other count is passed through as the load status.
                            if (listState.statusCode == 200) {
                              setErrorMessages(
                                  getString(R.string.mess_title_no_item_http),
                                  getString(R.string.mess_title_no_item_http_illegal_desc));
                              showError(-100);
                            } else {
                              showError(listState.statusCode);
                            }
                            // An empty BBS list also offers a button that opens the board's URL in
                            // a browser.
                            if (currentItem.kind == StorageKey.BBS) {
                              showBrowserButton(new SortKey(currentItem).getBoardUrl());
                            }
                            break;
                        }
                    } else {
                      // The footer is added only when the page count is not 1.
                      if (listState.currentItem.pages != 1) {
                        // For example, pages of 1 adds no footer, while 0 or 3 adds one.
                        listView.addFooterView(footerLayout);
                      }
                      // The adapter is built over the same items list that the click handlers
                      // index.
                      listAdapter =
                          new ItemAdapter(
                              owner, listState.items, list.currentItem, fontSize);
                      listView.setAdapter(listAdapter);
                    }
                    updatePageButtons();
                  }

                  @Override
                  public void onError(Throwable e) {
                    Logger.logTagged(TAG, "onError " + e.getMessage());
                    clearItemList(currentItem);
                    showError(999);
                    listView.setup(owner, listState.items.size());
                    listener.onItemLoaded(currentItem);
                    loadSubscription.unsubscribe();
                    System.gc();
                  }
                });
    // Runs as soon as the load is subscribed, using the kind of the new currentItem rather than
    // waiting for the result.
    updateAddButton();
  }

  @Override
  public void onDataReady() {
    // Only mark and recent lists redraw here, and no reload is started.
    if (currentItem.kind.isMarkOrRecent()) {
      refreshAdapter();
    }
  }

  @Override
  public void onDataRefresh() {
    reload();
  }

  @Override
  public void refresh() {
    onDataRefresh();
  }

  @Override
  public void onSelectItem(Item item) {
    Logger.logTagged(TAG, "itemCallbackMark: " + item.name);
    // Only the cached record gets the new mark. The list is not reloaded.
    database.setCacheMark(item, item.mark);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Attached here, after the base class has created listView.
    listView.setOnItemClickListener((parent, view, position, id) -> onItemClick(parent, view, position, id));
    listView.setOnItemLongClickListener((parent, view, position, id) -> onItemLongClick(parent, view, position, id));
  }

  @Override
  public void onSearchRequested(Item item) {
    setCurrentItem(item);
  }

  @Override
  public void onDismissed() {
    refreshAdapter();
  }
}
