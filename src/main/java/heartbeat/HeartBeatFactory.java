package heartbeat;

import p2.d_2;

public class HeartBeatFactory {

    /**
     * Every call wraps a new empty anonymous HeartBeatBase subclass.
     */
    public static d_2<?> newHeartBeatRequest() {
        return d_2.j(new HeartBeatBase() {
        }, HeartBeatBase.class);
    }

}
