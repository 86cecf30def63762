/*
 * Runs the screen for composing a reply or a new thread. It reads the target Item and a starting
 * body from the arguments, fills the name and mail fields from saved history, and holds the post
 * button disabled while a cooldown timer counts down from the last post time. Each edit of the
 * body passes through afterTextChanged to updateSubmitState and updateByteCount. Submitting saves
 * the name, the mail and a recent-post mark, then runs ItemLoader.post inside an Observable; on
 * completion it reloads the list and leaves the screen. onCreateView must run before
 * onActivityCreated, because the latter uses the views and preferences that onCreateView sets up.
 */
package app.post;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.FragmentTransaction;

import app.nortator.NortaTorFragment;
import app.nortator.PartsSelectorDialog;
import app.history.HistoryDatabase;
import app.history.ItemLoader;
import app.mainthread.SchedulerHolder;
import app.list.ListType;
import app.settings.FontType;
import app.settings.FormFields;
import app.settings.ListState;
import app.settings.SiteType;
import app.settings.StorageKey;
import app.support.Logger;
import app.ui.fragment.ListenerFragment;
import settings.PrefKey;
import settings.PreferenceStore;
import textedit.SpaceHighlighter;
import textedit.SpaceInputFilter;
import textedit.UndoRedoManager;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import net.r401.android.view.PanelButton;
import net.r401.yaruobbs.R;
import net.r401.yaruobbs.data.model.Item;
import net.r401.yaruobbs.data.model.PostMail;
import net.r401.yaruobbs.data.model.PostName;
import net.r401.yaruobbs.data.model.SelectPod;
import net.r401.yaruobbs.view.TextView.EditTextCursorWatch;

import rx.Observable;
import rx.Observer;
import rx.Subscription;

/**
 * Serves as the TextWatcher of bodyEdit, the listener for the name and mail picker, and the
 * callback that receives content chosen from the set list.
 */
public class PostFragment extends ListenerFragment implements TextWatcher, PartsSelectorDialog.PartSelectListener, NortaTorFragment.SelectorCallback {
    /**
     * Used both as the log tag and as the requester tag passed to openSetList.
     */
    public static final String TAG = "z";

    private TextView titleView;
    private TextView bytesView;
    private TextView countDownView;
    private EditText threadEdit;
    private EditText nameEdit;
    private EditText mailEdit;
    private EditTextCursorWatch bodyEdit;
    private ImageButton nameButton;
    private ImageButton mailButton;
    private PanelButton insertAaButton;
    private PanelButton insertTxtButton;
    private PanelButton postButton;
    private LinearLayout threadLayout;
    private LinearLayout mainLayout;
    private LinearLayout progressLayout;
    private ProgressBar progressBar;

    /**
     * Stays null until onActivityCreated wraps bodyEdit with it, so the undo and redo menu items
     * depend on that call having run.
     */
    private UndoRedoManager editHistory;

    /**
     * Only the first entry of each history list is used, to prefill its field when the screen
     * opens.
     */
    private ArrayList<SelectPod> nameHistory;
    private ArrayList<SelectPod> mailHistory;

    private HistoryDatabase threadStore;

    /**
     * Holds the last statusCode from onNext, where 0 or any value of 400 and above counts as a
     * failure.
     */
    private int responseCode;
    private Subscription postTask;

    private int aaFontSize;
    private Typeface aaTypeface;
    private int textFontSize;
    private Typeface textTypeface;

    private Item thread;
    private long lastPostTime; // ミリ秒
    private long countDownSeconds; // 秒
    /**
     * Is false while the cooldown timer runs and becomes true in its onFinish; updateSubmitState
     * combines it with the body check.
     */
    private boolean canPost = true;

    /**
     * These three flags are read once in applyEditorSettings and shared by the input filter and by
     * onSelected's highlighting.
     */
    private boolean zenkakuSpaceColored;
    private boolean hankakuSpaceColored;
    private boolean unicodeColored;

    protected PreferenceStore preferences;

    /**
     * Enables the button only when both hold: the cooldown is over and the body has at least one
     * character. For example, canPost true with an empty body leaves it disabled.
     */
    private void updateSubmitState (){
        boolean allow = canPost;

        if (bodyEdit.getText().toString().length() <= 0) {
            allow = false;
        }
        postButton.setEnabledHighlighted(allow);
    }

    /**
     * Fields left empty are never assigned, so FormFields keeps whatever defaults it was created
     * with.
     */
    private void submitPost() {
        hideKeyboard();
        setProgressState(0);
        // レスフォーム
        final FormFields fields = new FormFields();
        if (!TextUtils.isEmpty(threadEdit.getText().toString())) {
            fields.subject = threadEdit.getText().toString();
        }
        if (!TextUtils.isEmpty(nameEdit.getText().toString())) {
            fields.name = nameEdit.getText().toString();
        }
        if (!TextUtils.isEmpty(mailEdit.getText().toString())) {
            fields.mail = mailEdit.getText().toString();
        }
        assert bodyEdit.getText() != null;
        if (!TextUtils.isEmpty(bodyEdit.getText().toString())) {
            fields.message = bodyEdit.getText().toString();
        }

        // Name, mail and the recent-post mark are saved before the request runs, so they stay
        // stored even when the post fails.
        threadStore.setPostName(new PostName(fields.name));
        threadStore.setPostMail(new PostMail(fields.mail));
        threadStore.setRecentPosted(thread, true);

        Logger.logTagged(TAG, "load[thread param] " + thread.category + " " + thread.boardId + " " + thread.threadId);

        // The request body runs on the new-thread scheduler and results are delivered on
        // SchedulerHolder.getScheduler(). The Observable emits only one ListState and then
        // completes.
        postTask = Observable.create((Observable.OnSubscribe<ListState>) observer -> {
            ItemLoader reqTask = new ItemLoader(getContext());

            // 空のフォームで一度リクエストする
            if (thread.siteType == SiteType.COMAPT && !fields.subject.isEmpty()) {
                // This first call's result is thrown away; only the second call's ListState
                // reaches onNext.
                reqTask.post(thread, new FormFields());
            }
            observer.onNext(reqTask.post(thread, fields));
            observer.onCompleted();
        }).observeOn(SchedulerHolder.getScheduler())
                .subscribeOn(app.scheduler.SchedulerHolder.getNewThreadScheduler())
                .subscribe(new Observer<ListState>() {
                    @Override
                    public void onCompleted() {
                        Logger.logTagged(TAG, "onComp");

                        // 99 matches neither case in setProgressState, so this call leaves the
                        // layouts as they are.
                        setProgressState(99);
                        // onCompleted() also runs after onNext() has shown a failure dialog, so the cooldown
                        // timestamp is stored whether or not the server accepted the post. The
                        // error path does not store it.
                        preferences.putLong(PrefKey.SP_LAST_POST_TIME, System.currentTimeMillis());

                        postTask.unsubscribe();
                        //sleep
                        try {
                            // Pauses the observer's thread for about two seconds before the list
                            // is reloaded and the screen closes.
                            Thread.sleep(1950);
                        } catch (InterruptedException ie) {
                            Logger.logMessage(ie.getMessage());
                        }

                        // An empty threadId or "new" means a new thread was created, so the index list
                        // is reloaded instead of refreshing the current thread.
                        if (!(thread.threadId.isEmpty()) && !thread.threadId.equals("new")) {
                            listener.refresh();
                        } else {
                            listener.navigateTo(ListType.INDEX_ITEM_LIST_REALOAD, thread);
                        }

                        System.gc(); //Memory cleaner
                        // Shows the form again and resets the bar before goBack leaves this
                        // fragment.
                        setProgressState(100);
                        goBack();
                    }

                    @Override
                    public void onNext(ListState t) {
                        Logger.logTagged(TAG, "onNext:" + t.statusCode + " " + t.posts.size());

                        responseCode = t.statusCode;
                        setProgressState(100);

                        // A post fails on status 0, any status of 400 or more, or a response body
                        // that holds the error marker. For example, status 200 with the marker
                        // still shows the dialog, and onCompleted then proceeds as usual.
                        if ((responseCode == 0) | (responseCode >= 400) || t.html.contains("2ch_X:error")) {
                            // The non-greedy pattern removes each reload div on its own line,
                            // because the dot does not match a newline. The rest is shown as HTML.
                            String msg = t.html.replaceAll("<div class=\"reload\">.*?</div>", "");
                            showErrorDialog(getString(R.string.post_failed), msg);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // This path shows a failure dialog with an empty message and goes back
                        // without reloading any list.
                        Logger.logTagged(TAG, "onError " + e.getMessage());

                        postTask.unsubscribe();
                        setProgressState(100);
                        showErrorDialog(getString(R.string.post_failed), "");

                        System.gc(); //Memory cleaner
                        goBack();
                    }
                });
    }

    /**
     * State 0 hides the form and starts the fake progress toward 98. State 100 restores the form
     * and resets the bar to 0. Any other value changes nothing.
     */
    private void setProgressState(int state){
        switch(state) {
            case 0: {
                mainLayout.setVisibility(View.INVISIBLE);
                progressLayout.setVisibility(View.VISIBLE);
                animateProgress(98);
                break;
            }
            case 100: {
                mainLayout.setVisibility(View.VISIBLE);
                progressLayout.setVisibility(View.GONE);
                progressBar.setProgress(0);
                break;
            }
        }

    }
    /**
     * Counts the body in Shift_JIS bytes, and the count stays 0 if that encoding is unavailable.
     * Above 9999 only the bare number is shown; for example 12000 shows "12000", while 512 shows
     * the short label, a colon and 512.
     */
    private void updateByteCount(String after) {
        int postSize = 0;
        try {
            postSize = after.getBytes("Shift_JIS").length;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String display;
        if (postSize > 9999) {
            display = String.format("%s",postSize);
        } else {
            display = String.format("%s:%s", getString(R.string.stringCountBytesMini), postSize);
        }

        bytesView.setText(display);
    }

    /**
     * A click listener on the root makes it clickable, so taps on its empty areas are consumed
     * here instead of reaching views beneath the fragment.
     */
    private static void ignoreClick(View v) {
    }


    private void onNameButtonClick(View v) {
        showNameDialog();
    }

    private void onMailButtonClick(View v) {
        showMailDialog();
    }

    private void onInsertAaClick(View v) {
        setStoryMode(true);
    }

    private void onInsertTxtClick(View v) {
        setStoryMode(false);
    }

    private void onPostClick(View v) {
        submitPost();
    }

    /**
     * Same purpose for the progress overlay: taps on it do nothing while a post is in flight.
     */
    private static void ignoreProgressClick(View v) {
    }

    /**
     * Font sizes are stored as strings, and the defaults are 16 for AA and 14 for text. The AA
     * typeface is loaded from a font file name, with SAITAMAAR as the default.
     */
    private void applyEditorSettings() {

        aaFontSize = preferences.getIntFromString(PrefKey.SP_ETHREAD_EDITOR_AA_FONT_SIZE, 16);
        textFontSize = preferences.getIntFromString(PrefKey.SP_ETHREAD_EDITOR_TEXT_FONT_SIZE, 14);
        aaTypeface = FontType.fromFileName(preferences.getString(PrefKey.SP_THREAD_AA_FONT_NAME, FontType.SAITAMAAR.getFileName())).loadTypeface(getContext());

        hankakuSpaceColored = preferences.getBoolean(PrefKey.SP_EDITOR_COLOR_SPACE_HANKAKU, false);
        zenkakuSpaceColored = preferences.getBoolean(PrefKey.SP_EDITOR_COLOR_SPACE_ZENKAKU, true);
        unicodeColored = preferences.getBoolean(PrefKey.SP_EDITOR_COLOR_SPACE_UNICODE, false);
        // Replaces any input filters on bodyEdit with one SpaceInputFilter built from the three
        // color flags.
        bodyEdit.setFilters(new SpaceInputFilter[]{new SpaceInputFilter(zenkakuSpaceColored, hankakuSpaceColored, unicodeColored)});

        // Text mode always uses the platform default typeface, whatever font the preferences name.
        textTypeface = Typeface.DEFAULT;

        bodyEdit.setTypeface(textTypeface);
        bodyEdit.setTextSize(textFontSize);

    }

    /**
     * Action code 1 tags the picker as the mail picker, and onPartSelected uses it to route the
     * choice. The picker is added as a child fragment into fragment_root_view.
     */
    private void showMailDialog() {
        final ArrayList<SelectPod> mailList = threadStore.getPostMails();

        PartsSelectorDialog newFragment = PartsSelectorDialog.newInstance(getString(R.string.post_page_mail_title), getString(R.string.post_page_mail_info), mailList, 1);
        getChildFragmentManager()
                .beginTransaction()
                .add(R.id.fragment_root_view, newFragment, PartsSelectorDialog.TAG)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .commit();
    }

    /**
     * Action code 0 marks the picker as the name picker; otherwise it works like showMailDialog.
     */
    private void showNameDialog() {
        final ArrayList<SelectPod> nameList = threadStore.getPostNames();

        PartsSelectorDialog newFragment = PartsSelectorDialog.newInstance(getString(R.string.post_page_name_title), getString(R.string.post_page_name_info), nameList, 0);
        getChildFragmentManager()
                .beginTransaction()
                .add(R.id.fragment_root_view, newFragment, PartsSelectorDialog.TAG)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .commit();
    }

    /**
     * The message is parsed as compact HTML, so server error pages keep their basic formatting.
     */
    private void showErrorDialog(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(HtmlCompat.fromHtml(message, HtmlCompat.FROM_HTML_MODE_COMPACT));
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * The AA size goes through snapFontSize and is applied in pixels, while the text size uses the
     * default setTextSize unit, scaled pixels. The set list opens at mainLayout's current width,
     * and the chosen content returns through onSelected.
     */
    private void setStoryMode(boolean isAAFont) {

        StorageKey key;
        if (isAAFont) {
            key = StorageKey.AAStorySetList;
        } else {
            key = StorageKey.TextStorySetList;
        }

        this.bodyEdit.setUseAAFontType(isAAFont);

        if (isAAFont) {
            this.bodyEdit.setTypeface(aaTypeface);
            this.bodyEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, bodyEdit.snapFontSize(aaFontSize));
        } else {
            this.bodyEdit.setTypeface(textTypeface);
            this.bodyEdit.setTextSize(textFontSize);
        }

        hideKeyboard();
        listener.openSetList(0, new Item(key), mainLayout.getWidth(), TAG);
    }

    /**
     * Does nothing when no view has focus; requireActivity throws if the fragment is no longer
     * attached.
     */
    private void hideKeyboard() {
        final View v = requireActivity().getCurrentFocus();

        if (v != null) {
            final Activity act = getActivity();
            if (act != null) {
                final InputMethodManager inputManager = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputManager != null) {
                    inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        }
    }

    /**
     * フェイクprogress 用アニメーション
     *
     * @param progress 進捗率（0～100）
     */
    private void animateProgress(int progress) {
        // Animates the bar's progress property from its current value to the target over three
        // seconds, slowing toward the end.
        ObjectAnimator progressAnimator = ObjectAnimator.ofInt(progressBar, "progress", progress);
        progressAnimator.setDuration(3000);
        progressAnimator.setInterpolator(new DecelerateInterpolator());
        progressAnimator.start();
    }

    /*
     * Implement TextWatcher
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Runs after every change to the body, including those made by undo, redo and setText, and
     * keeps the button state and byte count current.
     */
    @Override
    public void afterTextChanged(Editable s) {
        updateSubmitState();
        updateByteCount(s.toString());
    }

    /*
     * Menu
     */

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Clearing first leaves only the post menu's items, without any items added earlier.
        menu.clear();
        inflater.inflate(R.menu.post, menu);
    }


    /*
     * Fragment
     */

    public static PostFragment newInstance(Item thread, String body) {
        final PostFragment frag = new PostFragment();
        final Bundle args = new Bundle();

        // The keys "base" and "body" must match the ones read in onActivityCreated. A null body is read back as
        // "".
        args.putParcelable("base", thread);
        args.putString("body", body);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_post, container, false);

        // Without this call, onCreateOptionsMenu and onOptionsItemSelected would not be invoked
        // for this fragment.
        setHasOptionsMenu(true);
        // Preferences must be created here, before onActivityCreated reads them for the countdown and editor
        // settings.
        preferences = new PreferenceStore(context);
        titleView = view.findViewById(R.id.post_info_title);
        bytesView = view.findViewById(R.id.post_info_bytes);
        countDownView = view.findViewById(R.id.post_info_count_down);
        threadEdit = view.findViewById(R.id.post_page_thread);
        nameEdit = view.findViewById(R.id.post_page_name);
        mailEdit = view.findViewById(R.id.post_page_mail);
        bodyEdit = view.findViewById(R.id.post_page_body);
        nameButton = view.findViewById(R.id.post_page_name_button);
        mailButton = view.findViewById(R.id.post_page_mail_button);
        insertAaButton = view.findViewById(R.id.post_page_insert_aa_button);
        insertTxtButton = view.findViewById(R.id.post_page_insert_txt_button);
        postButton = view.findViewById(R.id.post_page_post_button);
        threadLayout = view.findViewById(R.id.post_page_thread_ll);
        mainLayout = view.findViewById(R.id.post_page_main);
        progressLayout = view.findViewById(R.id.post_page_progress);
        progressBar = view.findViewById(R.id.post_page_progress_bar);
        final RelativeLayout root = view.findViewById(R.id.fragment_root_view);

        root.setOnClickListener(PostFragment::ignoreClick);

        nameButton.setOnClickListener(this::onNameButtonClick);
        mailButton.setOnClickListener(this::onMailButtonClick);
        insertAaButton.setOnClickListener(this::onInsertAaClick);
        insertTxtButton.setOnClickListener(this::onInsertTxtClick);

        postButton.setOnClickListener(this::onPostClick);

        progressLayout.setOnClickListener(PostFragment::ignoreProgressClick);

        return view;
    }

    @Override
    public void onDestroy() {
        // Drops the reference; onStop has already unsubscribed any running post.
        postTask = null;
        super.onDestroy();

    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // After undo or redo the byte count is recomputed from the body. Any other item is passed
        // on to the superclass, and its result is returned.
        switch (item.getItemId()) {
            case R.id.menu_undo: {
                editHistory.undo();
                break;
            }
            case R.id.menu_redo: {
                editHistory.redo();
                break;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }

        assert bodyEdit.getText() != null;
        updateByteCount(bodyEdit.getText().toString());

        return true;
    }

    @Override
    public void onStop() {
        hideKeyboard();
        // postTask is null until a post is submitted, and it is cleared again in onDestroy.
        if (postTask != null) {
            postTask.unsubscribe();
        }
        super.onStop();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Logger.logTagged(TAG, "onActivityCreated");
        String body = "";
        Bundle args = getArguments();
        if (args != null) {
            // The thread is read from the "base" key, and a missing body becomes an empty string.
            thread = args.getParcelable("base");
            body = args.getString("body");

            if (body == null) {
                body = "";
            }
        }

        threadStore = HistoryDatabase.getInstance(context);

        applyEditorSettings();

        final String title;

        // For an existing thread the subject row is hidden and the title comes from its entry;
        // otherwise the subject row is shown and the board name is the title.
        if (thread.kind == StorageKey.THREAD) {
            threadLayout.setVisibility(View.GONE);
            title = String.format("%s", thread.toEntry().title);
        } else {
            threadLayout.setVisibility(View.VISIBLE);
            title = String.format("%s", thread.name);
        }
        titleView.setText(title);

        lastPostTime = preferences.getLong(PrefKey.SP_LAST_POST_TIME, 0);
        // The cooldown is stored as a string of seconds, and the default is "40".
        countDownSeconds = Long.parseLong(preferences.getString(PrefKey.SP_THREAD_POST_COUNT_DOWN, "40"));
        nameHistory = threadStore.getPostNames();
        mailHistory = threadStore.getPostMails();

        if (nameHistory.size() > 0) {
            nameEdit.setText(nameHistory.get(0).text);
        }

        if (mailHistory.size() > 0) {
            mailEdit.setText(mailHistory.get(0).text);
        }

        final String countDownLabel = getString(R.string.post_page_count_down);
        // Remaining cooldown in milliseconds. For example, with 40 seconds and a last post 15 s
        // ago, this is 25000 and the timer ticks each second for 25 s. When no post was ever
        // stored, lastPostTime is 0, the value is negative and no countdown starts.
        final long timeDiff = lastPostTime + (countDownSeconds * 1000) - System.currentTimeMillis();


        if (timeDiff > 0) {
            canPost = false;
            countDownView.setVisibility(View.VISIBLE);
            CountDownTimer timer = new CountDownTimer(timeDiff, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Integer division shows whole seconds, truncated; 24600 ms left shows 24.
                    countDownView.setText(String.format("%s : %s", countDownLabel, (millisUntilFinished / 1000)));
                }

                @Override
                public void onFinish() {
                    countDownView.setText(String.format("%s : %s", countDownLabel, 0));
                    countDownView.setVisibility(View.GONE);
                    canPost = true;
                    updateSubmitState();
                }
            };
            timer.start();
        }

        // The watcher is attached before the undo manager loads the starting body into the editor.
        bodyEdit.addTextChangedListener(this);
        editHistory = new UndoRedoManager(bodyEdit);
        editHistory.resetText(body);

        // The button starts disabled, and updateSubmitState re-evaluates it whenever the body
        // changes.
        postButton.setEnabledWithBackground(false);

        // Starts the byte display at 0.
        updateByteCount("");

        bodyEdit.setFocusable(true);
        final InputMethodManager inputManager = (InputMethodManager) listener.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManager != null) {
            // Asks for the soft keyboard on the body right away so typing can begin.
            inputManager.showSoftInput(this.bodyEdit, InputMethodManager.SHOW_FORCED);
        }
    }

    @Override
    public void onPartSelected(int act, String result) {
        if (act == 0) {
            this.nameEdit.setText(result);

            threadStore.setPostName(new PostName(result));
        } else {
            this.mailEdit.setText(result);
            threadStore.setPostMail(new PostMail(result));
        }
    }

    @Override
    public void onSelected(int act, String contents, String name) {

        Spannable spn = Spannable.Factory.getInstance().newSpannable(contents);

        CharSequence result = SpaceHighlighter.applySpaceHighlights(spn, contents, 0, contents.length(), zenkakuSpaceColored, hankakuSpaceColored, unicodeColored);

        bodyEdit.setText(result);

        // The byte count uses the plain contents string, so highlight spans do not affect it.
        updateByteCount(contents);
    }

    /**
     * Cancelling the set list leaves the body and fonts as they are.
     */
    @Override
    public void onCancel(int act, String name) {

    }
}
