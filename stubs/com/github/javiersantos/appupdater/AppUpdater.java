// Stand-in for the AppUpdater library (not served by any registry here): reads the update JSON
// {"latestVersion": "1.2", "latestVersionCode": 12, "url": "...", "releaseNotes": "..."} and, when it
// names a newer version than the installed one, posts a notification that opens "url".
package com.github.javiersantos.appupdater;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import com.github.javiersantos.appupdater.enums.Display;
import com.github.javiersantos.appupdater.enums.UpdateFrom;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class AppUpdater {
    private final Context context;
    private String jsonUrl = "";
    private int icon;

    public AppUpdater(Context context) {
        this.context = context;
    }

    /**
     * Ignores the argument and always reads JSON, where the library fetches from the source named
     * here, such as Google Play or GitHub.
     */
    public AppUpdater setUpdateFrom(UpdateFrom updateFrom) {
        return this;
    }

    /**
     * Ignores the argument and always posts a notification, where the library shows a dialog,
     * snackbar or notification as chosen here.
     */
    public AppUpdater setDisplay(Display display) {
        return this;
    }

    public AppUpdater setUpdateJSON(String url) {
        this.jsonUrl = url;
        return this;
    }

    public AppUpdater setIcon(int icon) {
        this.icon = icon;
        return this;
    }

    public void start() {
        new Thread(this::check).start();
    }

    /** Fetches the JSON and notifies when it names a newer version. */
    private void check() {
        try (Reader reader = new InputStreamReader(new URL(jsonUrl).openStream(), StandardCharsets.UTF_8)) {
            JsonObject update = JsonParser.parseReader(reader).getAsJsonObject();
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            boolean newer = update.has("latestVersionCode")
                    ? update.get("latestVersionCode").getAsLong() > info.versionCode
                    : isNewer(update.get("latestVersion").getAsString(), String.valueOf(info.versionName));
            if (newer) notify(update);
        } catch (Exception e) {
            // no update shown when the feed can't be read
        }
    }

    /** Compares dotted version numbers part by part: "1.10" is newer than "1.9". */
    private static boolean isNewer(String latest, String installed) {
        String[] a = latest.split("\\."), b = installed.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? number(a[i]) : 0;
            int y = i < b.length ? number(b[i]) : 0;
            if (x != y) return x > y;
        }
        return false;
    }

    private static int number(String part) {
        String digits = part.replaceAll("\\D", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    private void notify(JsonObject update) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel("appupdater", "Update", NotificationManager.IMPORTANCE_DEFAULT));
        Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse(update.has("url") ? update.get("url").getAsString() : ""));
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "appupdater")
                .setSmallIcon(icon)
                .setContentTitle("Update available")
                .setContentText(update.has("latestVersion") ? update.get("latestVersion").getAsString() : "")
                .setContentIntent(PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_IMMUTABLE))
                .setAutoCancel(true);
        manager.notify(0xA99, builder.build());
    }
}
