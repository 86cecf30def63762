/*
 * A paged list screen on top of LoadingFragment, with a header row of sort-order radio buttons,
 * footer prev and next buttons, a bottom toolbar that slides with scrolling, and a search menu.
 * Two items drive it. listState.currentItem is the loaded page, read by the paging buttons and
 * getCurrentItem. The currentItem field is what the next onDataRefresh loads, and sort choice,
 * search and clear replace or edit it. Paging goes through listener.navigateTo instead.
 * onCreateView must run before onActivityCreated, which builds the sort buttons into the header
 * that onCreateView inflated.
 */
package app.ui.fragment;

import android.annotation.SuppressLint;
import android.graphics.Point;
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
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import listener.ListListener;

import app.list.ListType;

import net.r401.android.view.ScrollListView;
import net.r401.yaruobbs.R;
import net.r401.yaruobbs.data.model.Item;

import app.settings.ListState;
import app.settings.SortOrder;
import app.settings.StorageKey;
import settings.PreferenceStore;
import app.history.HistoryDatabase;
import app.support.Logger;
import app.support.PixelConverter;
import app.ui.ConfigFragment;
import app.ui.FilterListFragment;

public class IndexFragment2 extends LoadingFragment implements ListListener, ConfigFragment.Callback, FilterListFragment.Listener {
    /**
     * Scroll-position state for the toolbar; it stays 0 until the first visibility callback, so
     * swipes before then do nothing.
     */
    private int pageState = 0;
    /**
     * Position of the checked sort button within kind.getSortOptions(); selectOrder stores it
     * under "order_" plus the category name.
     */
    protected int selectedOrder = 0;
    protected ListType listType = ListType.INDEX_ITEM_LIST;

    protected ListState listState = new ListState();

    protected TextView titleLeft;

    protected TextView titleRight;

    protected ScrollListView listView;

    protected LinearLayout headerLayout;

    protected LinearLayout footerLayout;

    protected LinearLayout prevButton;

    protected LinearLayout nextButton;

    protected LinearLayout bottomToolbar;

    private Animation slideInAnimation;

    private Animation slideOutAnimation;

    protected PreferenceStore preferences;

    protected HistoryDatabase database;

    /**
     * Item the next onDataRefresh loads; it is taken once from the "base" argument, then replaced
     * by selectOrder or edited by search and clear.
     */
    protected Item currentItem;

    protected MenuItem searchMenuItem;

    /**
     * Menu inflated by onCreateOptionsMenu; resetMenu sets it back to R.menu.index.
     */
    protected int menuResId = R.menu.index;

    protected final View.OnClickListener onPrevClickListener = this::onPrevPage;

    protected final View.OnClickListener onNextClickListener = this::onNextPage;

    /**
     * Asks the host to open the page before the loaded one, so page 3 becomes a request for page
     * 2. updatePageButtons makes the prev button GONE on page 1, so that button can't ask for page
     * 0.
     */
    private void onPrevPage(View view) {
        Item target = listState.currentItem.copyReset();
        target.page = target.page - 1;
        target.line = 0; // 重置跳页状态
        Logger.logTagged(LoadingFragment.logTag, "pagePrev: " + target.kind);
        listener.navigateTo(listType, target);
    }

    /**
     * Same as onPrevPage one page later; updatePageButtons makes the next button INVISIBLE once
     * page reaches pages.
     */
    private void onNextPage(View view) {
        Item target = listState.currentItem.copyReset();
        target.page = target.page + 1;
        target.line = 0; // 重置跳页状态
        Logger.logTagged(LoadingFragment.logTag, "pageNext: " + target.kind);
        listener.navigateTo(listType, target);
    }

    /**
     * Empty, but registering it makes the toolbar clickable, so it consumes taps instead of
     * passing them to views behind it.
     */
    private static void onBottomToolbarClick(View view) {

    }

    private void onOrderTagClick(SortOrder sortOrder, View view) {
        // The tag is the button's position, set in buildOrderSegments.
        int index = (Integer) view.getTag();
        selectOrder(currentItem, sortOrder, index);
    }


    /**
     * Rebuilds the sort buttons for the item's kind inside the header's ll_order group. Worked
     * width on a 1080 px display with three options: a normal list gives 1080 / 3 = 360 px per
     * button, while a mark list gives 1080 / 3.5 / 2, about 154 px, used by each button and by its
     * pad, so three pairs take 924 px. The kind needs at least one sort option, or the integer
     * division for normal lists throws ArithmeticException.
     */
    protected void buildOrderSegments(Item currentItem) {

        RadioGroup orderGroup = headerLayout.findViewById(R.id.ll_order);
        // Clearing first keeps repeated calls from stacking old buttons.
        orderGroup.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(context);
        Point displaySize = PixelConverter.getDisplaySize(listener.getActivity());
        // mark lists get an extra half slot and half-width buttons, leaving room for the pads
        int buttonWidth;
        if (currentItem.kind.isMarkType()) {
            buttonWidth = (int) (displaySize.x / (currentItem.kind.getSortOptions().size() + 0.5) / 2.0);
        } else {
            buttonWidth = displaySize.x / currentItem.kind.getSortOptions().size();
        }

        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(buttonWidth, LinearLayout.LayoutParams.WRAP_CONTENT);

        int index = 0;
        for (SortOrder sortOrder : currentItem.kind.getSortOptions()) {

            RadioButton btn = (RadioButton) inflater.inflate(sortOrder.getLayoutRes(), null, false);

            // This reads the field while the width above reads the parameter. onActivityCreated passes the field,
            // so the two agree. Mark buttons get no label, and each one is preceded by an untagged
            // pad.
            if (!this.currentItem.kind.isMarkType()) {
                btn.setText(sortOrder.getDisplayName(context));
            } else {
                View pad = inflater.inflate(R.layout.segment_button_mark_pad, null, false);
                pad.setLayoutParams(param);
                orderGroup.addView(pad);
            }

            btn.setOnClickListener((v) -> {
                onOrderTagClick(sortOrder, v);
            });

            btn.setTag(index);
            btn.setLayoutParams(param);
            btn.measure(10, 30);

            orderGroup.addView(btn);
            // Checked after adding, so the stored selectedOrder is the one marked within the
            // group.
            btn.setChecked(index == selectedOrder);

            index++;
        }
    }

    protected void resetMenu() {
        menuResId = R.menu.index;
        // Declaring an options menu makes the host call onCreateOptionsMenu, which inflates
        // menuResId.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.clear();
        inflater.inflate(menuResId, menu);

        searchMenuItem = menu.findItem(R.id.menu_search);
        // Menus without a search item skip the SearchView setup.
        if (searchMenuItem == null) {
            return;
        }
        SearchView sv = (SearchView) searchMenuItem.getActionView();
        sv.setQueryHint(getString(R.string.search_hint_url));
        sv.setOnQueryTextListener(searchListener);
    }

    /**
     * An empty query returns false and changes nothing; a non-empty one becomes currentItem.extra,
     * reloads the list and collapses the search view.
     */
    private final SearchView.OnQueryTextListener searchListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String s) {
            Logger.logTagged(logTag, "SEARCH submit" + s);

            if (TextUtils.isEmpty(s)) {
                s = null;
            }
            if (s == null) {
                return false;
            } else {
                currentItem.extra = s;
                onDataRefresh();
                searchMenuItem.collapseActionView();
                return true;
            }
        }

        @Override
        public boolean onQueryTextChange(String s) {
            return false;
        }
    };

    protected void setTitleLeft(String title) {
        titleLeft.setText(title);
    }

    @Override
    public void onMiddleVisible() {
        // pageState is 1 after onFirstItemVisible, 3 after onMiddleVisible and 4 after onLastItemVisible.
        if (pageState != 3) {
            pageState = 3;
        }
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // If the base class gives no view, the container is returned and none of the fields below
        // are set, though later methods assume they are.
        View root = super.onCreateView(inflater, container, savedInstanceState);

        if (root == null) {
            return container;
        }
        /* 初始化fragment开始 */
        // 初始化 preferences
        preferences = new PreferenceStore(this.context);
        // 左标题
        titleLeft = root.findViewById(R.id.list_title_left);
        // 右标题
        titleRight = root.findViewById(R.id.list_title_right);
        // 列表
        listView = root.findViewById(R.id.list);

        // Header and footer are inflated without a parent; only the header is added to the list
        // here, and it holds the ll_order group that buildOrderSegments fills.
        headerLayout = (LinearLayout) inflater.inflate(R.layout.index_header, null);
        footerLayout = (LinearLayout) inflater.inflate(R.layout.index_footer, null);
        prevButton = footerLayout.findViewById(R.id.button_prev);
        nextButton = footerLayout.findViewById(R.id.button_next);
        prevButton.setOnClickListener(onPrevClickListener);
        nextButton.setOnClickListener(onNextClickListener);
        bottomToolbar = root.findViewById(R.id.toolbar_bottom_index2);
        bottomToolbar.setOnClickListener(IndexFragment2::onBottomToolbarClick);
        listView.addHeaderView(headerLayout);

        slideInAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.toolbar_bottom_in);
        slideOutAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.toolbar_bottom_out);
        /* 初始化fragment结束 */

        return root;
    }

    /**
     * Empty text hides the right title entirely; title must be non-null, since its length is read.
     */
    protected void setTitleRight(String title) {
        titleRight.setText(title);
        if (title.length() > 0) {
            titleRight.setVisibility(View.VISIBLE);
        } else {
            titleRight.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the settings panel as a tagged child fragment over fragment_root_view; this class is
     * its Callback, and onBack reloads the list.
     */
    protected void showConfigFragment() {
        Fragment configFragment = ConfigFragment.newInstance();
        FragmentManager manager = getChildFragmentManager();
        manager.beginTransaction()
                .add(R.id.fragment_root_view, configFragment, ConfigFragment.TAG)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .commit();
    }

    /**
     * Same pattern for the filter list; onFilterClosed reloads when it closes.
     */
    protected void showFilterListFragment(int type) {
        Fragment filterFragment = FilterListFragment.newInstance(type);
        FragmentManager manager = getChildFragmentManager();
        manager.beginTransaction()
                .add(R.id.fragment_root_view, filterFragment, FilterListFragment.TAG)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .commit();
    }

    /**
     * Starts the slide-in only when no animation is running and the toolbar is GONE, so repeated
     * calls while scrolling don't restart it.
     */
    public void showToolbarBottom() {
        Animation a = bottomToolbar.getAnimation();
        if (a == null || a.hasEnded()) {
            if (bottomToolbar.getVisibility() == View.GONE) {
                bottomToolbar.setVisibility(View.VISIBLE);
                bottomToolbar.startAnimation(slideInAnimation);
            }
        }
    }

    @Override
    public void onSwipeUp() {
        // The toolbar only hides in state 3. At the first (1) or last (4) item it stays up.
        if (pageState == 3) {
            hideToolbarBottom();
        }
    }


    @SuppressLint("NonConstantResourceId")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Clearing the search empties extra and resets the sort key to the kind's first option
        // before reloading.
        if (item.getItemId() == R.id.menu_search_clear) {
            currentItem.extra = "";
            currentItem.sortKey = currentItem.kind.getSortOptions().get(0);
            onDataRefresh();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Both items are needed; with either one missing, the menu is left as inflated.
        if (menu.findItem(R.id.menu_search_clear) == null || menu.findItem(R.id.menu_search) == null) {
            return;
        }

        // Exactly one of the two shows: clear while a query is set, search otherwise.
        // currentItem.extra must be non-null here.
        menu.findItem(R.id.menu_search_clear).setVisible(!currentItem.extra.isEmpty());
        menu.findItem(R.id.menu_search).setVisible(currentItem.extra.isEmpty());
    }

    @Override
    public void onFilterClosed() {
        onDataRefresh();
    }

    @Override
    public void onBack() {
        onDataRefresh();
    }

    @Override
    public void onLastItemVisible() {
        pageState = 4;
        showToolbarBottom();
    }

    public Item getCurrentItem() {
        return this.listState.currentItem.copy();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.logTagged(logTag, "onActivityCreated");
        database = HistoryDatabase.getInstance(this.getContext());
        Bundle bundle = getArguments();
        if (bundle != null) {
            // A non-null currentItem is kept; the argument only fills it the first time.
            if (currentItem == null) {
                currentItem = bundle.getParcelable("base");
            }
        }
        resetMenu();
        // buildOrderSegments reads currentItem's kind, so the "base" argument must supply an item
        // when none was set.
        buildOrderSegments(currentItem);

    }

    /**
     * Mirror of showToolbarBottom: it slides out only a visible, idle toolbar and sets GONE right
     * after starting the animation.
     */
    public void hideToolbarBottom() {
        Animation a = bottomToolbar.getAnimation();
        if (a == null || a.hasEnded()) {
            if (bottomToolbar.getVisibility() == View.VISIBLE) {
                bottomToolbar.startAnimation(slideOutAnimation);
                bottomToolbar.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onFirstItemVisible() {
        pageState = 1;
        showToolbarBottom();
    }

    @Override
    public void onSwipeDown() {
        // Only state 3 brings the toolbar back here. onFirstItemVisible and onLastItemVisible
        // already show it at either end of the list.
        if (pageState == 3) {
            showToolbarBottom();
        }
    }

    /**
     * Records the chosen position and builds the item to load. Mark kinds map positions 1, 2 and 3
     * to MARK3, MARK5 and MARK6, and anything else to MARK1. Recent kinds map 1 to RECENT_POST and
     * anything else to RECENT_READ. Other kinds keep a copy of the item with sortOrder as its sort
     * key. For example, index 2 on a mark list loads a fresh Item for MARK5.
     */
    protected void selectOrder(Item item, SortOrder sortOrder, int index) {
        Logger.logTagged(logTag, "order: " + item.sortKey.getKey() + " " + index);
        selectedOrder = index;

        // The preference key uses the category of the item before the switch.
        preferences.putInt("order_" + item.kind.getCategoryName(), selectedOrder);
        Item newItem;
        if (item.kind.isMarkType()) {
            StorageKey newKey;
            switch (index) {
                case 1:
                    newKey = StorageKey.MARK3;
                    break;
                case 2:
                    newKey = StorageKey.MARK5;
                    break;
                case 3:
                    newKey = StorageKey.MARK6;
                    break;
                default:
                    newKey = StorageKey.MARK1;
                    break;
            }
            newItem = new Item(newKey);
        } else if (item.kind.isRecent()) {
            StorageKey newKey;
            switch (index) {
                case 1:
                    newKey = StorageKey.RECENT_POST;
                    break;
                default:
                    newKey = StorageKey.RECENT_READ;
                    break;
            }
            newItem = new Item(newKey);
        } else {
            newItem = item.copy();
            newItem.sortKey = sortOrder;
        }
        currentItem = newItem;
        onDataRefresh();
    }

    /**
     * Shows prev on any page but 1, and next while page < pages. For example, page 5 of 5 shows
     * prev and hides next as INVISIBLE, which keeps its space, while prev is hidden with GONE.
     */
    protected void updatePageButtons() {
        if (listState.currentItem.page != 1) {
            prevButton.setVisibility(View.VISIBLE);
        } else {
            prevButton.setVisibility(View.GONE);
        }

        if (listState.currentItem.page < listState.currentItem.pages) {
            nextButton.setVisibility(View.VISIBLE);
        } else {
            nextButton.setVisibility(View.INVISIBLE);
        }
    }
}
