/*
 * Checks that HeartBeatResult.create throws NullPointerException when either of its two arguments
 * is null.
 */
package heartbeat;

import static org.junit.Assert.assertThrows;

import java.util.List;

import org.junit.Test;

public class HeartBeatResultTest {
    @Test
    public void createRejectsNull() {
        assertThrows(NullPointerException.class, () -> HeartBeatResult.create(null, List.of()));
        assertThrows(NullPointerException.class, () -> HeartBeatResult.create("agent", null));
    }
}
