// Stand-in for the AppUpdater library's UpdateFrom (not served by any registry here): only JSON is read.
package com.github.javiersantos.appupdater.enums;

/**
 * The library also has GOOGLE_PLAY, GITHUB, XML, AMAZON and FDROID.
 */
public enum UpdateFrom {
    JSON
}
