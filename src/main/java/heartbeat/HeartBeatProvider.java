package heartbeat;

import com.google.android.gms.tasks.Task;

/**
 * Source of the user-agent string, supplied wrapped in a Task rather than as a plain String.
 */
public interface HeartBeatProvider {

    Task<String> fetchUserAgent();

}
