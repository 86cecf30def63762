package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import net.r401.yaruobbs.MainActivity;
import net.r401.yaruobbs.R;

@RunWith(RobolectricTestRunner.class)
public class ConfigFragmentTest {

    @Test
    public void themeChangeIsStoredAndRecreatesTheActivity() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ConfigFragment fragment = ConfigFragment.newInstance();
        activity.getSupportFragmentManager().beginTransaction().add(R.id.main_container, fragment, ConfigFragment.TAG).commitNow();

        ((ListPreference) fragment.findPreference("sp_theme_index")).setValue("1");
        activity.getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("1", PreferenceManager.getDefaultSharedPreferences(activity).getString("sp_theme_index", null));
        assertNotSame(activity, controller.get());
    }
}
