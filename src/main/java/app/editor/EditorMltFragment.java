/*
 * Shows the posts of one item in a RecyclerView and lets the user jump to titled posts or import
 * the item's text into the database. The item comes from the arguments; onResume calls reload
 * while the list has no adapter, which rereads font preferences and runs loadPosts on a background
 * scheduler. Each load replaces the inherited listState, sets both titles and either builds the
 * adapter or shows an error message. Jump builds a 1-based index of titled posts for
 * JumpSliderDialog, whose choice returns through onPageSelected. Import reads text from the web or
 * a file and passes it to AaFileIo behind a waiting view.
 */
package app.editor;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.nortator.JumpSliderDialog;

import app.support.Logger;

import settings.PrefKey;

import app.adapter.ThreadPostAdapter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.r401.android.view.PanelButton;
import net.r401.yaruobbs.R;
import net.r401.yaruobbs.data.model.Item;
import net.r401.yaruobbs.data.model.Post;

import app.thread.ThreadLoader;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;

import app.settings.FontType;
import app.settings.ListState;
import app.settings.StorageKey;

import app.ui.fragment.RecyclerListFragment;

import app.board.ItemFormatter;
import app.quanerel.AaFileIo;
import app.history.ItemLoader;
import app.file.FileUtil;
import app.mainthread.SchedulerHolder;

public class EditorMltFragment extends RecyclerListFragment implements JumpSliderDialog.PageSelectListener {

    public static final String TAG = "r0";

    private LinearLayout waitingView;
    private TextView waitingMessage;
    private ProgressBar waitingProgress;
    /**
     * The item to load and import; taken from the arguments once, then replaced by
     * listState.currentItem after each completed load.
     */
    private Item item;

    /**
     * Font settings read in loadFontPrefs and passed to each new ThreadPostAdapter.
     */
    private int fontSize;
    private int fontSizeMin;
    private Typeface typeface;

    private ThreadPostAdapter adapter;
    /**
     * Shared by loadPosts and importData; starting either one unsubscribes whichever is running,
     * so only the latest one delivers results.
     */
    private Subscription loadSubscription;

    private PanelButton jumpButton;
    private PanelButton importButton;

    /**
     * Both listeners are built once in the constructor; the import listener reads the item field
     * at click time, so it imports the item of the latest load.
     */
    private final View.OnClickListener jumpClickListener;
    private final View.OnClickListener importClickListener;

    public EditorMltFragment() {
        super();
        jumpClickListener = this::onJumpClick;
        importClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                importData(item);
            }
        };
    }

    /**
     * Returns the 0-based index of the last visible row, or 0 while there is no layout manager or
     * adapter yet.
     */
    private int currentPosition() {
        LinearLayoutManager layoutManager
                = (LinearLayoutManager)recyclerView.getLayoutManager();
        if (layoutManager == null || adapter == null) return 0;

        return layoutManager.findLastVisibleItemPosition();
    }

    private void importData(Item importBase) {
        String importLabel;
        // The label is "note,name", or just the name when note is empty; for note "N" and name "A"
        // it is "N,A".
        if(importBase.note.isEmpty()) {
            importLabel = importBase.name;
        } else {
            importLabel = importBase.note + "," + importBase.name;
        }

        final String key = importBase.key;

        setWaiting(true, getString(R.string.now_downloading));

        Observable.OnSubscribe<String> source = new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> e) {
                // For other kinds text stays empty and is still passed to importText. A file that
                // cannot be read ends the import as failed.
                String text = "";

                StorageKey kind = importBase.kind;
                // Web sets are fetched by key as a thread and local sets are read from the file
                // path held in key, both decoded with the Windows-31j charset.
                if(kind == StorageKey.AAWebSet) {
                    text = new ThreadLoader(getContext()).setCharset("Windows-31j").loadThread(key);
                }  else if(kind == StorageKey.AALocalSet) {
                    try {
                        text =  FileUtil.readText(new File(key), "Windows-31j");
                    } catch (IOException ex) {
                        Logger.logTagged(TAG, ex.toString());
                        e.onError(ex);
                        return;
                    }
                }

                // onNext is sent before importText, so the waiting message switches to importing
                // while the import itself runs on the background thread.
                e.onNext(text);
                Logger.logTagged(TAG, "onSubscribe 1");

                AaFileIo.importText(importLabel, text, database);
                Logger.logTagged(TAG, "onSubscribe 2");

                e.onCompleted();
                Logger.logTagged(TAG, "onSubscribe 3");
            }
        };

        if(loadSubscription != null) {
            loadSubscription.unsubscribe();
        }
        updateProgress(10);
        loadSubscription = Observable.create(source)
                .observeOn(SchedulerHolder.getScheduler())
                .subscribeOn(app.scheduler.SchedulerHolder.getNewThreadScheduler())
                .subscribe(new Observer<String>() {
                    // Both terminal callbacks hide the waiting view and end the subscription; a
                    // snackbar reports success or failure.
                    @Override
                    public void onCompleted() {
                        listener.showSnackbar(
                                getString(R.string.import_succeed)
                        );
                        setWaiting(false, "");
                        loadSubscription.unsubscribe();
                    }

                    @Override
                    public void onNext(String s) {
                        Logger.logTagged(TAG, "onNext " + s);
                        setWaiting(true, getString(R.string.now_importing));
                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger.logTagged(TAG, "ERROR: " + e.toString());
                        listener.showSnackbar(
                                getString(R.string.import_failed)
                        );
                        setWaiting(false, "");
                        loadSubscription.unsubscribe();
                    }
                });
    }

    private void onJumpClick(
            View view
    ) {
        ArrayList<CharSequence> descriptions = new ArrayList<>();
        ArrayList<Integer> positions = new ArrayList<>();

        int index = 0;

        // Without MULTILINE the anchors span the whole body, so only a post that is entirely
        // "【title】" becomes a target labelled with the bracketed text.
        Pattern pattern = Pattern.compile("^【(.*?)】$");
        // For posts "【A】", "x\ny" and "short" the targets are positions 1 and 3, labelled "A" and
        // "short"; the two-line post is skipped.
        for (Post post : listState.posts) {
            String title;
            // index is incremented before use, so positions are 1-based, matching onPageSelected
            // and scrollToPosition, which subtract one before scrolling.
            index++;

            Matcher matcher = pattern.matcher(post.body);
            if(matcher.find()) {
                title = matcher.group(1);
                positions.add(index);
            } else {
                // split drops trailing empty strings, so a body like "abc\n" counts as one line
                // and gets the label "abc".
                int lines = post.body.split("\n").length;
                if(lines >= 2) {
                    continue;
                }

                title = post.body.replace("\n", "");
                positions.add(index);
            }
            descriptions.add(title);
        }

        Logger.logTagged(TAG, "action Jump");

        JumpSliderDialog fragment
                = JumpSliderDialog.newInstance(
                positions,
                descriptions,
                currentPosition(),
                listState.posts.size()
        );

        // The dialog is added as a child fragment into the fragment_root_view container with a
        // fade transition.
        getChildFragmentManager().beginTransaction().add(
            R.id.fragment_root_view,
            fragment,
            JumpSliderDialog.TAG
        ).setTransition(
            FragmentTransaction.TRANSIT_FRAGMENT_FADE
        ).commit();
    }

    private void setupList() {
        // A fresh adapter is built for each load that has posts, using the list's current width
        // and the current font settings.
        adapter= new ThreadPostAdapter(
                this,
                listState.posts,
                recyclerView.getWidth(),
                fontSize,
                fontSizeMin,
                typeface
        );
        recyclerView.setAdapter(adapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
    }

    static public EditorMltFragment newInstance(Item item) {
        EditorMltFragment fragment = new EditorMltFragment();

        Bundle args = new Bundle();
        args.putParcelable("base", item);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Called from onPause and does nothing.
     */
    public void onPostLoad() {

    }

    private void clearPosts() {
        // Nothing is cleared before the first adapter exists; the count is read before clearing so
        // the notified range spans the old rows.
        if (adapter == null) return;

        int itemCount = listState.posts.size();
        listState.posts.clear();
        adapter.notifyItemRangeChanged(0, itemCount);
    }

    @Override
    public void onPageSelected(int pageNumber) {
        Logger.logTagged(TAG, "move : scroll : " + pageNumber);
        // Page numbers below 1 are raised to 1, so the smallest scroll target is row 0.
        if (pageNumber < 1) pageNumber = 1;
        scrollToPosition(pageNumber);
    }

    private void scrollToPosition(int pageNumber) {
        LinearLayoutManager layoutManager = (LinearLayoutManager)recyclerView.getLayoutManager();
        if (layoutManager == null) return;

        //このメソッドは0ベースの番号を受け入れる
        layoutManager.scrollToPositionWithOffset(pageNumber - 1, 0);
    }

    private void loadFontPrefs() {
        // Defaults are 12 and 7 for the two sizes and the SAITAMAAR font file name for the
        // typeface.
        fontSize = preferences.getIntFromString(PrefKey.SP_ETHREAD_AA_FONT_SIZE, 12);
        fontSizeMin = preferences.getIntFromString(PrefKey.SP_ETHREAD_AA_FONT_SIZE_MIN, 7);
        String key = preferences.getString(PrefKey.SP_ETHREAD_AA_FONT_NAME, FontType.SAITAMAAR.getFileName());
        FontType type = FontType.fromFileName(key);

        typeface = type.loadTypeface(getContext());
    }

    private void loadPosts() {
        if(loadSubscription != null){
            loadSubscription.unsubscribe();
        }

        loadSubscription = Observable.create(new Observable.OnSubscribe<ListState>() {
            @Override
            public void call(Subscriber<? super ListState> e) {
                ListState state = new ItemLoader(getContext()).load(item);
                e.onNext(state);
                e.onCompleted();
            }
        }).observeOn(SchedulerHolder.getScheduler())
                .subscribeOn(app.scheduler.SchedulerHolder.getNewThreadScheduler())
                .subscribe(new Observer<ListState>() {
                    @Override
                    public void onCompleted() {
                        Logger.logTagged(TAG, "onComp");
                        updateProgress(100);
                        // The next reload and any import use the item the loader returned as
                        // current, not the one from the arguments.
                        item = listState.currentItem;

                        loadSubscription.unsubscribe();
                        System.gc();
                    }

                    @Override
                    public void onNext(ListState listState) {
                        Logger.logTagged(TAG, "onNext");
                        clearPosts();
                        updateProgress(95);

                        EditorMltFragment.this.listState = listState;
                        setTitleLeft(
                                ItemFormatter.formatItemTitle(
                                        EditorMltFragment.this.listState.currentItem,
                                        getContext()
                                )
                        );
                        setTitleRight(
                                ItemFormatter.formatFilterTitle(
                                        EditorMltFragment.this.listState.filteredCount,
                                        getContext()
                                )
                        );

                        // With no posts the message depends on whether the current item has
                        // non-empty extra; with posts the adapter is rebuilt. The list is made
                        // visible in both cases.
                        if (EditorMltFragment.this.listState.posts.size() == 0) {
                            if (!EditorMltFragment.this.listState
                                    .currentItem
                                    .extra
                                    .isEmpty()) {
                                    setErrorMessages(
                                            getString(R.string.mess_title_no_item_http),
                                            getString(R.string.mess_title_no_item_http_desc)
                                    );
                                showError(0);
                            } else {
                                setErrorMessages(
                                        getString(R.string.mess_title_no_item_editor),
                                        getString(R.string.mess_title_no_item_editor_desc)
                                );

                                showError(-100);
                            }
                        } else {
                            Logger.logTagged(TAG, "load finished");

                            setupList();
                        }

                        recyclerView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger.logTagged(TAG, "onError " + e.getMessage());
                        // A failed load empties the shown posts before the error is displayed.
                        clearPosts();
                        showError(999);
                        loadSubscription.unsubscribe();
                    }
        });
    }

    //show or hide the waiting view
    private void setWaiting(boolean visible, String message) {
        if(visible) {
            waitingView.setVisibility(View.VISIBLE);
            // Showing the view resets the bar to 1 and hiding it resets it to 0, so each wait
            // starts from the same state.
            waitingProgress.setProgress(1);
            waitingMessage.setText(message);
        } else {
            waitingMessage.setText("");
            waitingProgress.setProgress(0);
            waitingView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The options menu is requested in onActivityCreated but cleared here, so the fragment
        // adds no items of its own.
        menu.clear();
    }

    @Override
    public void reload() {
        super.reload();

        // Old posts are dropped and font preferences reread before the new load, so changed font
        // settings apply to the next adapter.
        listState.posts.clear();

        loadFontPrefs();
        loadPosts();
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        layoutResId = R.layout.fragment_editor_mlt;
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // When the parent builds no view, the container is returned and none of the buttons are
        // wired.
        if (view == null) return container;

        waitingView = view.findViewById(R.id.waiting_view);
        waitingMessage = view.findViewById(R.id.waiting_message);
        waitingProgress = view.findViewById(R.id.waiting_progress);

        jumpButton = view.findViewById(R.id.button_jump);
        importButton = view.findViewById(R.id.button_import);

        jumpButton.setOnClickListener(jumpClickListener);
        importButton.setOnClickListener(importClickListener);
        importButton.setEnabledWithBackground(true);

        return view;
    }

    @Override
    public void onDestroy() {
        // Only drops references; onStop has already unsubscribed any running load or import.
        loadSubscription = null;
        listener = null;
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        adapter = null;
    }

    @Override
    public void onPause() {
        onPostLoad();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads as long as no load has reached setupList, for example on the first resume or
        // after a load that returned no posts.
        if(recyclerView.getAdapter() == null) {
            reload();
        }
    }

    @Override
    public void onStop() {
        if(loadSubscription != null) {
            loadSubscription.unsubscribe();
        }
        super.onStop();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle args = getArguments();
        // The item is taken from the arguments only while unset, so an item replaced by a
        // completed load is kept.
        if(args != null && item == null) {
            item = args.getParcelable("base");
        }

        setHasOptionsMenu(true);
    }
}
