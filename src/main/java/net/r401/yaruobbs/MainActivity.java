/*
 * Hosts every screen in one container. A SessionManager, restored from saved state or else from
 * preferences and the history database, holds the current Item and mode. show() turns an Item into
 * one of four main screens, chosen from the session's destination after the push, and replaces any
 * earlier screen with the same tag. Other screens are added on top by open(). Back removes the
 * newest of those before it walks the session history, and results are sent to the fragment whose
 * tag the caller passed.
 */
package net.r401.yaruobbs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.Arrays;
import java.util.List;

import app.bbs.SortKey;
import app.editor.EditorIndexFragment;
import app.editor.EditorMltFragment;
import app.editor.EditorThreadFragment;
import app.history.HistoryDatabase;
import app.list.ListType;
import app.nortator.NortaTorFragment;
import app.nortator.NortaTorFragment2;
import app.post.PostFragment;
import app.post.ThreadFragment;
import app.settings.StorageKey;
import app.settings.ViewType;
import app.support.FeedbackMailBuilder;
import app.support.UpdateChecker;
import app.texteditor.TextEditFragment;
import app.ui.ConfigFragment;
import app.ui.FilterListFragment;
import app.ui.MessageFragment;
import app.ui.fragment.FragmentSwitcher;
import app.ui.fragment.ListActions;
import app.ui.fragment.LoadingFragment;
import contextmenu.BbsEditFragment;
import contextmenu.BbsIndexFragment;
import net.r401.yaruobbs.data.Session.SessionManager;
import net.r401.yaruobbs.data.model.EditAAPart;
import net.r401.yaruobbs.data.model.Item;
import net.r401.yaruobbs.service.UpdateCheckerService;
import net.r401.yaruobbs.service.model.Queue;
import synolin.AaCanvasFragment;
import types.ItemCategory;

/**
 * The app's one activity: hosts the board, thread and editor screens below the toolbar, keeps the
 * navigation session, opens the screens the lists ask for and hands results back by tag.
 */
public class MainActivity extends BaseActivity implements ListActions, BbsEditFragment.Refreshable,
        ConfigFragment.Callback, FilterListFragment.Listener, NortaTorFragment.SelectorCallback,
        NortaTorFragment2.SelectionListener, TextEditFragment.EditCallback {

    /** The four main screens, one per ViewType destination. */
    private static final List<String> MAIN_TAGS = Arrays.asList(
            BbsIndexFragment.TAG, ThreadFragment.TAG, EditorIndexFragment.TAG, EditorThreadFragment.TAG);

    /** The handler that stores a crash trace is installed once per process. */
    private static boolean crashTracesStored;

    /**
     * This is never null after onCreate, and it is saved to the instance state so recreation keeps
     * its place.
     */
    private SessionManager session;
    /**
     * Holds the last value given to setItemId; it is 0 until set and lasts only as long as this
     * activity instance.
     */
    private long copiedId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The handler is installed first, so a crash later in onCreate is also stored.
        storeCrashTraces();
        if (savedInstanceState != null) {
            // A missing key yields null, which falls through to the fresh restore below.
            session = savedInstanceState.getParcelable("session");
        }
        if (session == null) {
            session = new SessionManager();
            session.restore(prefs(), HistoryDatabase.getInstance(this));
        }
        // After recreation the restored fragments already show the right screen, and the service
        // and notification are not repeated on every rotation.
        if (savedInstanceState == null) {
            // A finished update check opens the app on the checked list.
            Item base = getIntent().getParcelableExtra("BASE");
            // The intent extra takes priority over the session's last place.
            show(base != null ? base : session.peek());
            // The marked threads are checked for new posts, and the app for a new version.
            startService(new Intent(this, UpdateCheckerService.class)
                    .putExtra("QUEUE", new Queue(ItemCategory.MARKS)));
            UpdateChecker.showUpdateNotification(this);
        }
    }

    /**
     * After a first launch or an upgrade the notice is shown once.
     */
    @Override
    protected void runVersionMigration(boolean is_first_time) {
        super.runVersionMigration(is_first_time);
        // MessageFragment's tag is not in MAIN_TAGS, so back removes it like any other opened
        // screen.
        open(MessageFragment.newInstance(), MessageFragment.TAG);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("session", session);
    }

    /**
     * An uncaught error is stored under "sp_trace", which BaseActivity shows on the next start.
     */
    private void storeCrashTraces() {
        // The handler is wrapped only once per process; without the flag, each recreated activity
        // would chain another wrapper.
        if (crashTracesStored) return;
        crashTracesStored = true;
        // The application context is captured instead of the activity, so the handler does not
        // keep this activity reachable.
        final Context app = getApplicationContext();
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            app.getSharedPreferences("sp_trace", Context.MODE_PRIVATE)
                    .edit().putString("sp_trace", Log.getStackTraceString(error)).commit();
            // Passing the error on keeps the default crash behaviour after the trace is stored.
            if (previous != null) previous.uncaughtException(thread, error);
        });
    }

    private SharedPreferences prefs() {
        return settings.getPreferences();
    }

    /**
     * Makes item the session's current place and shows the main screen for it.
     */
    private void show(Item item) {
        // The mode is switched before the push, so the item is recorded under the mode it belongs
        // to.
        if (item.resolveMode() != session.getMode()) {
            session.setMode(item.resolveMode(), prefs());
        }
        session.push(item, prefs());
        // The screen is chosen from the session state after the push, not from the item directly.
        ViewType destination = session.resolveDestination();
        Fragment screen;
        String tag;
        switch (destination) {
            case GO_BBS_THREAD:
                screen = ThreadFragment.newInstance(item);
                tag = ThreadFragment.TAG;
                break;
            case GO_EDITOR_INDEX:
                screen = EditorIndexFragment.newInstance(item);
                tag = EditorIndexFragment.TAG;
                break;
            case GO_EDITOR_THREAD:
                screen = EditorThreadFragment.newInstance(item);
                tag = EditorThreadFragment.TAG;
                break;
            // This covers GO_BBS_INDEX and any other destination.
            default:
                screen = BbsIndexFragment.newInstance(item);
                tag = BbsIndexFragment.TAG;
                break;
        }
        FragmentManager manager = getSupportFragmentManager();
        Fragment old = manager.findFragmentByTag(tag);
        if (old != null) {
            // commitNow removes the old instance before the add, so each main tag maps to one
            // fragment, which the tag lookups in refresh, updateText and onBackPressed rely on.
            manager.beginTransaction().remove(old).commitNow();
        }
        manager.beginTransaction().add(R.id.main_container, screen, tag).commitNow();
        // A hidden screen is not paused, so the thread and the entry list keep their place first.
        Fragment thread = manager.findFragmentByTag(ThreadFragment.TAG);
        // The check is skipped when the destination is this screen, because the fragment found is
        // then the instance just added.
        if (thread != null && destination != ViewType.GO_BBS_THREAD) {
            ((ThreadFragment) thread).saveViewingState();
        }
        Fragment entries = manager.findFragmentByTag(EditorThreadFragment.TAG);
        if (entries != null && destination != ViewType.GO_EDITOR_THREAD) {
            ((EditorThreadFragment) entries).saveScrollPosition();
        }
        FragmentSwitcher.switchFragment(destination, manager, null);
    }

    /**
     * Adds a screen over the main ones; it removes itself when it closes.
     */
    private void open(Fragment fragment, String tag) {
        // Nothing is added to the back stack, so onBackPressed removes these screens by hand.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.main_container, fragment, tag)
                .commit();
    }

    @Override
    public void onBackPressed() {
        FragmentManager manager = getSupportFragmentManager();
        List<Fragment> fragments = manager.getFragments();
        // The loop starts from the end, so the most recently added screen in the container is
        // closed first.
        for (int i = fragments.size() - 1; i >= 0; i--) {
            Fragment top = fragments.get(i);
            // A screen added without a tag is also removed, since MAIN_TAGS never contains null.
            if (top.getId() == R.id.main_container && !MAIN_TAGS.contains(top.getTag())) {
                manager.beginTransaction().remove(top).commitNow();
                // The main screen is reloaded so it reflects anything the closed screen changed.
                refresh();
                return;
            }
        }
        Item current = session.peek();
        // A board list or editor set has nothing earlier in the session, so back is passed to
        // handleBackPress.
        if (current.kind == StorageKey.BBSes || current.kind.isEditorSet()) {
            handleBackPress();
        } else {
            show(session.popVisible(prefs()));
        }
    }

    public void clearBackStack() {
        // This pops every back-stack entry.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    // ListActions ---------------------------------------------------------------------------------

    /**
     * Reloads the main screen that is showing.
     */
    @Override
    public void refresh() {
        for (String tag : MAIN_TAGS) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
            // Hidden screens are skipped and reload only when they are shown again.
            if (fragment instanceof LoadingFragment && fragment.isVisible()) {
                ((LoadingFragment) fragment).onDataRefresh();
            }
        }
        // The menu is rebuilt even when no screen reloaded.
        invalidateOptionsMenu();
    }

    /**
     * A list may open another one in place (a board, a search, a page); the session follows it so
     * that back returns there. Screens hidden below the current one may reload too: theirs is not
     * followed.
     */
    @Override
    public void onItemLoaded(Item item) {
        if (item != null) {
            // While a thread is showing, a thread item maps to GO_BBS_THREAD and is pushed, but a
            // hidden board list reloading maps to GO_BBS_INDEX and is not. A null item is neither
            // pushed nor logged.
            if (screenFor(item) == session.resolveDestination()) session.push(item, prefs());
            logScreenView(item.kind.name());
        }
        invalidateOptionsMenu();
    }

    private static ViewType screenFor(Item item) {
        // The first match wins, so a kind that is both an AA story set and a set list maps to the
        // entry list.
        if (item.kind.isAaStorySet()) return ViewType.GO_EDITOR_THREAD;
        if (item.kind.isSetList()) return ViewType.GO_EDITOR_INDEX;
        return item.kind.isThread() ? ViewType.GO_BBS_THREAD : ViewType.GO_BBS_INDEX;
    }

    @Override
    public void setItemId(long id) {
        copiedId = id;
    }

    @Override
    public long getCurrentId() {
        return copiedId;
    }

    @Override
    public void openEditor(Item item, String text) {
        open(PostFragment.newInstance(item, text), PostFragment.TAG);
    }

    @Override
    public void navigateTo(ListType listType, Item item) {
        switch (listType) {
            case MODE_SWITCHER_BBS:
                // Both mode switches ignore item and re-show the session's top under the new mode.
                session.setMode(ViewType.BBS, prefs());
                show(session.peek());
                break;
            case MODE_SWITCHER_EDIT:
                session.setMode(ViewType.EDITOR, prefs());
                show(session.peek());
                break;
            case INDEX_ITEM_LIST_REALOAD:
                // This only reloads and does not navigate.
                refresh();
                break;
            default:
                // show dereferences the item, so it must be non-null here.
                show(item);
                break;
        }
    }

    @Override
    public void submitEditAA(int position, EditAAPart part, Boolean useAaFont, String tag) {
        // The caller's tag travels with the screen so that onEditSaved can find the caller again.
        open(TextEditFragment.newInstance(position, part, useAaFont, tag), TextEditFragment.TAG);
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public void openSetList(int position, Item listKind, int width, String tag) {
        open(NortaTorFragment.newInstance(position, listKind, width, tag), NortaTorFragment.TAG);
    }

    @Override
    public void openWebSetList(int position, Item listKind, int width, String tag) {
        open(NortaTorFragment2.newInstance(position, listKind, width, tag), NortaTorFragment2.TAG);
    }

    @Override
    public void openSynoLin(int position, long editAaId) {
        open(AaCanvasFragment.newInstance(position, editAaId), AaCanvasFragment.TAG);
    }

    @Override
    public void openAaSet(Item item) {
        open(EditorMltFragment.newInstance(item), EditorMltFragment.TAG);
    }

    @Override
    public void updateText(int position, String text) {
        Fragment entries = getSupportFragmentManager().findFragmentByTag(EditorThreadFragment.TAG);
        // instanceof is false for null, so nothing happens when no entry list exists.
        if (entries instanceof EditorThreadFragment) {
            ((EditorThreadFragment) entries).updateItem(position, text);
        }
    }

    @Override
    public void setToolbarVisible(boolean visible) {
        // actionBar comes from BaseActivity.
        if (visible) actionBar.show();
        else actionBar.hide();
    }

    @Override
    public void setDownloadVisible(boolean visible) {
    }

    @Override
    public void onContentViewCreated() {
    }

    @Override
    public void prepareNavigation() {
    }

    @Override
    public void onContextMenuOpened() {
    }

    @Override
    public void sendBugReport(Item item) {
        // The subject is the item's name and the body is the thread URL built from it.
        startActivity(new FeedbackMailBuilder(this)
                .setRecipient("support@mail.example")
                .setSubject(item.name)
                .setBody(new SortKey(item).getThreadUrl())
                .buildIntent());
    }

    @Override
    public void onLoadFailed(Item item) {
    }

    // Results handed back to the screen that asked, found by its tag --------------------------

    @Override
    public void onBack() {
        // Called when a screen closes, so the main screen shows its changes.
        refresh();
    }

    @Override
    public void onFilterClosed() {
        refresh();
    }

    @Override
    public void onSelected(int position, String text, String tag) {
        // A missing tag or a fragment that does not implement the callback is ignored.
        Fragment target = getSupportFragmentManager().findFragmentByTag(tag);
        if (target instanceof NortaTorFragment.SelectorCallback) {
            ((NortaTorFragment.SelectorCallback) target).onSelected(position, text, tag);
        }
    }

    @Override
    public void onCancel(int position, String tag) {
        Fragment target = getSupportFragmentManager().findFragmentByTag(tag);
        // Routed the same way as onSelected, using the caller's tag.
        if (target instanceof NortaTorFragment.SelectorCallback) {
            ((NortaTorFragment.SelectorCallback) target).onCancel(position, tag);
        }
    }

    @Override
    public void onEditSaved(int position, EditAAPart part, String tag) {
        Fragment target = getSupportFragmentManager().findFragmentByTag(tag);
        // Only a fragment that implements EditCallback receives the result.
        if (target instanceof TextEditFragment.EditCallback) {
            ((TextEditFragment.EditCallback) target).onEditSaved(position, part, tag);
        }
    }
}
