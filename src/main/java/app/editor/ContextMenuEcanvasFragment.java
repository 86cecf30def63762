/*
 * Shows a tap menu for one record, titled with a name and tied to a record position. newInstance
 * packs the position and name into the fragment arguments, and onActivityCreated reads them back
 * and writes the name into the title view that onCreateView found. A tap on the duplicate or
 * delete button reports action 105 or 104 with the stored position to the ActionListener, then
 * leaves through goBack. A tap on the outer area only leaves. The listener comes from getCallbacks
 * in onAttach and is cleared in onDetach, so reports made while detached are dropped.
 */
package app.editor;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.support.Logger;

import java.util.Objects;

import app.ui.fragment.BackKeyFragment;

import net.r401.yaruobbs.R;

/**
 * 編集画面タップメニュー画面です。
 */
public final class ContextMenuEcanvasFragment extends BackKeyFragment {
    /**
     * Log tag that this fragment passes to Logger.logTagged.
     */
    public static final String TAG = "e";

    // ------- 通知用リスナ -------
    public interface ActionListener {

        /**
         * アクション選択イベントを受け取ります。
         *
         * @param action アクション種別
         * @param index  対象レコードのインデクス
         */
        void onItemAction(int action, int index);
    }

    // ------- フィールド -------
    private ActionListener listener;
    /**
     * Record index read from the arguments in onActivityCreated and sent with every action; it
     * stays 0 until then.
     */
    private int position;
    private String itemName;
    private TextView titleView;
    private LinearLayout duplicateButton;
    private LinearLayout deleteButton;

    /**
     * With a null listener, as after onDetach, the report is silently dropped while the menu still
     * closes.
     */
    private void notifyAction(int action, int position) {
        if (listener != null) {
            listener.onItemAction(action, position);
        }
    }

    private void onCloseClick(View view) {
        Logger.logTagged(TAG, "close : outer fragment");
        goBack();
    }

    /**
     * The listener is told about the action before goBack closes the menu.
     */
    private void onDeleteClick(View view) {
        notifyAction(104, position);
        goBack();
    }

    private void onDuplicateClick(View view) {
        notifyAction(105, position);
        goBack();
    }

    public static ContextMenuEcanvasFragment newInstance(int position, String name) {
        ContextMenuEcanvasFragment f = new ContextMenuEcanvasFragment();

        Bundle args = new Bundle();
        args.putInt("position", position);
        args.putString("name", name);

        // The keys "position" and "name" must match the ones onActivityCreated reads back. A
        // missing "position" reads as 0.
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layoutId = R.layout.fragment_context_menu_ecanvas;

        // 親クラスのView作成+イベント設定等
        rootView = Objects.requireNonNull(super.onCreateView(inflater, container, savedInstanceState));

        // メニューエリア外（背景）タップでクローズ
        rootView.findViewById(R.id.design_outer).setOnClickListener(this::onCloseClick);

        // 何もしない
        rootView.findViewById(R.id.design_inner).setOnClickListener(ContextMenuEcanvasFragment::onInnerClick);

        // アクションボタン
        duplicateButton = rootView.findViewById(R.id.context_menu_ecanvas_duplicate);
        duplicateButton.setOnClickListener(this::onDuplicateClick);

        deleteButton = rootView.findViewById(R.id.context_menu_ecanvas_delete);
        deleteButton.setOnClickListener(this::onDeleteClick);

        // タイトル
        titleView = rootView.findViewById(R.id.context_menu_title);

        // キーイベント設定
        setupKeyListener(rootView);

        return rootView;
    }

    @Override
    public void onDetach() {
        // Cleared before detaching so a late click cannot reach the old host through notifyAction.
        listener = null;
        super.onDetach();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.logTagged(TAG, "onActivityCreated");

        Bundle args = getArguments();
        if (args != null) {
            // 起動時引数から情報取得＆反映
            position = args.getInt("position");
            itemName = args.getString("name");
            // Relies on onCreateView having assigned titleView before this runs. A missing "name"
            // is formatted as the text "null".
            titleView.setText(String.format("%s", itemName));
        }
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // The host's callbacks object must implement ActionListener; otherwise this cast throws
        // ClassCastException during attach.
        listener = (ActionListener) getCallbacks();
    }

    /**
     * Its no-op listener makes design_inner clickable, so taps there are handled here and do
     * nothing.
     */
    private static void onInnerClick(View v) {
        // 内部エリアタップでは何もしない
    }
}
