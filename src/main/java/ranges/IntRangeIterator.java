/*
 * Iterates ints from start to end inclusive in steps of step, as a Kotlin IntIterator; hasMore
 * turns false once end itself is returned.
 */
package ranges;

import java.util.NoSuchElementException;

import kotlin.collections.IntIterator;

public final class IntRangeIterator extends IntIterator {
    private final int step;
    private final int end; // inclusive
    private boolean hasMore;
    private int nextValue;

    public IntRangeIterator(int start, int end, int step) {
        this.step = step;
        this.end = end;
        boolean empty = step > 0 ? start > end : start < end;
        this.hasMore = !empty;
        this.nextValue = empty ? end : start;
    }

    @Override
    public boolean hasNext() {
        return hasMore;
    }

    @Override
    public int nextInt() {
        int value = this.nextValue;
        // Example: start 1, end 7, step 3 yields 1, 4, 7; an empty range sets nextValue to end
        // with hasMore false, so nextInt throws at once.
        if (value == this.end) {
            if (!this.hasMore) {
                throw new NoSuchElementException();
            }
            this.hasMore = false;
        } else {
            this.nextValue = step + value;
        }
        return value;
    }
}
