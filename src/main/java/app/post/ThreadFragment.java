/*
 * Shows one page of a thread's posts in an ArticleView (a WebView) and drives loading, paging,
 * scrolling and the dialogs opened over it. reload runs ItemLoader for currentItem on a new-thread
 * scheduler and delivers the resulting ListState on the main scheduler, where it replaces page.
 * onCompleted then shows an error, retries the item with unread set, or renders page.html and
 * records the item as recently read. Scroll position is kept on currentItem both as a pixel offset
 * (line) and as a post marker (scrollIndex), and page scripts are reached through javascript:
 * URLs. Child fragments report back through the listener interfaces implemented here, mostly by
 * refreshing the data.
 */
package app.post;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.FragmentTransaction;

import app.support.Logger;
import app.support.PixelConverter;

import settings.PrefKey;
import settings.PreferenceStore;

import app.settings.AaMode;
import app.settings.ItemDraft;
import app.settings.ListState;
import app.settings.StarRating;
import app.settings.StorageKey;

import app.thread.ThreadListener;
import app.thread.ThreadWebViewClient;

import app.list.ListType;

import app.bbs.SortKey;

import app.history.HistoryDatabase;
import app.history.ItemLoader;

import app.scheduler.SchedulerHolder;

import app.board.ItemFormatter;

import app.ui.ConfigFragment;
import app.ui.FilterListFragment;

import app.ui.fragment.LoadingFragment;

import contextmenu.MarkDialogFragment;
import contextmenu.ThreadContextMenuFragment;

import java.util.ArrayList;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;

import net.r401.android.view.ArticleView;
import net.r401.android.view.PanelButton;
import net.r401.yaruobbs.R;
import net.r401.yaruobbs.data.model.Item;
import net.r401.yaruobbs.data.model.Post;

/**
 * Most callbacks from the child fragments end in onDataRefresh or reloadViewing, so a change made
 * in a dialog takes effect by reloading the page rather than by patching the shown HTML.
 */
public class ThreadFragment extends LoadingFragment implements
        JumpFragment.Listener,
        ConfigFragment.Callback,
        MarkType.Listener,
        ThreadContextMenuFragment.ContextMenuCallback,
        FilterListFragment.Listener,
        MiniThreadFragment.OnLinkSelectedListener,
        MarkDialogFragment.MarkListener,
        ThreadListener
{

    public static final String TAG = "k0";
    /**
     * Replaced as a whole by each load result in onNext. Until the first result arrives it is an
     * empty state, so the posts-size checks elsewhere see no posts.
     */
    private ListState page = new ListState();
    private ArticleView articleView;
    private Item currentItem;
    /**
     * Holds the running load. reload and onStop unsubscribe it, so a result never lands for a
     * request that has since been superseded.
     */
    private Subscription subscription;
    private PreferenceStore settings;
    private HistoryDatabase dataStore;
    private PanelButton jumpButton;
    private PanelButton goButton;
    private PanelButton addButton;
    private PanelButton toolbarReloadButton;
    private PanelButton homeButton;
    private LinearLayout bottomToolbar;
    private TextView leftTitle;
    private TextView rightTitle;
    private Animation showAnimation;
    private Animation hideAnimation;
    /**
     * Set by loadSettings just before each load and read by the loader on its background thread.
     * AUTO is resolved here from the preference, so the loader is given a resolved mode.
     */
    private AaMode aaMode;
    /**
     * Screen width converted to dp, used as the loader's viewport width.
     */
    private int screenWidthDp;
    /**
     * The search action from the inflated menu, or null when the menu has none. The submit
     * listener collapses it after a query.
     */
    protected MenuItem searchItem;

    /**
     * Opens the thread context menu as a child fragment over the root view. It is not added to the
     * back stack, unlike the jump dialog.
     */
    private void showContextMenu(Item item) {
        ThreadContextMenuFragment fragment = ThreadContextMenuFragment.newInstance(item, false);
        getChildFragmentManager().beginTransaction().add(R.id.fragment_root_view, fragment, ThreadContextMenuFragment.TAG)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit();
    }



    /**
     * pointer is passed through to the mark dialog; onOptionsItemSelected passes true.
     */
    private void showMarkIndex(Item item, boolean pointer) {
        MarkDialogFragment fragment = MarkDialogFragment.newInstance(item, pointer);
        getChildFragmentManager().beginTransaction().add(R.id.fragment_root_view, fragment, MarkDialogFragment.TAG)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit();
    }

    /**
     * First a blank page clears the old content. Then the client gets a start offset. A saved post
     * (scrollIndex > 0) is restored by scrollToSavedPost once the page loads, so the pixel offset is 0.
     * Otherwise the saved pixel scroll in line is used. page.html is loaded as the HTML
     * document.
     */
    private void loadThreadHtml()
    {
        // Loaded before the web client is replaced, so the old posts disappear while the new
        // document is prepared.
        articleView.loadData("<html><body><br></body></html>", "text/html", null);
        if (currentItem.scrollIndex > 0) {
            articleView.setWebViewClient(new ThreadWebViewClient(ThreadFragment.this, 0));
        } else
        {
            articleView.setWebViewClient(new ThreadWebViewClient(ThreadFragment.this, currentItem.line));
        }
        // The empty base URL and the " utf-8" encoding string are passed to loadDataWithBaseURL as
        // they stand.
        articleView.loadDataWithBaseURL("", page.html, "text/html", " utf-8", "");
    }
    private void openJump(int position) {
        // 100 is passed as the range that the scroll percentage position is measured against,
        // together with the page number and the page count from the last load result.
        JumpFragment step = JumpFragment.newInstance(position, 100, page.currentItem.page, page.currentItem.pages);
        getChildFragmentManager().beginTransaction().add(R.id.fragment_root_view, step, JumpFragment.TAG)
                .addToBackStack(null)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit();
    }
    /**
     * Hands links for boards that are not in the local database to the hosting listener.
     */
    private void openLink(String url) {
        listener.openUrl(url);
    }
    /**
     * goBottom true means the button currently offers "go top" with an up arrow, because the view
     * is at or near the bottom.
     */
    private void updateGoButton(Boolean topPlacement) {
        goBottom = topPlacement;
        if (goBottom) {
            goButton.setImageResource(R.drawable.ic_arrow_upward_black_24dp);
            goButton.setText(R.string.button_go_top);
        } else {
            goButton.setImageResource(R.drawable.ic_arrow_downward_black_24dp);
            goButton.setText(R.string.button_go_bottom);

        }
    }

    /**
     * Submitting a non-empty query stores it in currentItem.extra and reloads, so the loader
     * applies it as the search term. An empty query returns false and leaves the item unchanged.
     */
    private final SearchView.OnQueryTextListener searchListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String query) {
            return false;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            Logger.logTagged(TAG, "SEARCH submit" + query);
            // An empty string and null are treated the same, so an empty submit returns false and
            // leaves the SearchView to act on its own.
            if (TextUtils.isEmpty(query)) {
                query = null;
            }
            if (query == null) {
                return false;
            } else {
                currentItem.extra = query;
                onDataRefresh();
                // Collapsing the action view closes the search field after the reload starts.
                // onPrepareOptionsMenu then hides search and shows clear, because extra is no
                // longer empty.
                searchItem.collapseActionView();
            }

            return true;
        }
    };
    private final View.OnClickListener jumpListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The jump dialog starts at the current vertical scroll percentage.
            openJump(articleView.getScrollPercentY());
        }
    };
    private final View.OnClickListener goListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Logger.logTagged(TAG, "action go bottom/up");
            // The button toggles. At the bottom (goBottom true) it scrolls to 0 % and switches to
            // "go bottom". Otherwise it scrolls to 100 % and switches to "go top".
            if (goBottom) {
                scrollToPercent(0);
                updateGoButton(false);
            } else {
                scrollToPercent(100);
                updateGoButton(true);
            }
        }
    };
    private final View.OnClickListener addListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            Logger.logTagged(TAG, "action ADD");
            // Saves the reading position before the editor opens, so it can be restored on return.
            // An empty string is passed as the reply text.
            saveViewingState();
            listener.openEditor(currentItem, "");
        }
    };
    private final View.OnClickListener reloadListener = v -> onReloadClick(v);
    private final View.OnClickListener homeListener = v -> onHomeClick(v);

    /**
     * Used from the main-looper post in saveScrollIndexAndRefresh.
     */
    private void reloadFromHandler() {
        onDataRefresh();
    }

    private void onReloadClick(View v) {
        Logger.logTagged(TAG, "action reload");
        saveViewingState();
        onDataRefresh();
    }
    /**
     * Saves the reading position, then asks the host to switch to the mode-switcher list.
     */
    private void onHomeClick(View v) {
        Logger.logTagged(TAG, "action home");
        saveViewingState();
        listener.navigateTo(ListType.MODE_SWITCHER_EDIT, null);
    }

    /**
     * ids are post numbers looked up in page.postsById. Unknown ids are skipped. The preview opens
     * only if at least one post was found or a name was given. For example, showPostById(12) with
     * no post 12 loaded opens nothing, because names is empty.
     */
    private void showPosts(ArrayList<Integer> ids, ArrayList<String> names)
    {
        ArrayList<Post> posts = new ArrayList<>();
        for (int i : ids) {
            Post post = ThreadFragment.this.page.postsById.get(i);
            if (post != null) {
                posts.add(post);
            }
        }
        if (posts.size() > 0 || names.size() > 0){

            MiniThreadFragment fragment =
                    MiniThreadFragment.newInstance(posts, names);
            getChildFragmentManager().beginTransaction().add(R.id.fragment_root_view, fragment, MiniThreadFragment.TAG)
                    .commit();
        }
    }
    /**
     * Only URLs containing "http" are acted on. A link to another thread opens in this fragment if
     * its board is known to dataStore (bbs.id != 0); otherwise the URL goes to the host. Links
     * back to the current thread do nothing beyond saving the position.
     */
    private void handleUrl(String url) {
            // Runs before any checks, so even an ignored link records the current scroll position.
            saveViewingState();
            SortKey sortKey = new SortKey(url);
            Item linkItem = sortKey.createItem(StorageKey.THREAD);

            if (url.contains("http")) {
                // Links to the thread already shown are ignored
                if (!linkItem.boardId.equals(currentItem.boardId) || !linkItem.category.equals(currentItem.category) || !linkItem.threadId.equals(currentItem.threadId)) {
                    ItemDraft bbs = dataStore.getBbs(sortKey.toDraft());
                    Logger.logTagged(TAG, "QQ 1");
                    if (bbs.id != 0) {
                        // Built with sortKey.createItem(), not the THREAD-typed linkItem used for
                        // the comparison above.
                        Item item = sortKey.createItem();
                        Logger.logTagged(TAG, "QQ 2 " + item.kind);
                        Logger.logTagged(TAG, "QQ 3");
                        showItem(item);
                    } else {
                        Logger.logTagged(TAG, "QQ 5");
                        openLink(url);
                    }
                }
            }
    }

    /**
     * Posts handleUrl to the UI thread because it touches the WebView and fragment state, for
     * callers that run on other threads.
     */
    void handleUrlOnUi(final String url) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                handleUrl(url);
            }
        });
    }

    /**
     * Scroll-zone state for the toolbar logic. It starts at 0, so swipes are ignored until the
     * view first reports the middle zone.
     */
    private int state = 0;
    /**
     * Shared by scheduleShow and scheduleHide. While either is pending, both ignore new requests,
     * so a hide asked for within 100 ms of a show is dropped, not queued.
     */
    Boolean scheduled = Boolean.FALSE;
    private boolean goBottom = false;
    /**
     * Shows the top toolbar through the listener and the bottom toolbar with its animation, after
     * a 100 ms delay on the main looper.
     */
    public void scheduleShow() {
        if (scheduled) return;
        scheduled = Boolean.TRUE;
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // Cleared first, so a request made from the listener callback below can schedule
                // again.
                scheduled = false;
                listener.setToolbarVisible(true);
                bottomToolbar.setVisibility(View.VISIBLE);
                bottomToolbar.startAnimation(showAnimation);
            }
        }, 100L);
    }
    public void scheduleHide() {
        if (scheduled) return;
        scheduled = Boolean.TRUE;
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                scheduled = false;
                // The bottom bar is set to GONE before the hide animation starts on it.
                bottomToolbar.setVisibility(View.GONE);
                listener.setToolbarVisible(false);
                bottomToolbar.startAnimation(hideAnimation);
            }
        }, 100L);
    }
    /**
     * state 1 and 4 are set at top and bottom, and 3 by onScrolledMiddle. Swipes down and up move
     * the toolbar only in state 3.
     */
    @Override
    public void onScrolledNearBottom() {
        // Near the bottom the go button offers "go top". Reaching either end shows the toolbars.
        updateGoButton(true);
        state = 4;
        scheduleShow();
    }
    @Override
    public void onScrolledNearTop() {
        updateGoButton(false);
        state = 1;
        scheduleShow();
    }
    @Override
    public void onScrolledMiddle() {
        // The middle zone resets the go button to "go bottom" and puts state at 3, the only state
        // where swipes move the toolbars.
        updateGoButton(false);
        if (state != 3) {
            state = 3;
        }
    }
    @Override
    public void onSwipeDown() {
        if (state == 3) {
            scheduleShow();
        }
    }
    @Override
    public void onSwipeUp() {
        if (state == 3) {
            scheduleHide();
        }
    }

    /**
     * Opens a preview for a single post number with no names.
     */
    void showPostById(int id)
    {
        ArrayList<Integer> ids = new ArrayList<Integer>();
        ArrayList<String> names = new ArrayList<String>();
        ids.add(id);
        showPosts(ids, names);
    }

    /**
     * id is a post number, not a list index. Before the mark dialog opens, the post's index is set
     * to its position in page.posts, so later callbacks can find it by position;
     * onPostAaModeChanged looks posts up by that index.
     */
    public void showPostMenu(int id) {
        int counter = 0;
        for (Post post : page.posts) {
            if (post.number == id) {
                post.index = counter;
                MarkType fragment = MarkType.newInstance(currentItem, post);
                getChildFragmentManager().beginTransaction().add(R.id.fragment_root_view, fragment, MarkType.TAG)
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit();
            }
            counter++;
        }
    }


    /**
     * line and scrollIndex are reset so the new page opens at its top rather than at the old page's
     * saved position. The blank page hides the old posts while loading. pageNumber is changed here
     * without a range check.
     */
    public void nextPage() {
        Logger.logTagged(TAG, "PAGE NEXT");
        currentItem.page++;
        currentItem.line = 0;
        currentItem.scrollIndex = 0;
        // Runs the blank page and the reload on the UI thread, since the WebView must be touched
        // there. requireActivity throws if the fragment is no longer attached.
        requireActivity().runOnUiThread(new Runnable() {
            public void run() {
                articleView.loadData(buildBlankHtml(), "text/html", null);
                onDataRefresh();
            }
        });
    }
    @Override
    public void onReleaseAtBottom() {
        nextPage();
    }
    /**
     * Mirror of nextPage. The page number is decremented without a lower bound.
     */
    public void previousPage() {
        Logger.logTagged(TAG, "PAGE PREV");
        currentItem.page--;
        currentItem.line = 0;
        currentItem.scrollIndex = 0;
        requireActivity().runOnUiThread(new Runnable() {
            public void run() {
                articleView.loadData(buildBlankHtml(), "text/html", null);
                onDataRefresh();
            }
        });
    }
    @Override
    public void onReleaseAtTop() {
        previousPage();
    }

    /**
     * Makes the article visible on the UI thread; showItem leaves it invisible while a new item
     * loads.
     */
    void showArticle() {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                articleView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Called from onPageLoaded. Only a positive scrollIndex triggers the page script; otherwise
     * the pixel offset given to the web client applies.
     */
    public void scrollToSavedPost() {
        if (currentItem.scrollIndex > 0) {
            articleView.loadUrl(String.format("javascript:smoothScroll1(%s);", currentItem.scrollIndex));
        }
    }

    /**
     * Blank page with full-height body, used to wipe the view while a new page or item loads.
     */
    private String buildBlankHtml() {

        return "<html>" +

                "<style>\n" +
                "html {height: 100%;} body {height: 100%; margin:0; } .full { height: 100%; background: #fefefe;}\n" +
                "</style>\n" +
                "<body><br></body></html>";
    }
    /**
     * Switches this fragment to another item. The view is hidden, blanked, scrolled to 0 and
     * untitled before currentItem changes, so nothing from the old item stays visible during the
     * load.
     */
    public void showItem(Item displayItem) {
        articleView.setVisibility(View.INVISIBLE);
        articleView.loadDataWithBaseURL("", buildBlankHtml(), "text/html", " utf-8", "");
        articleView.setScrollY(0);
        setLeftTitle("");
        setRightTitle("");
        currentItem = displayItem;
        onDataRefresh();
    }

    private void setLeftTitle(String title) {
        leftTitle.setText(title);
    }

    private void setRightTitle(String title) {
        rightTitle.setText(title);
        // An empty title hides the right title entirely. title must not be null, since length() is
        // called on it.
        int visibility = title.length() > 0 ? View.VISIBLE : View.GONE;
        rightTitle.setVisibility(visibility);
    }

    /**
     * An AUTO item takes its mode from the preference, with "aa_mode_auto" as the default.
     * screenWidthDp is the screen width in dp and is passed to the loader as viewport width.
     */
    private void loadSettings() {
        // An explicit viewType on the item wins. Only AUTO consults the stored preference.
        AaMode mode = currentItem.viewType;
        if (currentItem.viewType == AaMode.AUTO) {
            mode = AaMode.fromPreference(settings.getString(PrefKey.SP_THREAD_AA_RECOGNIZER, "aa_mode_auto"));
        }

        aaMode = mode;
        // The screen width in pixels is taken from the listener's activity and converted with this
        // fragment's context.
        screenWidthDp = PixelConverter.pxToDp(PixelConverter.getScreenSize(listener.getActivity()).x, context);
    }

    /**
     * The item travels in the arguments under "base" and is read back in onActivityCreated.
     */
    public static ThreadFragment newInstance(Item item) {
        ThreadFragment fragment = new ThreadFragment();
        Bundle args = new Bundle();
        args.putParcelable("base", item);
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public void onFilterClosed() {
        onDataRefresh();
    }
    @Override
    public void onBack() {
        onDataRefresh();
    }
    public void onPositionChanged(int position) {

    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        dataStore = HistoryDatabase.getInstance(getContext());
        Bundle args = getArguments();
        // The argument is used only while currentItem is still null, so an item already set on
        // this instance is not replaced by the original argument.
        if (args != null && currentItem == null) {

            currentItem = args.getParcelable("base");
        }
        setupMenu();
    }
    public void onPostSelected(int position) {

    }
    @Override
    public void onSearchRequested(Item instance) {

    }
    @Override
    public void onReplyRequested(String content) {
        listener.openEditor(currentItem, content);
    }
    /**
     * The item from the dialog replaces currentItem. reloadViewing then either refreshes at once
     * or first asks the page script for the visible posts.
     */
    @Override
    public void onItemUpdated(Item item) {
        currentItem = item;
        reloadViewing();
    }
    /**
     * A chosen page opens at its top, like nextPage and previousPage.
     */
    @Override
    public void onPageSelected(int pageNumber) {
        currentItem.page = pageNumber;
        currentItem.line = 0;
        currentItem.scrollIndex = 0;
        onDataRefresh();
    }
    private int menuRes = R.menu.thread;
    /**
     * Always selects R.menu.thread and turns on the options menu for this fragment.
     */
    public void setupMenu() {

        menuRes = R.menu.thread;


        setHasOptionsMenu(true);
    }
    /**
     * scrollIndex holds a saved post marker, separate from the pixel offset in line.
     */
    public void saveScrollIndex(int scroll) {

        currentItem.scrollIndex = scroll;
        dataStore.setCacheItem(currentItem);
    }

    /**
     * Same as saveScrollIndex, then posts a data refresh to the main looper so the reload runs on
     * the UI thread, even when the caller is on another thread.
     */
    public void saveScrollIndexAndRefresh(int scroll) {

        currentItem.scrollIndex = scroll;
        dataStore.setCacheItem(currentItem);
        Handler handler = new Handler(Looper.getMainLooper());
        try {
            handler.post(() -> {
                reloadFromHandler();
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void scrollToPercent(int position) {
        articleView.scrollToPercentY(position);
    }
    /**
     * Only the mark changes. Invalidating the menu lets onPrepareOptionsMenu redraw the mark icon
     * from currentItem.mark.
     */
    @Override
    public void onMarkSelected(StarRating rating) {

        currentItem.mark = rating;

        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }
    /**
     * If no posts are loaded, nothing is saved. This avoids get(0) on an empty list and keeps a
     * blank view from writing scroll 0 over the saved position. line takes the pixel offset.
     * The page script is passed the first and last post numbers and the mode 'nowait'.
     */
    public void saveViewingState() {
        if (page.posts.size() == 0) {
            return;
        }
        // The pixel offset is taken before the script call, so line is set even if the script
        // never reports back.
        currentItem.line = articleView.getScrollY();
        // The page script reports which posts are on screen
        articleView.loadUrl(String.format("javascript:scanViewingObject(%s, %s, 'nowait');",
                page.posts.get(0).number, page.posts.get(page.posts.size() - 1).number));
    }
    /**
     * With no posts loaded there is nothing to scan, so it refreshes at once. Otherwise it records
     * the offset and has the page script scan the visible posts in 'reload' mode, leaving the
     * reload to that path.
     */
    public void reloadViewing() {
        if (page.posts.size() == 0) {

            onDataRefresh();
        } else {
            currentItem.line = articleView.getScrollY();
            articleView.loadUrl(String.format("javascript:scanViewingObject(%s, %s, 'reload');",
                    page.posts.get(0).number, page.posts.get(page.posts.size() - 1).number));
        }
    }
    @Override
    public void onModeChanged(AaMode mode) {
        currentItem.viewType = mode;
        onDataRefresh();
    }

    /**
     * id is an index into page.posts; showPostMenu stores that index on the post. The page script
     * switches the single post to AA or to text without a reload.
     */
    @Override
    public void onPostAaModeChanged(int id, AaMode viewType) {
        Post post = page.posts.get(id);

        Logger.logTagged(TAG, "action context menu post " + post.number + viewType);
        post.aaMode = viewType;
        String script = viewType == AaMode.AA ? String.format("javascript:txt2aa(%s);",
                post.number) : String.format("javascript:aa2txt(%s);", post.number);
        articleView.loadUrl(script);
    }

    /**
     * Stores an offset 1000 px beyond the view's reported bottom, saves the item, and reloads
     * without clearing posts.
     */
    public void saveBottom() {

        currentItem.line = (int) articleView.getBottomY() + 1000;
        dataStore.setCacheItem(currentItem);
        reload();
    }
    public void showConfig() {
    
        ConfigFragment fragment = ConfigFragment.newInstance();
        getChildFragmentManager().beginTransaction().add(R.id.fragment_root_view, fragment, ConfigFragment.TAG)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The menu is cleared before inflating, so repeated calls do not stack duplicate items.
        menu.clear();
        inflater.inflate(menuRes, menu);
        searchItem = menu.findItem(R.id.menu_search);
        // Without a search item the query listener is not attached.
        if (searchItem == null) {
            return;
        }
        SearchView searchView = (SearchView) searchItem.getActionView();

        searchView.setQueryHint(getString(R.string.search_hint));
        searchView.setOnQueryTextListener(searchListener);
    }

    /**
     * The search and clear-search items are shown alternately: clear only while a search term is
     * stored in extra, search only while it is empty.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        MenuItem clearItem = menu.findItem(R.id.menu_search_clear_thread);
        MenuItem markItem = menu.findItem(R.id.menu_mark_index_thread);
        MenuItem searchItem = menu.findItem(R.id.menu_search);
        if (clearItem != null) {
            clearItem.setVisible(!currentItem.extra.isEmpty());
        }
        if (markItem != null) {
            markItem.setIcon(currentItem.mark.getSmallIcon());
        }
        if (searchItem != null) {
            searchItem.setVisible(currentItem.extra.isEmpty());
        }
    }
    @SuppressLint({"InflateParams", "SetJavaScriptEnabled"})
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must be set before super.onCreateView, which inflates the layout named by layoutResId.
        layoutResId = R.layout.fragment_bbs_thread;
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        // A null root is reported by returning the container itself, and none of the setup below
        // runs.
        if (rootView == null) {
            return container;
        }
        FrameLayout webviewContainer = rootView.findViewById(R.id.webviewRoot);
        // The article layout is attached to the container before the lookups below, so views
        // inside it can be found through rootView.
        View webviewView = inflater.inflate(R.layout.article_view, container, false);
        webviewContainer.addView(webviewView);
        listener.onContentViewCreated();
        settings = new PreferenceStore(context);
        leftTitle = rootView.findViewById(R.id.list_title_left);
        rightTitle = rootView.findViewById(R.id.list_title_right);
        articleView = rootView.findViewById(R.id.webview);
        bottomToolbar = rootView.findViewById(R.id.toolbar_bottom_index2);
        jumpButton = rootView.findViewById(R.id.button_jump);
        goButton = rootView.findViewById(R.id.button_go);
        addButton = rootView.findViewById(R.id.button_add);
        toolbarReloadButton = rootView.findViewById(R.id.button_reload);
        homeButton = rootView.findViewById(R.id.button_home);

        jumpButton.setOnClickListener(jumpListener);
        goButton.setOnClickListener(goListener);
        addButton.setOnClickListener(addListener);
        toolbarReloadButton.setOnClickListener(reloadListener);
        homeButton.setOnClickListener(homeListener);

        articleView.set(this);
        articleView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // This local WebSettings shadows the PreferenceStore field assigned above; the field keeps
        // the preference store.
        WebSettings settings = articleView.getSettings();
        settings.setJavaScriptEnabled(true);

        ThreadJsInterface webviewInterface = new ThreadJsInterface(this);
        // Page scripts call back into this fragment through the object registered under the name
        // "appJsInterface".
        articleView.addJavascriptInterface(webviewInterface, "appJsInterface");
        showAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.toolbar_bottom_in);
        hideAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.toolbar_bottom_out);

        return rootView;
    }
    @Override
    @SuppressLint("NonConstantResourceId")
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_open_context_menu_thread:
                showContextMenu(currentItem);
                return true;
            case R.id.menu_config_thread:
                showConfig();
                return true;
            case R.id.menu_thread_filter_thread:
                // 0 opens the thread filter list and 1 the author filter list.
                showFilter(0);
                return true;
            case R.id.menu_author_filter_thread:
                showFilter(1);
                return true;
            case R.id.menu_mark_index_thread:
                showMarkIndex(currentItem, true);
                return true;

            // Clearing the search also resets the sort to the first order of the item's kind.
            // getSortOptions() must not be empty.
            case R.id.menu_search_clear_thread:
                currentItem.extra = "";
                currentItem.sortKey = currentItem.kind.getSortOptions().get(0);
                reloadViewing();
                return true;
        }

        return super.onOptionsItemSelected(item);

    }
    public void showFilter(int mode) {

        FilterListFragment fragment = FilterListFragment.newInstance(mode);
        getChildFragmentManager().beginTransaction().add(R.id.fragment_root_view, fragment, FilterListFragment.TAG)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
    }

    @Override
    public void onSingleTap() {
    }

    @Override
    public void onDismissed() {

    }

    @Override
    public void onContentChanged() {

    }

    @Override
    public void onOverScrollTop(int distance) {
    }

    @Override
    public void onOverScrollBottom(int distance) {

    }

    @Override
    public void onScrolledToTop() {

    }

    @Override
    public void onOverScrollCancel() {

    }

    @Override
    public void onPageLoaded() {
        scrollToSavedPost();
    }
    @Override
    public void onDestroy() {

        Logger.logTagged(TAG, "onDestroy");
        // The listener is dropped on destroy; callbacks that use it after this point would fail.
        subscription = null;
        listener = null;
        super.onDestroy();
    }
    /**
     * The position is saved on pause and again on stop; with no posts loaded both calls do
     * nothing.
     */
    @Override
    public void onPause() {
        Logger.logTagged(TAG, "onPause");
        saveViewingState();
        super.onPause();
    }
    @Override
    public void onStop() {
        Logger.logTagged(TAG, "onStop");
        saveViewingState();
        // Stops a running load so its result is not delivered while stopped; onResume reloads if
        // no posts are present.
        if (subscription != null) {
            subscription.unsubscribe();
        }
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads only when there are no posts, for example after onDataRefresh cleared them and
        // onStop cancelled the load.
        if (page.posts.size() == 0) {
            onDataRefresh();
        }

    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }
    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Links picked in the post preview go through the same handling as links in the main page.
     */
    @Override
    public void onLinkSelected(String url) {
        handleUrl(url);
    }
    /**
     * Clearing posts first makes saveViewingState a no-op and lets onResume reload, until the new result
     * arrives.
     */
    @Override
    public void onDataRefresh() {

        Logger.logTagged(TAG, "QQ reload ");
        page.posts.clear();
        reload();
    }
    @Override
    public void reload() {
        super.reload();

        // loadSettings must run first. The loader reads aaMode and screenWidthDp when it runs.
        loadSettings();
        // Cancels the previous load before starting a new one, so only the latest request's result
        // updates page.
        if (subscription != null) {
            subscription.unsubscribe();
        }

        {
            Logger.logTagged(TAG, "load[thread param] " + currentItem.category + " " + currentItem.boardId + " " + currentItem.threadId);
            subscription = Observable.create(new Observable.OnSubscribe<ListState>() {
                @Override
                public void call(Subscriber<? super ListState> emitter) {
                    // Runs on the new-thread scheduler. currentItem is read when this job runs,
                    // not when reload is called.
                    ItemLoader itemLoader = new ItemLoader(getContext());
                    itemLoader.setViewportWidth(screenWidthDp).setAaMode(aaMode);
                    emitter.onNext(itemLoader.load(currentItem));
                    emitter.onCompleted();
                }
            }).observeOn(app.mainthread.SchedulerHolder.getScheduler()).subscribeOn(SchedulerHolder.getNewThreadScheduler()).subscribe(new Observer<ListState>() {
                @Override
                public void onNext(ListState listState) {
                    Logger.logTagged(TAG, "onNext");
                    updateProgress(95);
                    // The whole result replaces page, including posts, postsById, html and
                    // statusCode, which the rest of the fragment reads.
                    page = listState;
                    setLeftTitle(ItemFormatter.formatItemTitle(page.currentItem, getContext()));
                    setRightTitle(ItemFormatter.formatFilterTitle(page.filteredCount, getContext()));
                    // Every new result resets the go button to "go bottom".
                    updateGoButton(false);

                    // -100 shows the messages set just before. Otherwise statusCode is passed to
                    // showError as is.
                    if (page.posts.size() == 0) {
                            
                            if (!page.currentItem.extra.isEmpty())
                            {
                                setErrorMessages(getString(R.string.mess_title_no_item_http), getString(R.string.mess_title_no_item_http_desc));
                                // In onComplete, before loadThreadHtml, keep this order:
                                // loadThreadHtml reads scrollIndex and line from the item that was
                                // requested. Those values are the saved position to restore.
                                // page.currentItem replaces it only afterwards.
                                showError(-100);
                            } else {
                                if (page.statusCode == 200) {
                                    
                                    setErrorMessages(getString(R.string.mess_title_no_item_http), getString(R.string.mess_title_no_item_http_illegal_desc));
                                    showError(-100);
                                } else {
                                    showError(page.statusCode);

                                }
                            }
                        
                    }
                }

                // On failure the article is made visible, error 999 is shown, and the host is told
                // about the item that was requested.
                @Override
                public void onError(Throwable e) {
                    articleView.setVisibility(View.VISIBLE);

                    Logger.logTagged(TAG, "onError " + e.getMessage());
                    showError(999);
                    // currentItem is still the requested item here, because only the success path
                    // replaces it with page.currentItem.
                    listener.onItemLoaded(currentItem);
                    subscription.unsubscribe();
                }

                @Override
                public void onCompleted() {
                    Logger.logTagged(TAG, "onComp");
                    subscription.unsubscribe();


                    updateProgress(100);
                    // Example: a live thread (unread false) returns 404. It is not over 500, not
                    // 429 and not unread, so it goes to the second branch and is retried with
                    // unread true. A 503, a 429, or an unread retry with no posts ends in error
                    // 999.
                    if (page.statusCode > 500 || (page.currentItem.unread && page.posts.size() == 0) || page.statusCode == 429) {
                    
                        articleView.setVisibility(View.VISIBLE);
                        showError(999);
                        listener.onItemLoaded(currentItem);
                    } else if (!page.currentItem.unread && page.statusCode > 400 && page.statusCode != 416) {
                        // The live thread failed to load: retry it as an archived thread
                        Logger.logTagged(TAG, "KAKO:");

                        // unread is set on the item before showItem, so the next load goes through
                        // the first or third branch instead of retrying again.
                        currentItem.unread = true;
                        System.gc();
                        showItem(currentItem);
                    } else {
                        // 416 and statuses of 400 and below, including 200, land here, and the
                        // page is rendered.
                        loadThreadHtml();
                        // After rendering, the loaded item becomes current and is written to
                        // recent history marked read; the host is then told.
                        currentItem = page.currentItem;
                        dataStore.setRecentRead(currentItem, true);
                        listener.onItemLoaded(currentItem);
                        System.gc();
                    }
                }
            });
        }
    }


}
