/*
 * Shows a paged index list with a header, prev/next buttons in a footer, a search action and a
 * bottom toolbar that slides in and out as the list scrolls. onCreateView builds on
 * LoadingFragment's layout and wires the buttons and animations. onActivityCreated then takes the
 * base Item from the "base" argument, calls initMenu, and passes the item to onItemLoaded, which
 * subclasses can override. Paging and search both work through an Item: the buttons copy
 * pagerModel.currentItem with a new page and hand it to listener.navigateTo, while a submitted
 * query is stored in currentItem.extra before onDataRefresh.
 */
package app.ui.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.FragmentTransaction;

import app.history.HistoryDatabase;
import listener.ListListener;
import app.list.ListType;
import app.settings.ListState;
import app.support.Logger;
import app.ui.ConfigEditorFragment;
import app.ui.ConfigFragment;
import app.ui.FilterListFragment;
import settings.PreferenceStore;

import net.r401.android.view.ExpandableScrollListView;
import net.r401.yaruobbs.R;
import net.r401.yaruobbs.data.model.Item;

public class IndexFragment extends LoadingFragment implements ListListener , ConfigFragment.Callback , FilterListFragment.Listener {
    protected ListType listType;
    protected HistoryDatabase dataStore;
    protected Item currentItem;
    protected ExpandableScrollListView listView;
    protected LinearLayout headerView;
    protected LinearLayout footerView;
    protected LinearLayout prevButton;
    protected LinearLayout nextButton;
    protected TextView titleLeft;
    protected TextView titleRight;
    /**
     * Holds the item for the page on screen; the pager buttons and updatePagerButtons read its
     * page and pages.
     */
    protected ListState pagerModel = new ListState();
    protected PreferenceStore preferences;
    protected MenuItem searchMenuItem;
    protected int selectedOrder = 0;
    protected int menuResource;
    protected LinearLayout bottomToolbar;
    protected View.OnClickListener prevClickListener;
    protected View.OnClickListener nextClickListener;
    private Animation slideInAnimation;
    private Animation slideOutAnimation;
    /**
     * Scroll state set by the list callbacks: 0 at start, 1 at the first item, 3 in the middle, 4
     * at the last item. Swipes move the toolbar only in state 3.
     */
    private int viewState;
    private final SearchView.OnQueryTextListener searchListener;

    public IndexFragment() {
        this.listType = ListType.INDEX_ITEM_LIST;
        this.menuResource = R.menu.index;
        this.prevClickListener = view -> goPrevPage(view);
        this.nextClickListener = view -> goNextPage(view);
        this.viewState = 0;
        this.searchListener = new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String str) {
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                Logger.logTagged(logTag , "SEARCH submit" + query);
                // An empty query returns false, so the search view stays open and nothing reloads.
                String extraData = TextUtils.isEmpty(query) ? null : query;
                if (extraData == null) return false;
                // The query stays on the item, so onPrepareOptionsMenu swaps search for clear
                // while extra is non-empty.
                currentItem.extra = extraData;
                onDataRefresh();
                searchMenuItem.collapseActionView();
                return true;
            }
        };
    }

    private void goPrevPage(View view) {
        // Works on a copy from copyReset, so pagerModel's own item is left unchanged. The page is
        // stepped down by one and the line reset to the top.
        Item baseItem = this.pagerModel.currentItem.copyReset();
        baseItem.page = baseItem.page - 1;
        baseItem.line = 0;
        Logger.logTagged(logTag , "pagePrev: " + baseItem.kind);
        listener.navigateTo(this.listType , baseItem);
    }

    private void goNextPage(View view) {
        Item baseItem = this.pagerModel.currentItem.copyReset();
        baseItem.page = baseItem.page + 1;
        baseItem.line = 0;
        Logger.logTagged(logTag , "pageNext: " + baseItem.kind);
        listener.navigateTo(this.listType , baseItem);
    }

    /**
     * Empty, but registering it makes the toolbar clickable, so taps on it stop there.
     */
    private static void onToolbarClick(View view) {}

    protected void openConfigFragment() {
        ConfigFragment configFragment = ConfigFragment.newInstance();
        // Added to the child fragment manager inside fragment_root_view, so it sits over this
        // fragment's own layout.
        getChildFragmentManager().beginTransaction().add(R.id.fragment_root_view , configFragment , ConfigFragment.TAG).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
    }

    protected void openEditorConfigFragment() {
        ConfigEditorFragment configEditor = ConfigEditorFragment.newInstance();
        getChildFragmentManager().beginTransaction().add(R.id.fragment_root_view , configEditor , ConfigEditorFragment.TAG).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu , MenuInflater inflater) {
        super.onCreateOptionsMenu(menu , inflater);
        // Cleared so that only menuResource's items remain. That resource must contain menu_search
        // with a SearchView as its action view, or the cast and calls below fail.
        menu.clear();
        inflater.inflate(this.menuResource , menu);
        this.searchMenuItem = menu.findItem(R.id.menu_search);
        SearchView searchView = (SearchView) this.searchMenuItem.getActionView();
        searchView.setQueryHint(getString(R.string.search_hint));
        searchView.setOnQueryTextListener(this.searchListener);
    }

    public void showBottomToolbar() {
        Animation anim = bottomToolbar.getAnimation();
        // Runs only when no animation is in progress and the toolbar is hidden, so repeated scroll
        // callbacks do not restart the slide.
        if ((anim == null || anim.hasEnded()) && bottomToolbar.getVisibility() == View.GONE) {
            bottomToolbar.setVisibility(View.VISIBLE);
            bottomToolbar.startAnimation(slideInAnimation);
        }
    }

    @Override
    public void onMiddleVisible() {
        // Marks the list as scrolled into the middle, which is the only state where swipes toggle
        // the toolbar.
        if (viewState != 3) viewState = 3;
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater , ViewGroup group , Bundle bundle) {
        // Builds on LoadingFragment's inflated layout, which supplies the progress and message
        // views.
        View view = super.onCreateView(inflater , group , bundle);
        if (view == null) {
            return group;
        }
        // context is the one stored by ListenerFragment.onAttach.
        preferences = new PreferenceStore(context);

        titleLeft = view.findViewById(R.id.list_title_left);
        titleRight = view.findViewById(R.id.list_title_right);
        listView = view.findViewById(R.id.list);
        // Inflated without a parent; the list view supplies its layout params when the header is
        // added.
        headerView = (LinearLayout) inflater.inflate(R.layout.index_header , null);

        footerView = (LinearLayout) inflater.inflate(R.layout.index_footer , null);
        prevButton = footerView.findViewById(R.id.button_prev);
        nextButton = footerView.findViewById(R.id.button_next);
        prevButton.setOnClickListener(prevClickListener);
        nextButton.setOnClickListener(nextClickListener);

        bottomToolbar = view.findViewById(R.id.toolbar_bottom_index2);
        bottomToolbar.setOnClickListener(v -> onToolbarClick(v));

        listView.addHeaderView(headerView);
        // Loaded once per view; showBottomToolbar and hideBottomToolbar reuse these instances.
        slideInAnimation = AnimationUtils.loadAnimation(getContext() , R.anim.toolbar_bottom_in);
        slideOutAnimation = AnimationUtils.loadAnimation(getContext() , R.anim.toolbar_bottom_out);
        return view;
    }

    @Override
    public void onSwipeUp() {
        if (viewState == 3)
            hideBottomToolbar();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem clearItem = menu.findItem(R.id.menu_search_clear);
        MenuItem searchItem = menu.findItem(R.id.menu_search);
        if (clearItem != null && searchItem != null) {
            // Requires currentItem and its extra to be non-null. Exactly one of clear or search is
            // shown.
            clearItem.setVisible(!currentItem.extra.isEmpty());
            searchItem.setVisible(currentItem.extra.isEmpty());
        }
    }

    @Override
    public void onBack() {
        onDataRefresh();
    }

    @Override
    public void onFilterClosed() {
        onDataRefresh();
    }

    @Override
    public void onLastItemVisible() {
        viewState = 4;
        showBottomToolbar();
    }

    public void hideBottomToolbar() {
        Animation anim = bottomToolbar.getAnimation();
        // The slide-out is started before the view is set to GONE, and this branch runs only when
        // the toolbar is visible and idle.
        if ((anim == null || anim.hasEnded())
                && bottomToolbar.getVisibility() == View.VISIBLE) {
            bottomToolbar.startAnimation(slideOutAnimation);
            bottomToolbar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.logTagged(logTag , "onActivityCreated");
        // The history database is fetched here because a Context is available by this point.
        dataStore = HistoryDatabase.getInstance(getContext());
        Bundle argument = getArguments();
        // An item already held is kept; the argument is read only when currentItem is still null.
        if (argument != null && currentItem == null) {
            currentItem = argument.getParcelable("base");
        }
        // initMenu runs before onItemLoaded, so subclasses can choose menuResource before the item
        // is handled.
        initMenu();
        onItemLoaded(currentItem);
    }

    @Override
    public void onFirstItemVisible() {
        viewState = 1;
        showBottomToolbar();
    }

    protected void updatePagerButtons() {
        // Example: page 1 of 5 hides prev and shows next; page 5 of 5 shows prev and makes next
        // INVISIBLE.
        if (pagerModel.currentItem.page != 1) {
            prevButton.setVisibility(View.VISIBLE);
        } else {
            prevButton.setVisibility(View.GONE);
        }
        if (pagerModel.currentItem.page < pagerModel.currentItem.pages) {
            nextButton.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the button's layout space, unlike the GONE used for prev.
            nextButton.setVisibility(View.INVISIBLE);
        }
    }

    protected void onItemLoaded(Item item) {}

    @Override
    public void onSwipeDown() {
        if (viewState == 3)
            showBottomToolbar();
    }

    protected void initMenu() {
        // Resets to the default index menu and asks for onCreateOptionsMenu to be called.
        menuResource = R.menu.index;
        setHasOptionsMenu(true);
    }

    protected void setTitleLeft(String title) {
        titleLeft.setText(title);
    }

    protected void setTitleRight(String title) {
        titleRight.setText(title);
        // An empty title hides the right title entirely; a null title throws.
        titleRight.setVisibility(title.length() > 0 ? View.VISIBLE : View.GONE);
    }
}
