/*
 * Edits one board entry in a dialog-style fragment. The Item passed to newInstance fills a name
 * field and a URL field, and save or delete writes through HistoryDatabase, then asks the host's
 * Refreshable to reload and closes the dialog. The check button fetches the URL on a new-thread
 * scheduler, pulls a page title from the body and puts it in the name field on the UI thread. Text
 * watchers on both fields keep the nameNotEmpty and urlValid flags and the enabled state of the
 * check and save buttons current. onActivityCreated fills the views that onCreateView looked up.
 */
package contextmenu;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import app.bbs.EditorHistory;
import app.bbs.SortKey;
import content.DefaultContentParser;
import content.PageResult;
import content.TextTransformer;
import app.history.HistoryDatabase;
import app.settings.ItemDraft;
import app.support.Logger;
import app.ui.fragment.BackKeyFragment;

import java.util.Objects;

import net.dralafen.PageLoader;
import net.r401.android.view.TextButton;
import net.r401.yaruobbs.R;
import net.r401.yaruobbs.data.model.Item;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;

/**
 * 掲示板 編集ダイアログ
 */
public class BbsEditFragment extends BackKeyFragment {


    public static final String TAG = "h";

    private EditText nameEdit;
    private EditText urlEdit;

    /**
     * The Item goes into the arguments under "item", where onActivityCreated reads it back, so it
     * is kept when the fragment is recreated.
     */
    public static BbsEditFragment newInstance(Item item) {
        BbsEditFragment fragment = new BbsEditFragment();
        Bundle args = new Bundle();
        args.putParcelable("item", item);
        fragment.setArguments(args);
        return fragment;
    }

    private TextButton checkButton;
    private TextButton saveButton;
    private TextButton deleteButton;
    private TextButton closeButton;

    private ProgressBar progressBar;

    /**
     * Entry being edited; its id is replaced in onActivityCreated by the id of the record
     * repository.getBbs returns, and save sends that id back.
     */
    private Item item;
    private Refreshable refreshListener;
    /**
     * Handle of the running check; it is cancelled before a new check starts and in onStop.
     */
    private Subscription pendingRequest;

    /**
     * URL of the latest check; the background task reads this field when it runs, not the argument
     * given to loadPage.
     */
    private String pendingUrl;

    private HistoryDatabase repository;

    /**
     * Shared by the watchers and the update methods; updateSaveEnabled and updateCheckEnabled both
     * assign urlValid, so the last caller decides its value.
     */
    private boolean nameNotEmpty;
    private boolean urlValid;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set before calling super.onCreateView, whose returned view is searched below;
        // requireNonNull fails at once if that view is null.
        layoutId = R.layout.fragment_context_menu_bbs;
        // Taken again here, since onDestroyView clears it and a view can be made again without a
        // new attach.
        refreshListener = (Refreshable) getCallbacks();

        View view = super.onCreateView(inflater, container, savedInstanceState);
        Objects.requireNonNull(view);
        rootView = view;
        nameEdit = rootView.findViewById(R.id.bbs_name);
        urlEdit = rootView.findViewById(R.id.bbs_url);

        checkButton = rootView.findViewById(R.id.context_menu_bbs_check);
        saveButton = rootView.findViewById(R.id.context_menu_bbs_save);
        deleteButton = rootView.findViewById(R.id.context_menu_bbs_delete);
        closeButton = rootView.findViewById(R.id.context_menu_bbs_close);
        progressBar = rootView.findViewById(R.id.context_menu_bbs_check_progress);

        RelativeLayout outer = rootView.findViewById(R.id.design_outer);
        outer.setOnClickListener(this::onOuterClick);
        LinearLayout inner = rootView.findViewById(R.id.design_inner);
        // The empty listener makes the inner panel take its own clicks, so only taps outside it
        // reach the outer layout, which closes the dialog.
        inner.setOnClickListener(BbsEditFragment::onInnerClick);

        checkButton.setOnClickListener(this::onCheckClicked);
        saveButton.setOnClickListener(this::onSaveClicked);
        deleteButton.setOnClickListener(this::onDeleteClicked);
        closeButton.setOnClickListener(this::onCancelClicked);

        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                nameNotEmpty = !s.toString().isEmpty();
            }

            @Override
            public void afterTextChanged(Editable editable) {
                updateSaveEnabled();
            }
        });

        urlEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Cleared on every URL edit until afterTextChanged recomputes it, e.g.
                // "example.com" leaves it false and the check button disabled.
                urlValid = false;
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // URL のチェックを行う
                updateCheckEnabled(editable.toString());
            }
        });

        setupKeyListener(nameEdit);
        setupKeyListener(urlEdit);

        return rootView;
    }

    private void onOuterClick(View v) {
        Logger.logTagged(TAG, "close : outer fragment");
        goBack();
    }

    private static void onInnerClick(View v) {

    }

    private void onSaveClicked(View v) {
        item.name = nameEdit.getText().toString();
        item.boardUrl = urlEdit.getText().toString();

        SortKey bbs = new SortKey(item.name, item.boardUrl);
        ItemDraft key = bbs.toDraft();
        // The draft gets the stored record's id so repository.setBbs receives it along with the
        // new name and URL.
        key.id = item.id;
        repository.setBbs(key);
        // Refresh runs after the write so the host reloads the saved data; refreshListener is null
        // once the view is destroyed.
        refreshListener.refresh();

        listener.showSnackbar(getString(R.string.saved));
        goBack();
    }

    private void onDeleteClicked(View v) {
        repository.deleteBbs(item);
        refreshListener.refresh();
        listener.showSnackbar(getString(R.string.deleted));
        goBack();
    }

    private void onCheckClicked(View v) {
        loadPage(urlEdit.getText().toString());
    }

    private void setLoading(boolean loading) {
        progressBar.setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
        // Progress 1 while loading and 0 otherwise; INVISIBLE hides the bar but keeps its space in
        // the layout.
        progressBar.setProgress(loading ? 1 : 0);
    }

    /**
     * Save is enabled only when both fields have text, e.g. name "abc" with an empty URL leaves it
     * disabled; both flags are overwritten from the field text.
     */
    private void updateSaveEnabled() {
        nameNotEmpty = !nameEdit.getText().toString().isEmpty();
        urlValid = !urlEdit.getText().toString().isEmpty();
        saveButton.setEnabled(nameNotEmpty && urlValid);
    }

    private void onCancelClicked(View v) {
        goBack();
    }

    /**
     * An earlier request's handle gets unsubscribe() before a new check starts. setText puts the SortKey
     * form of the URL in the field, which fires the URL watcher again.
     */
    private void loadPage(String url) {
        // Stored before the request is built because the background task reads pendingUrl rather
        // than the parameter.
        pendingUrl = url;
        setLoading(true);
        if (pendingRequest != null) {
            pendingRequest.unsubscribe();
        }
        final SortKey bbs = new SortKey(pendingUrl);
        urlEdit.setText(bbs.getUrl());
        pendingRequest = Observable.create(new Observable.OnSubscribe<PageResult>() {
            @Override
            public void call(Subscriber<? super PageResult> observer) {
                SortKey bbs = new SortKey(pendingUrl);
                // Blocking load on the subscribeOn thread, with cache use off and cache age 0; the
                // charset comes from the site type of the URL's SortKey draft.
                PageResult response = new PageLoader(getContext())
                        .setPreferCache(false)
                        .setCacheAge(0)
                        .setUserAgent("pc")
                        .setUrl(bbs.getRequestUrl())
                        .setParser(new DefaultContentParser(getContext()))
                        .setCharset(bbs.toDraft().siteType.getCharsetName())
                        .setTextFormatter(new TextTransformer())
                        .setResult(new PageResult())
                        .load();
                // Statuses 200 to 399 count as success, e.g. 302 goes to onNext then onCompleted,
                // while 404 or 500 goes to onError with an exception that has no message.
                if (200 <= response.statusCode && response.statusCode < 400) {
                    observer.onNext(response);
                    observer.onCompleted();
                } else {
                    observer.onError(new Exception());
                }
            }
        })
                .observeOn(app.mainthread.SchedulerHolder.getScheduler())
                .subscribeOn(app.scheduler.SchedulerHolder.getNewThreadScheduler())
                .subscribe(new Observer<PageResult>() {
                    @Override
                    public void onCompleted() {
                        Logger.logTagged(TAG, "onComp");
                        pendingRequest.unsubscribe();
                        // Progress is hidden here after a successful load, whether or not a title
                        // was found.
                        setLoading(false);
                    }

                    @Override
                    public void onNext(PageResult response) {
                        Logger.logTagged(TAG, "onNext " + response.statusCode + response.body);
                        // The title is applied through postTitle, which runs applyTitle on the
                        // activity's UI thread.
                        postTitle(EditorHistory.extractTitle(response.body));
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        Logger.logTagged(TAG, "onError " + pendingUrl + " " + throwable.getMessage());
                        pendingRequest.unsubscribe();
                        // An empty title makes applyTitle hide the progress, disable save and show
                        // the failure message.
                        postTitle("");
                    }
                });
    }

    private void updateCheckEnabled(String url) {
        urlValid = !url.isEmpty() && url.contains("http");
        checkButton.setEnabled(urlValid);
    }

    private void postTitle(String title) {
        listener.getActivity().runOnUiThread(() -> applyTitle(title));
    }

    private void applyTitle(String title) {
        if (!title.isEmpty()) {
            // setText fires the name watcher, which recomputes the save state before it is forced
            // on by the next line.
            nameEdit.setText(title);
            saveButton.setEnabled(true);
            listener.showSnackbar("確認終了");
        } else {
            // タイトルが取れなかった
            setLoading(false);
            saveButton.setEnabled(false);
            listener.showSnackbar("一覧情報を取得できませんでした");
        }
    }

    @Override
    public void onStop() {
        // Unsubscribing stops a late result from being delivered to the views after the fragment
        // stops.
        if (pendingRequest != null) {
            pendingRequest.unsubscribe();
        }
        super.onStop();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.logTagged(TAG, "onActivityCreated");

        repository = HistoryDatabase.getInstance(context);

        Bundle args = getArguments();
        if (args != null) {
            item = args.getParcelable("item");
        }

        // With no item the fields stay empty and the stored-record lookup is skipped.
        if (item == null) {
            return;
        }

        SortKey bbs = new SortKey(item.name, item.boardUrl);
        ItemDraft key = bbs.toDraft();
        // Looks up the stored record by the draft built from name and URL; its id becomes the
        // item's id, and an id of 0 disables delete.
        ItemDraft result = repository.getBbs(key);

        item.id = result.id;

        if (item.id == 0) {
            deleteButton.setEnabled(false);
        }

        // setText fires both watchers; the explicit calls below then set both buttons from the
        // final text.
        nameEdit.setText(item.name);
        urlEdit.setText(item.boardUrl);
        updateCheckEnabled(item.boardUrl); // ここで一度チェックして check のボタンをチェック済みにする
        updateSaveEnabled();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A ClassCastException is thrown here if the callbacks object is not a Refreshable.
        refreshListener = (Refreshable) getCallbacks();
    }

    @Override
    public void onDestroyView() {
        refreshListener = null;
        super.onDestroyView();
    }

    /**
     * Implemented by the host; refresh is called after each save or delete.
     */
    public interface Refreshable {
        void refresh();
    }
}
