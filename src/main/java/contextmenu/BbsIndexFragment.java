package contextmenu;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import app.support.AppUtil;
import app.support.Logger;
import h4.PanelController;
import settings.PrefKey;
import app.adapter.ItemAdapter;
import app.history.ItemLoader;
import m4.ListType;
import n4.SortKey;
import net.r401.android.view.PanelButton;
import net.r401.yaruobbs.R;
import net.r401.yaruobbs.data.model.Item;
import app.board.ItemFormatter;
import app.settings.AaMode;
import app.settings.ListState;
import app.settings.SortOrder;
import app.settings.StarRating;
import app.settings.StorageKey;
import app.ui.fragment.IndexFragment;

/**
 * Index list of boards, threads, marks and recents. It reloads through reload() whenever
 * currentItem changes, and it handles the thread context menu, the mark dialog and the BBS editor
 * callbacks.
 */
public class BbsIndexFragment extends IndexFragment
    implements ItemActionListener,
        BbsEditFragment.Refreshable,
        ThreadContextMenuFragment.ContextMenuCallback,
        MarkDialogFragment.MarkListener {

  public static final String TAG = "n0";

  private PanelButton marksButton;
  private PanelButton recentsButton;
  private PanelButton addButton;
  private PanelButton reloadButton3;
  private PanelButton homeButton;
  private PanelController panel;
  private boolean wideLayout;

  private q5.f_2 loadSubscription;
  private ItemAdapter listAdapter;

  private int fontSize;

  /**
   * The ADD button's action depends on the kind of list being shown. Kinds other than BBS and
   * BBSes only log.
   */
  private void onAddClicked(View v) {
    Logger.logTagged(TAG, "action ADD");
    switch (currentItem.kind) {
      case BBS:
        {
          Item copy = currentItem.copy();
          // Only the copy gets path "new". currentItem keeps its own path.
          copy.path = "new";
          itemService.openEditor(copy, "");
          break;
        }
      case BBSes:
        Item copy = new Item(StorageKey.BBS);
        showBbsFragment(copy);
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
    itemService.switchMode(ListType.MODE_SWITCHER_EDIT, null);
  }

  private void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // List positions count the header row at position 0, so the first entry of listState.items is
    // at position 1.
    position--; // header type
    openItem(view, position);
  }

  private boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
    position--; // header type
    onItemMore(listState.items.get(position));
    return true;
  }

  public static BbsIndexFragment newInstance(Item selectItem) {
    BbsIndexFragment f = new BbsIndexFragment();
    Bundle args = new Bundle();
    args.putParcelable("base", selectItem);
    f.I2(args);
    return f;
  }

  private final View.OnClickListener marksClickListener = v -> onPrevPage(v);
  private final View.OnClickListener recentsClickListener = v -> onNextPage(v);
  private final View.OnClickListener addClickListener = v -> onAddClicked(v);
  private final View.OnClickListener reloadClickListener = v -> onReloadClicked(v);
  private final View.OnClickListener homeClickListener = v -> onHomeClicked(v);

  private void openItem(View view, int position) {
    Item item = listState.items.get(position);
    if (item == null) return;

    // The cached record supplies rank. The item's read time, visited flag and markIndex are
    // refreshed before it is stored as recently read.
    Item cache = historyDatabase.findCacheItem(item);

    item.lastRead = System.currentTimeMillis();
    item.details.visited = true;
    item.markIndex = 1;

    item.rank = cache.rank;
    historyDatabase.setRecentRead(item, true);
    refreshAdapter();

    if (item.kind == StorageKey.THREAD) {
      viewThread(item);
    } else {
      setCurrentItem(item);
    }
  }

  private void clearItemList(Item useItem) {
    buildOrderSegments(useItem);
    // The footer is removed here because the load handler adds it again. Without this, each reload
    // would stack another footer.
    if (footerLayout != null) {
      listView.removeFooterView(footerLayout);
    }

    if (listAdapter != null) {
      listAdapter.clear();
      refreshAdapter();
    }
  }

  private void updateLayoutMode(boolean forceUpdate) {
    int rotateDisplay = prefStore.getIntFromString(PrefKey.SP_ROTATE_DISPLAY, 0);
    boolean wideHeader =
        AppUtil.isLargeScreen(A0())
            || AppUtil.isLandscape(itemService.getHostActivity())
            || rotateDisplay > 1;

    // While the layout is wide, the panel is updated on every call. While it is narrow, the panel
    // is updated only when the mode changes or forceUpdate is set.
    if (wideLayout || wideHeader != wideLayout || forceUpdate) {
      wideLayout = wideHeader;
      panel.update(t0(), wideLayout);
    }
  }

  private void updateAddButton() {
    // Adding has no meaning for mark or recent lists, so the button is disabled there.
    addButton.setEnabled(!currentItem.kind.isMarkOrRecent());
  }

  private void loadSortPrefs() {
    fontSize = prefStore.getIntFromString(PrefKey.SP_INDEX_FONT_SIZE, 14);

    // The key is "order_" plus the category name. Stored index 0 keeps the item's existing
    // sortKey, and any other index picks from getSortOptions().
    String o = "order_" + currentItem.kind.getCategoryName();
    selectedOrder = prefStore.getInt(o, 0);

    if (selectedOrder != 0) {
      currentItem.sortKey = (SortOrder) currentItem.kind.getSortOptions().get(selectedOrder);
    }
    currentItem.viewType =
        AaMode.fromPreference(
            prefStore.getString(PrefKey.SP_THREAD_AA_RECOGNIZER, "aa_mode_auto"));
  }

  private void showBbsFragment(Item item) {
    BbsEditFragment p = BbsEditFragment.newInstance(item);

    z0()
        .m()
        .b(R.id.fragment_root_view, p, BbsEditFragment.TAG)
        .t(4099)
        .h();
  }

  private void showThreadFragment(Item item) {
    ThreadContextMenuFragment p = ThreadContextMenuFragment.newInstance(item, true);

    z0()
        .m()
        .b(R.id.fragment_root_view, p, ThreadContextMenuFragment.TAG)
        .t(4099)
        .h();
  }

  private void showMarkFragment(Item item, boolean isMarkIndex) {
    MarkDialogFragment p = MarkDialogFragment.newInstance(item, isMarkIndex);

    z0()
        .m()
        .b(R.id.fragment_root_view, p, MarkDialogFragment.TAG)
        .t(4099)
        .h();
  }

  private void viewThread(Item item) {
    item.markIndex = 1;
    Logger.logTagged(TAG, "viewThread " + item.boardKey + " " + item.threadKey + " " + item.path);
    itemService.switchMode(ListType.VIEW_THREAD, item);
  }

  private void onPrevPage(View v) {
    StorageKey target = StorageKey.MARK0;
    Logger.logTagged(TAG, "listMarks " + target.getCategoryName());
    // MARK0 only provides the preference key. Order 1, 2 and 3 open MARK3, MARK5 and MARK6, and
    // anything else opens MARK1.
    int s = prefStore.getInt("order_" + target.getCategoryName(), 0);

    switch (s) {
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

  private void onNextPage(View v) {
    Logger.logTagged(TAG, "listRecents");

    StorageKey url = StorageKey.RECENT_READ;
    int s = prefStore.getInt("order_" + url.getCategoryName(), 0);
    // Any non-zero order for RECENT_READ switches to the posted-recent list.
    if (s != 0) {
      url = StorageKey.RECENT_POST;
    }
    setCurrentItem(new Item(url));
  }

  @Override
  public void resetMenu() {
    menuResId = currentItem.kind.getMenuResId();
    K2(true);
  }

  @Override
  @SuppressLint("InflateParams")
  public View D1(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    layoutId = R.layout.fragment_bbs_index;
    View view = super.D1(inflater, container, savedInstanceState);
    if (view == null) return container;

    panel = new PanelController(inflater, container, view);
    updateLayoutMode(true);

    marksButton = view.findViewById(R.id.button_marks);
    recentsButton = view.findViewById(R.id.button_recents);
    addButton = view.findViewById(R.id.button_add);
    reloadButton3 = view.findViewById(R.id.button_reload);
    homeButton = view.findViewById(R.id.button_home);

    marksButton.setOnClickListener(marksClickListener);
    recentsButton.setOnClickListener(recentsClickListener);
    addButton.setOnClickListener(addClickListener);
    reloadButton3.setOnClickListener(reloadClickListener);
    homeButton.setOnClickListener(homeClickListener);

    return view;
  }

  @Override
  public void onMarkSelected(StarRating mark) {
    currentItem.mark = mark;
    itemService.getHostActivity().invalidateOptionsMenu();
  }

  @Override
  public void E1() {
    loadSubscription = null;
    itemService = null;
    super.E1();
  }

  @Override
  public void onItemMore(Item item) {
    Logger.logTagged(TAG, "itemCallbackMore: " + item.name + " " + item.viewType);
    switch (item.kind) {
      case BBS:
        showBbsFragment(item);
        break;
      case THREAD:
        showThreadFragment(item);
        break;
      default:
        break;
    }
  }

  @Override
  public void onModeChanged(AaMode mode) {}

  @Override
  @SuppressLint("NonConstantResourceId")
  public boolean N1(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.menu_config:
        showConfig();
        return true;
      case R.id.menu_thread_filter:
        showFilterDialog(0);
        return true;
      case R.id.menu_author_filter:
        showFilterDialog(1);
        return true;
      case R.id.menu_mark_index:
        showMarkFragment(currentItem, true);
        return true;

      case R.id.menu_delete_history:
        // Read flags are reset in storage first. The reload afterwards redraws the visited state.
        historyDatabase.resetReadFlags();
        itemService.showToast(a1(R.string.mess_delete_history));
        onDataRefresh();
        return true;
      default:
        return super.N1(item);
    }
  }

  public void refreshAdapter() {
    if (listAdapter == null) return;
    listAdapter.notifyDataSetChanged();
  }

  @Override
  public void onContentChanged() {
    onDataRefresh();
  }

  @Override
  public void P1() {
    if (panel != null) {
      panel.pause();
    }
    super.P1();
  }

  public void setCurrentItem(Item item) {
    currentItem = item;
    itemService.getHostActivity().invalidateOptionsMenu();

    reload();
  }

  @Override
  public void R1(Menu menu) {
    MenuItem markMenu = menu.findItem(R.id.menu_mark_index);
    if (markMenu != null) {
      // The icon follows currentItem.mark, which onMarkSelected sets before invalidating the menu.
      markMenu.setIcon(currentItem.mark.getSmallIcon());
    }
  }

  @Override
  public void U1() {
    super.U1();

    // The list reloads only when no adapter has been set yet, so returning to an already filled
    // list keeps it.
    if (listView.getAdapter() == null) {
      reload();
    }
    if (panel != null) {
      panel.resume();
    }
  }

  @Override
  public void G1() {
    super.G1();
  }

  @Override
  public void X1() {
    // A pending load is disposed so its callbacks do not touch the list after this point.
    if (loadSubscription != null) {
      loadSubscription.b();
    }
    super.X1();
  }

  @Override
  public void onRemoveItem(Item item) {
    Logger.logTagged(TAG, "itemCallbackLongClickMark: " + item.name);
    showMarkFragment(item, false);
  }

  @Override
  public void reload() {
    super.reload();
    // menuResId must match the new kind before the menu is invalidated, or the old kind's menu is
    // rebuilt.
    menuResId = currentItem.kind.getMenuResId();
    itemService.getHostActivity().invalidateOptionsMenu();

    Logger.logTagged(TAG, "QQ list: " + currentItem.kind);

    // Sort key and AA mode are applied to currentItem before the loader reads it.
    loadSortPrefs();

    // "reload" - dispose
    if (loadSubscription != null) {
      loadSubscription.b();
    }

    Logger.logTagged(
        TAG, "load[thread param] " + currentItem.boardKey + " " + currentItem.threadKey + " " + currentItem.path);

    // Inside the anonymous observer, `this` would mean the observer, so the fragment is captured
    // here.
    BbsIndexFragment owner = this;
    loadSubscription =
        q5.a_2.a(
                new q5.a_2.a_3<ListState>() {
                  @Override
                  public void a(q5.e_2<? super ListState> emitter) {
                    // Emits exactly one ListState for currentItem and then completes.
                    ItemLoader loader = new ItemLoader(A0());
                    ListState ls = loader.load(currentItem);
                    emitter.d(ls);
                    emitter.c();
                  }
                })
            .c(s5.a_2.b())
            .h(z5.a_2.b())
            .f(
                new q5.e_2<ListState>() {
                  @Override
                  public void c() {
                    Logger.logTagged(TAG, "onComp");
                    setLoadingProgress(100);
                    listView.onLoaded(owner, listState.items.size());
                    itemService.onItemLoaded(currentItem);
                    // The subscription disposes itself once the single result is delivered.
                    loadSubscription.b();
                    updateLayoutMode(false);
                    System.gc();
                  }

                  @Override
                  public void d(ListState list) {
                    Logger.logTagged(TAG, "onNext");
                    // The old adapter contents and footer are cleared before listState is
                    // replaced.
                    clearItemList(currentItem);
                    setLoadingProgress(95);
                    listState = list;
                    setTitleLeft(ItemFormatter.formatItemTitle(listState.currentItem, A0()));
                    setTitleRight(ItemFormatter.formatFilterTitle(listState.pageIndex, A0()));

                    // Empty results choose their message by source. An item with a non-empty extra
                    // gets the HTTP message. Marks and recents get their own messages.
                    if (listState.items.size() == 0) {
                      if (!listState.currentItem.extra.isEmpty()) {
                        setEmptyMessage(
                            a1(R.string.mess_title_no_item_http),
                            a1(R.string.mess_title_no_item_http_desc));
                        setLoadStatus(-100);
                      } else
                        switch (list.currentItem.kind) {
                          case MARK1:
                          case MARK2:
                          case MARK3:
                          case MARK4:
                          case MARK5:
                          case MARK6:
                            setEmptyMessage(
                                a1(R.string.mess_title_no_item_mark),
                                a1(R.string.mess_title_no_item_mark_desc));
                            setLoadStatus(-100);
                            break;
                          case RECENT_READ:
                          case RECENT_POST:
                            setEmptyMessage(
                                a1(R.string.mess_title_no_item_recent),
                                a1(R.string.mess_title_no_item_recent_desc));
                            setLoadStatus(-100);
                            break;
                          default:
                            // A pageCount of exactly 200 shows the illegal-response message. Any
                            // other count is passed through as the load status.
                            if (listState.pageCount == 200) {
                              setEmptyMessage(
                                  a1(R.string.mess_title_no_item_http),
                                  a1(R.string.mess_title_no_item_http_illegal_desc));
                              setLoadStatus(-100);
                            } else {
                              setLoadStatus(listState.pageCount);
                            }
                            if (currentItem.kind == StorageKey.BBS) {
                              setEmptyUrl(new SortKey(currentItem).getBoardUrl());
                            }
                            break;
                        }
                    } else {
                      // The footer is added only when pageFlag is not 1.
                      if (listState.currentItem.pageFlag != 1) {
                        listView.addFooterView(footerLayout);
                      }
                      listAdapter =
                          new ItemAdapter(
                              owner, listState.items, list.currentItem, fontSize);
                      listView.setAdapter(listAdapter);
                    }
                    onListUpdated();
                  }

                  @Override
                  public void onError(Throwable e) {
                    Logger.logTagged(TAG, "onError " + e.getMessage());
                    clearItemList(currentItem);
                    // Errors leave an empty list with load status 999. The list and the host are
                    // still notified that loading ended.
                    setLoadStatus(999);
                    listView.onLoaded(owner, listState.items.size());
                    itemService.onItemLoaded(currentItem);
                    loadSubscription.b();
                    System.gc();
                  }
                });
    updateAddButton();
  }

  @Override
  public void onDataReady() {
    // Only mark and recent lists are redrawn when data becomes ready.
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
    // Stores the mark chosen in the dialog onto the cached item.
    historyDatabase.setCacheMark(item, item.mark);
  }

  @Override
  public void t1(Bundle savedInstanceState) {
    super.t1(savedInstanceState);
    listView.setOnItemClickListener((parent, view, position, id) -> onItemClick(parent, view, position, id));
    listView.setOnItemLongClickListener((parent, view, position, id) -> onItemLongClick(parent, view, position, id));
  }

  @Override
  public void onSearchRequested(Item item) {
    setCurrentItem(item);
  }

  @Override
  public void onItemsChanged() {
    refreshAdapter();
  }
}
