package net.r401.yaruobbs;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * The app's one activity: hosts the board, thread and editor screens below the toolbar.
 */
public class MainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        storeCrashTraces();
    }

    /**
     * An uncaught error is stored under "sp_trace", which BaseActivity shows on the next start.
     */
    private void storeCrashTraces() {
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            getApplicationContext().getSharedPreferences("sp_trace", Context.MODE_PRIVATE)
                    .edit().putString("sp_trace", Log.getStackTraceString(error)).commit();
            if (previous != null) previous.uncaughtException(thread, error);
        });
    }

    @Override
    public void onBackPressed() {
        handleBackPress();
    }
}
