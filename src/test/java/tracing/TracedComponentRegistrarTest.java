package tracing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import p2.d_2;

public class TracedComponentRegistrarTest {
    @Test
    public void wrapsNamedComponentsBetweenPushAndPop() {
        List<List<String>> seen = new ArrayList<>();
        d_2<String> named = new d_2<>("named", container -> {
            seen.add(new ArrayList<>(c_2.openSections));
            return "made";
        });
        d_2<String> unnamed = d_2.j("plain", String.class);
        List<d_2<?>> components = new TracedComponentRegistrar().a(() -> List.of(named, unnamed));
        assertEquals("made", components.get(0).f().a(null));
        assertEquals(List.of(List.of("named")), seen);
        assertTrue(c_2.openSections.isEmpty());
        assertSame(unnamed, components.get(1));
    }
}
