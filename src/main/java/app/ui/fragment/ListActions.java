/*
 * Callbacks a list fragment uses to reach the screen that hosts it: navigation and editor
 * launches, snackbars and toolbar visibility, sharing and clipboard, and load outcomes.
 * IndexFragment2 calls navigateTo for paging and getActivity for the display size it uses to lay
 * out sort buttons.
 */
package app.ui.fragment;

import android.app.Activity;

import app.list.ListType;

import net.r401.yaruobbs.data.model.EditAAPart;
import net.r401.yaruobbs.data.model.Item;

public interface ListActions {
    void refresh();

    void onItemLoaded(Item item);

    void setItemId(long id);

    void openUrl(String url);

    void openEditor(Item item, String body);

    boolean showPermissionDialogIfDenied();

    void showSnackbar(String message);

    long getCurrentId();

    void shareText(String mimeType, String text);

    void copyToClipboard(String text);

    /**
     * Receives a new Item to open, as built by the prev and next page buttons.
     */
    void navigateTo(ListType listType, Item item);

    void submitEditAA(int position, EditAAPart part, Boolean useAaFont, String tag);

    Activity getActivity();

    void openSetList(int position, Item listKind, int width, String tag);

    void openWebSetList(int position, Item listKind, int width, String tag);

    void openSynoLin(int position, long editAaId);

    void openAaSet(Item item);

    void updateText(int position, String text);

    void setToolbarVisible(boolean visible);

    void setDownloadVisible(boolean visible);

    void onContentViewCreated();

    void prepareNavigation();

    void onContextMenuOpened();

    void sendBugReport(Item item);

    void onLoadFailed(Item item);
}
