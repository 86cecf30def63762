/*
 * Shared base for the app's activities: it applies the stored theme, screen orientation and
 * volume-key behaviour, runs first-launch and version-upgrade steps, and offers helpers for
 * snackbars, the clipboard, browser links, sharing, analytics and storage permissions. onCreate
 * builds the PreferenceStore and applies the theme before inflating layoutResId. It then wires the
 * toolbar and analytics and shows any saved error trace again. onResume checks the stored version
 * code, then applies the user settings and the theme again. Subclasses plug in through empty hooks
 * such as onExitConfirmed, onFirstRunDefaults, onVolumeKeyPrimary and onVolumeKeySecondary, and
 * may override runVersionMigration. When volume keys are in use, the mute set in onResume is
 * undone in onPause.
 */
package net.r401.yaruobbs;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.settings.FontType;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;

import app.support.Logger;
import app.support.AppUtil;

import database.DbInitializer;
import dialog.ErrorDialogFragment;
import settings.PrefKey;
import settings.PreferenceStore;

/**
 * BaseActivity - アプリ共通基底Activity
 * スナックバーの共通操作、外部ブラウザ表示処理などを提供
 */
@SuppressLint("Registered")
public class BaseActivity extends AppCompatActivity {

    private static final String TAG = "a";

    // ツールバーインスタンス
    protected Toolbar toolbar;
    protected ActionBar actionBar;
    // ユーザーの設定値
    protected PreferenceStore settings;
    /**
     * Stays null until initAnalytics runs in onCreate, and logScreenView depends on it being set.
     */
    protected FirebaseAnalytics firebaseAnalytics;

    // ボリュームボタンの動作設定
    protected int volumeButtonMode = 0;
    // 画面の回転設定
    protected int rotateDisplayMode = 0;
    // ベースとなるレイアウト
    protected int layoutResId = R.layout.activity_main;

    /**
     * Set by applyThemeFromSettings on every call, so it reflects the theme chosen at the last
     * onCreate or onResume.
     */
    public boolean darkMode = false;
    /**
     * Set by runVersionMigration: 1 after an upgrade, 2 after a first launch, and left at 0 when
     * no migration ran in this activity.
     */
    public int initStage = 0;
    /**
     * Snapshot taken by applyThemeFromSettings and read again in onConfigurationChanged.
     */
    private Configuration currentConfiguration;

    /**
     * 戻るキー(バックキー)の共通処理を行う
     * リセット規定時間内の2回押し下でアプリを終了
     */
    private Boolean exitPending = false;

    /**
     * The first press shows the exit message and sets exitPending. A second press while it is
     * still set calls onExitConfirmed and then finish. Example: presses at 0 s and 2 s exit the
     * app, while presses at 0 s and 4 s only show the message twice, because the timer has already
     * cleared the flag.
     */
    protected void handleBackPress() {
        if (exitPending) {
            // 終了リセットタイマー内の場合、アプリ終了
            onExitConfirmed();
            finish();
            return;
        }
        showSnackbar(getString(R.string.mess_exit));
        exitPending = true;

        // Only onFinish does anything, so the timer just clears the flag 3000 ms after the press;
        // each press that does not exit starts its own timer.
        new CountDownTimer(3000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                exitPending = false;
            }
        }.start();
    }

    /**
     * 2回目のバックキー押下で終了する直前に呼ばれる
     * サブクラスでオーバーライドして終了処理を追加する
     */
    protected void onExitConfirmed() {
    }

    /**
     * The trace is removed right after the dialog is shown, so a saved trace appears in only one
     * onCreate.
     */
    private void showStoredErrorTrace() {
        // エラートレースが保存されている場合はもう一度エラーを表示する
        SharedPreferences sp = getApplicationContext()
                .getSharedPreferences("sp_trace", Context.MODE_PRIVATE);

        String trace = sp.getString("sp_trace", null);
        if (!TextUtils.isEmpty(trace)) {
            new ErrorDialogFragment()
                    .setTrace(trace)
                    .show(getSupportFragmentManager(), "error_dialog");

            sp.edit()
                    .remove("sp_trace")
                    .apply();
        }
    }

    /**
     * テキストをクリップボードにコピーする
     */
    public void copyToClipboard(String text) {
        // If the clipboard service is unavailable, nothing is copied and no snackbar appears.
        ClipboardManager clipboard = (ClipboardManager) getApplicationContext()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText("label", text));
            showSnackbar(getString(R.string.clipboard_copied));
        }
    }

    // ユーザー設定を適用する
    protected void applyUserSettings() {
        // Creates the store only if onCreate has not already done so.
        if (settings == null) settings = new PreferenceStore(this);

        // ボリュームボタンのモード
        volumeButtonMode = settings.getIntFromString(PrefKey.SP_USE_VOLUME_BUTTON, 0);

        // ボリュームボタンを使う場合はミュートし、使わない場合はミュートを解除する
        setVolumeMuted(volumeButtonMode > 0);

        // 画面の回転制御
        rotateDisplayMode = settings.getIntFromString(PrefKey.SP_ROTATE_DISPLAY, 0);
        setOrientationMode(rotateDisplayMode);

    }

    protected void initAnalytics() {
        this.firebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    /**
     * 第一起動時の設定をここで行う
     */
    protected void onFirstLaunch() {
        // Passing true reads the XML defaults again even if they were applied before; values
        // already saved are kept either way.
        PreferenceManager.setDefaultValues(this, R.xml.config, true);
        onFirstRunDefaults();
        // Writes 0 as a marker; checkAppVersionUpdate overwrites it with the real version code
        // right after this returns.
        settings.putInt(PrefKey.SP1_INIT_VERSION, 0);
    }

    /**
     * 初期設定を行う
     * サブクラスでオーバーライドしてアプリ独自の設定を行う
     */
    protected void onFirstRunDefaults() {
    }

    /**
     * ナビゲーションアイコンを戻るボタンか閉じるボタンに切り替える
     *
     * @param set 戻るボタンタイプかどうか
     */
    protected void setNavigationBackIcon(Boolean set) {
        // Expects setupToolbar to have found a toolbar; true shows the back arrow and false the
        // close cross.
        toolbar.setNavigationIcon(set ? R.drawable.abc_ic_ab_back_material : R.drawable.abc_ic_clear_material);
    }

    /**
     * 設定の表示方向を適用
     *
     * @param mode 表示方向設定
     */
    @SuppressLint("SourceLockedOrientationActivity")
    public void setOrientationMode(int mode) {
        int orientation;
        // 0 free rotation, 1 portrait, 2 landscape, 3 reverse landscape; any other value leaves the
        // requested orientation unchanged.
        switch (mode) {
            case 0:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

                break;
            case 1:
                // 縦のみに強制（物理回転でさかさまの縦にはならない）
                orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                setRequestedOrientation(orientation);

                break;
            case 2:
                orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                setRequestedOrientation(orientation);

                break;
            case 3:
                orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                setRequestedOrientation(orientation);

                break;
        }
    }

    public void showSnackbar(String mess) {
        // Casts R.id.root_container to RelativeLayout, so any layout used with this class needs
        // that id on a RelativeLayout.
        Snackbar.make((RelativeLayout) findViewById(R.id.root_container), mess, Snackbar.LENGTH_SHORT)
                .setTextColor(ContextCompat.getColor(this, R.color.textColor))
                .setBackgroundTint(ContextCompat.getColor(this, R.color.colorPrimary))
                .show();
    }


    // テーマの適用
    public void applyThemeFromSettings() {

        // Keeps only the night bits of uiMode so they can be compared with UI_MODE_NIGHT_YES
        // below.
        int currentUiMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        String theme_id = settings.getString(PrefKey.SP_THEME_INDEX, "0");

        if (!theme_id.equals("0") && !theme_id.equals("1") && !theme_id.equals("10")) {
            // 不正なテーマIDの場合、デフォルト値(明るいテーマ)で塗りつぶす
            settings.putString(PrefKey.SP_THEME_INDEX, "0");
            theme_id = "0";
        }

        // Maps the stored string to a local case: "0" to 0 (light), "1" to 1 (dark), "10" to 2
        // (follow system). The check above leaves no other value, so -1 never reaches the switch.
        int theme_id_local = -1;
        switch (theme_id) {
            case "0":
                theme_id_local = 0;
                break;

            case "1":
                theme_id_local = 1;
                break;

            case "10":
                theme_id_local = 2;
                break;
        }
        switch (theme_id_local) {
            case 1:
                // ダークテーマ
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                darkMode = true;
                Logger.logTagged(TAG, "darkMode2: " + darkMode);

                break;
            case 2:
                // システム設定に従う
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                // In follow-system mode, darkMode mirrors the night bits read at the top of this
                // method, so it reflects the configuration in effect when this ran.
                darkMode = (currentUiMode == Configuration.UI_MODE_NIGHT_YES);

                Logger.logTagged(TAG, "darkMode3: " + darkMode);

                break;
            default:
                // 明るいテーマ
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

                darkMode = false;
                Logger.logTagged(TAG, "darkMode1: " + darkMode);

                break;
        }
        // Saved for onConfigurationChanged; applyDayNight then pushes the chosen night mode to
        // this activity, which may recreate it.
        currentConfiguration = getResources().getConfiguration();
        getDelegate().applyDayNight();
    }


    /**
     * ツールバーを設定
     */
    protected void setupToolbar() {
        // ツールバーの設定
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        actionBar = getSupportActionBar();
        // A layout without R.id.toolbar leaves toolbar null, and the title is hidden only when
        // both the toolbar and the support action bar exist.
        if ((toolbar != null) && (actionBar != null)) {
            actionBar.setDisplayShowTitleEnabled(false);
        }
    }

    protected void setHomeButtonEnabled(Boolean enable) {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(enable);
        }
    }

    /**
     * ミュート設定を行う
     *
     * @param state ミュート状態
     */
    public void setVolumeMuted(Boolean state) {
        AudioManager aManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        NotificationManager notificationManager = (NotificationManager) getApplicationContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // ミュートコントロールに必要なパーミッションが付与されているかを確認する
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On API 23 and later this returns without changing any stream when Do Not Disturb
            // policy access has not been granted.
            if (!notificationManager.isNotificationPolicyAccessGranted()) {
                return;
            }
        }

        // Mute and unmute are applied to both the ring and the notification streams in either API
        // branch.
        int adjust = state ? AudioManager.ADJUST_MUTE : AudioManager.ADJUST_UNMUTE;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // API Level23以降は setStreamMute の代わりに adjustStreamVolume を使う
            aManager.adjustStreamVolume(AudioManager.STREAM_RING, adjust, 0);
            aManager.adjustStreamVolume(AudioManager.STREAM_NOTIFICATION, adjust, 0);
        } else {
            aManager.setStreamMute(AudioManager.STREAM_RING, state);
            aManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, state);
        }
    }

    public void logScreenView(String screenName) {
        // Also logs a VIEW_ITEM event whose "index" parameter carries the same screen name.
        this.firebaseAnalytics.setCurrentScreen(this, screenName, null);

        Bundle bundle = new Bundle();
        bundle.putString("index", screenName);
        this.firebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
    }


    // マニフェストで定義したバージョンコードでアップデートを確認する
    protected void checkAppVersionUpdate() {
        // -1 means no version was ever stored, which is treated as a first launch.
        int stored_version_code = settings.getInt(PrefKey.SP1_INIT_VERSION, -1);
        Logger.logTagged(TAG, "INIT updateChecker");

        boolean is_first_time_version = false;
        if (stored_version_code == -1) {
            // 第一回起動
            onFirstLaunch();
            settings.putInt(PrefKey.SP1_INIT_VERSION, AppUtil.getVersionCode(this));
            is_first_time_version = true;
        }
        // stored_version_code still holds the value read before the first-launch branch, so a
        // first launch normally reaches here too, with is_first_time_version true.
        if (stored_version_code != AppUtil.getVersionCode(this)) {
            // 前回起動時のコードと異なる場合、アップグレード処理を実行
            runVersionMigration(is_first_time_version);
        }
    }

    /**
     * バージョン間の移行処理
     * サブクラスでオーバーライドして移行処理を追加する
     * @param is_first_time 初回起動時かどうか
     */
    protected void runVersionMigration(boolean is_first_time) {
        // Reads the code left by checkAppVersionUpdate, which on a first launch is already the
        // current code, then records the current code. Example: an upgrade from 65 runs both steps
        // below, from 66 only the font step, and from 67 or later neither.
        int stored_version_code = settings.getInt(PrefKey.SP1_INIT_VERSION, 0);
        settings.putInt(PrefKey.SP1_INIT_VERSION, AppUtil.getVersionCode(this));

        if (stored_version_code < 66) {
            // 文字サイズ 初期値
            int displayDensity = Math.round(getResources().getDisplayMetrics().scaledDensity);
            int pt_sp_ref = 16;
            settings.putString(PrefKey.SP_ETHREAD_EDITOR_AA_FONT_SIZE, String.valueOf(displayDensity * pt_sp_ref));
        }
        if (stored_version_code < 67) {
            // フォントをSAITAMAARに変更する
            settings.putString(PrefKey.SP_ETHREAD_AA_FONT_NAME, FontType.SAITAMAAR.getFileName());
        }

        // 他のバージョン間移行処理をここに追記する

        migrateLegacyData();

        initStage = is_first_time ? 2 : 1;
    }

    /**
     * バージョン間のデータ移行処理
     */
    protected void migrateLegacyData() {
        // Compares the installed version code, not the previously stored one, so the database
        // conversion runs on each migration pass made while the app's version code is 54.
        int stored_version_code = AppUtil.getVersionCode(this);
        if (stored_version_code == 54) {
            // バージョンコードが54のときのみデータをコンバートする
            DbInitializer.migrate(getApplicationContext());
        }
    }

    // ボリュームボタンのイベント処理
    // 以下オーバーライドして処理を行う
    protected void onVolumeKeyPrimary() {
    }

    protected void onVolumeKeySecondary() {
    }

    /**
     * ボリュームボタンのイベント処理
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // ボリュームボタン機能無効モード
        if (volumeButtonMode == 0)
            return super.dispatchKeyEvent(event);

        // Mode 1 sends volume up to onVolumeKeySecondary and volume down to onVolumeKeyPrimary;
        // any other non-zero mode swaps them. Only ACTION_DOWN is handled and returns true, so
        // that key-down never reaches the system volume control.
        int keyCode = event.getKeyCode();
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (volumeButtonMode == 1) {
                        onVolumeKeySecondary();
                    } else {
                        onVolumeKeyPrimary();
                    }
                    return true;
                }
            // A volume-up event that is not ACTION_DOWN falls through to here, fails the same
            // check, and reaches super by way of default.
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (volumeButtonMode == 1) {
                        onVolumeKeyPrimary();
                    } else {
                        onVolumeKeySecondary();
                    }
                    return true;
                }
            default:
                break;
        }
        return super.dispatchKeyEvent(event);
    }

    public void openUrl(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Started with request code 12; if no app can handle the URL, a snackbar reports it
            // instead.
            startActivityForResult(intent, 12);
        } catch (ActivityNotFoundException e) {
            showSnackbar("URLを処理できませんでした。");
        }
    }

    public void shareText(String MIME, String message) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType(MIME);
        intent.putExtra(Intent.EXTRA_TEXT, message);

        // MIME sets the intent type and message goes into EXTRA_TEXT; the intent is started with
        // request code 10.
        startActivityForResult(intent, 10);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Every subclass gets the R.menu.index menu unless it overrides this method.
        getMenuInflater().inflate(R.menu.index, menu);
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // false applies the XML defaults only once and never overwrites saved values.
        PreferenceManager.setDefaultValues(this, R.xml.config, false);
        settings = new PreferenceStore(this);

        // The store must exist before this reads the theme, and the theme is set before
        // setContentView so the layout inflates with the chosen night mode.
        applyThemeFromSettings();
        setContentView(layoutResId);
        // setupToolbar looks up R.id.toolbar, so it must follow setContentView.
        setupToolbar();

        initAnalytics();

        showStoredErrorTrace();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        String theme_id = settings.getString(PrefKey.SP_THEME_INDEX, "0");

        int currentUiMode = currentConfiguration.uiMode;
        int newUiMode = newConfig.uiMode;
        // Any configuration change delivered here recreates the activity, so the theme and layout
        // are rebuilt from settings.
        recreate();
        Logger.logTagged(TAG, "darkMode recreate: " + darkMode);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // ユーザー設定適用
        checkAppVersionUpdate();
        applyUserSettings();   // ボリュームボタンと画面の向きの設定を適用
        applyThemeFromSettings();
    }

    @Override
    public void onPause() {

        // ボリュームボタンのイベント制御に必要な場合 ミュートを解除する
        if (volumeButtonMode > 0) {
            // Undoes the ring and notification mute that applyUserSettings set in onResume, so the
            // streams are not left muted while the activity is in the background.
            setVolumeMuted(false);
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * ファイルアクセス系処理のパーミッションを要求する
     */
    public void ensureStoragePermissions() {
        // Requests both storage permissions when either one is missing; nothing happens when both
        // are granted.
        if (
                (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {

        } else {
            requestStoragePermissions();
        }
    }

    /**
     * ファイルアクセスのパーミッションが無い場合生成されるダイアログの操作
     */
    private void onPermissionDialogOk(DialogInterface dialog, int whichButton) {
        requestStoragePermissions();
    }

    /**
     * ファイルアクセスのパーミッションを要求する
     */
    private void requestStoragePermissions() {
        // Uses request code 0 for both the direct request and the dialog's OK button.
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
    }

    /**
     * ファイルアクセスのパーミッションが無い場合にダイアログを表示
     */
    public boolean showPermissionDialogIfDenied() {
        // Returns false with no UI when both permissions are granted. Otherwise it shows the
        // dialog and returns true, and the request is made only if the user taps OK.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(this, R.style.myDialog));
        builder.setTitle(getString(R.string.file_permission_title));
        builder.setMessage(getString(R.string.file_no_read_permission_description));
        builder.setPositiveButton("OK", (dialog, whichButton) -> BaseActivity.this.onPermissionDialogOk(dialog, whichButton));
        builder.create().show();
        return true;
    }
}
