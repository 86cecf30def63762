package heartbeat;

import com.google.firebase.components.Component;

public class HeartBeatFactory {

    /**
     * Every call wraps a new empty anonymous HeartBeatBase subclass.
     */
    public static Component<?> newHeartBeatRequest() {
        return Component.intoSet(new HeartBeatBase() {
        }, HeartBeatBase.class);
    }

}
