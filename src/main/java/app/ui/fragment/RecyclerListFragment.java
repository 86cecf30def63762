/*
 * A list screen base that uses a RecyclerView, on top of LoadingFragment. onCreateView fills the
 * shared fields from the base view, adds a divider decoration, wires the bottom toolbar and loads
 * its slide animations. onActivityCreated then gets the history database and, if no item is set
 * yet, the "base" Item from the arguments. Subclasses build on the protected fields and open the
 * config panels as child fragments over fragment_root_view. onCreateView must return a real view
 * before the title setters or the toolbar are used.
 */
package app.ui.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import app.decoration.DividerDecoration;

import net.r401.yaruobbs.R;
import net.r401.yaruobbs.data.model.Item;

import app.settings.ListState;

import app.ui.ConfigFragment;
import app.ui.ConfigEditorFragment;

import app.history.HistoryDatabase;
import settings.PreferenceStore;
import app.support.Logger;

public class RecyclerListFragment extends LoadingFragment {
    protected RecyclerView recyclerView;
    /**
     * Starts empty; nothing in this class changes it.
     */
    protected ListState listState = new ListState();
    protected TextView titleLeft;
    protected TextView titleRight;

    private Animation slideInAnimation;

    private Animation slideOutAnimation;

    protected LinearLayout bottomToolbar;

    protected PreferenceStore preferences;

    protected HistoryDatabase database;
    /**
     * Item to load; it is filled from the "base" argument only while null.
     */
    protected Item currentItem;

    /**
     * Nothing in this class moves it from 0.
     */
    protected int selectedOrder = 0;


    /**
     * Empty, but setting it as the click listener makes the toolbar clickable, so it consumes taps
     * meant for views behind it.
     */
    private static void onBottomToolbarClick(View view) {

    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);

        // With no base view the container is returned and the fields stay unset.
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
        recyclerView = root.findViewById(R.id.list);


        recyclerView.addItemDecoration(new DividerDecoration(this.context));

        bottomToolbar = root.findViewById(R.id.toolbar_bottom_index2);
        bottomToolbar.setOnClickListener(RecyclerListFragment::onBottomToolbarClick);


        slideInAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.toolbar_bottom_in);
        slideOutAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.toolbar_bottom_out);
        /* 初始化fragment结束 */

        return root;
    }

    protected void setTitleLeft(String title) {
        titleLeft.setText(title);
    }

    /**
     * Only sets the text; unlike IndexFragment2, an empty title leaves the view visible.
     */
    protected void setTitleRight(String title) {
        titleRight.setText(title);
    }


    /**
     * Adds the settings panel to the child manager, tagged with ConfigFragment.TAG so
     * findFragmentByTag can locate it.
     */
    protected void showConfigFragment() {
        Fragment configFragment = ConfigFragment.newInstance();
        FragmentManager manager = getChildFragmentManager();
        manager.beginTransaction()
                .add(R.id.fragment_root_view, configFragment, ConfigFragment.TAG)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .commit();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.logTagged(logTag, "onActivityCreated");
        database = HistoryDatabase.getInstance(this.context);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // A currentItem set before this point wins over the argument.
            if (currentItem == null) {
                currentItem = bundle.getParcelable("base");
            }
        }
    }

    /**
     * Same as showConfigFragment, but with the editor settings panel and its own tag.
     */
    protected void showEditorConfigFragment() {
        Fragment configFragment = ConfigEditorFragment.newInstance();
        FragmentManager manager = getChildFragmentManager();
        manager.beginTransaction()
                .add(R.id.fragment_root_view, configFragment, ConfigEditorFragment.TAG)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .commit();
    }
}
