package app.support;

import android.content.Context;

import net.r401.yaruobbs.R;

public class UpdateChecker {

    public static void showUpdateNotification(Context context) {
        String json_url;
        // The app edition picks which update feed is read.
        if (AppUtil.isOriginalEdition(context)) {
            json_url = "https://updates.example/bbs_android/update_bbs_editor_original.json";
        } else {
            json_url = "https://updates.example/bbs_android/update_bbs_editor_amazon.json";
        }

        // Logger discards its input, so this line has no output.
        Logger.logTagged("UpdateChecker", "QQ: " + json_url);

        w0.a_2 notificationUpdate = new w0.a_2(context);
        notificationUpdate.B(x0.d_2.JSON)
                .z(x0.b_2.NOTIFICATION)
                .C(json_url)
                .A(R.mipmap.notification_icon)
                .D();
    }
}
