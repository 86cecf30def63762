/*
 * Lists the posts of one edit set and turns item taps and toolbar buttons into edits on them.
 * reload cancels any running load and runs ItemLoader on the scheduler given to subscribeOn. The
 * result arrives on the scheduler given to observeOn. There, onNext swaps in the new listState and
 * builds either the adapter or an empty-list message, and onCompleted takes currentItem from that
 * state. The edit methods write to the database, the shown list, or both, and notify the adapter
 * for rows they change; several also refresh editAASet.createdAt. swapMode is shared by the
 * buttons, the adapter and the drag callback. scrollTo takes a 1-based position, while
 * saveScrollPosition stores the 0-based first visible row in currentItem.line.
 */
package app.editor;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.nortator.JumpSliderDialog;
import app.adapter.EditablePostAdapter;
import app.board.ItemFormatter;
import app.history.ItemLoader;
import app.list.ListType;
import settings.PrefKey;
import app.screenshot.ScreenshotSaver;
import app.settings.AaMode;
import app.settings.FontType;
import app.settings.ListState;
import app.settings.StorageKey;
import app.support.Logger;
import app.texteditor.TextEditFragment;
import app.ui.ConfigFragment;
import app.ui.fragment.RecyclerListFragment;
import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import touch.DragStarter;
import touch.ItemTouchCallback;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.r401.android.view.PanelButton;
import net.r401.yaruobbs.R;
import net.r401.yaruobbs.data.model.EditAA;
import net.r401.yaruobbs.data.model.EditAAPart;
import net.r401.yaruobbs.data.model.EditAASet;
import net.r401.yaruobbs.data.model.Item;
import net.r401.yaruobbs.data.model.Post;

import app.nortator.JumpSliderDialog.PageSelectListener;

/**
 * 編集スレッド画面です。
 */
public class EditorThreadFragment extends RecyclerListFragment implements PageSelectListener, DragStarter, ItemMenuFragment.ActionListener, TextEditFragment.EditCallback, ConfigFragment.Callback {

    /**
     * 画面タグ
     */
    public static final String TAG = "h0";

    // 設定値
    private int aaFontSize;      // AAフォントサイズ
    private int aaFontSizeMin;   // AAフォントサイズ最小値
    private int textFontSize;    // テキストフォントサイズ
    private Typeface aaTypeface;      // AAフォントタイプ
    private Typeface defaultTypeface; // テキストフォントタイプ

    /**
     * Edit-set record loaded in onActivityCreated by currentItem.id; several edit methods set its
     * createdAt to now and save it.
     */
    private EditAASet editAASet;
    private AaMode editMode;

    // 0:通常 1:削除 2:挿入 3:ドラッグ＆ドロップ
    private int swapMode = 0;

    /**
     * Null before setupAdapter runs and after onDestroyView; the edit methods that notify it need
     * it to be set.
     */
    private EditablePostAdapter adapter;
    /**
     * The load in progress; reload unsubscribes it before starting another, and onStop cancels it.
     */
    private Subscription loadSubscription;

    /**
     * Set by insertItem's timer when the new row is the last one, and cleared by the next
     * setupAdapter after it scrolls to the end.
     */
    private boolean scrollToEndPending = false;

    // ドラッグ＆ドロップ関連
    private ItemTouchCallback touchCallback;
    /**
     * Created in setupAdapter; startDrag forwards to it, so a drag needs an adapter to have been
     * set up first.
     */
    private ItemTouchHelper touchHelper;


    /**
     * 「ジャンプ」ボタンクリック
     */
    private final View.OnClickListener onJumpClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Positions are 1-based: position is incremented before it is stored, so the first
            // post is 1.
            int position = 0;

            Pattern pattern = Pattern.compile("^【(.*?)】$");

            ArrayList<Integer> positions = new ArrayList<>();
            ArrayList<CharSequence> labels = new ArrayList<>();

            // 選択肢作成
            for (Post post : listState.posts) {
                Matcher matcher = pattern.matcher(post.body);
                position++;
                // A post is kept if its body is a single 【…】 line, labelled by the bracket
                // contents, or if split yields fewer than two lines, labelled by its body. Posts
                // 【A】, x\ny and z give positions 1 and 3 with labels A and z.
                if (matcher.find()) {
                    positions.add(position);
                    labels.add(matcher.group(1));
                } else if (post.body.split("\n").length < 2) {
                    positions.add(position);
                    labels.add(post.body.replace("\n",""));
                }
            }

            // ページジャンプスライダーダイアログ表示
            Logger.logTagged(TAG, "action Jump");
            // The dialog gets the 0-based last visible row and the post count; the chosen page
            // comes back through onPageSelected.
            JumpSliderDialog dialog = JumpSliderDialog.newInstance(positions, labels, getLastVisiblePosition(), listState.posts.size());
            getChildFragmentManager().beginTransaction().add(R.id.fragment_root_view, dialog, JumpSliderDialog.TAG).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit();
        }
    };

    /**
     * 「入れ替え」ボタンクリック
     */
    private final View.OnClickListener onSwapClickListener = new View.OnClickListener() {
        // Mode 3 toggles back to 0; every other mode, including 1 and 2, goes to 3.
        @Override
        public void onClick(View v) {
            // スワップモード切り替え
            swapMode = (swapMode != 3 ? 3 : 0);

            Logger.logTagged(TAG, "action swap " + swapMode);
            if (touchCallback != null) {
                // スワップモード時のみドラッグ＆ドロップ有効化
                touchCallback.setDragEnabled(swapMode == 3);
            }
            if (adapter != null) {
                adapter.setMode(swapMode);
            }
        }
    };

    /**
     * 「追加」ボタンクリック
     */
    private final View.OnClickListener onAddClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Logger.logTagged(TAG, "action ADD");

            // 編集アイテムの最後にスクロール
            int endPosition = listState.posts.size();
            scrollTo(endPosition);

            insertItem(endPosition);
        }
    };

    /**
     * 「挿入-削除」ボタンクリック
     */
    private final View.OnClickListener onInsertRemoveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Logger.logTagged(TAG, "action insert/remove");
            // Cycles 0 to 2 with the add icon, 2 or 3 to 1 with the remove icon, and 1 to 0, which
            // keeps the current icon.
            switch (swapMode) {
                case 0:
                    insertRemoveButton.setImageResource(R.drawable.ic_add_circle_outline_black_24dp);
                    swapMode = 2;
                    break;

                case 2:
                case 3:
                    swapMode = 1;
                    insertRemoveButton.setImageResource(R.drawable.ic_remove_circle_outline_black_24dp);
                    break;

                default:
                    swapMode = 0;
                    break;
            }

            if (adapter != null) {
                adapter.setMode(swapMode);
            }
        }
    };

    /**
     * 「ホーム」ボタンクリック
     */
    private final View.OnClickListener onHomeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Logger.logTagged(TAG, "action home");
            // Stores the first visible row before navigating away from the editor list.
            saveScrollPosition();
            listener.navigateTo(ListType.MODE_SWITCHER_BBS, null);
        }
    };

    // ACTION BAR RIGHT
    private PanelButton jumpButton;
    private PanelButton swapButton;

    // ACTION BOTTOM
    private PanelButton addButton;
    private PanelButton insertRemoveButton;
    private PanelButton homeButton;

    /**
     * Adds ItemMenuFragment as a child over fragment_root_view; this fragment implements its
     * ActionListener through onItemMenuAction.
     */
    private void showItemMenu(int position) {
        ItemMenuFragment f = ItemMenuFragment.newInstance(position);
        getChildFragmentManager().beginTransaction().add(R.id.fragment_root_view, f, ItemMenuFragment.TAG).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit();
    }

    /**
     * index is the EditAA entry id, not a list position. AA items go to openSynoLin; other types
     * open the first part from getEditAAPartsByDel, and one is created if none comes back.
     */
    private void openEditor(int position, long index) {

        // scrollTo is 1-based, so passing 0-based row 4 scrolls to index 3, the row just above the
        // one being opened.
        scrollTo(position);

        if (currentItem.viewType == AaMode.AA) {
            // AA AAエディタ呼び出し
            listener.openSynoLin(position, index);
        } else {
            // 通常テキスト テキストエディタ呼び出し

            // 指定indexのパートを取得します
            ArrayList<EditAAPart> entries = database.getEditAAPartsByDel(index, false);
            EditAAPart part;
            // A new part gets an orderNo from the current time and a label made of the view type's
            // label plus 1. The value setEditAAPart returns becomes its partId.
            if (entries.size() == 0) {
                // データが無い場合は1本分だけ新規作成して取得
                part = new EditAAPart();
                part.entryId = index;
                part.type = currentItem.viewType.toRenderMode();
                part.orderNo = System.currentTimeMillis();
                part.label = String.format("%s%s", currentItem.viewType.getLabel(), 1);
                part.partId = database.setEditAAPart(part);
            } else {
                // データが取得できている場合は1本目のみを取得
                part = entries.get(0);
            }
            listener.submitEditAA(position, part, false, TAG);
        }
    }

    /**
     * 表示リスト中の先頭位置を取得します。
     *
     * @return 先頭表示位置
     */
    private int getFirstVisiblePosition() {
        LinearLayoutManager llm = (LinearLayoutManager) recyclerView.getLayoutManager();
        // Returns 0 without a layout manager or adapter; with no visible rows
        // findFirstVisibleItemPosition gives RecyclerView.NO_POSITION, which is -1.
        if (llm == null || adapter == null) {
            return 0;
        }
        return llm.findFirstVisibleItemPosition();
    }

    /**
     * Same fallbacks as getFirstVisiblePosition; used only as the starting point of the jump
     * dialog.
     */
    private int getLastVisiblePosition() {
        LinearLayoutManager llm = (LinearLayoutManager) recyclerView.getLayoutManager();
        if (llm == null || adapter == null) {
            return 0;
        }
        return llm.findLastVisibleItemPosition();
    }

    /**
     * Builds a fresh adapter over listState.posts with the font values from loadSettings and the
     * current swapMode, so loadSettings must have run first, as reload ensures.
     */
    private void setupAdapter() {
        adapter = new EditablePostAdapter(this,
                listState.posts,
                recyclerView.getWidth(),
                aaFontSize, aaFontSizeMin, aaTypeface, textFontSize, defaultTypeface,
                currentItem.kind != StorageKey.AAPaletteSet, swapMode,
                this);

        recyclerView.setAdapter(adapter);
        // The layout manager is replaced on each call, so the scrollTo calls below use the new
        // one.
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // データ操作可能にする
        touchCallback = new ItemTouchCallback(adapter);
        // clearItems has already reset swapMode to 0 before setupAdapter runs in onNext, so
        // disabled drag matches the mode the adapter gets.
        touchCallback.setDragEnabled(false);  // 初期状態は有効化しない
        touchCallback.setSwipeEnabled(false); // スワイプは無効化

        // ItemTouchHelper生成＋紐づけ
        touchHelper = new ItemTouchHelper(touchCallback);
        touchHelper.attachToRecyclerView(recyclerView);

        // A pending scroll to the end wins over the saved position. line holds a 0-based first
        // visible row, so line 5 gives scrollTo(6) and index 5. line 0 skips scrolling.
        if (scrollToEndPending) {
            scrollTo(listState.posts.size());
            scrollToEndPending = false;
        } else {
            if (currentItem.line > 0) {
                scrollTo(currentItem.line + 1);
            }
        }
    }

    static public EditorThreadFragment newInstance(Item item) {
        EditorThreadFragment f = new EditorThreadFragment();

        Bundle args = new Bundle();
        args.putParcelable("base", item);

        f.setArguments(args);
        return f;
    }

    /**
     * Copies the entry whose id the copy action stored through listener.setItemId into this
     * thread, part by part, and inserts it after the first visible row.
     */
    private void pasteItem() {

        // The paste goes right after the first visible row. First visible 3 gives position 4 and
        // orderNo 5. With no rows it goes in first.
        int position = listState.posts.isEmpty() ? 0 : getFirstVisiblePosition() + 1;
        // onPrepareOptionsMenu hides the paste item while the copied id is 0.
        long index = listener.getCurrentId();

        // INDEX
        // コピー元となるEditAAデータを取得
        EditAA source = database.getEditAA(index);

        // コピー先となるEditAAデータを作成+保存
        EditAA target = new EditAA();
        // The copy belongs to the current thread; the id setEditAA returns becomes the entry id
        // that the copied parts point to.
        target.threadId = currentItem.id;
        target.orderNo = position + 1;
        target.body = source.body;
        target.entryId = database.setEditAA(target);

        // PART
        // コピー先パート数分のレコードを作成+保存
        for (EditAAPart pSource : database.getEditAAPartsByDel(index, false)) {
            // withEntryId gives a part that points at the new entry; each saved copy gets its own
            // partId and is added to target.parts.
            EditAAPart pTarget = pSource.withEntryId(target.entryId);
            pTarget.partId = database.setEditAAPart(pTarget);
            target.parts.add(pTarget);
        }

        // sequenceを更新
        if (position > 0) {
            // renumberEditAA is called only when a row comes before the insertion point, and it
            // gets that row's id and the thread id.
            Post oldPost = listState.posts.get(position - 1);
            database.renumberEditAA(oldPost.id, currentItem.id);
        }
        // 一覧にレコード追加
        if (listState.posts.size() != 0) {
            listState.posts.add(position, target.toPost(currentItem.viewType));
            adapter.notifyItemInserted(position);
            adapter.notifyItemRangeChanged(position, listState.posts.size());
        } else {
            // With an empty list the rows are rebuilt from storage through reloadItem instead of
            // being inserted in place.
            reloadItem(currentItem);
        }
    }

    /**
     * Resets swapMode and empties the shown list; without an adapter the posts are left as they
     * are.
     */
    private void clearItems() {
        // スワップモードは初期化
        swapMode = 0;

        if (adapter != null) {
            int size = listState.posts.size();
            listState.posts.clear();
            adapter.notifyItemRangeChanged(0, size);
            adapter.setMode(swapMode);
            Logger.logTagged(TAG, "DATA REMOVED " + listState.posts.size());
        }
    }

    /**
     * Shows the list in place of the empty message, with an adapter over the current posts.
     */
    private void showListContent() {
        // Only insertItem calls this, when the list grows from 0 rows to 1.
        messageView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        setupAdapter();
    }

    /**
     * 指定位置へスクロールします。
     */
    private void scrollTo(int position) {
        LinearLayoutManager llm = (LinearLayoutManager) recyclerView.getLayoutManager();
        if (llm == null) {
            return;
        }
        // Position 1 maps to index 0, so callers pass a 0-based row plus 1 to bring that row into
        // view.
        llm.scrollToPosition(position - 1);
    }

    /**
     * Also 1-based, but scrollToPositionWithOffset with offset 0 puts the target row at the top
     * instead of only bringing it into view.
     */
    private void smoothScrollTo(int position) {
        LinearLayoutManager llm = (LinearLayoutManager) recyclerView.getLayoutManager();
        if (llm == null) {
            return;
        }
        llm.scrollToPositionWithOffset(position - 1, 0);
    }

    /**
     * Values used when a setting is absent: AA size 12, AA minimum 7, text size 14, and the
     * SAITAMAAR font file.
     */
    private void loadSettings() {
        aaFontSize = preferences.getIntFromString(PrefKey.SP_ETHREAD_AA_FONT_SIZE, 12);
        aaFontSizeMin = preferences.getIntFromString(PrefKey.SP_ETHREAD_AA_FONT_SIZE_MIN, 7);
        textFontSize = preferences.getIntFromString(PrefKey.SP_ETHREAD_TEXT_FONT_SIZE, 14);

        // アスキーアートフォント設定
        final String aaFontString = preferences.getString(PrefKey.SP_ETHREAD_AA_FONT_NAME, FontType.SAITAMAAR.getFileName());

        // フォントタイプ作成
        aaTypeface = FontType.fromFileName(aaFontString).loadTypeface(getContext());
        defaultTypeface = Typeface.DEFAULT;

        // selectedOrder goes back to 0 on every reload, because reload calls loadSettings.
        selectedOrder = 0;

        // 編集モード設定
        editMode = currentItem.viewType;
    }

    /**
     * Only FileNotFoundException is caught; it prints the stack trace and shows the screenshot
     * error snackbar.
     */
    private void saveScreenshot(Post item) {
        try {
            ScreenshotSaver.save(item.body, aaTypeface, aaFontSize, getActivity());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            listener.showSnackbar(getString(R.string.mess_screen_shot_error));
        }
    }

    //
    // Main Event Override
    //

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing first leaves only the editor_thread items in the menu.
        menu.clear();

        inflater.inflate(R.menu.editor_thread, menu);
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layoutResId = R.layout.fragment_editor_thread;

        // レイアウト作成
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // When the parent returns no view, the container is returned and no buttons get listeners.
        if (view == null) return container;

        // ボタン取得
        jumpButton = view.findViewById(R.id.button_jump);
        swapButton = view.findViewById(R.id.button_swap);

        addButton = view.findViewById(R.id.button_add);
        insertRemoveButton = view.findViewById(R.id.button_insert_remove_circle);
        homeButton = view.findViewById(R.id.button_home);

        // クリックイベント設定
        jumpButton.setOnClickListener(onJumpClickListener);
        swapButton.setOnClickListener(onSwapClickListener);

        addButton.setOnClickListener(onAddClickListener);
        insertRemoveButton.setOnClickListener(onInsertRemoveClickListener);
        homeButton.setOnClickListener(onHomeClickListener);

        return view;
    }

    @Override
    public void onDestroy() {
        loadSubscription = null;
        listener = null;
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        adapter = null;
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // オプションメニュー選択
        switch (item.getItemId()) {
            case R.id.menu_paste:
                // 複写貼り付け
                pasteItem();
                return true;
            case R.id.menu_config_ethread:
                // 設定ダイアログ表示
                showConfigFragment();
                return true;
            case R.id.menu_econfig_ethread:
                // 編集モード設定ダイアログ
                showEditorConfigFragment();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        // Keeps currentItem.line and the stored line in step each time the screen pauses.
        saveScrollPosition();

        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // アクションバーのアクションメニュー制御
        MenuItem actionPaste = menu.findItem(R.id.menu_paste);
        if (actionPaste != null) {
            actionPaste.setVisible(listener.getCurrentId() != 0);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // A list with no adapter, as on first show, triggers a full reload; otherwise the shown
        // list is kept.
        if (recyclerView.getAdapter() == null) {
            reload();
        }
    }

    //
    // Implements ItemMenuFragment
    //

    @Override
    public void onItemMenuAction(int action, int position) {

        // Positions past the end are ignored; the other position handlers use the same guard.
        if (listState.posts.size() - 1 < position) {
            return;
        }

        Post item = listState.posts.get(position);

        // 101 copies the body and remembers the post id for pasting, 104 deletes the row, 103
        // saves a screenshot; other codes do nothing.
        switch (action) {
            case 101: {
                // テキストコピー
                listener.copyToClipboard(item.body);

                // メッセージ表示
                listener.showSnackbar(getString(R.string.clipboard_copied));
                // Storing the id and invalidating the options menu makes onPrepareOptionsMenu show
                // the paste item.
                listener.setItemId(item.id);
                // 貼り付け開始
                if (getActivity() != null) {
                    getActivity().invalidateOptionsMenu();
                }
                break;
            }
            case 104: {
                // 削除
                deleteItem(position);
                break;
            }
            case 103: {
                // スクリーンショット
                saveScreenshot(item);
                break;
            }
        }
    }

    //
    // Lifecycle
    //

    //region Lifecycle
    // --------------------------------------------------
    @Override
    public void onStop() {

        // 読み込み中イベントの待受解除
        if (loadSubscription != null) {
            // Unsubscribing stops a running load from delivering its callbacks after the screen
            // stops.
            loadSubscription.unsubscribe();
        }
        super.onStop();
    }

    //endregion

    //
    // Implement PageSelectListener
    //

    //region PageSelectListener
    // --------------------------------------------------
    @Override
    public void onPageSelected(int page) {
        Logger.logTagged(TAG, "move : scroll : " + page);
        // Pages below 1 are clamped to 1; page 5 puts index 4 at the top.
        smoothScrollTo(page < 1 ? 1 : page);
    }
    //endregion

    //
    // Implements DragStarter
    //

    //region DragStarter
    // --------------------------------------------------
    @Override
    public void startDrag(RecyclerView.ViewHolder viewHolder) {
        // touchHelperから直接呼ぶ
        touchHelper.startDrag(viewHolder);
    }
    //endregion

    //
    // Implements RecyclerListFragment
    //

    //region RecyclerListFragment
    // --------------------------------------------------
    @Override
    public void reload() {
        // The order is: clear the posts, reload settings that the adapter built in onNext needs,
        // cancel any earlier load, then start the new one.
        super.reload();

        // 設定再読み込み
        listState.posts.clear();
        loadSettings();

        // 事前に処理中のものがあったら中断
        if (loadSubscription != null) loadSubscription.unsubscribe();
        Logger.logTagged(TAG, "load[thread param] " + currentItem.category + " " + currentItem.boardId + " " + currentItem.threadId);

        //　読み込み処理
        loadSubscription = Observable.create(new Observable.OnSubscribe<ListState>() {
            // The load runs on the scheduler given to subscribeOn, and its result arrives on the
            // one given to observeOn.
            @Override
            public void call(Subscriber<? super ListState> subscriber) {

                // 対象データを読み込み
                ItemLoader loader = new ItemLoader(EditorThreadFragment.this.getContext());
                ListState result = loader.load(currentItem);
                // Emits exactly one result and then completes, so onNext always runs before
                // onCompleted.
                subscriber.onNext(result);
                subscriber.onCompleted();
            }
        }).observeOn(app.mainthread.SchedulerHolder.getScheduler()).subscribeOn(app.scheduler.SchedulerHolder.getNewThreadScheduler()).subscribe(new Observer<ListState>() {
            @Override
            public void onCompleted() {
                Logger.logTagged(TAG, "onComp");
                // Progress ends at 100 here, after onNext has set it to 95.
                updateProgress(100);
                // Depends on onNext having replaced listState. On completion, currentItem is taken
                // from the loaded state.
                currentItem = listState.currentItem;
                // The listener learns of the current item on both completion and error.
                listener.onItemLoaded(currentItem);

                loadSubscription.unsubscribe();
                System.gc();
            }

            @Override
            public void onError(Throwable e) {
                Logger.logTagged(TAG, "onError " + e.getMessage());
                // On failure the list is emptied and error 999 is shown, while currentItem keeps
                // its old value.
                clearItems();
                showError(999);
                listener.onItemLoaded(currentItem);
                loadSubscription.unsubscribe();
            }

            @Override
            public void onNext(ListState listState) {
                Logger.logTagged(TAG, "onNext");

                // アイテム一覧を更新
                clearItems();
                // clearItems runs before listState is replaced, so it empties the old list that
                // the adapter was built over.
                updateProgress(95);
                EditorThreadFragment.this.listState = listState;
                setTitleLeft(ItemFormatter.formatItemTitle(EditorThreadFragment.this.listState.currentItem, EditorThreadFragment.this.getContext()));
                setTitleRight(ItemFormatter.formatFilterTitle(EditorThreadFragment.this.listState.filteredCount, EditorThreadFragment.this.getContext()));

                // コンテンツの中身あるかどうかを判定＆非表示モード設定
                if (EditorThreadFragment.this.listState.posts.size() == 0) {
                    // An empty result picks one of two messages by whether currentItem.extra is
                    // empty, and no adapter is built in that case.
                    if (!EditorThreadFragment.this.listState.currentItem.extra.isEmpty()) {
                        // ダウンロード失敗時
                        setErrorMessages(EditorThreadFragment.this.getString(R.string.mess_title_no_item_http), EditorThreadFragment.this.getString(R.string.mess_title_no_item_http_desc));
                        showError(0);
                    } else {
                        // 編集データなし
                        setErrorMessages(EditorThreadFragment.this.getString(R.string.mess_title_no_item_editor), EditorThreadFragment.this.getString(R.string.mess_title_no_item_editor_desc));
                        showError(-100);
                    }
                } else {
                    // データ読み込み完了時
                    Logger.logTagged(TAG, "load finished");
                    setupAdapter();
                }
                // 一覧を表示
                recyclerView.setVisibility(View.VISIBLE);
            }
        });

    }
    //endregion

    //
    // Implements TextEditFragment callback
    //

    //region TextEditFragment
    // --------------------------------------------------
    @Override
    public void onEditSaved(int position, EditAAPart part, String fragmentName) {

        // Saves the edited part, then copies its text into the entry record and the shown post.
        if (listState.posts.size() - 1 < position) {
            return;
        }

        // Save
        database.setEditAAPart(part);

        // 一覧タイトルを更新してUIリフレッシュ
        // 本文カラムも更新
        EditAA header = database.getEditAA(part.entryId);
        // The header body is overwritten with the full part text, and quoted is reset.
        header.body = part.text;
        header.quoted = false;
        database.setEditAA(header);
        Post item = listState.posts.get(position);
        item.body = part.text;

        adapter.notifyItemChanged(position);
        adapter.notifyItemRangeChanged(position, position);
        Logger.logTagged(TAG, "itemSaved:" + position);

        // While messageView is visible the list is rebuilt and the method returns, so createdAt is
        // not updated on that path.
        if (messageView.getVisibility() == View.VISIBLE) {
            // 編集パネル表示中はリロード
            reloadItem(currentItem);
            return;
        } else {
            // 前の位置にジャンプ
            new CountDownTimer(300, 300) {

                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    // After 300 ms, scrollTo(position + 1) brings the edited 0-based row back into
                    // view.
                    scrollTo(position + 1);
                }
            }.start();
        }

        // 編集日時更新
        editAASet.createdAt = System.currentTimeMillis();
        database.setEditAASet(editAASet);
    }

    @Override
    public void onBack() {
        // リロード
        reloadItem(currentItem);
    }
    //endregion

    //
    // Edit operations
    //

    //region Edit operations
    // --------------------------------------------------
    public void insertItem(final int position) {

        // Creates an empty entry at the 0-based position, shows it, and 600 ms later opens it in
        // the editor.
        Logger.logTagged(TAG, "INSERT POSITION:" + position);

        // データ挿入
        EditAA target = new EditAA();
        target.threadId = currentItem.id;
        // orderNo is 1-based, so inserting at row 2 stores orderNo 3. setEditAA returns the entry
        // id used for the post and for the editor.
        target.orderNo = position + 1;
        final long index = database.setEditAA(target);
        target.entryId = index;

        // sequenceを更新
        if (position > 0) {
            // As in pasteItem, renumberEditAA runs only when a row comes before the new one.
            Post oldPost = listState.posts.get(position - 1);
            database.renumberEditAA(oldPost.id, currentItem.id);
        }
        // リストデータ追加
        listState.posts.add(position, target.toPost(currentItem.viewType));

        // When this is the only row, showListContent builds the adapter instead of the existing
        // adapter being notified.
        if (listState.posts.size() != 1) {
            // リストUI部品にも反映
            adapter.notifyItemInserted(position);
            adapter.notifyItemRangeChanged(position, listState.posts.size());
        } else {
            // リストデータが0行→1行の時は表示リフレッシュ
            showListContent();
        }

        // エディタ画面を開くためにタイマー動かす
        new CountDownTimer(600, 600) {

            @Override
            public void onTick(long millisUntilFinished) {
                // Do Nothing
            }

            // scrollToEndPending becomes true only for the last row: with 5 rows, position 4 gives
            // 4 > 3, but position 3 does not. setupAdapter consumes it on the next rebuild.
            @Override
            public void onFinish() {

                // 一番下の編集をする場合のみ末尾へスクロール
                scrollToEndPending = (position > listState.posts.size() - 2);

                openEditor(position, index);
            }
        }.start();
    }

    public void updateItem(int position, String text) {

        // Updates the shown post's body and clears its mail; the only database write here is the
        // editAASet timestamp.
        Logger.logTagged(TAG, "itemSaved:" + position);

        // リストデータを変更
        if (listState.posts.size() - 1 < position) {
            return;
        }

        // 一覧タイトルを更新してUIリフレッシュ
        // 本文カラムも更新
        Post item = listState.posts.get(position);
        item.body = text;
        item.mail = "";

        // While messageView is visible the list is reloaded instead of being refreshed in place.
        if (messageView.getVisibility() == View.VISIBLE) {
            // 編集パネル表示中はリロード
            // 編集日時更新
            editAASet.createdAt = System.currentTimeMillis();
            database.setEditAASet(editAASet);
            reloadItem(currentItem);
        } else {
            adapter.notifyItemChanged(position);
            adapter.notifyItemRangeChanged(position, position);
            Logger.logTagged(TAG, "itemSaved:" + position);

            // 前の位置にジャンプ
            new CountDownTimer(300, 300) {

                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    scrollTo(position + 1);
                }
            }.start();
            // 編集日時更新
            editAASet.createdAt = System.currentTimeMillis();
            database.setEditAASet(editAASet);
        }
    }

    public void swapItems(int positionFrom, int positionTo) {
        // バージョンをデータベースから取得して交換

        Logger.logTagged(TAG, "SWAP: " + String.format("%s <--> %s", positionFrom, positionTo));

        // どっちのデータベースも更新
        EditAA editFrom = database.getEditAA(positionFrom);
        EditAA editTo = database.getEditAA(positionTo);
        // The two records' orderNo values are exchanged and both are saved; listState.posts is not
        // changed here.
        int temp = editFrom.orderNo;
        editFrom.orderNo = editTo.orderNo;
        editTo.orderNo = temp;
        database.setEditAA(editFrom);
        database.setEditAA(editTo);

        // 編集日時更新
        editAASet.createdAt = System.currentTimeMillis();
        database.setEditAASet(editAASet);
    }
    //endregion

    //
    // Item click
    //

    //region Item click
    // --------------------------------------------------
    public void onItemClick(View v, int position) {
        Logger.logTagged(TAG, "item click: " + position);

        if (listState.posts.size() - 1 < position) {
            return;
        }

        // Saved before opening the editor, so currentItem.line holds the row the user left from.
        saveScrollPosition();

        Post item = listState.posts.get(position);
        // The post id is passed to openEditor as the entry index.
        openEditor(position, item.id);
    }
    //endregion

    //
    // Item long click
    //

    //region Item long click
    // --------------------------------------------------
    public void onItemLongClick(int position) {
        Logger.logTagged(TAG, "item long click: " + position);

        if (listState.posts.size() - 1 < position) {
            return;
        }

        // アイテムメニュー表示
        showItemMenu(position);
    }
    //endregion

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // editAASet is loaded here, before any edit method stamps createdAt on it.
        super.onActivityCreated(savedInstanceState);

        // 編集データ取得
        editAASet = database.getEditAASet(currentItem.id);

        // オプションメニューを作成する要求
        setHasOptionsMenu(true);
    }

    /**
     * Called after edits, after a back from the editor and after a paste into an empty list, to
     * rebuild the list from storage.
     */
    public void reloadItem(Item item) {
        // Kept invisible until onNext makes the list visible again after the new load.
        recyclerView.setVisibility(View.INVISIBLE);
        clearItems();
        this.currentItem = item;
        reload();
    }

    /**
     * アイテムを削除します。
     */
    public void deleteItem(int position) {
        // リストデータ範囲外の引数を不正とみなし、何もしない
        if (listState.posts.size() - 1 < position) {
            return;
        }

        // 削除対象を取得
        Post item = listState.posts.get(position);

        // リストデータ削除
        listState.posts.remove(position);

        // データベース から削除
        database.deleteEditAA(item.id);

        // リストUI部品に反映
        adapter.notifyItemRemoved(position);
        // Rebinds the rows from position onward, since each of them moved up by one.
        adapter.notifyItemRangeChanged(position, listState.posts.size());

        // 編集日時更新
        editAASet.createdAt = System.currentTimeMillis();
        database.setEditAASet(editAASet);
    }

    /**
     * リスト位置を保存します。
     */
    public void saveScrollPosition() {

        // 最終位置を現在位置に設定し、データベースも更新
        currentItem.line = getFirstVisiblePosition();
        // The 0-based first visible row is kept both in currentItem and in storage; setupAdapter
        // restores it with scrollTo(line + 1).
        database.setEditAASetLine(currentItem.id, currentItem.line);
    }
}
