// Stand-in for the AppUpdater library's Display (not served by any registry here): only NOTIFICATION is shown.
package com.github.javiersantos.appupdater.enums;

/**
 * The library also has DIALOG and SNACKBAR.
 */
public enum Display {
    NOTIFICATION
}
