/*
 * Hosts the main settings screen as a preference fragment and keeps its titles and summaries
 * styled and current. onCreatePreferences inflates R.xml.config, restyles list and checkbox
 * preferences, and wires the history, cache, mail, site and about buttons. While the fragment is
 * resumed, a SharedPreferences listener rewrites a changed list's summary and records theme
 * changes, which onDetach turns into a single activity recreate. The back key notifies the
 * Callback found at attach time and then removes the fragment, and every onPause clears
 * MainActivity's back stack. The context and mainActivity fields are set in onAttach and read by
 * the later lifecycle methods and click handlers.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import app.cache.CacheManager;
import net.dralafen.HttpCacheUtil;
import net.r401.yaruobbs.MainActivity;
import net.r401.yaruobbs.R;

import app.history.HistoryDatabase;
import app.support.AppUtil;
import app.support.FeedbackMailBuilder;
import app.support.Logger;

import settings.PrefKey;

/**
 * Settings screen. The first non-null of getParentFragment() and getActivity() must implement Callback, and the attaching
 * activity is cast to MainActivity.
 */
public class ConfigFragment extends PreferenceFragmentCompat {

    /**
     * Implemented by the parent fragment or the host activity; onBack runs when the back key
     * closes this screen, before the fragment is removed.
     */
    public interface Callback {

        void onBack();

    }

    public static final String TAG = "d";

    /**
     * Set in onAttach and set back to null in onDetach.
     */
    private Callback callback;

    /**
     * Set in onAttach and read for colors in onCreateView and applyListSummary and by the feedback
     * mail builder.
     */
    private Context context;

    /**
     * Plain XML title of the delete-cache preference, captured once, to which updateCacheSummary
     * appends the current size.
     */
    private CharSequence cacheSummary;

    /**
     * Stays null when the XML has no delete_cache_button; updateCacheSummary is reached only after
     * the null check in addPreferences or from that preference's own click listener.
     */
    private Preference clearCachePreference;

    /**
     * Used for back-stack clearing, theme recreation, snackbars and opening URLs.
     */
    private MainActivity mainActivity;

    /**
     * Once set, it stays true until onDetach acts on it, so several theme changes still cause a
     * single recreate.
     */
    private boolean themeChanged = false;

    /**
     * The callback is told before the transaction below is built. callback is null after onDetach, so
     * this must not run after that.
     */
    private void onBackPressed() {
        callback.onBack();
        // commitNowAllowingStateLoss removes the fragment synchronously and does not throw if the
        // state has already been saved.
        getParentFragmentManager()
                .beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
                .remove(this)
                .commitNowAllowingStateLoss();
    }

    private void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Keys containing color_space belong to checkboxes; every other key is cast to
        // ListPreference without a check, so it must name a list preference or one absent from
        // this screen.
        if (!key.contains("color_space")) {
            RelativeSizeSpan sz = new RelativeSizeSpan(0.8f);
            // findPreference returns null for keys changed elsewhere that are not on this screen,
            // and those keys are skipped.
            ListPreference pref = (ListPreference) findPreference(key);
            if (pref != null) {
                // Only shrinks the summary to 80%; unlike applyListSummary, it adds no text color
                // and leaves the title alone.
                SpannableString s = new SpannableString(pref.getEntry());
                s.setSpan(sz, 0, s.length(), 0);
                pref.setSummary(s);
            }
        }
        // This only sets a flag. onDetach reads it later and recreates the activity once, not on every
        // change.
        if (key.contains(PrefKey.SP_THEME_INDEX.name)) {
            themeChanged = true;
        }
    }

    /**
     * Kept in a field so the same instance is registered in onResume and unregistered in onPause;
     * SharedPreferences holds its listeners weakly, so this field also keeps the listener alive.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener prefChangeListener =
            this::onSharedPreferenceChanged;

    /**
     * Consumes only the back key; any other key returns false so the view handles it as usual.
     */
    private boolean onKeyBack(View v, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Logger.logTagged("BaseChild", "KeyBack");
            onBackPressed();
            return true;
        }
        return false;
    }

    public static ConfigFragment newInstance() {
        ConfigFragment fragment = new ConfigFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * An OnKeyListener receives key events only while its view has focus, so the view is made
     * focusable and asked for focus right after the listener is attached.
     */
    private void setupKeyListener(View view) {
        view.setOnKeyListener((View v, int keyCode, KeyEvent event) ->
                ConfigFragment.this.onKeyBack(v, keyCode, event));
        view.setFocusableInTouchMode(true);
        view.requestFocus();
    }

    /**
     * Despite the name, this shrinks the title, not the summary, to 80%; a key that is not on the
     * screen is ignored.
     */
    private void setSmallSummary(String key) {
        final RelativeSizeSpan sz = new RelativeSizeSpan(0.8f);
        final Preference pref = findPreference(key);
        if (pref != null) {
            SpannableString s = new SpannableString(pref.getTitle());
            s.setSpan(sz, 0, s.length(), 0);
            pref.setTitle(s);
        }
    }

    /**
     * Always built from cacheSummary, the base text captured once, so repeated calls don't stack
     * suffixes. For example, base "X" gives "X (value of getSizeText())". Requires clearCachePreference to
     * be non-null.
     */
    private void updateCacheSummary() {
        CacheManager cache = new CacheManager(getContext(), "");
        // String.format turns cacheSummary into plain text, dropping any earlier spans, and
        // setSmallSummary then applies a single 80% size.
        clearCachePreference.setTitle(String.format(
                "%s (%s)",
                cacheSummary,
                cache.getSizeText()));

        setSmallSummary("delete_cache_button");
    }

    /**
     * Restyling has to follow addPreferencesFromResource because every helper looks preferences up
     * by key; each button listener is attached only when its key is found.
     */
    private void addPreferences() {

        addPreferencesFromResource(R.xml.config);
        applyListSummary(PrefKey.SP_ROTATE_DISPLAY);
        applyListSummary(PrefKey.SP_THEME_INDEX);
        applyListSummary(PrefKey.SP_THEME_THREAD);
        applyListSummary(PrefKey.SP_INDEX_FONT_SIZE);
        applyListSummary(PrefKey.SP_THREAD_AA_FONT_SIZE);
        applyListSummary(PrefKey.SP_THREAD_TEXT_FONT_SIZE);
        applyListSummary(PrefKey.SP_THREAD_AA_FONT_NAME);
        applyListSummary(PrefKey.SP_THREAD_AA_RECOGNIZER);
        applyListSummary(PrefKey.SP_THREAD_POST_COUNT_DOWN);
        applyListSummary(PrefKey.SP_THREAD_HORIZONTAL_SCROLL);
        applyListSummary(PrefKey.SP_THREAD_POSTS_PER_PAGE);
        applyListSummary(PrefKey.SP_SAFE_FILTER);
        applyListSummary(PrefKey.SP_EINDEX_FONT_SIZE);
        applyListSummary(PrefKey.SP_ETHREAD_AA_FONT_SIZE);
        applyListSummary(PrefKey.SP_ETHREAD_AA_FONT_SIZE_MIN);
        applyListSummary(PrefKey.SP_ETHREAD_TEXT_FONT_SIZE);
        applyListSummary(PrefKey.SP_ETHREAD_AA_FONT_NAME);
        applyListSummary(PrefKey.SP_EDITOR_CANVAS_FONT_SIZE);
        applyListSummary(PrefKey.SP_EDITOR_SERIF_FONT_SIZE);
        applyListSummary(PrefKey.SP_EDITOR_WIDTH);
        applyListSummary(PrefKey.SP_EDITOR_HEIGHT);
        applyListSummary(PrefKey.SP_ETHREAD_EDITOR_AA_FONT_SIZE);
        applyListSummary(PrefKey.SP_ETHREAD_EDITOR_TEXT_FONT_SIZE);
        applySmallCheckBox(PrefKey.SP_EDITOR_COLOR_SPACE_HANKAKU);
        applySmallCheckBox(PrefKey.SP_EDITOR_COLOR_SPACE_ZENKAKU);
        applySmallCheckBox(PrefKey.SP_EDITOR_COLOR_SPACE_UNICODE);
        applyListSummary(PrefKey.SP_EDITOR_MERGE_VERSION);
        applyListSummary(PrefKey.SP_EDITOR_SAVE_OPTION_TOP_TWO_LINES);
        applyListSummary(PrefKey.SP_EDITOR_SAVE_OPTION_BOTTOM_TWO_LINES);
        applyListSummary(PrefKey.SP_EDITOR_SAVE_OPTION_DELETE_CHARS);

        // delete history
        Preference delHistButton = findPreference("delete_history_button");
        // A missing history button skips only the listener; setSmallSummary below ignores the
        // missing key as well.
        if (delHistButton != null) {
            delHistButton.setOnPreferenceClickListener(new ClearHistoryListener());
        }
        setSmallSummary("delete_history_button");

        // delete cache
        clearCachePreference = findPreference("delete_cache_button");
        if (clearCachePreference != null) {
            clearCachePreference.setOnPreferenceClickListener(new ClearCacheListener());
            // Captured before updateCacheSummary rewrites the title, so the base stays the plain
            // XML text.
            cacheSummary = clearCachePreference.getTitle();
            updateCacheSummary();
        }
        // support
        Preference supportMailPreference = findPreference("support_mail_button");
        setSmallSummary("support_mail_button");
        if (supportMailPreference != null) {
            supportMailPreference.setOnPreferenceClickListener(new MailListener());
        }
        // Goto site
        Preference gotoSitePreference = findPreference("goto_site_button");
        setSmallSummary("goto_site_button");
        if (gotoSitePreference != null) {
            gotoSitePreference.setOnPreferenceClickListener(new SiteListener());
        }
        // About app
        Preference aboutPreference = findPreference("about_app");
        // The title becomes the app name, then " v", then the version name from AppUtil; it is
        // left unchanged while there is no context.
        if (getContext() != null) {
            if (aboutPreference != null) {
                aboutPreference.setTitle(getString(R.string.app_name) + " v" + AppUtil.getVersionName(getContext()));
            }
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes any items already in the menu so that only R.menu.child remains.
        menu.clear();
        inflater.inflate(R.menu.child, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // PreferenceFragmentCompat builds the list view; background, options menu and key handling
        // are applied only when it returns one.
        final View view = super.onCreateView(inflater, container, savedInstanceState);
        if (view != null) {
            // Uses the context field, which onAttach has set before the view is created.
            view.setBackgroundColor(ContextCompat.getColor(context, R.color.background_config));

            setHasOptionsMenu(true);

            setupKeyListener(view);
        }
        return view;
    }

    @Override
    public void onDetach() {
        callback = null;
        if (themeChanged) {
            // mainActivity, captured at attach time, is still set here, so the recreate can run
            // while the fragment detaches.
            mainActivity.recreate();
        }
        super.onDetach();
    }

    @Override
    public void onPause() {
        // Runs on every pause, not only when this screen is being closed.
        mainActivity.clearBackStack();

        // Unregistered here and registered in onResume, so summaries update only while the pair is
        // active.
        this.getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(prefChangeListener);
        super.onPause();
    }

    @Override
    public void onResume() {
        this.getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(prefChangeListener);
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * ConfigEditorFragment overrides this to load its own XML, so addPreferences runs only for
     * this class.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        Logger.logTagged(TAG, "onCreatePrefernce");
        addPreferences();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // getParentFragment() is cast without a check, so a non-Callback there throws ClassCastException. Only
        // the getActivity() fallback gets the explicit IllegalStateException.
        Object f = getParentFragment();
        if (f == null) {
            f = getActivity();
            if (f instanceof Callback) {
                this.callback = (Callback) f;
            } else {
                throw new IllegalStateException();
            }
        } else {
            this.callback = (Callback) f;
        }
        this.context = activity.getApplicationContext();
        mainActivity = (MainActivity) activity;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Object f = getParentFragment();
        if (f == null) {
            f = getActivity();
            if (f instanceof Callback) {
                this.callback = (Callback) f;
            } else {
                throw new IllegalStateException();
            }
        } else {
            // As in the other overload, a non-null parent fragment is cast without a check.
            this.callback = (Callback) f;
        }
        this.context = context;
        mainActivity = (MainActivity) getActivity();
    }

    /**
     * Package-private so ConfigEditorFragment can reuse it; the preference under prefKey.name must
     * be a CheckBoxPreference or absent.
     */
    void applySmallCheckBox(PrefKey prefKey) {
        final RelativeSizeSpan sz = new RelativeSizeSpan(0.8f);
        CheckBoxPreference pref = (CheckBoxPreference) findPreference(prefKey.name);
        if (pref != null) {
            // Title text comes from AppUtil.getStringByName keyed by the preference name, shrunk to 80%.
            pref.setIconSpaceReserved(false);
            SpannableString s = new SpannableString(AppUtil.getStringByName(prefKey.name, getContext()));
            s.setSpan(sz, 0, s.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
            pref.setTitle(s);
        }
    }

    /**
     * Title at 90% and summary at 80%, both in textColor. For example, a 20px base gives an 18px
     * title and a 16px summary. Nothing changes while getEntry() is null.
     */
    void applyListSummary(PrefKey prefKey) {
        final RelativeSizeSpan bigSz = new RelativeSizeSpan(0.9f);
        final RelativeSizeSpan smallSz = new RelativeSizeSpan(0.8f);
        // The color comes from the context field, so this can run only after onAttach.
        final int tc = ContextCompat.getColor(context, R.color.textColor);
        ListPreference pref = (ListPreference) findPreference(prefKey.name);
        if (pref != null) {
            if (pref.getEntry() != null) {
                pref.setIconSpaceReserved(false);
                // The title text is looked up by preference name through AppUtil rather than taken
                // from the XML title.
                SpannableString s1 = new SpannableString(
                        AppUtil.getStringByName(prefKey.name, getContext())
                );
                s1.setSpan(bigSz, 0, s1.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
                s1.setSpan(new ForegroundColorSpan(tc), 0, s1.length(), 0);
                pref.setTitle(s1);

                // The summary shows the label of the selected entry, not its stored value.
                SpannableString s2 = new SpannableString(pref.getEntry());
                s2.setSpan(smallSz, 0, s2.length(), 0);
                s2.setSpan(new ForegroundColorSpan(tc), 0, s2.length(), 0);
                pref.setSummary(s2);
            }
        }
    }

    /**
     * Opens the project site through MainActivity and returns true to consume the click.
     */
    protected class SiteListener implements Preference.OnPreferenceClickListener {

        @Override
        public boolean onPreferenceClick(Preference preference) {
            mainActivity.openUrl("https://site.example/bbs_android/");
            return true;
        }
    }

    /**
     * Builds a feedback mail intent with a fixed recipient and subject, starts it, and consumes
     * the click.
     */
    protected class MailListener implements Preference.OnPreferenceClickListener {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            Intent intent = new FeedbackMailBuilder(context)
                    .setRecipient("support@mail.example")
                    .setSubject("やる夫BBS: 要望/不具合")
                    .buildIntent();
            startActivity(intent);
            return true;
        }
    }

    /**
     * Resets read flags through the shared HistoryDatabase instance, then confirms with a
     * snackbar.
     */
    private class ClearHistoryListener implements Preference.OnPreferenceClickListener {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            HistoryDatabase.getInstance(ConfigFragment.this.getContext()).resetReadFlags();
            mainActivity.showSnackbar(getString(R.string.mess_delete_history));
            return true;
        }
    }

    /**
     * Clears both the HTTP cache and CacheManager's store, then rewrites the cache title with the
     * new size.
     */
    private class ClearCacheListener implements Preference.OnPreferenceClickListener {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            // The HTTP cache is cleared and purgeOlderThan(0) called before the summary refresh, so the
            // refreshed summary reflects the cleared state.
            HttpCacheUtil.clearCache(getContext());
            mainActivity.showSnackbar(getString(R.string.mess_delete_cache));
            CacheManager cache = new CacheManager(getContext(), "");
            cache.purgeOlderThan(0);
            updateCacheSummary();
            return true;
        }
    }
}
