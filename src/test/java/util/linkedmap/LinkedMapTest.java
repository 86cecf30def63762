/*
 * Checks LinkedMap and HashedLinkedMap against each other. A put on an existing key keeps the
 * stored value and returns it, and remove returns a value only once. The hashed map's
 * getPreviousEntry follows removals. An open iterator carries on past an entry removed after it
 * started.
 */
package util.linkedmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class LinkedMapTest {
    @Test
    public void putKeepsFirstValueAndRemoveReturnsIt() {
        for (LinkedMap<String, Integer> map : List.of(new LinkedMap<String, Integer>(), new HashedLinkedMap<String, Integer>())) {
            assertNull(map.put("a", 1));
            // The second put returns 1, and the later remove also returns 1, so the value 2 is
            // never stored.
            assertEquals(Integer.valueOf(1), map.put("a", 2));
            assertEquals(Integer.valueOf(1), map.remove("a"));
            assertNull(map.remove("a"));
            assertEquals(0, map.size());
        }
    }

    @Test
    public void hashedGetEntryAndContains() {
        HashedLinkedMap<String, Integer> map = new HashedLinkedMap<>();
        map.put("a", 1);
        map.put("b", 2);
        assertEquals("a", map.getPreviousEntry("b").getKey());
        map.remove("a");
        assertFalse(map.contains("a"));
        assertNull(map.getPreviousEntry("b"));
    }

    @Test
    public void iteratorSurvivesRemoval() {
        LinkedMap<String, Integer> map = new HashedLinkedMap<>();
        map.put("a", 1);
        map.put("b", 2);
        map.put("c", 3);
        Iterator<Map.Entry<String, Integer>> it = map.iterator();
        List<String> keys = new ArrayList<>();
        keys.add(it.next().getKey());
        // The iterator has already returned "a" when "b" is removed, and the rest of the walk must
        // then yield only "c".
        map.remove("b");
        while (it.hasNext()) {
            keys.add(it.next().getKey());
        }
        assertEquals(List.of("a", "c"), keys);
    }
}
