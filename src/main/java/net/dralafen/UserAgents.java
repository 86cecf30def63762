/*
 * Static builders of User-Agent strings, from which PageLoader.setUserAgent picks one by key. Four
 * of the six combine the app version name from AppUtil with the OS release, the device model, the
 * build ID and the default locale's language and lower-cased country.
 */
package net.dralafen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;

import app.support.AppUtil;

import java.util.Locale;

public class UserAgents {
    @SuppressLint("DefaultLocale")
    public static String buildAndroidUserAgent(Context context) {
        // Locale ja_JP gives "ja-jp"; a locale with no country gives "ja-".
        Locale current = Locale.getDefault();
        return String.format("Monazilla/1.00 (Linux; U; Android %s; %s-%s; %s Build/%s) %s_%s",
                Build.VERSION.RELEASE,
                current.getLanguage(),
                current.getCountry().toLowerCase(),
                Build.MODEL,
                Build.ID,
                "YaruoBBS",
                AppUtil.getVersionName(context)
        );
    }

    @SuppressLint("DefaultLocale")
    public static String buildAppUserAgent(Context context) {
        Locale current = Locale.getDefault();
        return String.format("%s_%s (Linux; U; Android %s; %s-%s; %s Build/%s)",
                "YaruoBBS",
                AppUtil.getVersionName(context),
                Build.VERSION.RELEASE,
                current.getLanguage(),
                current.getCountry().toLowerCase(),
                Build.MODEL,
                Build.ID
        );
    }

    @SuppressLint("DefaultLocale")
    public static String buildEsedroidUserAgent(Context context) {
        Locale current = Locale.getDefault();
        return String.format("%s_%s (Linux; U; Esedroid %s; %s-%s; %s Build/%s)",
                "YaruoBBS",
                AppUtil.getVersionName(context),
                Build.VERSION.RELEASE,
                current.getLanguage(),
                current.getCountry().toLowerCase(),
                Build.MODEL,
                Build.ID
        );
    }

    @SuppressLint("DefaultLocale")
    public static String buildIphoneUserAgent(Context context) {
        // The same string as buildEsedroidUserAgent with " iPhone" appended.
        return buildEsedroidUserAgent(context) + " iPhone";
    }

    @SuppressLint("DefaultLocale")
    public static String buildIeUserAgent(Context context) {
        // Returns a fixed string; the context is not used.
        return "Mozilla/5.0 (compatible; MSIE 10.0; Windows NT 6.2; WOW64; Trident/6.0; .NET4.0E; .NET4.0C; .NET CLR 3.5.30729; .NET CLR 2.0.50727; .NET CLR 3.0.30729)";
    }

    public static String buildChromeUserAgent(Context context) {
        // Uses the OS release, device model and build ID, but no locale or app version.
        return String.format("%s (Linux; U; Android %s; %s Build/%s) AppleWebKit/537.36 (KHTML, like Gecko) Chrome /51.0.2704.81 Mobile Safari/537.36",
                "Mozilla/5.0",
                Build.VERSION.RELEASE,
                Build.MODEL,
                Build.ID
        );
    }
}
