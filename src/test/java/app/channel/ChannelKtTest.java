/*
 * Checks how ChannelKt.create picks a channel class from the capacity and the overflow policy, and
 * how ConflatedChannel keeps only the latest value. The policy can override the capacity: capacity
 * 1 with DROP_OLDEST also conflates, and capacity 0 with a dropping policy becomes an array
 * channel.
 */
package app.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlinx.coroutines.channels.ArrayChannel;
import kotlinx.coroutines.channels.BufferOverflow;
import kotlinx.coroutines.channels.LinkedListChannel;
import org.junit.Test;

public class ChannelKtTest {
    @Test
    public void createMapsCapacityAndOverflow() {
        // Capacities follow the kotlinx Channel constants: -1 conflated, -2 buffered, 0
        // rendezvous, Integer.MAX_VALUE unlimited.
        assertTrue(ChannelKt.create(-1, BufferOverflow.SUSPEND, null) instanceof ConflatedChannel);
        assertTrue(ChannelKt.create(1, BufferOverflow.DROP_OLDEST, null) instanceof ConflatedChannel);
        assertTrue(ChannelKt.create(0, BufferOverflow.SUSPEND, null) instanceof RendezvousChannel);
        // A rendezvous channel has no buffer to drop from, so capacity 0 with a dropping policy is
        // served by an ArrayChannel.
        assertTrue(ChannelKt.create(0, BufferOverflow.DROP_LATEST, null) instanceof ArrayChannel);
        // The buffered default, -2, also yields an ArrayChannel.
        assertTrue(ChannelKt.create(-2, BufferOverflow.SUSPEND, null) instanceof ArrayChannel);
        assertTrue(ChannelKt.create(Integer.MAX_VALUE, BufferOverflow.SUSPEND, null) instanceof LinkedListChannel);
        assertTrue(ChannelKt.create(5, BufferOverflow.SUSPEND, null) instanceof ArrayChannel);
    }

    @Test
    public void conflatedNeedsSuspend() {
        // A conflated channel already drops old values, so pairing -1 with any policy other than
        // SUSPEND is rejected.
        assertThrows(IllegalArgumentException.class, () -> ChannelKt.create(-1, BufferOverflow.DROP_OLDEST, null));
    }

    @Test
    public void conflatedKeepsNewestAndHandsOverDropped() {
        List<String> dropped = new ArrayList<>();
        // The lambda receives each value displaced before anyone received it; it returns Unit to
        // fit Kotlin's function type.
        ConflatedChannel<String> channel = new ConflatedChannel<>(e -> {
            dropped.add(e);
            return Unit.INSTANCE;
        });
        channel.offer("a");
        channel.offer("b");
        // Only the latest offer survives, and a second poll on the now empty channel returns null.
        assertEquals("b", channel.poll());
        assertNull(channel.poll());
        // a was replaced by b without ever being received, so it went to the handler.
        assertEquals(List.of("a"), dropped);
    }
}
