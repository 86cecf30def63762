/*
 * Drives the config screen inside MainActivity to check that picking a theme is saved to the
 * default shared preferences and recreates the activity with other colours. The menu opens
 * ConfigFragment in the child fragment manager of the "n0" fragment. The test changes the theme
 * preference, removes the fragment and idles the main looper before checking. A @Before step first
 * clears AppCompat's static delegate list through reflection.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceManager;

import java.lang.reflect.Field;
import java.util.Collection;

import androidx.fragment.app.FragmentManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import net.r401.yaruobbs.MainActivity;
import net.r401.yaruobbs.R;

@RunWith(RobolectricTestRunner.class)
public class ConfigFragmentTest {

    /**
     * AppCompat keeps a static list of live activities' delegates, and a night mode change reaches
     * all of them. Activities earlier tests left undestroyed would then be recreated on their stale
     * controllers, whose windows belong to a looper that has since been reset.
     */
    @Before
    public void forgetOtherTestsActivities() throws Exception {
        // getDeclaredField throws NoSuchFieldException if the field is absent, which would fail
        // every test here in setup.
        Field delegates = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
        // The field is static, so the get(null) below needs no instance once access is granted.
        delegates.setAccessible(true);
        ((Collection<?>) delegates.get(null)).clear();
    }

    @Test
    public void themeChangeIsStoredAndRecreatesTheActivity() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // The background colour is recorded before the change, to compare with the recreated
        // activity's.
        int light = boardListBackground(activity);
        shadowOf(activity).clickMenuItem(R.id.menu_config);
        // Idling runs the fragment transaction the menu click queued; without it the lookups below
        // find nothing.
        shadowOf(Looper.getMainLooper()).idle();
        FragmentManager boards = activity.getSupportFragmentManager().findFragmentByTag("n0").getChildFragmentManager();
        ConfigFragment fragment = (ConfigFragment) boards.findFragmentByTag(ConfigFragment.TAG);

        ((ListPreference) fragment.findPreference("sp_theme_index")).setValue("1");
        // The stored value and the recreation are checked only after this removal and a looper
        // idle have run.
        boards.beginTransaction().remove(fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("1", PreferenceManager.getDefaultSharedPreferences(activity).getString("sp_theme_index", null));
        // controller.get() returning another instance shows the activity was recreated.
        assertNotSame(activity, controller.get());
        // the dark theme's colours show
        assertNotEquals(light, boardListBackground(controller.get()));
    }

    private static int boardListBackground(MainActivity activity) {
        View root = activity.getSupportFragmentManager().findFragmentByTag("n0").requireView();
        // The cast throws ClassCastException if the root's background is not a ColorDrawable.
        return ((ColorDrawable) root.getBackground()).getColor();
    }
}
