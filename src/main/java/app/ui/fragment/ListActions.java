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
    void setLoading(Boolean isLoading);

    void setRefreshing(Boolean isRefreshing);

    void refresh();

    void onItemLoaded(Item item);

    void showToast(int resId, String data);

    void setItemId(long id);

    void clearState();

    void openUrl(String url);

    void openEditor(Item item, String title);

    boolean showPermissionDialogIfDenied();

    void setStatusText(String text);

    void showSnackbar(String secondaryText);

    void finishEditing();

    long getCurrentId();

    void shareText(String title, String link);

    void copyToClipboard(String link);

    void saveItem(Item item);

    void postItem(int i, Item item, int modeReply, String filterNotice);

    void navigateTo(ListType listType, Item item);

    void selectItemById(int i, long itemIndex);

    void bindItem(Item item);

    void submitEditAA(int i, EditAAPart aaPart, Boolean aBoolean, String filterNotice);

    void submitItem(int i, Item filterNotice, int i2, String notice);

    Activity getActivity();
}
