/*
 * Names the screens and reloads that the list host can be asked for.
 */
package app.list;

/**
 * What the host is asked to show or reload through ListActions.navigateTo.
 */
public enum ListType {
    INDEX_ITEM_LIST, INDEX_ITEM_LIST_REALOAD, INDEX_STORY_LIST,
    MODE_SWITCHER_BBS, MODE_SWITCHER_EDIT,
    VIEW_THREAD, VIEW_ETHREAD
}
