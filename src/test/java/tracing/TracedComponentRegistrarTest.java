/*
 * Checks that TracedComponentRegistrar wraps the factory of a named Firebase component so it runs
 * inside a trace section bearing the component's name. It also checks that an unnamed component is
 * passed through as the same object.
 */
package tracing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTrace;

import com.google.firebase.components.Component;

@RunWith(RobolectricTestRunner.class)
public class TracedComponentRegistrarTest {
    @Test
    public void wrapsNamedComponentsBetweenPushAndPop() {
        List<List<String>> seen = new ArrayList<>();
        Component<String> named = Component.builder(String.class).name("named").factory(container -> {
            // Copies the open sections at the moment the factory runs, since the live list changes
            // once it returns.
            seen.add(new ArrayList<>(ShadowTrace.getCurrentSections()));
            return "made";
        }).build();
        Component<String> unnamed = Component.intoSet("plain", String.class);
        List<Component<?>> components = new TracedComponentRegistrar().processRegistrar(() -> List.of(named, unnamed));
        // create(null) works because this factory never touches its container.
        assertEquals("made", components.get(0).getFactory().create(null));
        // Exactly one call saw exactly the named section, and no section is left open afterwards,
        // so the wrapper pops what it pushed.
        assertEquals(List.of(List.of("named")), seen);
        assertTrue(ShadowTrace.getCurrentSections().isEmpty());
        assertSame(unnamed, components.get(1));
    }
}
