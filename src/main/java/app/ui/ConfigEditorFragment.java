/*
 * Shows the editor-only part of the settings screen by reusing ConfigFragment's attach logic,
 * lifecycle handling and styling helpers while loading a separate preference XML,
 * R.xml.config_editor. Because onCreatePreferences is overridden here, ConfigFragment's own
 * addPreferences is not called, so the history, cache, mail, site and about buttons are not wired
 * on this screen. Each listed key is restyled after inflation, list preferences through
 * applyListSummary and the three color-space checkboxes through applySmallCheckBox.
 */
package app.ui;

import android.os.Bundle;

import net.r401.yaruobbs.R;

import settings.PrefKey;

import app.support.Logger;

public class ConfigEditorFragment extends ConfigFragment {

    public static final String TAG = "a";

    /**
     * Must run after the XML is inflated, since both helpers find preferences by key and skip any
     * key that config_editor does not contain.
     */
    private void addPreferences() {
        addPreferencesFromResource(R.xml.config_editor);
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
    }

    /**
     * The bundle is empty, so the fragment carries no arguments, but getArguments() returns this
     * bundle rather than null.
     */
    public static ConfigEditorFragment newInstance() {
        ConfigEditorFragment fragment = new ConfigEditorFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        Logger.logTagged(TAG, "onCreatePrefernce");
        addPreferences();
    }

}
