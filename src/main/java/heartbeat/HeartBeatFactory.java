package heartbeat;

import com.google.firebase.components.Component;
import com.google.firebase.heartbeatinfo.HeartBeatConsumer;

public class HeartBeatFactory {

    /**
     * Every call wraps a new empty anonymous HeartBeatConsumer subclass.
     */
    public static Component<?> newHeartBeatRequest() {
        return Component.intoSet(new HeartBeatConsumer() {
        }, HeartBeatConsumer.class);
    }

}
