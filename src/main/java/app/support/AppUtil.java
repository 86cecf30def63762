/*
 * Answers small questions about the installed package, network state, screen configuration and
 * unit sizes, each from a single platform call on the given Context. No state is kept between
 * calls apart from one constant flag. The size helpers layer on one another: dpToPx rounds
 * toPixels, and toEmSize, getLineSpacing and getLineHeight all go through toScaledPixels.
 */
package app.support;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;

/**
 * Helpers for the app's package, device and resources.
 */
public final class AppUtil {

    /**
     * Whether the editor marks ideographic (full-width) spaces with an underline.
     */
    private static final boolean MARK_IDEOGRAPHIC_SPACE = true;

    /**
     * The versionCode of the installed package, or 0 if it cannot be read.
     */
    public static int getVersionCode(Context context) {
        // Asking with flags 0 fetches only the basic package info; the catch turns a missing
        // package into 0 instead of an exception.
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * The versionName of the installed package, or "" if it cannot be read.
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * loadLabel gives the label declared for the application, which can be a resource string or a
     * literal; toString flattens it into plain text.
     */
    public static String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * Builds other than the original edition are installed from the Amazon store.
     */
    public static boolean isOriginalEdition(Context context) {
        // The constant is the left operand of equals, so a null installer name (for example from a
        // sideloaded install) counts as the original edition rather than throwing.
        return !"com.amazon.venezia".equals(context.getPackageManager().getInstallerPackageName(context.getPackageName()));
    }

    /**
     * True when the active network is connected.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // This is null when there is no active network at all, so the null check in the return is
        // needed to avoid an exception.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * True when there is an active network that is available, connected or not yet.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // isAvailable can be true while a connection is still being set up, so this may return
        // true where isOnline returns false.
        return info != null && info.isAvailable();
    }

    /**
     * The string resource of that name, or the name itself when there is none.
     */
    public static String getStringByName(String name, Context context) {
        // getIdentifier returns 0 when no string of that name exists. For example, an unknown key
        // such as "foo" is returned as "foo" itself.
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? name : context.getString(id);
    }

    public static boolean isNougatOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    public static boolean isIdeographicSpaceMarkEnabled() {
        // This always returns true, because the flag is a compile-time constant.
        return MARK_IDEOGRAPHIC_SPACE;
    }

    public static boolean isLargeScreen(Context context) {
        // The mask keeps only the size bits of screenLayout. LARGE and XLARGE both pass the check,
        // while SMALL and NORMAL fail it.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    /**
     * dp to whole pixels, rounded.
     */
    public static int dpToPx(float dp, Context context) {
        // At density 2.0, 10.3 dp becomes 20.6 px, which rounds to 21.
        return Math.round(toPixels(dp, context));
    }

    /**
     * dp to pixels.
     */
    public static float toPixels(float dp, Context context) {
        // With DIP units this is dp times the display density, with no rounding.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * sp to pixels, so the user's font scale applies.
     */
    public static float toScaledPixels(float sp, Context context) {
        // SP units use the scaled density, which includes the user's font scale. At density 2 and
        // font scale 1.5, 12sp becomes 36 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
    }

    /**
     * The pixel size of one em for a font size given in sp.
     */
    public static float toEmSize(float fontSize, Context context) {
        // An em here is just the font size in pixels.
        return toScaledPixels(fontSize, context);
    }

    /**
     * Line spacing in pixels for a font size given in sp.
     */
    public static float getLineSpacing(float fontSize, Context context) {
        // This gives the same value as toEmSize, so lines are spaced exactly one em apart.
        return toScaledPixels(fontSize, context);
    }

    /**
     * Height in pixels of a line of small (12sp) text.
     */
    public static float getLineHeight(Context context) {
        return toScaledPixels(12f, context);
    }

    /**
     * The screen height in pixels, the most a rendered body may take.
     */
    public static float getMaxHeight(Context context) {
        // heightPixels follows the current orientation, so the value changes when the device
        // rotates.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.heightPixels;
    }
}
