/*
 * Context menu for a single thread item, added as a child fragment over the list and closed
 * through goBack or removeFragmentByTag. Its arguments carry the item and whether the search row
 * shows. onActivityCreated reads them, then fills the title, the view-mode radio buttons and the
 * cached file size. The row handlers copy, share, open, report, filter, or delete the cached file
 * or the read history. Handlers whose change affects the list notify the host through
 * ContextMenuCallback, which is taken in onAttach and cleared in onDetach. The mode buttons store
 * the new view type in the cache database and leave the menu open.
 */
package contextmenu;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.cache.CacheManager;
import app.support.Logger;
import java.util.Objects;
import app.history.HistoryDatabase;
import app.bbs.SortKey;
import net.r401.yaruobbs.R;
import net.r401.yaruobbs.data.model.Item;
import app.parse.DatCache;
import app.settings.AaMode;
import app.settings.IdType;
import app.settings.PostFilter;
import app.ui.fragment.BackKeyFragment;

public class ThreadContextMenuFragment extends BackKeyFragment {
  public static final String TAG = "w";
  /**
   * Assigned in onActivityCreated, so handlers can use it only after that point.
   */
  private HistoryDatabase dataStore;
  /**
   * Read from the arguments. When it is null, the views are not filled in.
   */
  private Item thread;
  private ContextMenuCallback callback;

  private LinearLayout copyTitleRow;
  private LinearLayout copyUrlRow;
  private LinearLayout shareAppRow;
  private LinearLayout shareBrowserRow;
  private LinearLayout bugReportRow;

  private LinearLayout searchThreadRow;
  private LinearLayout blockThreadRow;
  private LinearLayout deleteDatRow;
  private TextView deleteDatText;
  private LinearLayout deleteHistoryRow;

  private TextView titleView;

  private RadioButton autoModeButton;
  private RadioButton aaModeButton;
  private RadioButton textModeButton;

  private void onCopyTitleClicked(View v) {
    listener.copyToClipboard(thread.name);
    goBack();
  }

  private void onCopyUrlClicked(View v) {
    // The thread URL is derived from the item through SortKey.
    SortKey sortKey = new SortKey(thread);
    listener.copyToClipboard(sortKey.getThreadUrl());
    goBack();
  }

  private void onShareAppClicked(View v) {
    SortKey sortKey = new SortKey(thread);
    // The shared text is the thread name and URL joined by " | ".
    listener.shareText("text/plain", String.format("%s | %s", thread.name, sortKey.getThreadUrl()));
    removeFragmentByTag(TAG);
  }

  private void onShareBrowserClicked(View v) {
    SortKey sortKey = new SortKey(thread);
    listener.openUrl(sortKey.getThreadUrl());
    removeFragmentByTag(TAG);
  }

  private void onBugReportClicked(View v) {
    listener.sendBugReport(thread);
    removeFragmentByTag(TAG);
  }

  private void onSearchThreadClicked(View v) {
    Logger.logTagged(TAG, "context menu search thread");
    // The host lists the thread's parent item in place of the current list.
    callback.onSearchRequested(thread.parent());
    goBack();
  }

  private void onBlockThreadClicked(View v) {
    Logger.logTagged(TAG, "context menu block thread");
    // Stores a thread filter whose text is the thread's exact name, then has the host reload.
    PostFilter postFilter = new PostFilter();
    postFilter.type = IdType.THREAD;
    postFilter.text = thread.name;
    dataStore.setFilterItem(postFilter);
    listener.showSnackbar(getString(R.string.filterd));
    callback.onContentChanged();
    goBack();
  }

  private void onDeleteDatClicked(View v) {
    Logger.logTagged(TAG, "context menu delete dat file");
    SortKey sortKey = new SortKey(thread);
    // Deletes only the cached file at the thread's dat path. The host is not told, so the list is
    // not reloaded.
    DatCache deleteFile = new DatCache(getContext(), sortKey.getDatPath());
    deleteFile.deleteCache();
    listener.showSnackbar(getString(R.string.deleted));
    goBack();
  }

  /**
   * The boxed flag is unboxed by putBoolean.
   */
  public static ThreadContextMenuFragment newInstance(Item thread, Boolean viewSearchThread) {
    ThreadContextMenuFragment f = new ThreadContextMenuFragment();

    Bundle args = new Bundle();
    args.putParcelable("item", thread);
    args.putBoolean("view_search_thread", viewSearchThread);
    f.setArguments(args);

    return f;
  }

  private void setAaMode(AaMode mode) {
    thread.viewType = mode;
    // The item is stored in the cache, where openItem in the list later reads its viewType back
    // through findCacheItem.
    dataStore.setCacheItem(thread);
  }

  /**
   * Clicking outside the inner panel closes the menu.
   */
  private void onCloseClicked(View v) {
    Logger.logTagged(TAG, "close : outer fragment");
    goBack();
  }

  // Swallows clicks inside the menu so the outer close handler doesn't fire.
  private static void onInnerClicked(View v) {}

  private void onDeleteHistoryClicked(View v) {
    Logger.logTagged(TAG, "context menu delete history");
    // Zeroing the post counts and removing the read mark resets the thread to unread, and the host
    // then reloads.
    thread.posts = 0;
    thread.oldCount = 0;
    dataStore.setRecentRead(thread, false);
    callback.onContentChanged();
    goBack();
  }

  private void onAutoModeClicked(View v) {
    // The menu stays open after a mode change, so the radio buttons show the new choice.
    setAaMode(AaMode.AUTO);
    callback.onModeChanged(AaMode.AUTO);
  }

  private void onAaModeClicked(View v) {
    setAaMode(AaMode.AA);
    callback.onModeChanged(AaMode.AA);
  }

  private void onTextModeClicked(View v) {
    setAaMode(AaMode.TEXT);
    callback.onModeChanged(AaMode.TEXT);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Set before super.onCreateView, so the base class inflates this layout.
    layoutId = R.layout.fragment_context_menu_thread;
    rootView = Objects.requireNonNull(super.onCreateView(inflater, container, savedInstanceState));

    titleView = rootView.findViewById(R.id.context_menu_title);

    RelativeLayout outer = rootView.findViewById(R.id.design_outer);
    outer.setOnClickListener(view -> onCloseClicked(view));
    LinearLayout inner = rootView.findViewById(R.id.design_inner);
    inner.setOnClickListener(view -> onInnerClicked(view));

    copyTitleRow = rootView.findViewById(R.id.context_menu_copy_title);
    copyTitleRow.setOnClickListener(v -> onCopyTitleClicked(v));
    copyUrlRow = rootView.findViewById(R.id.context_menu_copy_url);
    copyUrlRow.setOnClickListener(v -> onCopyUrlClicked(v));
    shareAppRow = rootView.findViewById(R.id.context_menu_share_app);
    shareAppRow.setOnClickListener(v -> onShareAppClicked(v));
    shareBrowserRow = rootView.findViewById(R.id.context_menu_share_browser);
    shareBrowserRow.setOnClickListener(v -> onShareBrowserClicked(v));
    bugReportRow = rootView.findViewById(R.id.context_menu_bugreport);
    bugReportRow.setOnClickListener(v -> onBugReportClicked(v));

    searchThreadRow = rootView.findViewById(R.id.context_menu_search_thread);
    searchThreadRow.setOnClickListener(v -> onSearchThreadClicked(v));
    blockThreadRow = rootView.findViewById(R.id.context_menu_block_thread);
    blockThreadRow.setOnClickListener(v -> onBlockThreadClicked(v));
    deleteDatText = rootView.findViewById(R.id.context_menu_delete_dat_text);
    deleteDatRow = rootView.findViewById(R.id.context_menu_delete_dat);
    deleteDatRow.setOnClickListener(v -> onDeleteDatClicked(v));
    deleteHistoryRow = rootView.findViewById(R.id.context_menu_delete_history);
    deleteHistoryRow.setOnClickListener(v -> onDeleteHistoryClicked(v));

    autoModeButton = rootView.findViewById(R.id.context_menu_aa_mode_auto);
    autoModeButton.setOnClickListener(v -> onAutoModeClicked(v));

    aaModeButton = rootView.findViewById(R.id.context_menu_aa_mode_aa);
    aaModeButton.setOnClickListener(v -> onAaModeClicked(v));

    textModeButton = rootView.findViewById(R.id.context_menu_aa_mode_text);
    textModeButton.setOnClickListener(v -> onTextModeClicked(v));

    return rootView;
  }

  @Override
  public void onDetach() {
    // Cleared here so the menu holds no reference to its host after detaching.
    callback = null;
    super.onDetach();
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    Logger.logTagged(TAG, "onActivityCreated");
    dataStore = HistoryDatabase.getInstance(context);

    Boolean viewSearchThread = false;

    Bundle bundle = getArguments();
    if (bundle != null) {
      thread = bundle.getParcelable("item");
      viewSearchThread = bundle.getBoolean("view_search_thread");
    }
    // Without an item, the title, mode buttons and size label keep their layout defaults.
    if (thread == null) return;

    titleView.setText(thread.name);
    // Only the button that matches the stored view type is checked.
    autoModeButton.setChecked(thread.viewType == AaMode.AUTO);
    aaModeButton.setChecked(thread.viewType == AaMode.AA);
    textModeButton.setChecked(thread.viewType == AaMode.TEXT);
    SortKey sortKey = new SortKey(thread);
    CacheManager cacheFile = new DatCache(getContext(), sortKey.getDatPath());
    // When a cached file exists, its size is appended to the label as "label (size)".
    if (cacheFile.exists()) {
      String text =
          String.format("%s (%s)", deleteDatText.getText(), cacheFile.getSizeText());
      deleteDatText.setText(text);
    }
    // The list always passes true, so the search row shows when the menu is opened from there.
    searchThreadRow.setVisibility(viewSearchThread ? View.VISIBLE : View.GONE);
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // getCallbacks must return an object that implements ContextMenuCallback, or this cast throws.
    callback = (ContextMenuCallback) getCallbacks();
  }

  /**
   * Host-side hooks: list content changed, view mode changed, and a request to list another item.
   */
  public interface ContextMenuCallback {
    void onContentChanged();

    void onModeChanged(AaMode mode);

    void onSearchRequested(Item item);
  }
}
