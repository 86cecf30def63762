package app.ui.fragment;

import android.app.Activity;

import app.list.ListType;

import net.r401.yaruobbs.data.model.EditAAPart;
import net.r401.yaruobbs.data.model.Item;

/**
 * Operations a list screen requests from its host: loading and refresh state, navigation, editing
 * and posting, sharing, and saving items.
 */
public interface ListActions {
    void refresh();

    void onItemLoaded(Item item);

    void setItemId(long id);

    void openUrl(String url);

    void openEditor(Item item, String title);

    boolean showPermissionDialogIfDenied();

    void showSnackbar(String secondaryText);

    long getCurrentId();

    void shareText(String title, String link);

    void copyToClipboard(String link);

    void navigateTo(ListType listType, Item item);

    void submitEditAA(int i, EditAAPart aaPart, Boolean aBoolean, String filterNotice);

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
