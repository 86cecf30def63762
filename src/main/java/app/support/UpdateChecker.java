/*
 * Starts an update check. The feed URL is chosen by app edition and can be replaced by a stored
 * preference. It is then handed to AppUpdater, which reads that JSON feed and reports a newer
 * version as a notification.
 */
package app.support;

import android.content.Context;

import com.github.javiersantos.appupdater.AppUpdater;
import com.github.javiersantos.appupdater.enums.Display;
import com.github.javiersantos.appupdater.enums.UpdateFrom;

import net.r401.yaruobbs.R;

import settings.PreferenceStore;

public class UpdateChecker {

    public static void showUpdateNotification(Context context) {
        String jsonUrl;
        if (AppUtil.isOriginalEdition(context)) {
            jsonUrl = "https://updates.example/bbs_android/update_bbs_editor_original.json";
        } else {
            jsonUrl = "https://updates.example/bbs_android/update_bbs_editor_amazon.json";
        }

        Logger.logTagged("UpdateChecker", "QQ: " + jsonUrl);

        // The feed can be changed under the setting "update_json_url"; the edition's feed is its default.
        jsonUrl = new PreferenceStore(context).getPreferences().getString("update_json_url", jsonUrl);

        // Each call builds a new AppUpdater; start() begins the check, so the source, display
        // mode, feed and icon are set in the chain before it.
        AppUpdater notificationUpdate = new AppUpdater(context);
        notificationUpdate.setUpdateFrom(UpdateFrom.JSON)
                .setDisplay(Display.NOTIFICATION)
                .setUpdateJSON(jsonUrl)
                .setIcon(R.mipmap.notification_icon)
                .start();
    }
}
