package heartbeat;

import q1.f_2;

/**
 * Source of the user-agent string, supplied wrapped in f_2 rather than as a plain String.
 */
public interface HeartBeatProvider {

    f_2<String> fetchUserAgent();

}
