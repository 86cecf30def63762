/*
 * Maps each setting to the string key it is stored under in SharedPreferences. PreferenceStore
 * passes that string, read through the public name field, to every read and write. The field
 * differs from the enum's own name() method: SP_INDEX_ORDER.name is "order_eindex", while name()
 * gives "SP_INDEX_ORDER". Changing a string moves the setting to a new key, so values saved under
 * the old key are no longer read.
 */
package settings;

/**
 * Preferenceのキー
 */
public enum PrefKey {

    // システム
    SP1_INIT_VERSION("sp_init_version"),
    /**
     * Every string must differ from every other, since two constants sharing one would read and
     * overwrite the same stored value.
     */
    SP1_SITE_VERSION("sp_site_version"),
    /**
     * The six mark flags are kept under six separate keys, with the number at the end of the
     * string rather than after MARK.
     */
    SP_MARK1_SHOW("sp_mark_show1"),
    SP_MARK2_SHOW("sp_mark_show2"),
    SP_MARK3_SHOW("sp_mark_show3"),
    SP_MARK4_SHOW("sp_mark_show4"),
    SP_MARK5_SHOW("sp_mark_show5"),
    SP_MARK6_SHOW("sp_mark_show6"),
    SP_ROTATE_DISPLAY("sp_rotate_display"),         // 画面の回転

    // -------------------------------------------------------------------------------
    // テーマ設定
    SP_THEME_INDEX("sp_theme_index"),
    SP_THEME_THREAD("sp_theme_thread"),
    /**
     * The stored key here is "sp_volume_button_scroll", not a string built from the constant name,
     * so code reading the key directly must use this exact text.
     */
    SP_USE_VOLUME_BUTTON("sp_volume_button_scroll"),
    SP_VOLUME_BUTTON_SCROLL_LEVEL("sp_volume_button_scroll_level"),

    SP_DELETE_HISTORY_SPAN("sp_delete_history_span"),
    SP_DELETE_CACHE_SPAN("sp_delete_cache_span"),

    SP_INDEX_FONT_SIZE("sp_index_font_size"),

    SP_THREAD_AA_FONT_NAME("sp_thread_aa_font_name"),
    SP_THREAD_AA_FONT_SIZE("sp_thread_aa_font_size"),
    SP_THREAD_TEXT_FONT_SIZE("sp_thread_text_font_size"),
    SP_THREAD_POSTS_PER_PAGE("sp_thread_posts_per_page"),
    SP_THREAD_HORIZONTAL_SCROLL("sp_thread_horizontal_scroll"),

    /**
     * Keys with the E prefix are entries separate from their unprefixed counterparts, so each pair
     * holds two independent values.
     */
    SP_EINDEX_FONT_SIZE("sp_eindex_font_size"),

    SP_ETHREAD_AA_FONT_NAME("sp_ethread_aa_font_name"),
    SP_ETHREAD_AA_FONT_SIZE("sp_ethread_aa_font_size"),
    SP_ETHREAD_AA_FONT_SIZE_MIN("sp_ethread_aa_font_size_min"),
    SP_ETHREAD_TEXT_FONT_SIZE("sp_ethread_text_font_size"),

    SP_EDITOR_CANVAS_FONT_SIZE("sp_editor_canvas_font_size"),
    SP_EDITOR_SERIF_FONT_SIZE("sp_editor_serif_font_size"),
    SP_EDITOR_WIDTH("sp_editor_width"),
    SP_EDITOR_HEIGHT("sp_editor_height"),
    SP_ETHREAD_EDITOR_AA_FONT_SIZE("sp_ethread_editor_aa_font_size"),
    SP_ETHREAD_EDITOR_TEXT_FONT_SIZE("sp_ethread_editor_text_font_size"),

    SP_EDITOR_COLOR_SPACE_UNICODE("sp_editor_color_space_unicode"),
    SP_EDITOR_COLOR_SPACE_ZENKAKU("sp_editor_color_space_zenkaku"),
    SP_EDITOR_COLOR_SPACE_HANKAKU("sp_editor_color_space_hankaku"),
    SP_EDITOR_MERGE_VERSION("sp_editor_merge_version"),

    SP_EDITOR_SAVE_OPTION_TOP_TWO_LINES("sp_editor_save_option_top_two_lines"),
    SP_EDITOR_SAVE_OPTION_BOTTOM_TWO_LINES("sp_editor_save_option_bottom_two_lines"),
    SP_EDITOR_SAVE_OPTION_DELETE_CHARS("sp_editor_save_option_delete_chars"),

    SP_THREAD_AA_RECOGNIZER("sp_thread_aa_recognizer"),

    SP_THREAD_POST_COUNT_DOWN("sp_thread_post_count_down"), // 書き込み残り回数表示

    SP_SAFE_FILTER("sp_safe_filter"),                   // 安全フィルター

    // -------------------------------------------------------------------------------
    SP_LAST_POST_TIME("sp_last_post_time"),             // 最後に書き込んだ時間

    // -------------------------------------------------------------------------------
    SP_LAST_AA_SELECTOR_LIST("sp_last_aa_selector_list"),
    /**
     * The plain and WEB selector groups use parallel key strings, so state saved for one never
     * overwrites the other.
     */
    SP_LAST_AA_SELECTOR_ORDER("sp_last_aa_selector_order"),
    SP_LAST_AA_SELECTOR1_POSITION("sp_last_aa_selector1_position"),
    SP_LAST_AA_SELECTOR2_ID("sp_last_aa_selector2_id"),
    SP_LAST_AA_WEB_SELECTOR_LIST("sp_last_aa_web_selector_list"),
    SP_LAST_AA_WEB_SELECTOR_ORDER("sp_last_aa_web_selector_order"),
    SP_LAST_AA_WEB_SELECTOR1_POSITION("sp_last_aa_web_selector1_position"),
    SP_LAST_AA_WEB_SELECTOR2_ID("sp_last_aa_web_selector2_id"),
    // -------------------------------------------------------------------------------
    SP_INDEX_ORDER("order_eindex"),                     // インデックス並び順
    /**
     * These two strings lack the sp_ prefix the other keys use, and the store uses them exactly as
     * written.
     */
    SP_INDEX_TYPE("type_eindex"),                       // インデックス表示タイプ
    // -------------------------------------------------------------------------------
    SP_EDITOR_SETLIST("sp_editor_setlist"),             // エディタセットリスト
    SP_EDITOR_VIEW_MODE("sp_editor_view_mode"),         // 最後のビューモード
    SP_EDITOR_FIRST_CANVAS("sp_editor_first_canvas"),
    SP_EDITOR_FIRST_TEXT_EDITOR("sp_editor_first_text_editor"),
    SP_EDITOR_FIRST_VIEW_MODE("sp_editor_first_view_mode");

    // プロパティ---------------------------------------------------------
    public final String name;
    // コンストラクタ-----------------------------------------------------
    private PrefKey(String name) {
        // Enum constructors run once per constant when the class initializes, so each string is
        // fixed for the life of the process.
        this.name = name;
    }
}
