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
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;

import net.dralafen.CacheManager;
import net.dralafen.HttpCacheUtil;
import net.r401.yaruobbs.MainActivity;
import net.r401.yaruobbs.R;

import app.history.HistoryDatabase;
import app.support.AppUtil;
import app.support.FeedbackMailBuilder;
import app.support.Logger;

import settings.PrefKey;

/**
 * Settings screen. The first non-null of N0() and t0() must implement Callback, and the attaching
 * activity is cast to MainActivity.
 */
public class ConfigFragment extends PreferenceFragmentCompat {

    public interface Callback {

        void onBack();

    }

    public static final String TAG = "d";

    private Callback callback;

    private Context context;

    private CharSequence cacheSummary;

    private Preference clearCachePreference;

    private MainActivity mainActivity;

    private boolean themeChanged = false;

    /**
     * The callback is told before the transaction below is built. callback is null after H1, so
     * this must not run after that.
     */
    private void onBackPressed() {
        callback.onBack();
        O0()
                .m()
                .t(8194) // close transition
                .p(this)
                .k();
    }

    /**
     * Color-space keys belong to checkbox preferences, so they are filtered out before the
     * ListPreference cast. Keys with no preference on this screen give null and are skipped.
     */
    private void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if (!key.contains("color_space")) {
            RelativeSizeSpan sz = new RelativeSizeSpan(0.8f);
            ListPreference pref = (ListPreference) z(key);
            if (pref != null) {
                SpannableString s = new SpannableString(pref.N0());
                s.setSpan(sz, 0, s.length(), 0);
                pref.w0(s);
            }
        }
        // This only sets a flag. H1 reads it later and recreates the activity once, not on every
        // change.
        if (key.contains(PrefKey.SP_THEME_INDEX.name)) {
            themeChanged = true;
        }
    }

    /**
     * Kept in a field so register and unregister get the same instance; a fresh method reference
     * would not match on unregister.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener prefChangeListener =
            this::onSharedPreferenceChanged;

    /**
     * Only the back key is consumed; returning false lets every other key pass on.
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
        fragment.I2(args);

        return fragment;
    }

    /**
     * Without focusable-in-touch-mode plus focus, the view never receives key events, so back
     * would not reach onKeyBack.
     */
    private void setupKeyListener(View view) {
        view.setOnKeyListener((View v, int keyCode, KeyEvent event) ->
                ConfigFragment.this.onKeyBack(v, keyCode, event));
        view.setFocusableInTouchMode(true);
        view.requestFocus();
    }

    /**
     * Shrinks the existing summary to 80%. Missing keys are a no-op.
     */
    private void setSmallSummary(String key) {
        final RelativeSizeSpan sz = new RelativeSizeSpan(0.8f);
        final Preference pref = z(key);
        if (pref != null) {
            SpannableString s = new SpannableString(pref.E());
            s.setSpan(sz, 0, s.length(), 0);
            pref.z0(s);
        }
    }

    /**
     * Always built from cacheSummary, the base text captured once, so repeated calls don't stack
     * suffixes. For example, base "X" gives "X (value of f())". Requires clearCachePreference to
     * be non-null.
     */
    private void updateCacheSummary() {
        CacheManager cache = new CacheManager(A0(), "");
        clearCachePreference.z0(String.format(
                "%s (%s)",
                cacheSummary,
                cache.f()));

        // Runs after the text is set so the 80% span covers the whole new string.
        setSmallSummary("delete_cache_button");
    }

    private void addPreferences() {

        X2(R.xml.config);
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
        // Color-space entries are checkboxes and must go through applySmallCheckBox;
        // applyListSummary's cast would fail on them.
        applySmallCheckBox(PrefKey.SP_EDITOR_COLOR_SPACE_HANKAKU);
        applySmallCheckBox(PrefKey.SP_EDITOR_COLOR_SPACE_ZENKAKU);
        applySmallCheckBox(PrefKey.SP_EDITOR_COLOR_SPACE_UNICODE);
        applyListSummary(PrefKey.SP_EDITOR_MERGE_VERSION);
        applyListSummary(PrefKey.SP_EDITOR_SAVE_OPTION_TOP_TWO_LINES);
        applyListSummary(PrefKey.SP_EDITOR_SAVE_OPTION_BOTTOM_TWO_LINES);
        applyListSummary(PrefKey.SP_EDITOR_SAVE_OPTION_DELETE_CHARS);

        // delete history
        Preference delHistButton = z("delete_history_button");
        if (delHistButton != null) {
            delHistButton.setOnPreferenceClickListener(new ClearHistoryListener());
        }
        setSmallSummary("delete_history_button");

        // delete cache
        clearCachePreference = z("delete_cache_button");
        if (clearCachePreference != null) {
            clearCachePreference.setOnPreferenceClickListener(new ClearCacheListener());
            // Captured before the first update, while the summary still has no size suffix.
            cacheSummary = clearCachePreference.E();
            updateCacheSummary();
        }
        // support
        Preference supportMailPreference = z("support_mail_button");
        setSmallSummary("support_mail_button");
        if (supportMailPreference != null) {
            supportMailPreference.setOnPreferenceClickListener(new MailListener());
        }
        // Goto site
        Preference gotoSitePreference = z("goto_site_button");
        setSmallSummary("goto_site_button");
        if (gotoSitePreference != null) {
            gotoSitePreference.setOnPreferenceClickListener(new SiteListener());
        }
        // About app
        Preference svn = (PreferenceCategory) z("about_app");
        if (A0() != null) {
            if (svn != null) {
                svn.z0(a1(R.string.app_name) + " v" + AppUtil.m(A0()));
            }
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Drops the host's menu items so only the child menu shows.
        menu.clear();
        inflater.inflate(R.menu.child, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // super may return null. Styling and key handling are applied only when a view exists, and
        // they rely on context set in onAttach.
        final View view = super.onCreateView(inflater, container, savedInstanceState);
        if (view != null) {
            view.setBackgroundColor(ContextCompat.c(context, R.color.background_config));

            K2(true);

            setupKeyListener(view);
        }
        return view;
    }

    @Override
    public void H1() {
        callback = null;
        // The whole activity is recreated so a new theme takes effect.
        if (themeChanged) {
            mainActivity.recreate();
        }
        super.H1();
    }

    @Override
    public void P1() {
        mainActivity.clearBackStack();

        // Unregistered here and registered in U1, so summaries update only while the pair is
        // active.
        this.b3().B().unregisterOnSharedPreferenceChangeListener(prefChangeListener);
        super.P1();
    }

    @Override
    public void U1() {
        this.b3().B().registerOnSharedPreferenceChangeListener(prefChangeListener);
        super.U1();
    }

    @Override
    public void W1() {
        super.W1();
    }

    @Override
    public void X1() {
        super.X1();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        Logger.logTagged(TAG, "onCreatePrefernce");
        addPreferences();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // N0() is cast without a check, so a non-Callback there throws ClassCastException. Only
        // the t0() fallback gets the explicit IllegalStateException.
        Object f = N0();
        if (f == null) {
            f = t0();
            if (f instanceof Callback) {
                this.callback = (Callback) f;
            } else {
                throw new IllegalStateException();
            }
        } else {
            this.callback = (Callback) f;
        }
        // The application context is stored here. The Context overload below stores the given
        // context instead.
        this.context = activity.getApplicationContext();
        mainActivity = (MainActivity) activity;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Object f = N0();
        if (f == null) {
            f = t0();
            if (f instanceof Callback) {
                this.callback = (Callback) f;
            } else {
                throw new IllegalStateException();
            }
        } else {
            this.callback = (Callback) f;
        }
        this.context = context;
        mainActivity = (MainActivity) t0();
    }

    void applySmallCheckBox(PrefKey prefKey) {
        final RelativeSizeSpan sz = new RelativeSizeSpan(0.8f);
        CheckBoxPreference pref = (CheckBoxPreference) z(prefKey.name);
        if (pref != null) {
            // Title text comes from AppUtil.j keyed by the preference name, shrunk to 80%.
            pref.q0(false);
            SpannableString s = new SpannableString(AppUtil.j(prefKey.name, A0()));
            s.setSpan(sz, 0, s.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
            pref.z0(s);
        }
    }

    /**
     * Title at 90% and summary at 80%, both in textColor. For example, a 20px base gives an 18px
     * title and a 16px summary. Nothing changes while N0() is null.
     */
    void applyListSummary(PrefKey prefKey) {
        final RelativeSizeSpan bigSz = new RelativeSizeSpan(0.9f);
        final RelativeSizeSpan smallSz = new RelativeSizeSpan(0.8f);
        final int tc = ContextCompat.c(context, R.color.textColor);
        ListPreference pref = (ListPreference) z(prefKey.name);
        if (pref != null) {
            if (pref.N0() != null) {
                pref.q0(false);
                SpannableString s1 = new SpannableString(
                        AppUtil.j(prefKey.name, A0())
                );
                s1.setSpan(bigSz, 0, s1.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
                s1.setSpan(new ForegroundColorSpan(tc), 0, s1.length(), 0);
                pref.z0(s1);

                SpannableString s2 = new SpannableString(pref.N0());
                s2.setSpan(smallSz, 0, s2.length(), 0);
                s2.setSpan(new ForegroundColorSpan(tc), 0, s2.length(), 0);
                pref.w0(s2);
            }
        }
    }

    protected class SiteListener implements Preference.OnPreferenceClickListener {

        @Override
        public boolean onPreferenceClick(Preference preference) {
            mainActivity.openUrl("https://site.example/bbs_android/");
            return true;
        }
    }

    protected class MailListener implements Preference.OnPreferenceClickListener {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            Intent intent = new FeedbackMailBuilder(context)
                    .setRecipient("support@mail.example")
                    .setSubject("やる夫BBS: 要望/不具合")
                    .buildIntent();
            S2(intent);
            return true;
        }
    }

    private class ClearHistoryListener implements Preference.OnPreferenceClickListener {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Only read flags are reset. Filters and other history rows stay.
            HistoryDatabase.getInstance(ConfigFragment.this.A0()).resetReadFlags();
            mainActivity.showSnackbar(a1(R.string.mess_delete_history));
            return true;
        }
    }

    private class ClearCacheListener implements Preference.OnPreferenceClickListener {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            // The HTTP cache is cleared and c(0) called before the summary refresh, so the
            // refreshed summary reflects the cleared state.
            HttpCacheUtil.clearCache(A0());
            mainActivity.showSnackbar(a1(R.string.mess_delete_cache));
            CacheManager cache = new CacheManager(A0(), "");
            cache.c(0);
            updateCacheSummary();
            return true;
        }
    }
}
