/*
 * Checks IntRangeIterator's stepping in both directions, with the end value included, and its
 * empty case. values drains an iterator into a list through hasNext and nextInt.
 */
package ranges;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

import org.junit.Test;

public class IntRangeIteratorTest {
    private static List<Integer> values(IntRangeIterator it) {
        List<Integer> values = new ArrayList<>();
        while (it.hasNext()) {
            values.add(it.nextInt());
        }
        return values;
    }

    @Test
    public void ascendingAndDescending() {
        // 0 to 4 by 2 includes the end: 0, 2, 4. 3 down to 1 by -1 gives 3, 2, 1.
        assertEquals(List.of(0, 2, 4), values(new IntRangeIterator(0, 4, 2)));
        assertEquals(List.of(3, 2, 1), values(new IntRangeIterator(3, 1, -1)));
    }

    @Test
    public void emptyRange() {
        // A start above the end with a positive step yields nothing, and nextInt then throws
        // NoSuchElementException.
        IntRangeIterator it = new IntRangeIterator(5, 1, 1);
        assertFalse(it.hasNext());
        assertThrows(NoSuchElementException.class, it::nextInt);
    }
}
